/*
 * Shows web and bundled pages in a WebView, with toolbar buttons, an options menu, a banner ad and
 * a repeating reward ad. Every navigation goes through loadUrl, which first swaps the JavaScript
 * object named evdario: the app's own pages get the full JsAgent, and other pages can only send
 * back their markup and a selected word. When a page finishes, a script sends its markup to
 * processHTML. The apply button reloads pageHtml, rewritten by FeatureFlags.convertHtml, under a
 * base URL ending in pageName, and pages with that name count as already rewritten. Timed work
 * runs through SatchelHandler messages, which onDestroy clears.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.AdManager;
import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;
import com.evdario.ads.WebBridge;
import com.evdario.bean.JsAgent;
import com.evdario.bean.BookmarkRecord;
import com.evdario.data.FeatureFlags;
import com.evdario.data.ServerConfig;
import com.evdario.module.CustomActionWebView;
import com.evdario.module.WordTooltip;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.uubook.spoken8000.R;

public class Satchel extends Activity {

    /**
     * Address for loadHome to open instead of the bundled page; "default" means none. It is static
     * so other code can set it before this activity starts, and it is reset to "default" once
     * used, so a later loadHome opens the bundled page again.
     */
    public static String startUrl = "default";

    /**
     * Set only in onPageFinished, so it stays null until the first page finishes loading. Callers
     * that read it (apply button, addCurrentPage, message 9) rely on that first load having
     * happened.
     */
    public String currentUrl;
    /**
     * Markup of the current page, filled from outside this file. It is read by addCurrentPage for
     * the title and by reloadWithHtml as the input to the rewrite.
     */
    public String pageHtml;
    /**
     * Holds currentUrl as it was just before the back button's goBack, so message 12 can tell
     * whether the step back reached a newly finished page.
     */
    private String previousUrl;
    /**
     * False from onPageStarted until onPageFinished, so the apply button does nothing while a page
     * is still loading.
     */
    private boolean pageLoaded;
    private String selectedWord = "";
    /**
     * URLs ending in this name are treated as pages already rewritten by reloadWithHtml. Such
     * pages are not sent back through processHTML, cannot be rewritten again, and are never
     * offered for saving.
     */
    private String pageName = "satchelOfEvdario.html";

    /**
     * Created with the field initialisers, so it exists before onCreate queues message 2 on it.
     */
    private SatchelHandler handler = new SatchelHandler(this);
    private LinearLayout satchelLayout;
    private CustomActionWebView webView;
    private Button nextButton;
    private Button applyButton;
    private LinearLayout adLayout;
    private JsAgent jsAgent;
    private ViewGroup rootView;		//根节点
    /**
     * Hidden at start and passed to WordTooltip.show with rootView and lastTouchPoint when a word
     * is shown.
     */
    private LinearLayout clickPad;
    /**
     * Screen coordinates of the last finger lift on the WebView. The tooltip for a selected word
     * is placed from them.
     */
    private Point lastTouchPoint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Navigator.fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        this.setContentView(R.layout.activity_satchel);
        // Screen size is cached again on every configuration change and orientation toggle, so
        // Navigator always has the current size.
        Navigator.cacheScreenSize(this);
        ActivityHelper.register(this);

        rootView = (ViewGroup) findViewById(R.id.root);
        clickPad = (LinearLayout) findViewById(R.id.clickPadSatchel);
        clickPad.setVisibility(LinearLayout.INVISIBLE);
        lastTouchPoint = new Point();

        // 将网页视图加入布局
        satchelLayout = (LinearLayout) findViewById(R.id.satchelRelativeLayout);
        // The layout is emptied so the WebView created in code is its only child.
        satchelLayout.removeAllViews();
        webView = new CustomActionWebView(this);
        satchelLayout.addView(webView);
        List<String> actionList = new ArrayList<String>();
        actionList.add(this.getResources().getString(R.string.str_searchword));
        // Adds the search-word label as an extra entry in the WebView's text selection action
        // menu.
        webView.setExtraMenuItems(actionList);

        // Runs before the touch listener is attached and before loadHome, so jsAgent exists when
        // loadUrl's setAgentFor passes it to the WebView.
        setupWebView();
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent evt) {
                // Returning false below lets the WebView still handle every touch, so scrolling
                // and text selection keep working. The listener only watches the events.
                switch (evt.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new touch clears any earlier word, so showWord's tooltip only ever
                        // uses the current selection.
                        selectedWord = "";
                        break;
                    case MotionEvent.ACTION_UP:
                        // Raw coordinates are relative to the whole screen, not the WebView.
                        // WordTooltip.show receives them together with rootView.
                        lastTouchPoint.x = (int) evt.getRawX();
                        lastTouchPoint.y = (int) evt.getRawY();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // 菜单按钮
        Button menuButton = (Button) findViewById(R.id.satchelMenuBtn);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { openOptionsMenu(); }
        });

        Button dirButton = (Button) findViewById(R.id.satchelDirBtn);
        dirButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { Navigator.showDirectory(Satchel.this); }
        });

        Button backButton = (Button) findViewById(R.id.satchelBackBtn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) { Navigator.openMapOrVideo(Satchel.this, Satchel.this); }
	    });

        Button addButton = (Button) findViewById(R.id.satchelAddBtn);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {  
	        public void onClick(View view) { addCurrentPage(); }
	    });
        
        // 功能按钮
        nextButton = (Button) findViewById(R.id.satchelNextBtn);
        nextButton.setVisibility(View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { }
        });
        
        Button prevButton = (Button) findViewById(R.id.satchelPrevBtn);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Message 12 is queued 500 ms after goBack to check whether the step back actually
                // reached a new page. If it did not, it jumps further back.
                if (webView != null && webView.canGoBack()) {
                    previousUrl = currentUrl;
                    webView.goBack();
                    handler.sendEmptyMessageDelayed(12, 500);
                }
            }
        });

        applyButton = (Button) findViewById(R.id.satchelApplyBtn);
        applyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only a page that has fully loaded and was not already rewritten can be
                // rewritten. This stops a second rewrite of a page that ends in pageName.
                if (pageLoaded && !currentUrl.endsWith(pageName)) {
                    reloadWithHtml();
                    // The button is greyed at once. Message 9 colours it again once a page that
                    // can be rewritten has finished loading.
                    applyButton.setBackgroundResource(R.drawable.inputbackground);
                }
            }
        });

        adLayout = (LinearLayout) findViewById(R.id.adSatchel);
        loadHome();			// 开始加载首页
        // Message 2 shows the banner and then starts the repeating reward-ad message 6.
        handler.sendEmptyMessageDelayed(2, 1000L);		// 2=显示横幅广告，1秒后触发
    }

    protected void onResume() {
        super.onResume();
        // The ad area is hidden on every resume when Navigator says no video ad should show.
        // Nothing here makes it visible again.
        if (!Navigator.shouldShowVideoAd(this)) { adLayout.setVisibility(View.GONE); }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed. It steps back through WebView history, and at the oldest
            // entry it calls Navigator.openMapOrVideo.
            if (webView.canGoBack()) { webView.goBack(); }
            else { Navigator.openMapOrVideo(this, this); }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Navigator.cacheScreenSize(this);
        super.onConfigurationChanged(newConfig);
    }

    protected void onDestroy() {
        // Each cleanup step has its own try block, so a failure in releasing the agent does not
        // stop the handler from being cleared.
        try {
            // 清除js代理
            jsAgent.destroy();
            jsAgent = null;
        } catch (Exception ex) { }

        try {
            // 清除消息队列
            handler.removeMessages(6);
            handler.removeCallbacks(rewardAdTask);
            handler.removeMessages(100);
            handler.removeCallbacksAndMessages(null);		//该消息运行在消息队列中的所有消息和Runnables。其实就是清除所有的对象引用
        } catch (Exception ex) { }

        AdManager.getInstance().onDestroy(this);
        webView.destroy();
        super.onDestroy();
    }

    // 处理屏幕旋转的按钮点击
    public void toggleOrientation() {
        // Only plain landscape and portrait are flipped. Any other reported orientation leaves the
        // requested orientation unchanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
        }
        Navigator.cacheScreenSize(this);
    }

    public void showWord(String word) {
        // Null or empty input only clears the current word and shows nothing.
        if ((word == null) || (word.equals(""))) {
            selectedWord = "";
            return;
        }
        selectedWord = word;

        // 压屏显示
        try {
            if (!selectedWord.equals("")) {
                // Any exception from showing the tooltip is dropped, so a failed tooltip never
                // interrupts the JavaScript caller.
                WordTooltip.show(this, rootView, clickPad, lastTouchPoint, this.selectedWord);
            }
        } catch (Exception ex) { }
    }

    // 请求全屏模式
    private void toggleFullscreen() {
        // The window flags follow the current value of Navigator.fullScreen, which is then flipped
        // and saved. The saved value is "1" or "0" under PREF_FULLSCREEN. onCreate reads
        // Navigator.fullScreen to decide whether to start in full screen.
        if (Navigator.fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        Navigator.fullScreen = !Navigator.fullScreen;
        BookStore.putKeyValue(this, "PREF_FULLSCREEN", Navigator.fullScreen ? "1" : "0");
    }

    /**
     * The whole setup is wrapped in one try block, so if an earlier step throws, every later step
     * is skipped, including creating jsAgent.
     */
    private void setupWebView() {
        try {
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setBackgroundColor(Color.rgb(255, 255, 255));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            //设置是否自动加载图片
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            // The full agent is registered here. loadUrl's setAgentFor replaces it before every
            // load, depending on the URL.
            jsAgent = new JsAgent(this, webView);
            webView.addJavascriptInterface(jsAgent, "evdario");
            //允许访问文件
            webView.getSettings().setAllowFileAccess(true);
            webView.requestFocus();
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.setWebChromeClient(new WebChromeClient() {
                public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) { super.onShowCustomView(view, callback); }
                // Each JavaScript dialog hook returns true and settles the JsResult from its own
                // dialog buttons. Because the dialogs cannot be cancelled, the page script waits
                // until the user picks a button.
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    AlertDialog.Builder confirm = new AlertDialog.Builder(Satchel.this)
                    .setIcon(R.drawable.question);
                    confirm.setTitle(R.string.msg_hint);
                    confirm.setMessage(message);
                    confirm.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) { result.confirm(); }
                    });
                    confirm.setNeutralButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { result.cancel(); }
                    });
                    confirm.setCancelable(false);
                    confirm.create();
                    confirm.show();
                    return true;
                }

                // The prompt dialog has no text field, so result.confirm() answers the prompt with
                // no text typed by the user.
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Satchel.this);

                    builder.setTitle(R.string.msg_hint)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setNeutralButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.cancel();
                                        }
                                    });
                    // Cancelling the dialog cancels the prompt result too, so the page script is
                    // never left waiting.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    });

                    // 屏蔽所有按键
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             KeyEvent event) {
                            return true;
                        }
                    });

                    // 禁用响应 按键事件
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                }
                //通过Alert弹出Js信息
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Satchel.this)
                            .setIcon(R.drawable.info)
                            .setTitle(R.string.msg_hint)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            result.confirm();
                                        }
                                    });
                    alert.setCancelable(false);
                    alert.create();
                    alert.show();
                    return true;
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                // This always returns true, so the WebView never follows a link by itself. Every
                // link is either handled here or reloaded through loadUrl, which sets the right
                // JavaScript agent for the target URL.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if ((url == null) || (url.length() < 1))
                        return true;
                    // 对mailto的电子邮件地址需要单独处理
                    if (url.toLowerCase().startsWith("mailto:")) {
                        // A mailto address is copied to the clipboard instead of opening a mail
                        // app.
                        url = url.trim();
                        WebBridge.copyToClipboard(Satchel.this, url);
                        return true;
                    }
                    String host = Uri.parse(url).getHost();
                    // Links whose host is evdario are dropped here. onPageStarted stops any such
                    // load that still starts.
                    if ("evdario".equals(host)) {
                        return true;
                    }
                    // 装入本地链接
                    if (url.equals("file:///android_asset/localSatchel.html")) {
                        loadLocalPage();
                        return true;
                    }
                    // 处理APK文件下载
                    if (url.toLowerCase().endsWith(".apk")) {
                        Intent apkDownloader = new Intent("android.intent.action.VIEW",Uri.parse(url));
                        startActivity(apkDownloader);
                        return true;
                    }
                    host = Uri.parse(url).getPath();
                    if (host != null && host.toLowerCase().endsWith(".apk")) {
                        Intent apkDownloader = new Intent("android.intent.action.VIEW",Uri.parse(url));
                        startActivity(apkDownloader);
                        return true;
                    }

                    // The http:, https: and file: schemes stay in this WebView. Any other scheme
                    // goes to an outside app, and when no app can open it the link is ignored.
                    if (url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:") || url.toLowerCase().startsWith("file:")) {
                        loadUrl(url);
                    } else {
                        // 处理其他app默认打开方式的链接，没有app能打开时不处理
                        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        try { startActivity(viewIntent); } catch (ActivityNotFoundException ex) { }
                    }
                    return true;
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Marks the page as not ready and greys the apply button until message 9 runs
                    // after the page finishes.
                    pageLoaded = false;
                    applyButton.setBackgroundResource(R.drawable.inputbackground);
                    if ((url == null) || (url.length() < 1))
                        return;
                    String host = Uri.parse(url).getHost();
                    if ("evdario".equals(host)) {
                        view.stopLoading();
                    }
                    super.onPageStarted(view, url, favicon);
                }

                public void onPageFinished(WebView view, String url) {
                    currentUrl = url;
                    pageLoaded = true;
                    // Pages not yet rewritten call the evdario bridge's processHTML with the full
                    // document markup. Every bridge object set by setAgentFor has that method.
                    if (!url.endsWith(pageName)) {
                        view.loadUrl("javascript:evdario.processHTML(document.documentElement.outerHTML);");
                    }
                    // The 300 ms delay runs the apply-button refresh after currentUrl has been set
                    // above.
                    handler.sendEmptyMessageDelayed(9, 300);
                    try {
                        view.getSettings().setSupportZoom(true);
                        view.getSettings().setBuiltInZoomControls(false);
                    } catch (Exception ex) { }
                    super.onPageFinished(view, url);
                }

                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                }

                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
            });
        } catch (Exception ex) { }
    }

    //添加当前页面，标题取自页面HTML的title
    public void addCurrentPage() {
        try {
            String pageTitle = "";
            String pageUrl = "";
            if (!currentUrl.endsWith(pageName)) {
                // Bundled asset pages fall into the empty branch, so pageUrl and pageTitle stay
                // empty. Navigator.showSatchelAdd is still called, with empty strings.
                if ((!currentUrl.toLowerCase().startsWith("http")) && (currentUrl.toLowerCase().startsWith("file:///android_asset/"))) {
                } else {
                    pageUrl = currentUrl;
                    if ((pageHtml != null) && (pageHtml.length() > 10)) {
                        // Both searches run on a lower-cased copy, so "<TITLE>" also matches. The
                        // index + 7 skips past "<title>". Example: for markup
                        // "<html><title>Verbs</title>" the start is 6, and the title is taken from
                        // 13 up to 18, giving "Verbs". A match at index 0 or 1 is not used, and
                        // the title is cut to 20 characters.
                        int titleStart = pageHtml.toLowerCase().indexOf("<title>");
                        int titleEnd = pageHtml.toLowerCase().indexOf("</title");
                        if ((titleStart > 1) && (titleEnd > 1)) {
                            pageTitle = pageHtml.substring(titleStart + 7, titleEnd);
                            if (pageTitle.length() > 20) {
                                pageTitle = pageTitle.substring(0, 20);
                            }
                        }
                    }
                }
            }
            Navigator.showSatchelAdd(Satchel.this, pageUrl, pageTitle);
        } catch (Exception ex) { }
    }

    //装入首页
    private void loadHome() {
        try {
            // The "http" prefix also covers https. A startUrl with any other prefix is ignored, is
            // not reset, and the bundled page opens instead.
            if (startUrl.equals("default")) {
                // 显示默认首页
                loadUrl("file:///android_asset/satchel.html");
            } else {
                // 显示网络地址（http开头）或本地地址（file://)
                if (startUrl.toLowerCase().startsWith("http") || startUrl.toLowerCase().startsWith("file://")) {
                    loadUrl(startUrl);
                    startUrl = "default";
                } else {
                    loadUrl("file:///android_asset/satchel.html");
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Every load made by this activity passes through here, so the JavaScript agent always matches
     * the URL about to open.
     */
    public void loadUrl(String url) {
        try {
            setAgentFor(url);
            webView.loadUrl(url);
        } catch (Exception ex) { }
    }

    // 只有应用自己的页面可用全部 evdario 接口；其他网页只可送回网页内容和所选的单词
    private void setAgentFor(String url) {
        // The old interface is removed first, so only one object is named evdario. Pages not
        // counted as the app's own get an object that passes on only processHTML and selected to
        // jsAgent.
        webView.removeJavascriptInterface("evdario");
        webView.addJavascriptInterface(ownPage(url) ? jsAgent : new Object() {
            @JavascriptInterface
            public void processHTML(String html) { jsAgent.processHTML(html); }
            @JavascriptInterface
            public void selected(String txt, String title) { jsAgent.selected(txt, title); }
        }, "evdario");
    }

    // 应用自己的页面：自带页面、存储目录下的页面，或内容服务器（ServerConfig）上的页面
    static boolean ownPage(String url) {
        Uri uri = Uri.parse(url);
        try {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                String path = new File(uri.getPath()).getCanonicalPath();
                return path.startsWith("/android_asset/") || path.startsWith(new File(ServerConfig.storagePath).getCanonicalPath() + "/");
            }
        } catch (Exception ex) { return false; }
        // Hosts come from defaultHost plus the ";"-separated hostList, and empty entries are
        // skipped. The match uses the authority, so a port must match too: "h.example:8080" does
        // not match an entry "h.example".
        for (String host : (ServerConfig.defaultHost + ";" + ServerConfig.hostList).split(";")) {
            if (host.length() > 0 && host.equalsIgnoreCase(uri.getAuthority())) { return true; }
        }
        return false;
    }

    //加载本地目录下的woolib.html
    private void loadLocalPage() {
        String filePath = ServerConfig.storagePath + "evdario.html";
        boolean fileExist = false;
        try { fileExist = (new File(filePath)).exists(); } catch (Exception ex) { }
        if (!fileExist) {
            Navigator.showInfo(this, "文件不存在", "APP没有在“library.example”目录下找到本地小书包的“evdario.html”文件。\n请制作该名称的网页文件，并拷贝到该目录下后，再次点击加载。");
        } else {
            String url = filePath;
            if (!filePath.startsWith("file://")) { url = "file://" + filePath; }
            loadUrl(url);
        }
        return;
    }

    // 显示弹窗格子
    public void showPopup(String command) {
        try {
            // 已经弹出对话框时，忽略重复命令
            if (Navigator.dialogState == 121) { return; }
            Navigator.dialogState = 121;

            // 显示弹窗
            SatchelContentsDialog dialog = new SatchelContentsDialog(this, WebBridge.resolveUrl(this, command));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // The dialog starts from its own window attributes and takes the activity window's
            // width and height. These are applied only after show(), once the dialog window
            // exists.
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = this.getWindow().getAttributes().width;
            params.height = this.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ex) { }
    }
    
    // 保存特定url至数据库
    public byte saveItem(String url, String title) {
        // Returns -10 if the URL is already stored, 1 if it was added and -1 if adding failed. A
        // found id must be above zero to count as a duplicate.
        byte code = 0;
        long existingId = BookStore.findHistoryId(this, url);
        if (existingId > 0) {
            return -10;
        }

        // The new id is one past the latest stored id. Example: a latest id of 41 gives the new
        // record id 42.
        long lastId = BookStore.latestHistoryId();
        BookmarkRecord record = new BookmarkRecord();
        record.setId(lastId + 1);
        record.setU1(url);
        record.setU2(title);
        if (BookStore.addHistory(this, record)) {
            code = 1;
        } else {
            code = -1;
        }

        return code;
    }
    
    // 更新WebView
    private void reloadWithHtml() {
        String html = FeatureFlags.convertHtml(pageHtml);
        String tempUrl = currentUrl;
        if (tempUrl.lastIndexOf("/") > 0) {
        	tempUrl = tempUrl.substring(0, tempUrl.lastIndexOf("/"));
        }
        String baseUrl = tempUrl + "/" +pageName;
        // The original URL is given as the history URL for this loaded data.
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", currentUrl);
    }
    
    // 创建菜单
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so the full-screen entry's label always matches
        // the current Navigator.fullScreen value.
        menu.clear();
        menu.add(Menu.NONE, 3,  0, 	R.string.go_satchel).setIcon(R.drawable.icon_home);
        menu.add(Menu.NONE, 13, 2, R.string.str_cleancache).setIcon(R.drawable.engine);
        menu.add(Menu.NONE, 9,  4, R.string.app_screen).setIcon(R.drawable.icon_s);
        menu.add(Menu.NONE, 7,  7, R.string.go_shelf).setIcon(R.drawable.icon_shelf);
        menu.add(Menu.NONE, 10, 9, (Navigator.fullScreen ? R.string.app_screen1: R.string.app_screen2)).setIcon(R.drawable.icon_setup);
        menu.add(Menu.NONE, 2,  10, 	R.string.app_aboutus).setIcon(R.drawable.icon_us);
        menu.add(Menu.NONE, 1,  12, 	R.string.app_quit).setIcon(R.drawable.icon_close);
        return super.onPrepareOptionsMenu(menu);
    }

    // 绑定菜单事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids match the ones added in onPrepareOptionsMenu. Any id not listed, including 1
        // for quit, opens the exit dialog.
        if (item.getItemId() == 9) {
            toggleOrientation();
        } else if (item.getItemId() == 3) {
            loadHome();
        } else if (item.getItemId() == 7) {
            Navigator.openMapOrVideo(this, this);
        } else if (item.getItemId() == 2) {
            Navigator.showAbout(this);
        } else if (item.getItemId() == 10) {
        	toggleFullscreen();
        } else if (item.getItemId() == 13) {
            // Passing true also clears cached files on disk, not just memory, and the cache is
            // shared by every WebView in the app.
            webView.clearCache(true);
        } else {
            Navigator.showExitDialog(this);
        }
        return super.onOptionsItemSelected(item);
    }

    public void clearSelection() {}
    
    /**
     * 自定义handler
     */

    private static class SatchelHandler extends Handler {

        WeakReference<Satchel> activityRef = null;

        SatchelHandler(Satchel satchel) {
            activityRef = new WeakReference<Satchel>(satchel);
        }

        public void handleMessage(Message msg) {
            try {
                final Satchel satchel = activityRef.get();
                // Messages that arrive after the activity has been garbage collected are dropped.
                if (satchel == null) { return; }
                if (Thread.currentThread().isInterrupted()) { return; }

                switch (msg.what) {
                case 1:
                    satchel.loadHome();
                    break;
                case 2:
                    // 显示横幅广告
                    Navigator.showBanner(satchel, satchel.adLayout);
                    // The banner starts the reward-ad cycle: message 6 first runs 360 seconds
                    // later.
                    satchel.handler.sendEmptyMessageDelayed(6, 360 * 1000);
                    break;

                case 3:
                    satchel.webView.scrollTo(0, Navigator.wordIndex);
                    break;
                    
                case 6:
                    // The reward ad is posted as a Runnable, and message 6 queues itself again.
                    // Example: an AdManager.weight of 60 gives a 420-second gap before the next
                    // reward ad.
                    satchel.handler.post(satchel.rewardAdTask);
                    satchel.handler.sendEmptyMessageDelayed(6, (AdManager.weight + 360) * 1000);
                    break;
                    
                case 9:
                	// 刷新ApplyButton
                	if (satchel.currentUrl.endsWith(satchel.pageName)) {
                        satchel.applyButton.setBackgroundResource(R.drawable.inputbackground);
                	} else {
                        satchel.applyButton.setBackgroundResource(R.drawable.item);
                	}
                	break;

                case 12:
                // If onPageFinished has not changed currentUrl within 500 ms of the back button's
                // goBack, the WebView moves two more entries back.
                if (satchel.previousUrl.equals(satchel.currentUrl)) { satchel.webView.goBackOrForward(-2); }
                	break;
                }
            } catch (Exception ex) { }
        }
    };
    
    /**
     * A field so that onDestroy can remove it by identity. Message 6 posts it on the activity's
     * handler.
     */
    private Runnable rewardAdTask = new Runnable() {
        public void run() {
        	Navigator.showRewardAd(Satchel.this);
        }
    };
}

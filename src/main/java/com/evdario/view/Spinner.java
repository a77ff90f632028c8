/*
 * Shows chapter pages unpacked from a zip archive in a WebView, with toolbar buttons, an options
 * menu and a handler that drives ads and looped word playback. onCreate reads the "zip" and
 * "index" extras, configures the WebView and calls loadStartPage, which goes through loadPage:
 * that clears the temp directory, copies the archive's contents into it and loads the chosen page
 * as a file URL. The WebViewClient keeps links to file URLs in the view and sends http, apk and
 * other schemes to outside activities, while JsAgent is exposed to page scripts. SpinnerHandler
 * holds the activity weakly and runs delayed messages: 2 shows the banner and schedules 3 (scroll)
 * and 6 (a reward ad that reschedules itself), and 100 replays the audio range set by
 * setPlaybackRange. Book, chapter and screen state live in Navigator's static fields.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evdario.bean.JsAgent;
import com.evdario.ads.ActivityHelper;
import com.evdario.ads.AdManager;
import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookStore;
import com.evdario.ads.DownloadClickHandler;
import com.evdario.ads.Navigator;
import com.evdario.ads.FileUtil;
import com.evdario.ads.WebBridge;
import com.evdario.data.FeatureFlags;
import com.evdario.module.WordTooltip;
import com.evdario.util.FileReader;

import java.io.File;
import java.lang.ref.WeakReference;

import me.uubook.spoken8000.R;

/**
 * {@link WebView} 视图.
 */
public class Spinner extends Activity {

    /* 读取XML标签配置 */
    private RelativeLayout relativeLayout;
    /**
     * Created in the layout, configured once by setupWebView and destroyed in onDestroy after all
     * handler messages are removed.
     */
    private WebView webView;

    private Button wordBtn, readBtn, sceneBtn;
    /**
     * adLayout receives the banner when message 2 runs and is hidden in onResume; contentLayout is
     * hidden when a page navigates to the literal URL "hide".
     */
    private LinearLayout adLayout, contentLayout;
    private byte flag;

    // -----------------------------------------------------------------------------
    // 运行时临时数据

    private JsAgent jsAgent;

    /**
     * These three are passed together to WordTooltip.show, which places the word tooltip using the
     * last touch point.
     */
    private ViewGroup rootView;
    private LinearLayout clickPadLayout;
    private Point touchPoint;
    /**
     * Archive name and page inside it; filled from the extras in onCreate and overwritten by every
     * loadPage call, so loadStartPage always reloads whatever was loaded last.
     */
    private String zipName = null, indexName = null;

    /**
     * Word last given to showTouchMenu; every ACTION_DOWN on the WebView resets it to empty.
     */
    private String selectedWord = "";

    private int pendingPosition = -1;
    /**
     * Range replayed by message 100; setPlaybackRange keeps 0 <= start < end, and end - start is
     * the repeat delay in milliseconds, so start 2000 and end 5000 restart playback at 2000 every
     * 3000 ms.
     */
    private int playStart = 0, playEnd = 0;

    // -----------------------------------------------------------------------------
    // Handler

    private SpinnerHandler handler = new SpinnerHandler(this);

    /**
     * Posted by message 6; onDestroy removes it with removeCallbacks so a queued run cannot reach
     * a destroyed activity.
     */
    private Runnable rewardAdTask = new Runnable() {
        @Override
        public void run() {
            Navigator.showRewardAd(Spinner.this);
        } // end run()
    };

    /**
     * Static, with only a WeakReference to the activity, so delayed messages queued for minutes do
     * not keep a finished activity reachable.
     */
    private static class SpinnerHandler extends Handler {
        WeakReference<Spinner> activityRef = null;

        SpinnerHandler(Spinner activity) {
            activityRef = new WeakReference<Spinner>(activity);
        } // end constructor

        @Override
        public void handleMessage(Message msg) {
            // Any exception from a branch is caught and dropped, ending only that message.
            try {
                // WeakReference to the outer class's instance.
                Spinner spinner = activityRef.get();
                if (spinner == null)
                    return;

                if (Thread.currentThread().isInterrupted())
                    return;

                switch (msg.what) {

                    // Scrolls to the vertical pixel offset in Navigator.wordIndex; queued 500 ms
                    // after the banner is shown.
                    case 3: // 让WebView自动到指定位置
                        spinner.webView.scrollTo(0, Navigator.wordIndex);
                        break;

                    case 100: // 单词循环播放
                        // Restarts the audio at playStart, then queues itself again after the
                        // range length; the loop runs until stopPlaybackRange or onDestroy removes
                        // message 100.
                        if (spinner.playStart >= 0 && spinner.playEnd > spinner.playStart) {
                            AudioPlayer.getInstance().restartAt(spinner.playStart);
                            spinner.handler.sendEmptyMessageDelayed(100, spinner.playEnd - spinner.playStart);
                        }
                        break;

                    case 1: // 加载本地的起始页
                        spinner.loadStartPage();
                        break;

                    // Sent once, 1 s after onCreate; shows the banner, then schedules the scroll
                    // and starts the reward-ad cycle after 360 s.
                    case 2: // 加载广告
                        Navigator.showBanner(spinner, spinner.adLayout);
                        // 让WebView自动到指定位置
                        spinner.handler.sendEmptyMessageDelayed(3, 500);
                        spinner.handler.sendEmptyMessageDelayed(6, 360 * 1000);
                        break;

                    case 6: // 刷新广告
                        // Posts the reward ad, then queues itself again after AdManager.weight +
                        // 360 seconds: with weight 0 the cycle repeats every 6 minutes, with
                        // weight 120 every 8.
                        spinner.handler.post(spinner.rewardAdTask);
                        spinner.handler.sendEmptyMessageDelayed(6, (AdManager.weight + 360) * 1000);
                        break;

                    default:
                        break;
                } // end switch
            } catch (Exception e) {
            } // end try
        } // end handleMessage()
    } // end SpinnerHandler

    /**
     * requestWindowFeature and the fullscreen flag are set before setContentView, because Android
     * rejects window features requested after content is added.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (Navigator.fullScreen) {
            // 全屏显示
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } // end if

        setContentView(R.layout.spinner);

        // 保存分辩率
        Navigator.cacheScreenSize(this);

        // Screen size is cached after the layout is set, and cached again on every orientation
        // change.
        ActivityHelper.register(this);

        // 尝试读外部传递参数
        Bundle arguments = getIntent().getExtras();

        // With no extras zipName stays null, and the loadStartPage call at the end of onCreate
        // loads nothing.
        if (arguments != null) {
            zipName = Navigator.nullToEmpty(arguments.getString("zip"));
            indexName = Navigator.nullToEmpty(arguments.getString("index"));
        } // end if

        rootView = (ViewGroup) findViewById(R.id.root);

        clickPadLayout = (LinearLayout) findViewById(R.id.clickPadSpinner);
        // Starts hidden; WordTooltip.show receives it when a word is selected.
        clickPadLayout.setVisibility(View.INVISIBLE);

        touchPoint = new Point();

        relativeLayout = (RelativeLayout) findViewById(R.id.spinnerRelativeLayout);
        webView = (WebView) findViewById(R.id.spinnerView);
        // 设置一般属性，例如：允许缩放、是否显示滚动条等
        setupWebView();

        // Returns false so the WebView still handles scrolling, taps and links after the listener
        // records its data.
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 清除当前选中的单词
                        selectedWord = "";
                        break;

                    case MotionEvent.ACTION_UP:
                        // Raw coordinates are relative to the screen, not to the WebView, and are
                        // kept from the finger's lift-off.
                        touchPoint.x = (int) event.getRawX();
                        touchPoint.y = (int) event.getRawY();
                        break;

                    default:
                        break;
                } // end switch

                return false;
            } // end onTouch()
        });

        ((Button) findViewById(R.id.spinnerMenuBtn)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                openOptionsMenu();
            } // end onClick()
        }); // end setOnClickListener()

        ((Button) findViewById(R.id.spinnerDirBtn)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // 加载起始页
                loadStartPage();
            } // end onClick()
        }); // end setOnClickListener()

        ((Button) findViewById(R.id.spinnerBackBtn)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Same rule as the back key: go back in page history, or open the map when there
                // is none.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    Navigator.openMap(Spinner.this, Spinner.this);
                } // end if
            } // end onClick()
        }); // end setOnClickListener()

        ((Button) findViewById(R.id.spinnerDownBtn)).setOnClickListener(new OnClickListener() {
            // Scrolls by the view height less 40 pixels, so the last 40 pixels of the previous
            // screen stay visible.
            public void onClick(View view) {
                // 向下滚动一页
                webView.scrollBy(0, webView.getHeight() - 40);
            } // end onClick()
        }); // end setOnClickListener()

        ((Button) findViewById(R.id.spinnerTestBtn)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Navigator.openTester(Spinner.this);
            } // end onClick()
        }); // end setOnClickListener()

        wordBtn = (Button) findViewById(R.id.spinnerWordBtn);

        wordBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Navigator.openChapterWordList(Spinner.this);
            } // end onClick()
        }); // end setOnClickListener()

        readBtn = (Button) findViewById(R.id.spinnerReadBtn);

        readBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Users without VIP access for the current book get a hint message and no
                // download.
                if (!Navigator.isVipAllowed(Spinner.this, Navigator.currentBookId)) {
                    Navigator.showMessageRes(Spinner.this, R.string.msg_hint, R.string.msg_needvip);
                    return;
                }
                // Looks up the current chapter at Navigator.chapterIndex; its trimmed U3 value is
                // passed through FeatureFlags.getValue with "UMU", and the result goes with the
                // book and chapter ids to a DownloadClickHandler bound to readBtn.
                String id = Navigator.chapters.get(Navigator.chapterIndex).getU3().trim();
                String decryptedCid = FeatureFlags.getValue(id, "UMU");
                DownloadClickHandler handler = new DownloadClickHandler(Spinner.this, readBtn, Navigator.currentBookId,
                        Navigator.chapters.get(Navigator.chapterIndex).getId(), decryptedCid);
                handler.handleClick();
            }
        });

        sceneBtn = (Button) findViewById(R.id.sceneSpinnerBtn);

        sceneBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Does nothing while no chapter list is loaded; an exception from the lookup or
                // from WebBridge is ignored.
                if (Navigator.chapters == null)
                    return;

                try {
                    WebBridge.openBookChapters(Spinner.this, Navigator.currentBookId,
                            Navigator.chapters.get(Navigator.chapterIndex).getId());
                } catch (Exception e) {
                } // end try
            } // end onClick()
        }); // end setOnClickListener()

        ((Button) findViewById(R.id.spinnerHelpBtn)).setOnClickListener(new OnClickListener() {
            // Does the same one-screen scroll as the down button.
            public void onClick(View view) {
                // 向下滚动一页
                webView.scrollBy(0, webView.getHeight() - 40);
            } // end onClick()
        }); // end setOnClickListener()

        adLayout = (LinearLayout) findViewById(R.id.adSpinner);
        contentLayout = (LinearLayout) findViewById(R.id.spinnerContent);

        // 清空临时目录
        FileUtil.clearTemp();
        // loadPage clears the temp directory again itself before extracting.
        loadStartPage();

        // Starts the ad cycle described in SpinnerHandler after one second.
        handler.sendEmptyMessageDelayed(2, 1000);
    } // end onCreate()

    @Override
    protected void onResume() {
        super.onResume();
        int actualIndex, newIndex;

        if (pendingPosition != -1) {
            actualIndex = pendingPosition;
            newIndex = Navigator.chapterIndex;
        } // end if

        // Hides the ad area when Navigator.shouldShowVideoAd returns false; the shown code never
        // makes it visible again.
        if (!Navigator.shouldShowVideoAd(this)) {
            adLayout.setVisibility(View.GONE);
        }
    } // end onResume()

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true to consume the back key, so the activity is only left through
        // Navigator.openMap and not finished by default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                Navigator.openMap(Spinner.this, Spinner.this);
            } // end if

            return true;
        } // end if

        return super.onKeyDown(keyCode, event);
    } // end onKeyDown()

    // 处理屏幕方向改变事件
    @Override
    public void onConfigurationChanged(Configuration conf) {
        // 保存分辩率
        Navigator.cacheScreenSize(this);

        super.onConfigurationChanged(conf);
    } // end onConfigurationChanged()

    @Override
    protected void onDestroy() {
        // Order: empty the temp directory, destroy the JS bridge, drop every queued message and
        // runnable, then release ads and views before super; removeCallbacksAndMessages(null)
        // removes everything left on this handler.
        FileUtil.clearTemp();

        try {
            // A null jsAgent, for example when setupWebView failed, throws here and is swallowed.
            jsAgent.destroy();
            jsAgent = null;
        } catch (Exception e) {
        } // end try

        try {
            handler.removeMessages(6);
            handler.removeCallbacks(rewardAdTask);
            handler.removeMessages(100);
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        } // end try

        AdManager.getInstance().onDestroy(this);
        relativeLayout.removeAllViews();
        webView.destroy();

        super.onDestroy();
    } // end onDestroy()

    /**
     * 加载指定的压缩文件内容，并显示“首页”.
     *
     * @param zipName     压缩文件名
     * @param srcFileName 源文件名
     */
    public void loadPage(String zipName, String srcFileName) {

        // Archive names that are null or shorter than 5 characters are ignored silently, so
        // "a.zip" is accepted and "a.z" is not.
        if (zipName == null || zipName.length() < 5)
            return;

        String pageName = "index.html";

        // A page name shorter than 5 characters, including empty, falls back to "index.html";
        // "a.htm" is used as given.
        if (srcFileName != null && srcFileName.length() >= 5)
            pageName = srcFileName;

        try {
            // Fields are stored before extraction, so a later loadStartPage retries this archive
            // and page even if the copy fails.
            this.zipName = zipName;
            this.indexName = pageName;

            // 先清空临时目录
            FileUtil.clearTemp();

            FileReader fileReader = new FileReader();
            // The page path is the temp directory string with the page name appended directly, so
            // for "index.html" it is getTempDir() + "index.html".
            fileReader.copyTo(this.zipName, FileUtil.getTempDir());

            File indexFile = new File(FileUtil.getTempDir() + this.indexName);

            // When the page is missing the user sees a short toast and the WebView keeps showing
            // its current page.
            if (indexFile.exists()) {
                // 定位到指定文件
                String url = "file://" + FileUtil.getTempDir() + this.indexName;
                webView.loadUrl(url);
            } else {
                Toast.makeText(this, "指定的首页文件不存在！", Toast.LENGTH_SHORT).show();
            } // end if
        } catch (Exception e) {
        } // end try
    } // end loadPage()

    /**
     * 改变屏幕方向.
     */
    public void toggleOrientation() {
        // Only portrait and landscape are flipped; any other reported orientation leaves the
        // request unchanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 竖屏（窄屏）
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 横屏（宽屏）
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } // end if

        // 保存分辩率
        Navigator.cacheScreenSize(this);
    } // end toggleOrientation()

    /**
     * 隐藏内容区域.
     */
    public void hideContent() {
        // GONE removes the area from layout as well as hiding it, so the remaining views take its
        // space.
        contentLayout.setVisibility(View.GONE);
    } // end hideContent()

    /**
     * 显示一个单击菜单.
     *
     * @param word 选中的单词
     */
    public void showTouchMenu(String word) {

        // A null or empty word clears the selection and shows no tooltip.
        if (word == null || word.equals("")) {
            this.selectedWord = "";
            return;
        } // end if

        this.selectedWord = word;

        try {
            if (!this.selectedWord.equals("")) {
                WordTooltip.show(this, this.rootView, this.clickPadLayout, this.touchPoint, this.selectedWord);
            } // end if
        } catch (Exception e) {
        } // end try
    } // end showTouchMenu()

    public void setPlaybackRange(int start, int end) {
        // A negative start or an empty or inverted range is ignored, so (3000, 3000) leaves the
        // old range and loop as they are.
        if (start < 0 || start >= end)
            return;
        this.playStart = start;
        this.playEnd = end;
        try {
            // Sent without delay, so playback restarts at the new start at once.
            this.handler.sendEmptyMessage(100);
        } catch (Exception e) {
        }
    }

    /**
     * 停止单词循环播放.
     */
    public void stopPlaybackRange() {
        // Cancels the next restart only; it makes no call to AudioPlayer.
        handler.removeMessages(100);
    } // end stopPlaybackRange()

    /**
     * 切换全屏模式
     */
    private void toggleFullscreen() {
        // Navigator.fullScreen decides the direction, is flipped after the window flags change and
        // is stored as "1" or "0" under PREF_FULLSCREEN, so onCreate can apply the choice on the
        // next launch.
        if (Navigator.fullScreen) {
            // 退出全屏
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        } else {
            // 全屏显示
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Entering fullscreen also clears FORCE_NOT_FULLSCREEN, which leaving fullscreen sets.
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } // end if

        // 切换模式后保存
        Navigator.fullScreen = !Navigator.fullScreen;
        BookStore.putKeyValue(this, "PREF_FULLSCREEN", Navigator.fullScreen ? "1" : "0");
    } // end toggleFullscreen()

    /**
     * Setting WebView.
     */
    private void setupWebView() {
        // Called once from onCreate; an exception at any step is swallowed, leaving the WebView
        // only partly configured.
        try {
            // 滚动条覆盖在内容外侧
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            // RGB (255,255,255), 设置背景颜色为白色
            webView.setBackgroundColor(Color.rgb(255, 255, 255));

            // 启用javascript
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setDefaultTextEncodingName("UTF-8");

            // The agent holds this activity and the WebView; onDestroy destroys it.
            jsAgent = new JsAgent(this, webView);

            // 加入JS与Android交互的接口
            webView.addJavascriptInterface(jsAgent, "evdario");
            // Pinch zoom works, but no on-screen zoom buttons are shown.
            webView.getSettings().setSupportZoom(true); // 支持缩放
            webView.getSettings().setBuiltInZoomControls(false);

            // 设置在本应用处理JS的警示对话框，例如：Alert，Confirm和Prompt
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    super.onShowCustomView(view, callback);
                } // end onShowCustomView()

                // Returning true tells the WebView this dialog handles the confirm; with
                // setCancelable(false) only OK or Cancel can close it, so the script always gets
                // exactly one answer.
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Spinner.this).setIcon(R.drawable.question);
                    builder.setTitle(R.string.msg_hint);
                    builder.setMessage(message);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        } // end onClick()
                    }); // end setPositiveButton()

                    builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        } // end onClick()
                    }); // end setNeutralButton()

                    builder.setCancelable(false);
                    builder.create();
                    builder.show();

                    return true;
                } // end onJsConfirm()

                // Shows the message without an input field; Yes confirms with no value and Cancel
                // cancels. The key listener consumes every key, so the back key cannot reach the
                // dialog either.
                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                          final JsPromptResult result) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Spinner.this);
                    builder.setTitle(R.string.msg_hint).setMessage(message).setIcon(R.drawable.info).setPositiveButton(
                            android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                } // end onClick()
                            }); // end setPositiveButton()

                    builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        } // end onClick()
                    }); // end setNeutralButton()

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        } // end onCancel()
                    });

                    // 增加对于Android手机的物理按钮的处理
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return true;
                        } // end onKey()
                    });

                    builder.setCancelable(false);
                    builder.create().show();

                    return true;
                } // end onJsPrompt()

                // Single OK button; the dialog cannot be dismissed otherwise, so the script's
                // alert call stays blocked until it is pressed.
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Spinner.this).setIcon(R.drawable.info)
                            .setTitle(R.string.msg_hint).setMessage(message).setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        } // end onClick()
                                    }); // end setPositiveButton()

                    builder.setCancelable(false);
                    builder.create();
                    builder.show();

                    return true;
                } // end onJsAlert()

            }); // end setWebChromeClient()

            // 防止web截获URL进行浏览器跳转处理
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                } // end onLoadResource()

                // 处理url跳转事件
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every branch returns true, so the WebView never follows a link itself; each
                    // URL is loaded here or handed to another activity, or dropped.
                    if (url == null || url.length() < 1)
                        return true;

                    // Mail links are copied to the clipboard as the full trimmed URL, "mailto:"
                    // prefix included, and not opened.
                    if (url.toLowerCase().startsWith("mailto:")) {
                        // 邮件链接单独处理
                        WebBridge.copyToClipboard(Spinner.this, url.trim());
                        // 锁定不再动作
                        return true;
                    } // end if

                    String host = Uri.parse(url).getHost();

                    // URLs with host "evdario" are page-to-app calls and must not navigate.
                    if ("evdario".equals(host)) {
                        // 内部自定义的js函数，不跳转
                        return true;
                    } // end if

                    if (!url.trim().startsWith("file://" + FileUtil.getTempDir())) {
                        // 是否隐藏内容
                        if (url.equals("hide")) {
                            hideContent();
                            return true;
                        } // end if

                        // 不是压缩包中的相关文件
                        if (url.toLowerCase().endsWith(".apk")) {
                            // 如果找的是apk文件，直接打开
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            Spinner.this.startActivity(intent);

                            return true;
                        } // end if

                        // 检查参数是否为apk
                        String path = Uri.parse(url).getPath();
                        if (path != null && path.toLowerCase().endsWith(".apk")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            Spinner.this.startActivity(intent);

                            return true;
                        } // end if
                    } // end if

                    // Web pages open in an outside browser; only file URLs are loaded inside this
                    // WebView.
                    if (url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:")) {
                        // 网络页面交给系统浏览器打开
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        Spinner.this.startActivity(intent);
                        return true;
                    } // end if

                    if (url.toLowerCase().startsWith("file:")) {
                        // 转到本地正常处理
                        view.loadUrl(url);
                        return true;
                    } // end if

                    // 尝试其它类型的协议，例如电话号码
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    Spinner.this.startActivity(intent);

                    // 锁定不再动作
                    return true;
                } // end shouldOverrideUrlLoading()

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favIcon) {
                    // Also stops "evdario" loads that start without passing through
                    // shouldOverrideUrlLoading.
                    String host = Uri.parse(url).getHost();

                    if ("evdario".equals(host)) {
                        // 内部自定义的js函数，强制不再跳转
                        view.stopLoading();
                    } // end if
                } // end onPageStarted()

                @Override
                public void onPageFinished(WebView view, String url) {
                } // end onPageFinished()

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                } // end onReceivedError()
            }); // end setWebViewClient()

            // Consuming the long press keeps the WebView from starting text selection or a context
            // menu.
            webView.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // 屏蔽长按
                    return true;
                } // end onLongClick()
            });
        } catch (Exception e) {
        } // end try
    } // end setupWebView()

    /**
     * 加载起始页面.
     */
    private void loadStartPage() {

        try {

            // indexName may be empty or short here; loadPage then falls back to "index.html".
            if (zipName == null || zipName.length() < 5)
                return;

            // 载入指定的文件
            loadPage(zipName, indexName);
        } catch (Exception e) {
        } // end try
    } // end loadStartPage()

    /**
     * 该方法在每次菜单按钮按下时都会被调用.
     *
     * @param menu 当前菜单对象
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 首先清除所有菜单
        menu.clear();

        // The menu is rebuilt on every open so item 10's title follows the current fullscreen
        // state; the ids 7, 9, 10 and 1 must match the checks in onOptionsItemSelected, and the
        // third argument sets display order.
        menu.add(Menu.NONE, 7, Menu.NONE, R.string.go_shelf)
                .setIcon(R.drawable.icon_shelf);

        menu.add(Menu.NONE, 9, 4, R.string.app_screen) // SCREEN
                .setIcon(R.drawable.icon_s);

        menu.add(Menu.NONE, 10, 9, Navigator.fullScreen ? R.string.app_screen1 : R.string.app_screen2) // SCREENSIZE
                .setIcon(R.drawable.icon_setup);

        menu.add(Menu.NONE, 1, 12, R.string.app_quit) // QUIT
                .setIcon(R.drawable.icon_close);

        return super.onPrepareOptionsMenu(menu);
    } // end onPrepareOptionsMenu()

    /**
     * 选择菜单项后才发生该方法的调用.
     *
     * @param item 菜单项的ID
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 保存阅读位置
        BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex, 0);

        // The reading position is saved with offset 0 before any action; every id other than 9, 7
        // and 10, quit included, opens the exit dialog.
        if (item.getItemId() == 9) {
            toggleOrientation();
        } else if (item.getItemId() == 7) {
            Navigator.openMap(this, this);
        } else if (item.getItemId() == 10) {
            toggleFullscreen();
        } else {
            Navigator.showExitDialog(this);
        } // end if

        return super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected()
} // end Spinner()

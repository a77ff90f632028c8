/*
 * Presents a word lookup screen in a WebView. On start and on the search button it renders HTML
 * from BookWordService under a local asset base URL, while three buttons load the Cambridge, Bing
 * and Youdao dictionary sites for the typed text. A JsAgent is exposed to page scripts as jstool.
 * setBridgeEnabled runs before each load so the agent is present for asset and local-data pages
 * and removed for http and https pages, including links followed inside the view and pages reached
 * with the back key. Empty input shows the built-in hint, and web lookups, closing and creation
 * each set Navigator.wordItems to null.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evdario.ads.BookWordService;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.bean.JsAgent;

import me.uubook.spoken8000.R;

// 单词查询窗口类
public class WordSearchDialog extends Dialog {
    private Activity owner;
    private String word;
    private EditText wordInput;
    private WebView webView;
    private JsAgent jsAgent;

    /**
     * Shown instead of a lookup whenever the input box is empty.
     */
    private String hintHtml="单词查询：<br>输入查询单词或词组，点击下部的Bing、有道或Cambridge按钮，等待结果网页显示即可。";

    public WordSearchDialog(Activity owner, String word) {
        super(owner, Navigator.getSdkVersion()>6? R.style.dialog1:R.style.dialog0);
        this.owner=owner;
        this.word=Navigator.normalizeWord(word);
        // When Navigator.fullScreen is set, full screen is applied here and again in onCreate.
        if(Navigator.fullScreen){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onStart() {
        // Each start redoes the local lookup for the text currently in the input box, not for the
        // word field. onCreate has already built the views by this point.
        loadSearchPage();
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(Navigator.fullScreen){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.word_search);
        wordInput=(EditText)findViewById(R.id.editTextWord);
        wordInput.setText(word);
        webView=(WebView)findViewById(R.id.webViewWordSearch);
        // jstool needs scripts enabled. It is added once here and later toggled by
        // setBridgeEnabled.
        webView.getSettings().setJavaScriptEnabled(true);
        jsAgent=new JsAgent(owner,webView);
        webView.addJavascriptInterface(jsAgent, "jstool");
        try {
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links ending in .apk, in any letter case, go to an external viewer through
                    // ACTION_VIEW; every other link is loaded in this WebView. Returning true in
                    // both branches means the WebView never navigates on its own.
                    if(url.toLowerCase().endsWith(".apk")){
                        Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        owner.startActivity(intent);return true;
                    } else {
                        setBridgeEnabled(url.startsWith("file:///android_asset/"));
                        view.loadUrl(url); return true;
                    }
                }
            });
        } catch(Exception err){}
        Button searchBtn=(Button)findViewById(R.id.wordSearchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button needs no network: empty input shows the hint, otherwise the
                // trimmed text is stored in word and looked up locally.
                if(wordInput.getText()==null||wordInput.getText().length()<=0){
                    setBridgeEnabled(true);
                    webView.loadDataWithBaseURL("file:///android_asset/wordSearch.html", hintHtml, "text/html", "UTF-8", null);
                    return;
                }
                word=wordInput.getText().toString().trim();
                loadSearchPage();
            }
        });
        Button cambridgeBtn=(Button)findViewById(R.id.wordWebBtn);
        cambridgeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the local search, each web button checks the network first and shows a
                // not-connected message instead of loading.
                Navigator.wordItems=null;
                if(!NetUtil.isNetworkAvailable(owner)){
                    Navigator.showMessageRes(owner,R.string.msg_hint, R.string.msg_notconnect);
                } else{
                    try {
                        if(wordInput.getText()==null||wordInput.getText().length()<1){
                            setBridgeEnabled(true);
                            webView.loadDataWithBaseURL("file:///android_asset/wordSearch.html", hintHtml, "text/html", "UTF-8", null);
                            return;
                        }
                        word=wordInput.getText().toString().trim();
                        Toast.makeText(owner, "正在向cambridge.org查询...",Toast.LENGTH_SHORT).show();
                        setBridgeEnabled(false);
                        // The word goes through Navigator.replaceAll twice, first for spaces and
                        // then for three dots, with an underscore as the replacement, before it is
                        // appended to the path.
                        webView.loadUrl("https://dictionary.cambridge.org/us/dictionary/english/"+Navigator.replaceAll(Navigator.replaceAll(word," ","_"),"...","_"));
                    }catch(Exception err){}
                }
            }
        });
        Button bingBtn=(Button)findViewById(R.id.wordBingBtn);
        bingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.wordItems=null;
                if(!NetUtil.isNetworkAvailable(owner)){
                    Navigator.showMessageRes(owner,R.string.msg_hint, R.string.msg_notconnect);
                } else{
                    try {
                        if(wordInput.getText()==null||wordInput.getText().length()<1){
                            setBridgeEnabled(true);
                            webView.loadDataWithBaseURL("file:///android_asset/wordSearch.html", hintHtml, "text/html", "UTF-8", null);
                            return;
                        }
                        word=wordInput.getText().toString().trim();
                        Toast.makeText(owner, "正在向Bing.com查询...",Toast.LENGTH_SHORT).show();
                        String query=Navigator.replaceAll(Navigator.replaceAll(word," ","_"),"...","_");
                        setBridgeEnabled(false);
                        // The same rewritten text fills both the q and pq parameters.
                        webView.loadUrl("http://cn.bing.com/dict/search?q="+query+"&pq="+query);
                    }catch(Exception err){}
                }
            }
        });
        Button youDaoBtn=(Button)findViewById(R.id.wordYoudaoBtn);
        youDaoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.wordItems=null;
                if(!NetUtil.isNetworkAvailable(owner)){
                    Navigator.showMessageRes(owner,R.string.msg_hint, R.string.msg_notconnect);
                } else{
                    try {
                        if(wordInput.getText()==null||wordInput.getText().length()<1){
                            setBridgeEnabled(true);
                            webView.loadDataWithBaseURL("file:///android_asset/wordSearch.html", hintHtml, "text/html", "UTF-8", null);
                            return;
                        }
                        word=wordInput.getText().toString().trim();
                        Toast.makeText(owner, "正在向Youdao.com查询...",Toast.LENGTH_SHORT).show();
                        String query=Navigator.replaceAll(Navigator.replaceAll(word," ","_"),"...","_");
                        setBridgeEnabled(false);
                        webView.loadUrl("https://m.youdao.com/dict?le=eng&q="+query);
                    }catch(Exception err){}
                }
            }
        });
        Button closeBtn=(Button)findViewById(R.id.wordCloseBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.wordItems=null;
                dismiss();
            }
        });
        Navigator.wordItems=null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the web history before it closes the dialog, and the key is always consumed
        // here.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            if(webView.canGoBack()){
                try {
                    WebBackForwardList history=webView.copyBackForwardList();
                    // The entry before the current one is the page back will show, and the bridge
                    // is set for it before goBack runs. A missing entry or URL gives an empty
                    // string, which counts as local and enables jstool.
                    int idx=history.getCurrentIndex()-1;
                    String backUrl=(idx>=0&&history.getItemAtIndex(idx)!=null)?history.getItemAtIndex(idx).getUrl():null;
                    String lower=backUrl==null?"":backUrl.toLowerCase();
                    setBridgeEnabled(!(lower.startsWith("http:")||lower.startsWith("https:")));
                } catch(Exception err){}
                webView.goBack();
            }
            else{Navigator.wordItems=null; dismiss();}
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadSearchPage(){
        try {
            setBridgeEnabled(true);
            if(wordInput.getText()==null||wordInput.getText().length()<1){
                webView.loadDataWithBaseURL("file:///android_asset/wordSearch.html", hintHtml, "text/html", "UTF-8", null);
            } else {
                // BookWordService builds the HTML for the trimmed input. It is shown under the
                // asset base URL, so relative links resolve against the assets folder.
                String html=BookWordService.lookupWordHtml(owner,wordInput.getText().toString().trim());
                webView.loadDataWithBaseURL("file:///android_asset/wordSearch.html", html, "text/html", "UTF-8", null);
            }
        } catch(Exception err){}
    }

    // 本地页面使用 jstool 接口，外部网页不提供该接口
    private void setBridgeEnabled(boolean enabled){
        // removeJavascriptInterface exists only from API 11 (Honeycomb), so older devices keep the
        // interface added in onCreate. A null webView means onCreate has not run yet.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB||webView==null){return;}
        if(enabled){webView.addJavascriptInterface(jsAgent, "jstool");}
        else{webView.removeJavascriptInterface("jstool");}
    }

}

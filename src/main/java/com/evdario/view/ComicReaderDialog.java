/*
 * Shows one page of a JSON book at a time: a title, a page counter, selectable text and a picture,
 * with previous and next buttons, a table of contents and a tap-to-look-up word tooltip. The
 * constructor fetches and parses the book on the calling thread. onCreate builds the views,
 * restores the saved page index and starts a chain of delayed PageHandler messages. Message 3
 * measures the picture width and message 1 draws the page, which posts 5 to load the picture; a
 * finished download then posts 4 to show it from disk. Every navigation path saves pageIndex under
 * "comic" plus the book's wooid before redrawing.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.tools.HttpTools;
import com.evdario.module.SelectionEditText;
import com.evdario.module.WordTooltip;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.ads.FileUtil;
import com.evdario.ads.WebBridge;

import java.lang.ref.WeakReference;

import me.uubook.spoken8000.R;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen reader for a JSON book whose pages sit in the "evdario" array, each with a title,
 * content and picture url. The current page index is saved per book.
 */
public class ComicReaderDialog extends Dialog {

    private int pageWidthHint = 190;
    private int pageHeightHint = 200;

    private Activity activity;
    /**
     * Public because ChapterListDialog reads it to pre-check the current page; valid values run
     * from 0 to pages.length() - 1.
     */
    public int pageIndex = 0;
    private JSONObject bookJson;
    /**
     * The book's "evdario" array. It stays null when loading failed, which keeps show() from
     * displaying the dialog.
     */
    private JSONArray pages;

    private LinearLayout adLayout;
    private ViewGroup rootView;
    private LinearLayout clickPadLayout;

    private ScrollView scrollView;
    private TextView comicTitleText;
    private TextView chapterText;
    private TextView pageText;
    private ImageView pageImage;
    /**
     * Width of the picture view in pixels, read by message 3. Scaled pictures use it as their
     * width, and it is 0 until that message runs.
     */
    private int imageWidth;

    private Button prevButton;
    private Button nextButton;
    private Button menuButton;
    /**
     * Local file path of the current page's picture; loadPageImage reassigns it on every page
     * change.
     */
    private String picturePath;

    /**
     * Title bar style from the book's "style" field: 0 to 3 pick knowbar1 to knowbar4, and any
     * other value picks knowbar3.
     */
    private int style = 0;

    private SelectionEditText comicTextView;
    private String selectedWord = "";

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the dialog.
     */
    private PageHandler handler = new PageHandler(this);

    private Runnable interstitialTask = new Runnable() {
        public void run() {
            Navigator.showInterstitial(activity, Navigator.currentBookId);
        }
    };

    public ComicReaderDialog(Activity hostActivity, String bookUrl) {
        super(hostActivity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
        activity = hostActivity;
        // Full screen is set here and again in onCreate.
        if (Navigator.fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The book is fetched and parsed before the dialog is shown. On any failure a hint is
        // shown and pages stays null, so show() does nothing.
        try {
            // The url is resolved through WebBridge and then fetched as text on the calling
            // thread, so construction blocks until a response or a failure.
            bookUrl = WebBridge.resolveUrl(activity, bookUrl);
            String result = NetUtil.fetchText(activity, bookUrl);
            if (result == null) {
                Toast.makeText(hostActivity, "无法获取数据文件，请重试。", Toast.LENGTH_LONG).show();
                // Dismissing before the dialog is shown and returning here leaves pages null.
                dismiss();
                return;
            }
            bookJson = new JSONObject(result);
            // A missing style defaults to 0; a missing "evdario" array throws and is handled by
            // the catch below.
            style = bookJson.optInt("style", 0);
            pages = bookJson.getJSONArray("evdario");
        } catch (Exception e) {
            Toast.makeText(hostActivity, "无法获取数据文件，请重试。", Toast.LENGTH_LONG).show();
        }
    }

    public void show() {
        if (pages != null) super.show();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window.FEATURE_NO_TITLE must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Navigator.fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.comic_page);

        ((Button) findViewById(R.id.kaQuitBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        chapterText = ((TextView) findViewById(R.id.kaChapterTV));
        comicTitleText = ((TextView) findViewById(R.id.kaComicTV));
        // optString yields "" when the book has no "book" field, so the title is then empty.
        comicTitleText.setText(bookJson.optString("book", ""));

        pageText = ((TextView) findViewById(R.id.kaPageTV));

        rootView = (ViewGroup) findViewById(R.id.root);
        clickPadLayout = ((LinearLayout) findViewById(R.id.clickPadComic));
        // The click pad starts hidden; it is passed to WordTooltip together with the root view.
        clickPadLayout.setVisibility(View.INVISIBLE);

        LinearLayout comicLayout = (LinearLayout) findViewById(R.id.comicLayout);
        comicLayout.setBackgroundColor(Color.WHITE);
        // Whatever the layout placed in comicLayout is removed and replaced by a SelectionEditText
        // that fills it.
        comicLayout.removeAllViews();

        comicTextView = new SelectionEditText(activity);
        comicTextView.setTextColor(Color.BLACK);
        // The size is in sp, so the text follows the user's font scale.
        comicTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Navigator.textSize);
        comicLayout.addView(comicTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        comicTextView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        // On finger-up, the word around the cursor position is taken from the
                        // text. An empty result shows nothing; otherwise the tooltip is placed at
                        // the raw screen coordinates of the touch, and any error it raises is
                        // swallowed.
                        selectedWord = Navigator.extractWord(comicTextView.getText().toString(), comicTextView.getSelectionStart());
                        try {
                            if (!selectedWord.equals("")) {
                                WordTooltip.show(activity, rootView, clickPadLayout, new Point((int) event.getRawX(), (int) event.getRawY()), selectedWord);
                            }
                        } catch (Exception e) {
                        }
                        break;
                }
                // Returning false lets the edit text also process the touch itself.
                return false;
            }
        });

        RelativeLayout kaChapterRL = (RelativeLayout) findViewById(R.id.kaChapterRL); // 标题栏背景
        // Clears any background from the layout before one of the bar images is chosen by style.
        kaChapterRL.setBackgroundResource(0);

        if (style == 0) {
            kaChapterRL.setBackgroundResource(R.drawable.knowbar1);
        } else if (style == 1) {
            kaChapterRL.setBackgroundResource(R.drawable.knowbar2);
        } else if (style == 2) {
            kaChapterRL.setBackgroundResource(R.drawable.knowbar3);
        } else if (style == 3) {
            kaChapterRL.setBackgroundResource(R.drawable.knowbar4);
        } else {
            kaChapterRL.setBackgroundResource(R.drawable.knowbar3);
        }

        pageImage = ((ImageView) findViewById(R.id.kaChapterIV));

        prevButton = ((Button) findViewById(R.id.kaPrevBtn));
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prevPage();
            }
        });
        nextButton = ((Button) findViewById(R.id.kaNextBtn));
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextPage();
            }
        });
        menuButton = ((Button) findViewById(R.id.kaMenuBtn));
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMenu();
            }
        });
        ((Button) findViewById(R.id.comicCloseBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        scrollView = ((ScrollView) findViewById(R.id.kaContentSV));
        adLayout = ((LinearLayout) findViewById(R.id.kaAD));

        SharedPreferences prefs = activity.getSharedPreferences("book", Context.MODE_PRIVATE);
        String key = "comic" + bookJson.optInt("wooid", 0);
        // Reads the saved page for this book, or 0 on first open; for example, wooid 42 reads the
        // key "comic42".
        pageIndex = prefs.getInt(key, 0);

        // Message 3 reads the picture view's width after 200 ms, giving layout time to run, since
        // getWidth is 0 before layout. Message 1 draws the page 100 ms later, so that showPage and
        // the picture sizing see that width.
        handler.sendEmptyMessageDelayed(3, 200L);
        handler.sendEmptyMessageDelayed(1, 300L);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the reader and returns true, so the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 计算出图片的宽度...
    private void updateImageWidth() {
        imageWidth = pageImage.getWidth();
    }

    // 显示书籍目录，供导航使用...
    private void showMenu() {
        try {
            String bookName = bookJson.optString("book", "");
            // Collects one title per page, in order; pages without a title get "" from optString.
            String[] titles = new String[pages.length()];
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                titles[i] = page.optString("title");
            }
            // The list dialog calls gotoPage on this reader when the user loads a page.
            ChapterListDialog dialog = new ChapterListDialog(activity, this, bookName, titles);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            // The menu takes this reader's window width and height; these attributes are applied
            // after show(), once the dialog window exists.
            layoutParams.width = getWindow().getAttributes().width;
            layoutParams.height = getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
        }
    }

    public void gotoPage(int index) {
        try {
            pageIndex = index;
            // Only indices past the end wrap to 0; for example, with 10 pages, 12 becomes 0.
            if (pageIndex > pages.length() - 1) pageIndex = 0;

            SharedPreferences.Editor editor = activity.getSharedPreferences("book", Context.MODE_PRIVATE).edit();
            editor.putInt("comic" + bookJson.optInt("wooid", 0), pageIndex);
            // commit writes the preference synchronously, before the page is drawn.
            editor.commit();

            showPage();
        } catch (Exception e) {
        }
    }

    // 显示下一页...
    private void nextPage() {
        try {
            pageIndex++;
            // Wraps forward: with 10 pages, index 9 becomes 10 and then 0.
            if (pageIndex > pages.length() - 1) pageIndex = 0;

            SharedPreferences.Editor editor = activity.getSharedPreferences("book", Context.MODE_PRIVATE).edit();
            editor.putInt("comic" + bookJson.optInt("wooid", 0), pageIndex);
            editor.commit();

            showPage();
        } catch (Exception e) {
        }
    }

    // 显示上一页...
    private void prevPage() {
        try {
            pageIndex--;
            // Wraps backward: index 0 becomes -1 and then pages.length() - 1, which is 9 with 10
            // pages.
            if (pageIndex < 0) pageIndex = pages.length() - 1;
            SharedPreferences.Editor editor = activity.getSharedPreferences("book", Context.MODE_PRIVATE).edit();
            editor.putInt("comic" + bookJson.optInt("wooid", 0), pageIndex);
            editor.commit();

            showPage();
        } catch (Exception e) {
        }
    }

    private boolean showLocalPicture() {
        // Returns false when no file exists yet, which makes loadPageImage show the placeholder
        // and start a download.
        if (!FileUtil.fileExists(picturePath)) return false;
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath, null);
        try {
            // 根据实际尺寸计算出高...
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageWidth * bitmap.getHeight() / bitmap.getWidth());
            pageImage.setLayoutParams(params);
        } catch (Exception ignored) {
        }
        pageImage.setImageBitmap(bitmap);
        pageImage.invalidate();
        return true;
    }

    private void loadPageImage() {
        try {
            JSONObject page = pages.getJSONObject(pageIndex);
            String pageUrl = page.optString("url");
            final String url = WebBridge.resolveLocalUrl(activity, pageUrl);
            if (url.startsWith("file:///")) {
                picturePath = url.substring("file://".length());
            } else {
                picturePath = FileUtil.hashedPath(url, "picture");
            }

            if (showLocalPicture()) return;

            // The bundled placeholder is scaled to the view width in the same way while the real
            // picture is fetched.
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.evdario);
            int width;
            int height;
            try {
                width = imageWidth;
                height = width * bitmap.getHeight() / bitmap.getWidth();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                pageImage.setLayoutParams(layoutParams);
            } catch (Exception ignored) {
            }
            pageImage.setImageBitmap(bitmap);

            // Downloads off the UI thread into this page's path. Completion posts message 4, which
            // shows whatever picturePath holds when it is handled, i.e. the page current at that
            // moment.
            final String path = picturePath;
            new Thread() {
                public void run() {
                    try {
                        // The download starts only if the url is reachable; any exception inside
                        // the thread is dropped, and the placeholder stays.
                        if (NetUtil.isReachable(url)) downloadPicture(url, path);
                    } catch (Exception e) {
                    }
                }
            }.start();
        } catch (Exception e) {
        }
    }

    private void downloadPicture(String url, String path) {
        HttpTools tools = new HttpTools(activity);
        // Only onFinish acts: it posts message 4 after 300 ms to show the downloaded file, and the
        // other callbacks do nothing.
        tools.download(url, path, false, new HttpCallback() {
            public void onFinish() {
                ComicReaderDialog.this.handler.sendEmptyMessageDelayed(4, 300L);
            }

            public void onCancelled() {
            }

            public void onError(Exception e) {
            }

            public void onLoading(long total, long current) {
            }

            public void onResult(String result) {
            }

            public void onStart() {
            }
        });
    }

    private void showPage() {
        try {
            // Scrolls back to the top so each page starts at its first line.
            scrollView.scrollTo(0, 0);
            JSONObject page = pages.getJSONObject(pageIndex);
            chapterText.setText(page.optString("title"));
            // The counter is 1-based: pageIndex 2 of 10 pages shows 第3/10页.
            pageText.setText("第" + (pageIndex + 1) + "/" + pages.length() + "页");
            String text = page.optString("content");
            // Turns two-character backslash-n sequences into line breaks, then unescapes HTML
            // entities such as &amp;.
            text = Navigator.replaceAll(text, "\\n", "\n");
            comicTextView.setText(StringEscapeUtils.unescapeHtml3(text));
        } catch (Exception e) {
        }
        // Posted outside the try, so the picture load is scheduled even when drawing the text
        // failed.
        handler.sendEmptyMessageDelayed(5, 200L);
    }

    /**
     * Static and holding only a weak reference, so queued delayed messages do not keep a dismissed
     * reader alive. Messages that arrive after the reader is collected are ignored.
     */
    private static class PageHandler extends Handler {
        WeakReference<ComicReaderDialog> ownerRef = null;

        PageHandler(ComicReaderDialog owner) {
            ownerRef = new WeakReference<>(owner);
        }

        public void handleMessage(Message msg) {
            try {
                ComicReaderDialog owner = ownerRef.get();
                if (owner == null) return;
                if (Thread.currentThread().isInterrupted()) return;
                // Message codes: 3 measures the width, 1 shows the page, 5 loads its picture and 4
                // shows the downloaded picture; any other code is ignored.
                switch (msg.what) {
                    case 3:
                        owner.updateImageWidth();
                        break;
                    case 1:
                        owner.showPage();
                        break;
                    case 5:
                        owner.loadPageImage();
                        break;
                    case 4:
                        owner.showLocalPicture();
                        break;
                }
            } catch (Exception e) {
            }
        }
    }
}

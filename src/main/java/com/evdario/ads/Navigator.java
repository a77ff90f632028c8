/*
 * Serves as the app's static navigation and state hub: the public static fields hold the open
 * book, its chapter list and the reading position, and the methods read and update them while
 * starting reader screens and dialogs. init should run first, since loadBook and readBook pass
 * appContext to BookStore, and release undoes it so that the next init counts as a first start.
 * Reading flows from openBookByType, continueReading or openBookmark into openChapter, which picks
 * the reader screen from the chapter's JSON "UUC" value or from the book's type rank. Ads are
 * gated on a timestamp kept in shared preferences, and the trailing static helpers parse, format
 * and split strings.
 */
package com.evdario.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evdario.ads.sdk.AdSdk;
import com.evdario.bean.D1;
import com.evdario.bean.BookEntry;
import com.evdario.bean.Book2;
import com.evdario.bean.Bookmark;
import com.evdario.bean.WordEntry;
import com.evdario.bean.HistoryRecord;
import com.evdario.data.FeatureFlags;
import com.evdario.module.VideoAdActivity;
import com.evdario.util.DesCipher;
import com.evdario.util.Encoder;
import com.evdario.view.Book;
import com.evdario.view.BookmarkDialog;
import com.evdario.view.Catalog;
import com.evdario.view.Chapter;
import com.evdario.view.ChapterBi;
import com.evdario.view.ChapterTwo;
import com.evdario.view.ComicReaderDialog;
import com.evdario.view.ContentsDialog;
import com.evdario.view.DirectoryDialog;
import com.evdario.view.Download;
import com.evdario.view.DownloadPatch;
import com.evdario.view.ExitDialog;
import com.evdario.view.House;
import com.evdario.view.ImageDialog;
import com.evdario.view.LessonDialog;
import com.evdario.view.LessonDialog2;
import com.evdario.view.LessonDialog3;
import com.evdario.view.Map;
import com.evdario.view.MessageDialog;
import com.evdario.view.MideoDialog;
import com.evdario.view.MideoPlayerDialog;
import com.evdario.view.MideoSetupDialog;
import com.evdario.view.OralAudioDialog;
import com.evdario.view.OralPracticeDialog2;
import com.evdario.view.PageTurn;
import com.evdario.view.PictorialDialog;
import com.evdario.view.PrivacyDialog;
import com.evdario.view.Satchel;
import com.evdario.view.SatchelAddDialog;
import com.evdario.view.SatchelDialog;
import com.evdario.view.ServerRetryDownloadDialog;
import com.evdario.view.Tester;
import com.evdario.view.UpdateDialog2;
import com.evdario.view.VideoViewer;
import com.evdario.view.Weber;
import com.evdario.view.WordList;
import com.evdario.view.WordPad;
import com.evdario.view.WebDialog;
import com.evdario.view.UpdateDialog;
import com.evdario.view.WordDetailDialog;
import com.evdario.view.WordListDialog;
import com.evdario.view.OralPracticeDialog;
import com.evdario.view.WordPractiseDialog;
import com.evdario.view.WordSearchDialog;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.uubook.spoken8000.R;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class Navigator
implements Serializable {
    /**
     * Guard for the directory (120), contents (103) and bookmark (101) dialogs: each show method
     * returns early when the value already equals its code. This class only sets it and never
     * clears it.
     */
    public static byte dialogState = 0;
    /**
     * Language mode, either 1 or 5 because toggleLangMode swaps them; buildPageNav uses symbol
     * labels for 5 and text labels for any other value. init sets 1 on a first start, and
     * openChapter forces 1 for chapter types 10 to 13.
     */
    public static byte langMode = 5;
    /**
     * Application context. It is null until the first init and again after release, and init uses
     * its null state to detect a first start.
     */
    public static Context appContext = null;
    /**
     * Screen size in pixels, 0 until cacheScreenSize runs.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Book cached by loadBook. It is reused while the requested id matches and is replaced,
     * possibly by null, otherwise.
     */
    public static Book2 currentBook = null;
    /**
     * Id of the open book, read by openChapter, continueReading, openBookOrContinue,
     * showAddBookmark and the course dialogs' VIP check.
     */
    public static long currentBookId = 0L;
    public static int styleIndex;
    public static long[] positions = null;
    /**
     * Index into chapters of the open chapter. Every read goes through Math.abs, so -2 is treated
     * as 2; nextChapter wraps it and prevChapter clamps it at 0.
     */
    public static int chapterIndex = 0;
    /**
     * Position within the chapter. loadBook and continueReading set it to 0 when the chapter
     * differs from the one saved on the book (U8), and otherwise to the saved U9.
     */
    public static int wordIndex = 0;
    /**
     * U3 text of the current chapter. openChapter parses it as JSON unless it is blank or starts
     * with "http:".
     */
    public static String chapterInfo = null;
    public static boolean fullScreen = false;
    /**
     * Set by each reader choice: true for Chapter, PageTurn and Weber types 0, 2 and 6, false for
     * ChapterBi, ChapterTwo and Weber types 5 and 7.
     */
    public static boolean readerFlag;
    /**
     * Chapter list of the open book, null until it is loaded. openBookByType and openChapter read
     * it right after BookWordService.loadCatalogItems, so they rely on that call to fill it.
     */
    public static ArrayList<BookEntry> chapters;
    public static ArrayList<HistoryRecord> wordItems;
    /**
     * Download screen that release finishes and clears.
     */
    public static Download downloadView;
    /**
     * U3 of the last routed book, passed to FeatureFlags.getTypeRank by openChapter.
     */
    public static int bookType;
    public static int textSize;
    public static int shelfPage;
    public static String lastTag;
    private int offset = 0;

    /**
     * True only for portrait; square or undefined orientations count as not portrait.
     */
    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Copies the default display's metrics into screenWidth and screenHeight. The values are a
     * snapshot, so they do not follow later rotations unless this is called again.
     */
    public static void cacheScreenSize(Activity activity) {
        android.view.Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such dimension, which makes this method
        // return -1 instead of a height.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return -1;
    }

    /**
     * Does its setup only when appContext is null, so repeated calls do nothing until release
     * clears appContext.
     */
    public static void init(Activity activity) {
        boolean firstStart = false;
        if (appContext == null) {
            appContext = activity.getApplicationContext();
            firstStart = true;
        } else {
            firstStart = false;
        }
        if (firstStart) {
            // The base path is refreshed first, so FileUtil.getCacheDir() below is read after the
            // refresh.
            refreshBasePath();
            readerFlag = true;
            langMode = 1;
            BookStore.migrateLegacyPrefs(activity);
            AdSdk.init(appContext, FileUtil.getCacheDir());
        }
    }

    /**
     * Tears down in order: ad SDK, file cache, storage, audio, download screen, ad manager, the
     * application context, then every registered screen. Each step has its own catch, so a failure
     * in one never skips the steps after it.
     */
    public static void release(Context context) {
        try {
            AdSdk.shutdown();
        } catch (Exception ignored) {}
        try {
            FileUtil.clearCache();
        } catch (Exception ignored) {}
        try {
            BookStore.closeStorage();
        } catch (Exception ignored) {}
        try {
            AudioPlayer.getInstance().release();
        } catch (Exception ignored) {}
        try {
            if (downloadView != null) {
                downloadView.finish();
                downloadView = null;
            }
        } catch (Exception ignored) {}
        try {
            AdManager.release(context);
        } catch (Exception ignored) {}
        try {
            if (appContext != null) {
                appContext = null;
            }
        } catch (Exception ignored) {}
        try {
            ActivityHelper.finishAll();
        } catch (Exception ignored) {
            // The process exits outright only when finishing the screens throws.
            System.exit(0);
        }
    }

    /**
     * Tells whether a video was shown within the last 24 hours (86400000 ms), counted from the
     * stored time and not by calendar day. Example: a video shown 25 hours ago gives a diff of
     * 90000000, so false; the default 0 also gives false. A stored time in the future gives a
     * negative diff and so true.
     */
    public static boolean isTodayVideoShown(Context context) {
        try {
            long lastShown = context.getSharedPreferences("PREF_TODAY", 0).getLong("PREF_TODAY_VIDEO", 0L);
            long now = System.currentTimeMillis();
            long diff = now - lastShown;
            if (diff > 86400000L) {
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any failure while reading the preference counts as not shown.
            return false;
        }
    }

    /**
     * Inverse of isTodayVideoShown: ads are shown unless a video was shown in the last 24 hours,
     * and a failure also gives true.
     */
    public static boolean shouldShowVideoAd(Context context) {
        try {
            if (isTodayVideoShown(context)) {
                return false;
            }
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * Skips the banner entirely during the 24 hours after a video.
     */
    public static void showBanner(Activity activity, LinearLayout layout) {
        if (!shouldShowVideoAd(activity)) {
            return;
        }
        AdManager.getInstance().showBanner(activity, layout);
    }

    /**
     * Uses the same 24-hour gate as showBanner. Failures from the ad manager are swallowed, so
     * navigation carries on.
     */
    public static void showInterstitial(Activity activity, long bookId) {
        try {
            if (!shouldShowVideoAd(activity)) {
                return;
            }
            AdManager.getInstance().showInterstitial(activity);
        } catch (Exception ignored) {}
    }

    /**
     * Runs the ad manager's interstitial cycle behind the same 24-hour gate.
     */
    public static void showRewardAd(Activity activity) {
        try {
            if (!shouldShowVideoAd(activity)) {
                return;
            }
            AdManager.getInstance().showInterstitialCycle(activity);
        } catch (Exception ignored) {}
    }

    /**
     * Sends the user to VideoAdActivity when no video was shown in the last 24 hours, and
     * otherwise straight to Map. It then finishes the caller, if one is given.
     */
    public static void openMapOrVideo(Context context, Activity activity) {
        boolean shouldShowVideo = !isTodayVideoShown(context);
        Intent intent = new Intent();
        if (shouldShowVideo) {
            intent.setClass(context, VideoAdActivity.class);
        } else {
            intent.setClass(context, Map.class);
        }
        context.startActivity(intent);
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Swaps 1 and 5; any other value is left unchanged.
     */
    public static void toggleLangMode() {
        if (langMode == 1) {
            langMode = 5;
        } else if (langMode == 5) {
            langMode = 1;
        }
    }

    /**
     * Returns true if the path already exists, even as a plain file, or if mkdirs created it.
     * Returns false if creation failed or threw.
     */
    public static boolean ensureDir(String path) {
        boolean result = false;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                result = dir.mkdirs();
            } else {
                result = true;
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * The mkdirs result is not checked, so true means only that nothing threw.
     */
    public static boolean ensureDirFile(File file) {
        boolean result = false;
        try {
            if (!file.exists()) {
                file.mkdirs();
            }
            result = true;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Returns the cached book when the id matches. Otherwise it drops the cache, prepares the book
     * file when it is not cached, then loads and caches a clone from BookStore. On a cache hit
     * wordIndex is also derived: with U8 3 and U9 40, a chapterIndex of 3 gives 40 and a
     * chapterIndex of 5 gives 0.
     */
    public static Book2 loadBook(long bookId) {
        Book2 book = null;
        if (currentBook != null) {
            if (bookId == currentBook.getId()) {
                if (chapterIndex != currentBook.getU8()) {
                    wordIndex = 0;
                } else {
                    wordIndex = currentBook.getU9();
                }
                return currentBook;
            }
            // A different id drops the cached book before the new one is loaded.
            currentBook = null;
        }
        // The local file is prepared only when it is not yet cached; the result of the call is
        // ignored.
        if (!FileUtil.isBookCached(bookId)) {
            FileUtil.prepareBook(bookId);
        }
        try {
            Book2 raw = BookStore.getBook(appContext, bookId);
            // Callers get the clone, not the object BookStore returned.
            book = raw == null ? null : (Book2)raw.clone();
        } catch (Exception ex) {
            book = null;
        }
        // Null is cached as well, so the next call with any id takes the load path again.
        currentBook = book;
        return book;
    }

    /**
     * Reads a clone from BookStore without touching currentBook or the reading position. Returns
     * null when the book is missing or anything throws.
     */
    public static Book2 readBook(long bookId) {
        try {
            Book2 raw = BookStore.getBook(appContext, bookId);
            Book2 result = raw == null ? null : (Book2)raw.clone();
            if (result == null) {
                return null;
            }
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parses a string of the form ciphertext;seed=tag. The part before the last ';' is decrypted
     * with decryptWithKey(seed * 16, seed), then split on ';' into key:value pairs that fill the
     * Book2 fields. Example: "X;3=Abc" gives seed 3, tag "Abc" and key inputs 48 and 3. Returns
     * null when there is no ';' or when the tail has no name before '='.
     */
    @Deprecated
    public static Book2 parseBookString(String bookStr) {
        if (bookStr == null) {
            return null;
        }
        Book2 result = null;
        try {
            if (bookStr.lastIndexOf(";") < 0) {
                return null;
            }
            String main = bookStr.substring(0, bookStr.lastIndexOf(";"));
            String tail = nullToDefault(bookStr.substring(bookStr.lastIndexOf(";") + 1), "");
            int eq = tail.indexOf("=");
            if (eq <= 0) {
                return null;
            }
            int seed = Integer.parseInt(tail.substring(0, eq));
            String tag = tail.substring(eq + 1);
            // u6 is not read from the string: the book always gets the next order after
            // BookStore's current maximum.
            int nextOrder = BookStore.maxBookOrder() + 1;
            String plain = decryptWithKey(seed * 16, seed, main);
            result = new Book2();
            String[] parts = plain.split(";");
            String key = "";
            String value = "";
            for (int i = 0; i < parts.length; ++i) {
                // A part without ':' leaves the key empty and matches no field, so it is skipped;
                // unknown keys are ignored the same way.
                int sep = parts[i].indexOf(":");
                key = ""; value = "";
                if (sep > -1) {
                    key = parts[i].substring(0, sep).trim();
                    value = "";
                    if (sep + 1 < parts[i].length()) {
                        value = parts[i].substring(sep + 1).trim();
                    }
                }
                // Blank or "null" values fall back to the given default through nullToDefault.
                // Non-numeric text in a number field throws and ends parsing with the fields set
                // so far.
                if ("id".equals(key)) result.setId(Long.parseLong(nullToDefault(value, "0")));
                else if ("u1".equals(key)) result.setU15(Integer.parseInt(nullToDefault(value, "3")));
                else if ("u2".equals(key)) result.setU2(nullToDefault(value, ""));
                else if ("u3".equals(key)) result.setU3(Integer.parseInt(nullToDefault(value, "0")));
                else if ("u4".equals(key)) result.setU4(Integer.parseInt(nullToDefault(value, "0")));
                else if ("u5".equals(key)) result.setU5(Integer.parseInt(nullToDefault(value, "0")));
                else if ("u6".equals(key)) result.setU6(nextOrder);
                else if ("u7".equals(key)) result.setU7(Integer.parseInt(nullToDefault(value, "1")));
                else if ("u10".equals(key)) result.setU10(Long.parseLong(nullToDefault(value, "0")));
                else if ("u11".equals(key)) result.setU11(nullToDefault(value, ""));
                else if ("u12".equals(key)) result.setU12(nullToDefault("library.example", ""));
                else if ("u13".equals(key)) result.setU13(nullToDefault(value, ""));
            }
            // The tag after '=' becomes U1. An exception after the Book2 is created returns it
            // partly filled; an exception before that, such as a non-numeric seed, returns null.
            result.setU1(tag);
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Ignores paths shorter than 3 characters. params start as a copy of the dialog's own
     * attributes, so only width and height change to match the activity window, and they are
     * applied after show(), once the dialog window has been set up. The show methods below repeat
     * this sizing pattern; any exception, such as showing on a finishing activity, is swallowed.
     */
    public static void showImage(Activity activity, String imagePath) {
        if (imagePath == null || imagePath.length() < 3) {
            return;
        }
        try {
            ImageDialog dialog = new ImageDialog(activity, imagePath);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * Same sizing as showImage; sentence is handed to the dialog together with the picture.
     */
    public static void showPictorial(Activity activity, String picturePath, String sentence) {
        if (picturePath == null || picturePath.length() < 3) {
            return;
        }
        try {
            PictorialDialog dialog = new PictorialDialog(activity, picturePath, sentence);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * Splits on ';' plus any whitespace after it, so "a.png; b.png" opens two images. The length
     * check applies to the whole list.
     */
    public static void showImages(Activity activity, String imagePaths) {
        if (imagePaths == null || imagePaths.length() < 3) {
            return;
        }
        try {
            String[] paths = splitSemi(imagePaths);
            if (paths == null) {
                return;
            }
            ImageDialog dialog = new ImageDialog(activity, paths);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * Paths and sentences are split the same way and passed as parallel arrays, matched by index.
     */
    public static void showPictorials(Activity activity, String picturePaths, String sentences) {
        if (picturePaths == null || picturePaths.length() < 3) {
            return;
        }
        try {
            String[] paths = splitSemi(picturePaths);
            if (paths == null) {
                return;
            }
            String[] texts = splitSemi(sentences);
            if (texts == null) {
                texts = new String[paths.length];
            }
            PictorialDialog dialog = new PictorialDialog(activity, paths, texts);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * When no sentence array is given, one of nulls with the same length is used, so the dialog
     * gets a text slot for every picture.
     */
    public static void showPictorialList(Activity activity, String[] picturePaths, String[] sentences) {
        if (picturePaths == null) {
            return;
        }
        try {
            String[] texts = sentences;
            if (sentences == null) {
                texts = new String[picturePaths.length];
            }
            PictorialDialog dialog = new PictorialDialog(activity, picturePaths, texts);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * Only a null URL is rejected; an empty one is passed on.
     */
    public static void showComicReader(Activity activity, String bookUrl) {
        if (bookUrl == null) {
            return;
        }
        try {
            ComicReaderDialog dialog = new ComicReaderDialog(activity, bookUrl);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * Only a null list is rejected; typeCode is passed through unchanged.
     */
    public static void showMideoPlayer(Activity activity, ArrayList<D1> items, int typeCode) {
        if (items == null) {
            return;
        }
        try {
            MideoPlayerDialog dialog = new MideoPlayerDialog(activity, items, typeCode);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * A null list shows nothing; otherwise the setup dialog gets the book id and the items.
     */
    public static void showMideoSetup(Activity activity, long bookId, ArrayList<D1> items) {
        if (items == null) {
            return;
        }
        try {
            MideoSetupDialog dialog = new MideoSetupDialog(activity, bookId, items);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * Checks isVipAllowed for the book before building the dialog, and shows the need-VIP hint
     * instead when the check refuses.
     */
    public static void showMideo(Activity activity, long bookId, ArrayList<D1> items, int typeCode) {
        if (items == null) {
            return;
        }
        try {
            if (!isVipAllowed(activity, bookId)) {
                showMessageRes(activity, R.string.msg_hint, R.string.msg_needvip);
                return;
            }
            MideoDialog dialog = new MideoDialog(activity, bookId, items, typeCode);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * Long toast whose text is kept inline rather than in resources.
     */
    public static void showNotSupportedToast(Context context) {
        Toast.makeText(context, "\u5f53\u524d\u7248\u672c\u6682\u4e0d\u652f\u6301\u79fb\u52a8\u652f\u4ed8\u529f\u80fd\u3002", Toast.LENGTH_LONG).show();
    }

    /**
     * Shows an existing WebView inside a WebDialog sized to the activity window.
     */
    public static void showWebDialog(Activity activity, WebView webView) {
        try {
            WebDialog dialog = new WebDialog(activity, webView);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * True only when no local file of the book's category exists and prepareBook also fails. The
     * && short-circuits, so prepareBook is called only when findFile found nothing.
     */
    public static boolean needsDownload(Context context, Book2 book) {
        return FileUtil.findFile(book.getId(), 0L, FileUtil.typeToCategory(book.getU3())) == null
                && !FileUtil.prepareBook(book.getId());
    }

    /**
     * Asks before downloading. The Yes handler posts the toast and downloadBook to the UI thread,
     * which runs them at once when already on it, and then dismisses the dialog; Cancel only
     * dismisses.
     */
    public static void confirmDownload(final Activity context, final Book2 book) {
        new AlertDialog.Builder(context)
            .setIcon(R.drawable.question)
            .setTitle(R.string.msg_hint)
            .setMessage(R.string.msg_needdownload)
            .setPositiveButton(R.string.str_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "\u5f00\u59cb\u4e0b\u8f7d\uff0c\u8bf7\u5728\u5b8c\u6210\u540e\u7ee7\u7eed\u4f7f\u7528\u3002", Toast.LENGTH_SHORT).show();
                                downloadBook(context, book);
                            }
                        });
                        dialog.dismiss();
                    }
                }
            )
            .setNegativeButton(R.string.str_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
            ).create().show();
    }

    /**
     * Looks the book up with readBook. A null id or an unknown book ends in the catch without any
     * message.
     */
    public static void downloadBookById(Activity activity, Long id) {
        try {
            Book2 book = readBook(id.longValue());
            downloadBook(activity, book);
        } catch (Exception ignored) {}
    }

    /**
     * Builds the download from the book: the URL comes from FeatureFlags, the target path from
     * FileUtil.getDatabasePath for the id, and U1 is the name shown.
     */
    public static void downloadBook(Activity activity, Book2 book) {
        try {
            String url = FeatureFlags.getDownloadUrl(book);
            String output = FileUtil.getDatabasePath(book.getId());
            showDownloadDialog(activity, book.getU1(), url, output);
        } catch (Exception ignored) {}
    }

    public static void showDownloadDialog(Activity activity, String name, String url, String localPath) {
        try {
            ServerRetryDownloadDialog dialog = new ServerRetryDownloadDialog(activity, name, url, localPath);
            // Not cancelable, so the back key cannot dismiss it mid-download.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ignored) {}
    }

    /**
     * Starts DownloadPatch and finishes the caller.
     */
    public static void openDownloadPage(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setClass(activity, DownloadPatch.class);
            activity.startActivity(intent);
            if (activity != null) {
                activity.finish();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Unlike most show methods this one has no try, so a failure to build or show the dialog
     * reaches the caller. The VIP check uses currentBookId rather than a passed id.
     */
    public static void showCourseDialog(Activity activity, String url) {
        if (!isVipAllowed(activity, currentBookId)) {
            showMessageRes(activity, R.string.msg_hint, R.string.msg_needvip);
            return;
        }
        LessonDialog dialog = new LessonDialog(activity, url);
        dialog.setTitle("\u8bfe\u7a0b\uff1a");
        dialog.setCancelable(false);
        android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
        android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        params.copyFrom(windowParams);
        params.width = activity.getWindow().getAttributes().width;
        params.height = activity.getWindow().getAttributes().height;
        dialog.show();
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Resolves key to a URL through WebBridge before opening the dialog. It has the same VIP check
     * and the same lack of a catch as showCourseDialog.
     */
    public static void showCourseDialogByKey(Activity activity, String key) {
        if (!isVipAllowed(activity, currentBookId)) {
            showMessageRes(activity, R.string.msg_hint, R.string.msg_needvip);
            return;
        }
        String url = WebBridge.resolveUrl(activity, key);
        LessonDialog2 dialog = new LessonDialog2(activity, url);
        dialog.setTitle("\u8bfe\u7a0b\uff1a");
        dialog.setCancelable(false);
        android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
        android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        params.copyFrom(windowParams);
        params.width = activity.getWindow().getAttributes().width;
        params.height = activity.getWindow().getAttributes().height;
        dialog.show();
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Opens the lesson dialog from a JSON object with no VIP check; exceptions propagate to the
     * caller.
     */
    public static void showCourseJson(Activity activity, JSONObject json) {
        LessonDialog3 dialog = new LessonDialog3(activity, json);
        dialog.setTitle("\u8bfe\u7a0b\uff1a");
        dialog.setCancelable(false);
        android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
        android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        params.copyFrom(windowParams);
        params.width = activity.getWindow().getAttributes().width;
        params.height = activity.getWindow().getAttributes().height;
        dialog.show();
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Resolves key through WebBridge like showCourseDialogByKey, but has no VIP check. The dialog
     * is not cancelable.
     */
    public static void showWordDialog(Activity activity, String key) {
        String url = WebBridge.resolveUrl(activity, key);
        WordListDialog dialog = new WordListDialog(activity, url);
        dialog.setTitle("\u5355\u8bcd\uff1a");
        dialog.setCancelable(false);
        android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
        android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        params.copyFrom(windowParams);
        params.width = activity.getWindow().getAttributes().width;
        params.height = activity.getWindow().getAttributes().height;
        dialog.show();
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Looks the word up exactly. On a hit, U2 and then U1 are passed after the word; on a miss,
     * two empty strings are passed.
     */
    public static void practiceWord(Activity activity, String word) {
        if (word == null || word.length() < 1) {
            return;
        }
        try {
            WordEntry entry = BookWordService.findWordExact(activity, word);
            if (entry == null) {
                WebBridge.openCardPractice(activity, word, "", "", null);
            } else {
                WebBridge.openCardPractice(activity, word, entry.getU2(), entry.getU1(), null);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Same lookup as practiceWord, but opens oral practice, where U2 becomes the meaning and U1
     * the phonetic. A miss opens it with both empty.
     */
    public static void speakWord(Activity activity, String word) {
        if (word == null || word.length() < 1) {
            return;
        }
        try {
            WordEntry entry = BookWordService.findWordExact(activity, word);
            if (entry == null) {
                showOralPractice(activity, word, "", "", null);
            } else {
                showOralPractice(activity, word, entry.getU2(), entry.getU1(), null);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Cancelable, unlike the practice dialogs; word is passed as is, even when null or empty.
     */
    public static void showSearchWord(Activity activity, String word) {
        try {
            WordSearchDialog dialog = new WordSearchDialog(activity, word);
            dialog.setTitle("\u67e5\u8be2\u5355\u8bcd\uff1a");
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * Opens WordDetailDialog for key, sized to the activity window.
     */
    public static void showWordList(Activity activity, String key) {
        try {
            WordDetailDialog dialog = new WordDetailDialog(activity, key);
            dialog.setTitle("\u5355\u8bcd\u5217\u8868\uff1a");
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * No null check and no catch: a null entry reaches the dialog as is, and any failure
     * propagates.
     */
    public static void showCardPractice(Activity activity, WordEntry entry, String extra) {
        WordPractiseDialog dialog = new WordPractiseDialog(activity, entry, extra);
        dialog.setTitle("\u5361\u724c\u7ec3\u4e60\uff1a");
        dialog.setCancelable(false);
        android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
        android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        params.copyFrom(windowParams);
        params.width = activity.getWindow().getAttributes().width;
        params.height = activity.getWindow().getAttributes().height;
        dialog.show();
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Needs both the sentence and the audio path; meaning may be null.
     */
    public static void showOralAudio(Activity activity, String sentence, String meaning, String audioPath) {
        try {
            if (sentence == null || audioPath == null) {
                return;
            }
            OralAudioDialog dialog = new OralAudioDialog(activity, sentence, meaning, audioPath);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ignored) {}
    }

    /**
     * Needs sentence and audioId; startMs and endMs are passed to the dialog unchanged.
     */
    public static void showSentencePractice(Activity activity, String sentence, String meaning, String audioId, int startMs, int endMs) {
        try {
            if (sentence == null || audioId == null) {
                return;
            }
            OralPracticeDialog2 dialog = new OralPracticeDialog2(activity, sentence, meaning, audioId, startMs, endMs);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ignored) {}
    }

    /**
     * Rejects a null or empty word; meaning, phonetic and href may be empty or null.
     */
    public static void showOralPractice(Activity activity, String word, String meaning, String phonetic, String href) {
        try {
            if (word == null || word.length() < 1) {
                return;
            }
            OralPracticeDialog dialog = new OralPracticeDialog(activity, word, meaning, phonetic, href);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ignored) {}
    }

    /**
     * Starts WordPad and finishes the caller, if one is given.
     */
    public static void openWordPad(Context context, Activity activity) {
        Intent intent = new Intent();
        intent.setClass(context, WordPad.class);
        context.startActivity(intent);
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * The card count is stored as text under PREF_COUNT_CARD; missing or non-numeric text gives 0.
     */
    public static void openCardList(Activity activity) {
        String raw = BookStore.getKeyValue(activity, "PREF_COUNT_CARD");
        WebBridge.openCardList(activity, parseIntOr(raw, 0));
    }

    /**
     * Passes the book id and the current chapter's id as longs. With no chapter list, or an index
     * past its end, the catch leaves the screen unopened.
     */
    public static void openTester(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.putExtra("key_bookid", currentBookId);
            intent.putExtra("key_chapterid", chapters.get(Math.abs(chapterIndex)).getId());
            intent.setClass(activity, Tester.class);
            activity.startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Needs a network connection; without one, a hint message is shown and nothing starts. The
     * path travels as the "uri" extra.
     */
    public static void openVideoViewer(Activity activity, String path) {
        try {
            if (!NetUtil.isNetworkAvailable(activity)) {
                showMessageRes(activity, R.string.msg_hint, R.string.msg_needvip);
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("uri", path);
            intent.setClass(activity, VideoViewer.class);
            activity.startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * When offline, a hint message replaces the update dialog.
     */
    public static void showUpdateDialog(Activity activity) {
        try {
            if (NetUtil.isNetworkAvailable(activity)) {
                UpdateDialog dialog = new UpdateDialog(activity);
                dialog.setCancelable(false);
                dialog.show();
            } else {
                showMessageRes(activity, R.string.msg_hint, R.string.msg_cannotwoolib);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Only shows a fixed information message.
     */
    public static void showSerialCheck(Context context) {
        showInfo(context, "\u4e32\u53f7\u68c0\u67e5\uff1a", "\u8be5\u529f\u80fd\u5df2\u53d6\u6d88\u3002");
    }

    /**
     * Starts Map and finishes the caller.
     */
    public static void openMap(Context context, Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, Map.class);
            context.startActivity(intent);
            if (activity != null) {
                activity.finish();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Opens the fixed book id through WebBridge.
     */
    public static void openLibrary(Activity activity) {
        WebBridge.openBook(activity, 10847L);
    }

    /**
     * REORDER_TO_FRONT brings a running House to the front instead of stacking a new one; the
     * caller is finished afterwards.
     */
    public static void openHouse(Context context, Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, House.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            if (activity != null) {
                activity.finish();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Same as openHouse, but passes position as "key_para" and has no catch.
     */
    public static void openHouseAt(Context context, Activity activity, int position) {
        Intent intent = new Intent();
        intent.putExtra("key_para", position);
        intent.setClass(context, House.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Like openHouse, but for the Book screen.
     */
    public static void openBook(Context context, Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, Book.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            if (activity != null) {
                activity.finish();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Not cancelable; the dialog is built on activity and sized to its window.
     */
    public static void showWonsCard(Context context, Activity activity) {
        try {
            UpdateDialog2 dialog = new UpdateDialog2(activity);
            dialog.setTitle("WonsCard:");
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.setCancelable(false);
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * Hands the start value to Satchel through its static startUrl field, which is set before the
     * activity starts, then finishes the caller.
     */
    public static void openSatchel(Activity activity) {
        Satchel.startUrl = "default";
        Intent intent = new Intent();
        intent.setClass(activity, Satchel.class);
        activity.startActivity(intent);
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Same as openSatchel, with tag as the start value.
     */
    public static void openSatchelWithTag(Activity activity, String tag) {
        Satchel.startUrl = tag;
        Intent intent = new Intent();
        intent.setClass(activity, Satchel.class);
        activity.startActivity(intent);
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Returns at once while dialogState is 120, so a second call does not open a second directory
     * dialog.
     */
    public static void showDirectory(Activity activity) {
        try {
            if (dialogState == 120) {
                return;
            }
            dialogState = 120;
            SatchelDialog dialog = new SatchelDialog(activity);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * Uses the dialog's default size; failures are swallowed.
     */
    public static void showSatchelAdd(Activity activity, String url, String title) {
        try {
            new SatchelAddDialog(activity, url, title).show();
        } catch (Exception ignored) {}
    }

    /**
     * Like openHouse, but for Catalog.
     */
    public static void openCatalog(Context context, Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, Catalog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            if (activity != null) {
                activity.finish();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Routes a book to its reader. A book that needs downloading only gets the confirm prompt.
     * Otherwise it is saved as PREF_LASTBOOK and its type rank decides: a rank of 4 or more opens
     * Weber with type 0 at the first chapter, while a lower rank restores the saved chapter U8 and
     * word U9 and goes through continueReading, which for such ranks does not call back here.
     */
    public static void openBookByType(final Activity activity, Book2 book) {
        if (book == null) {
            return;
        }
        if (needsDownload(activity, book)) {
            // Callers may run on a worker thread (DirectoryDialog.playChapter); the dialog needs the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    confirmDownload(activity, book);
                }
            });
            return;
        }
        BookStore.putKeyValue(activity, "PREF_LASTBOOK", "" + book.getId());
        bookType = book.getU3();
        if (FeatureFlags.getTypeRank(bookType, "TYPE_BOOK") >= 4) {
            currentBookId = book.getId();
            // Books of rank 4 or more always start at chapter 0, word 0.
            chapterIndex = 0;
            wordIndex = 0;
            try {
                // chapterInfo and chapters are cleared first, so a failed catalog load leaves
                // nothing from the previous book.
                chapterInfo = null;
                chapters = null;
                List catalog = BookWordService.loadCatalogItems(activity, currentBookId);
                if (catalog != null && catalog.size() > 0) {
                    // With chapterIndex at 0 this takes the first chapter's U3 as chapterInfo. Any
                    // exception leaves it null, and Weber still opens.
                    BookEntry chapter = chapters.get(Math.abs(chapterIndex));
                    chapterInfo = chapter != null ? chapter.getU3() : null;
                }
            } catch (Exception ignored) {}
            readerFlag = true;
            Intent intent = new Intent();
            intent.setClass(activity, Weber.class);
            Bundle extra = new Bundle();
            extra.putInt("type", 0);
            intent.putExtras(extra);
            activity.startActivity(intent);
            BookStore.appendBook(activity, book);
            if (activity != null) {
                activity.finish();
            }
        } else {
            currentBookId = book.getId();
            chapterIndex = book.getU8();
            wordIndex = book.getU9();
            // chapters is cleared so that openChapter loads the list for this book instead of
            // reusing the previous book's list.
            chapters = null;
            continueReading(activity, activity);
        }
    }

    /**
     * mode is passed to the directory dialog unchanged.
     */
    public static void showCourseDirectory(Activity activity, byte mode) {
        try {
            DirectoryDialog dialog = new DirectoryDialog(activity, mode);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * Guarded by dialogState 103, in the same way showDirectory uses 120.
     */
    public static void showContents(Activity activity) {
        try {
            if (dialogState == 103) {
                return;
            }
            dialogState = 103;
            ContentsDialog dialog = new ContentsDialog(activity);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * Loads the current book, makes sure its chapter list exists, then picks the reader for the
     * chapter at chapterIndex. A JSON chapterInfo decides by its UUC value; when there is none, or
     * it fails to parse, the book's TYPE_CHAPTER rank decides. On success the reader starts, the
     * book goes to BookStore.appendBook and the caller is finished, while an unknown type only
     * shows a message.
     */
    public static void openChapter(Context context, Activity activity) {
        Intent intent = new Intent();
        // Returns without a message when the book cannot be loaded.
        Book2 book = loadBook(currentBookId);
        if (book == null) {
            return;
        }
        bookType = book.getU3();
        if (chapters == null) {
            // A null catalog means no usable book file: a download is offered when needsDownload
            // says so, and the no-file message is shown otherwise.
            List catalog = BookWordService.loadCatalogItems(context, currentBookId);
            if (catalog == null) {
                if (needsDownload(activity, book)) {
                    confirmDownload(activity, book);
                } else {
                    showMessageRes(context, R.string.msg_hint, R.string.msg_nobookfile);
                }
                return;
            }
        }
        // openChapter has no catch of its own, so an index past the end of the list throws to the
        // caller.
        BookEntry chapter = chapters.get(Math.abs(chapterIndex));
        // -1 means no UUC was read. It stays -1 when the JSON is absent or invalid, which sends
        // control to the rank fallback.
        int cType = -1;
        if (chapter != null) {
            // Text starting with "http:" is never parsed, while "https:" text is parsed, fails as
            // JSON and falls through to the rank path.
            chapterInfo = chapter.getU3();
            // a JSON chapter descriptor selects the reader by its "UUC" value
            if (chapterInfo != null && chapterInfo.trim().length() != 0 && !chapterInfo.startsWith("http:")) {
                try {
                    JSONObject json = new JSONObject(chapterInfo);
                    // Example: {"UUC":2} opens Weber with type 2 and sets readerFlag to true.
                    // Types 10 to 13 all open ChapterTwo with the type as an extra and force
                    // langMode to 1. A missing UUC key throws into the catch and leads to the rank
                    // fallback.
                    cType = json.getInt("UUC");
                if (cType == 1) {
                    readerFlag = true;
                    intent.setClass(context, Chapter.class);
                } else if (cType == 2) {
                    readerFlag = true;
                    intent.setClass(context, Weber.class);
                    Bundle args = new Bundle();
                    args.putInt("type", 2);
                    intent.putExtras(args);
                } else if (cType == 3) {
                    readerFlag = true;
                    intent.setClass(context, PageTurn.class);
                } else if (cType == 4) {
                    readerFlag = false;
                    intent.setClass(context, ChapterBi.class);
                } else if (cType == 5) {
                    readerFlag = false;
                    intent.setClass(context, Weber.class);
                    Bundle args = new Bundle();
                    args.putInt("type", 5);
                    intent.putExtras(args);
                } else if (cType == 6) {
                    readerFlag = true;
                    intent.setClass(context, Weber.class);
                    Bundle args = new Bundle();
                    args.putInt("type", 6);
                    intent.putExtras(args);
                } else if (cType == 7) {
                    readerFlag = false;
                    intent.setClass(context, Weber.class);
                    Bundle args = new Bundle();
                    args.putInt("type", 7);
                    intent.putExtras(args);
                } else if (cType == 10) {
                    langMode = 1;
                    readerFlag = false;
                    intent.setClass(context, ChapterTwo.class);
                    Bundle args = new Bundle();
                    args.putInt("type", 10);
                    intent.putExtras(args);
                } else if (cType == 11) {
                    langMode = 1;
                    readerFlag = false;
                    intent.setClass(context, ChapterTwo.class);
                    Bundle args = new Bundle();
                    args.putInt("type", 11);
                    intent.putExtras(args);
                } else if (cType == 12) {
                    langMode = 1;
                    readerFlag = false;
                    intent.setClass(context, ChapterTwo.class);
                    Bundle args = new Bundle();
                    args.putInt("type", 12);
                    intent.putExtras(args);
                } else if (cType == 13) {
                    langMode = 1;
                    readerFlag = false;
                    intent.setClass(context, ChapterTwo.class);
                    Bundle args = new Bundle();
                    args.putInt("type", 13);
                    intent.putExtras(args);
                } else {
                    // Unknown UUC values, including 0, stop here, so the rank fallback is never
                    // tried for them.
                    showInfo(context, "\u4fe1\u606f\u63d0\u793a", "\u8bf7\u5b89\u88c5\u672c\u8f6f\u4ef6\u7684\u66f4\u65b0\u7248\u672c\u4ee5\u652f\u6301\u5f53\u524d\u8bfb\u7269\u9605\u8bfb\u3002");
                    return;
                }
                } catch (Exception e) {
                    // fallback to bookType
                }
            }
        }
        // Rank fallback: the ranks 10000000 to 40000000 select the same four readers as UUC 1 to
        // 4, and a rank of 0 also selects Chapter. Any other rank shows the update message and
        // returns.
        if (cType < 1) {
            int tRank = FeatureFlags.getTypeRank(bookType, "TYPE_CHAPTER");
            if (tRank == 0 || tRank == 10000000) {
                readerFlag = true;
                intent.setClass(context, Chapter.class);
            } else if (tRank == 20000000) {
                readerFlag = true;
                intent.setClass(context, Weber.class);
                Bundle args = new Bundle();
                args.putInt("type", 2);
                intent.putExtras(args);
            } else if (tRank == 30000000) {
                readerFlag = true;
                intent.setClass(context, PageTurn.class);
            } else if (tRank == 40000000) {
                readerFlag = false;
                intent.setClass(context, ChapterBi.class);
            } else {
                showInfo(context, "\u4fe1\u606f\u63d0\u793a", "\u8bf7\u5b89\u88c5\u672c\u8f6f\u4ef6\u7684\u66f4\u65b0\u7248\u672c\u4ee5\u652f\u6301\u5f53\u524d\u8bfb\u7269\u9605\u8bfb\u3002");
                return;
            }
        }
        // intent was created at the top and gets a target class only in the branches above; every
        // path without one has already returned.
        context.startActivity(intent);
        BookStore.appendBook(activity, book);
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Saves the book as PREF_LASTBOOK and hands books of rank 4 or more to openBookByType. For
     * other books, a chapter that differs from the saved U8 is stored as PREF_LASTCHAPTER with
     * PREF_LASTWORD reset to 0, while the saved chapter resumes at word U9. openChapter then runs
     * even if a step above threw.
     */
    public static void continueReading(Context context, Activity activity) {
        try {
            BookStore.putKeyValue(context, "PREF_LASTBOOK", "" + currentBookId);
            Book2 book = loadBook(currentBookId);
            // A null book throws here. The catch still lets openChapter run, and openChapter
            // returns on its own null check.
            if (FeatureFlags.getTypeRank(book.getU3(), "TYPE_BOOK") >= 4) {
                openBookByType(activity, book);
                return;
            }
            if (chapterIndex != book.getU8()) {
                BookStore.putKeyValue(context, "PREF_LASTCHAPTER", "" + chapterIndex);
                BookStore.putKeyValue(context, "PREF_LASTWORD", "0");
                wordIndex = 0;
            } else {
                wordIndex = book.getU9();
            }
        } catch (Exception ignored) {}
        openChapter(context, activity);
    }

    /**
     * Opens the reader at a bookmark, where mark's id is the book, U1 the chapter and U2 the word.
     * The catalog must load first; if it does not, a download is offered or the no-file message is
     * shown, and the method returns. Otherwise the position is stored under the three PREF_LAST
     * keys before openChapter runs.
     */
    public static void openBookmark(Context context, Activity activity, Bookmark mark) {
        try {
            currentBookId = mark.getId();
            List catalog = BookWordService.loadCatalogItems(context, currentBookId);
            if (catalog == null) {
                Book2 book = loadBook(currentBookId);
                if (needsDownload(activity, book)) {
                    confirmDownload(activity, book);
                } else {
                    showMessageRes(context, R.string.msg_hint, R.string.msg_nobookfile);
                }
                return;
            }
            chapterIndex = mark.getU1();
            wordIndex = mark.getU2();
            BookStore.putKeyValue(context, "PREF_LASTBOOK", "" + currentBookId);
            BookStore.putKeyValue(context, "PREF_LASTCHAPTER", "" + chapterIndex);
            BookStore.putKeyValue(context, "PREF_LASTWORD", "" + wordIndex);
        } catch (Exception ignored) {}
        openChapter(context, activity);
    }

    /**
     * Moves to the next chapter and wraps past the last: with 5 chapters, index 4 becomes 0. A
     * null list throws inside the try, so nothing opens.
     */
    public static void nextChapter(Context context, Activity activity) {
        try {
            chapterIndex = Math.abs(chapterIndex) + 1;
            if (chapterIndex >= chapters.size()) {
                chapterIndex = 0;
            }
            openChapter(context, activity);
        } catch (Exception ignored) {}
    }

    /**
     * Steps back and stops at 0 instead of wrapping, so index 0 stays 0 and reopens the first
     * chapter.
     */
    public static void prevChapter(Context context, Activity activity) {
        try {
            chapterIndex = Math.abs(chapterIndex) - 1;
            if (chapterIndex < 0) {
                chapterIndex = 0;
            }
            openChapter(context, activity);
        } catch (Exception ignored) {}
    }

    /**
     * position is 1-based, so 3 selects index 2. A position of 0 or one beyond the list keeps the
     * current chapter. The caller is finished before openChapter runs.
     */
    public static void gotoChapter(Context context, Activity activity, int position) {
        try {
            if (position > 0 && position <= chapters.size()) {
                chapterIndex = position - 1;
            }
            if (chapterIndex < 0) {
                chapterIndex = 0;
            }
            if (activity != null) {
                activity.finish();
            }
            openChapter(context, activity);
        } catch (Exception ignored) {}
    }

    /**
     * Shows a short toast when no chapter list is loaded; otherwise opens the word list for the
     * current chapter.
     */
    public static void openChapterWordList(Context context) {
        if (chapters == null) {
            Toast.makeText(context, "\u5f53\u524d\u8bfb\u7269\u7f3a\u5c11\u7ae0\u8282\u76ee\u5f55\u3002", Toast.LENGTH_SHORT).show();
            return;
        }
        openWordListPage(context, currentBookId, chapters.get(Math.abs(chapterIndex)).getId());
    }

    /**
     * The ids travel as strings in key_bookid and key_chapterid, whereas openTester sends them as
     * longs.
     */
    public static void openWordListPage(Context context, long bookId, long chapterId) {
        try {
            if (chapters == null) {
                // loads the chapter list of the book
                BookWordService.loadCatalogItems(context, bookId);
            }
            Intent intent = new Intent();
            intent.putExtra("key_bookid", "" + bookId);
            intent.putExtra("key_chapterid", "" + chapterId);
            intent.setClass(context, WordList.class);
            context.startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Like continueReading, but first requires the catalog and resets the position to the saved U8
     * and U9. Because chapterIndex then equals U8, continueReading resumes at word U9 instead of
     * 0.
     */
    public static void openBookOrContinue(Context context, Activity activity) {
        try {
            Book2 book = loadBook(currentBookId);
            if (FeatureFlags.getTypeRank(book.getU3(), "TYPE_BOOK") >= 4) {
                openBookByType(activity, book);
                return;
            }
            if (BookWordService.loadCatalogItems(context, currentBookId) == null) {
                if (needsDownload(activity, book)) {
                    confirmDownload(activity, book);
                } else {
                    showMessageRes(context, R.string.msg_hint, R.string.msg_nobookfile);
                }
                return;
            }
            chapterIndex = book.getU8();
            wordIndex = book.getU9();
            continueReading(context, activity);
        } catch (Exception ignored) {}
    }

    /**
     * On Add, saves a Bookmark holding the book id, chapterIndex, wordIndex and two labels. The
     * book label is U1 followed by " [U2]" when U2 is not empty, so "Reader" and "B" give "Reader
     * [B]". The chapter label is built the same way from the current chapter's U1 and U2.
     */
    public static void showAddBookmark(final Context context) {
        new AlertDialog.Builder(context)
            .setIcon(R.drawable.icon_bookmark)
            .setTitle(R.string.msg_hint)
            .setMessage(R.string.msg_bmadd)
            .setPositiveButton(R.string.str_add,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Book2 book = loadBook(currentBookId);
                        Bookmark mark = new Bookmark();
                        mark.setId(book.getId());
                        mark.setU1(chapterIndex);
                        mark.setU2(wordIndex);
                        mark.setU3(book.getU1() + (book.getU2().length() > 0 ? " [" + book.getU2() + "]" : ""));
                        mark.setU4(chapters.get(Math.abs(chapterIndex)).getU1() + (chapters.get(Math.abs(chapterIndex)).getU2().length() > 0 ? " [" + chapters.get(Math.abs(chapterIndex)).getU2() + "]" : ""));
                        BookStore.saveReadRecord(context, mark);
                        showInfo(context, context.getResources().getString(R.string.msg_hint),
                                context.getResources().getString(R.string.msg_bmadded));
                        dialog.dismiss();
                    }
                }
            )
            .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
    }

    /**
     * Guarded by dialogState 101, like showDirectory and showContents.
     */
    public static void showBookmarks(Activity activity) {
        try {
            if (dialogState == 101) {
                return;
            }
            dialogState = 101;
            BookmarkDialog dialog = new BookmarkDialog(activity);
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
            android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
            params.copyFrom(windowParams);
            params.width = activity.getWindow().getAttributes().width;
            params.height = activity.getWindow().getAttributes().height;
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception ignored) {}
    }

    /**
     * Replaces every "vername" in the about text with the installed version name.
     */
    public static void showAbout(Context context) {
        new AlertDialog.Builder(context)
            .setIcon(R.drawable.info)
            .setTitle(R.string.app_aboutus)
            .setMessage(replaceAll(context.getResources().getString(R.string.msg_aboutus),
                    "vername", getVersionName(context)))
            .setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
            ).create().show();
    }

    /**
     * Resolves both string resources before showing; an invalid id throws to the caller.
     */
    public static void showMessageRes(Context context, int titleRes, int messageRes) {
        String title = context.getResources().getString(titleRes);
        String message = context.getResources().getString(messageRes);
        showInfo(context, title, message);
    }

    /**
     * A null title is replaced by a fixed default text; the message is shown as given.
     */
    public static void showInfo(Context context, String title, String message) {
        new AlertDialog.Builder(context)
            .setIcon(R.drawable.info)
            .setTitle(title == null ? "\u4fe1\u606f\u63d0\u793a" : title)
            .setMessage(message)
            .setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
            ).create().show();
    }

    /**
     * No catch; the dialog is sized to the activity window.
     */
    public static void showNotice(Activity activity, String title, String message, String button) {
        MessageDialog dialog = new MessageDialog(activity, title, message, button);
        android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
        android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        params.copyFrom(windowParams);
        params.width = activity.getWindow().getAttributes().width;
        params.height = activity.getWindow().getAttributes().height;
        dialog.show();
        dialog.getWindow().setAttributes(params);
    }

    /**
     * showPrivacy is passed to the dialog unchanged; there is no catch.
     */
    public static void showPrivacyDialog(Activity activity, boolean showPrivacy) {
        PrivacyDialog dialog = new PrivacyDialog(activity, showPrivacy);
        android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
        android.view.WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        params.copyFrom(windowParams);
        params.width = activity.getWindow().getAttributes().width;
        params.height = activity.getWindow().getAttributes().height;
        dialog.show();
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Uses the dialog's default size and has no catch.
     */
    public static void showExitDialog(Context context) {
        ExitDialog dialog = new ExitDialog(context);
        dialog.show();
    }

    /**
     * With a null domain, only cookie acceptance is switched on. Otherwise the cookie is set for
     * that domain and synced. Any failure is ignored.
     */
    public static void setCookies(Context context, String domain, String cookie) {
        try {
            CookieSyncManager.createInstance(context);
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptCookie(true);
            if (domain != null) {
                // Remove session cookies before setting the new one
                manager.removeSessionCookie();
                manager.setCookie(domain, cookie);
                CookieSyncManager.getInstance().sync();
            }
        } catch (Exception ex) {
            // noop
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Falls back to a fixed text when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String result = "\u672a\u77e5";
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // noop
        }
        return result;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int result = 0;
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // noop
        }
        return result;
    }

    /**
     * Works for any installed package; the fixed fallback text means the package was not found.
     */
    public static String getVersionNameOf(Context context, String packageName) {
        String result = "\u672a\u77e5";
        try {
            result = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // noop
        }
        return result;
    }

    /**
     * 0 means the package was not found.
     */
    public static int getVersionCodeOf(Context context, String packageName) {
        int result = 0;
        try {
            result = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // noop
        }
        return result;
    }

    /**
     * Parses the legacy string form of the SDK level.
     */
    public static int getSdkVersion() {
        return Integer.parseInt(Build.VERSION.SDK);
    }

    public static void refreshBasePath() {
        FileUtil.refreshBasePath();
    }

    /**
     * Uses the text-only clipboard API. Returns null when the clipboard holds no text or the
     * service call fails.
     */
    @SuppressWarnings("deprecation")
    public static String readClipboard(Context context) {
        String text = null;
        try {
            ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager.hasText()) {
                text = manager.getText().toString();
            }
        } catch (Exception ex) {
            text = null;
        }
        return text;
    }

    public static String extractWord(String text, int start) {
        String word = "";
        String part = "";
        // The probe covers start-1 to start+1, clamped to the text.
        int startOffset = start - 1;
        int endOffset = start + 1;
        if (startOffset < 0) {
            startOffset = 0;
        }
        try {
            if (endOffset > text.length()) {
                endOffset = text.length();
            }
            String slice = text.substring(startOffset, endOffset).trim();
            part = normalizeWord(slice);
            if (!"".equals(part)) {
                int beginIndex = 0;
                if (start != 0) {
                    // The left walk starts one character left of start when that character is not
                    // blank, and at start itself otherwise.
                    int charOffset = start - text.substring(startOffset, start).trim().length();
                    while (charOffset >= 0) {
                        // Reaching index 0 without a break keeps beginIndex at 0, the start of the
                        // text.
                        if (!isWordChar(text.charAt(charOffset))) {
                            beginIndex = charOffset + 1;
                            break;
                        }
                        charOffset--;
                    }
                }
                int endIndex = text.length();
                if (start < text.length() - 1) {
                    // The right walk starts one character right of start when the character at
                    // start is not blank. If no stop character is found, the word runs to the end
                    // of the text.
                    int rightOffset = start + text.substring(start, endOffset).trim().length();
                    while (rightOffset < text.length()) {
                        if (!isWordChar(text.charAt(rightOffset))) {
                            endIndex = rightOffset;
                            break;
                        }
                        rightOffset++;
                    }
                } else {
                    // A start on the last character takes the word to the end of the text.
                    endIndex = text.length();
                }
                if (endIndex > beginIndex) {
                    word = text.substring(beginIndex, endIndex).trim();
                    word = normalizeWord(word);
                }
            }
        } catch (Exception ex) {
            // noop
        }
        // A null text, or a start past the end, lands in the catch and returns "".
        return word;
    }

    /**
     * Lowercases and trims, then keeps only a to z, apostrophes, spaces and hyphens. Example: "
     * Don't-Stop! " gives "don't-stop". Text with no a-z letter, such as "--" or "123", gives ""
     * even though some characters were kept.
     */
    public static String normalizeWord(String text) {
        if (text == null) {
            return "";
        }
        String result = "";
        boolean noLetter = true;
        String candidate = text.toLowerCase().trim();
        for (int i = 0; i < candidate.length(); ++i) {
            char t = candidate.charAt(i);
            if (t == '\'') {
                result = result + t;
                continue;
            }
            if (t == ' ') {
                result = result + t;
                continue;
            }
            if (t == '-') {
                result = result + t;
                continue;
            }
            // Digits and letters outside a to z, including accented ones, are dropped.
            if (t < 'a' || t > 'z') continue;
            result = result + t;
            noLetter = false;
        }
        if (noLetter) {
            return "";
        }
        return result;
    }

    /**
     * A new Encoder is made for each call.
     */
    public static final String encodeText(String text) {
        return new Encoder().encode(text);
    }

    /**
     * Empty input, a bad key and undecodable text all give "", so a result of "" does not tell a
     * failure from an empty plaintext.
     */
    public static String decryptText(String key, String ciphertext) {
        if (ciphertext == null || ciphertext.length() == 0) {
            return "";
        }
        String result = "";
        try {
            DesCipher cipher = new DesCipher(key);
            result = cipher.decryptHex(ciphertext);
        } catch (Exception ex) {
            result = "";
        }
        return result;
    }

    /**
     * Same as decryptText, but the key comes from DesCipher.getSegment(k1 + k2). parseBookString
     * calls it with seed * 16 and seed, so seed 3 gives 51.
     */
    public static String decryptWithKey(long k1, long k2, String ciphertext) {
        if (ciphertext == null || ciphertext.length() == 0) {
            return "";
        }
        String result = "";
        try {
            DesCipher cipher = new DesCipher(DesCipher.getSegment(k1 + k2));
            result = cipher.decryptHex(ciphertext);
        } catch (Exception ex) {
            result = "";
        }
        return result;
    }

    /**
     * Builds a new formatter on each call, using the default locale, so no instance is shared
     * between threads.
     */
    public static String formatDate(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Returns today as an eight-digit number in year, month, day order, so later days compare
     * greater; returns 0 if formatting or parsing fails.
     */
    public static int todayDate() {
        int result = 0;
        try {
            result = Integer.parseInt(formatDate("yyyyMMdd", new Date()));
        } catch (Exception ex) {
            result = 0;
        }
        return result;
    }

    /**
     * Treats null, whitespace-only text and the literal "null" as missing and returns fallback;
     * any other text comes back untrimmed.
     */
    public static String nullToDefault(String text, String fallback) {
        if (text == null || text.trim().equals("") || text.equals("null")) {
            return fallback;
        }
        return text;
    }

    /**
     * Same rule as nullToDefault, with "" as the fallback.
     */
    public static String nullToEmpty(String text) {
        if (text == null || text.trim().equals("") || text.equals("null")) {
            return "";
        }
        return text;
    }

    /**
     * Only null, "" and "null" are checked up front. Whitespace or any other non-numeric text
     * makes parseInt throw, which also gives fallback; for example, " 7" gives fallback.
     */
    public static int parseIntOr(String text, int fallback) {
        if (text == null || text.equals("") || text.equals("null")) {
            return fallback;
        }
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Same rules as parseIntOr, for long values.
     */
    public static long parseLongOr(String text, long fallback) {
        if (text == null || text.equals("") || text.equals("null")) {
            return fallback;
        }
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * "1" and "true" in any case give true. Every other text, such as "0" or "yes", gives false
     * rather than fallback, because parseBoolean does not throw.
     */
    public static boolean parseBoolOr(String text, boolean fallback) {
        if (text == null || text.equals("") || text.equals("null")) {
            return fallback;
        }
        if ("1".equals(text)) {
            return true;
        }
        try {
            return Boolean.parseBoolean(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Formats with 1024-based units and two decimals: 512 gives "512bytes", 1536 gives "1.50KB"
     * and 5242880 gives "5.00MB". Values of 1024 GB or more give "size: error", and negative
     * values fall in the bytes case.
     */
    public static String formatSize(long value) {
        try {
            DecimalFormat df = new DecimalFormat("####.00");
            if (value < 1024L) {
                return value + "bytes";
            }
            if (value < 1048576L) {
                return df.format((float)value / 1024.0f) + "KB";
            }
            if (value < 1073741824L) {
                return df.format((float)value / 1024.0f / 1024.0f) + "MB";
            }
            if (value < 1099511627776L) {
                return df.format((float)value / 1024.0f / 1024.0f / 1024.0f) + "GB";
            }
            return "size: error";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns null only when the library call throws, for example for a null array.
     */
    public static String decodeBytes(byte[] raw, String charset) {
        String result = null;
        try {
            result = EncodingUtils.getString(raw, charset);
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    /**
     * Replaces every literal occurrence of search, scanning left to right without regex, and never
     * rescans replaced text; "aaa" with "aa" and "b" gives "ba". search must not be empty.
     */
    public static String replaceAll(String text, String search, String replacement) {
        String result = "";
        int searchLength = search.length();
        while (text.indexOf(search) >= 0) {
            int i = text.indexOf(search);
            result = result + text.substring(0, i) + replacement;
            text = text.substring(i + searchLength);
        }
        result = result + text;
        return result;
    }

    /**
     * Matches whole comma-separated items by padding both sides with commas: "ab" is not found in
     * "a,abc", while "abc" is.
     */
    public static boolean containsItem(String item, String list) {
        list = "," + list + ",";
        item = "," + item + ",";
        return list.indexOf(item) > -1;
    }

    /**
     * Appends item only when it is absent: ("c", "a,b") gives "a,b,c" and ("b", "a,b") returns
     * "a,b". A null or empty list gives item alone.
     */
    public static String addItem(String item, String list) {
        if (list == null || list.length() == 0) {
            return item;
        }
        list = "," + list + ",";
        String check = "," + item + ",";
        return list.indexOf(check) == -1 ? list.substring(1, list.length() - 1) + "," + item : list.substring(1, list.length() - 1);
    }

    /**
     * Same whole-item match as containsItem, with ';' as the separator.
     */
    public static boolean containsSemiItem(String item, String list) {
        list = ";" + list + ";";
        item = ";" + item + ";";
        return list.indexOf(item) > -1;
    }

    /**
     * Same as addItem, with ';' as the separator.
     */
    public static String addSemiItem(String item, String list) {
        if (list == null || list.length() == 0) {
            return item;
        }
        list = ";" + list + ";";
        String check = ";" + item + ";";
        return list.indexOf(check) == -1 ? list.substring(1, list.length() - 1) + ";" + item : list.substring(1, list.length() - 1);
    }

    /**
     * Splits on ';' and any whitespace after it. Trailing empty items are dropped, so "a; b;"
     * gives two items.
     */
    public static String[] splitSemi(String text) {
        return text.split(";\\s*");
    }

    /**
     * Builds an HTML pager. totalPages rounds up, so 45 items at 10 per page give 5, and
     * currentPage is clamped into 1..totalPages. On page 3 of 5 the result has first and previous
     * links (page=1, page=2), the 3/5 label, then next and last links (page=4, page=5). A single
     * page, or none, gives "", and pageSize must be above 0.
     */
    public static String buildPageNav(String base, int totalCount, int currentPage, int pageSize) {
        String result = "";
        int totalPages = totalCount % pageSize > 0 ? totalCount / pageSize + 1 : totalCount / pageSize;
        if (currentPage < 1) {
            currentPage = 1;
        }
        if (currentPage > totalPages) {
            currentPage = totalPages;
        }
        if (totalPages > 1) {
            String btnHead = "<a href=" + base + "&page=1>";
            String btnPrev = "<a href=" + base + "&page=" + (currentPage - 1) + ">";
            String prevLinks = "";
            if (totalPages >= currentPage && currentPage > 1) {
                prevLinks = prevLinks + btnHead + (langMode == 5 ? "|<" : "\u9996\u9875") + "</a>&nbsp;";
                prevLinks = prevLinks + btnPrev + (langMode == 5 ? "<<" : "\u4e0a\u9875") + "</a>&nbsp;";
            }
            String btnMid = (langMode == 5) ? (" No." + currentPage + "/" + totalPages + " ") : (" \u7b2c" + currentPage + "/" + totalPages + "\u9875 ");
            result = prevLinks + btnMid;
            // First and previous links appear only after page 1; on the last page a bare &nbsp;
            // takes the place of the next and last links.
            if (totalPages > currentPage) {
                String btnNext = "<a href=" + base + "&page=" + (currentPage + 1) + ">";
                String btnTail = "<a href=" + base + "&page=" + totalPages + ">";
                result += btnNext + (langMode == 5 ? ">>" : "\u4e0b\u9875") + "</a>&nbsp;";
                result += btnTail + (langMode == 5 ? ">|" : "\u5c3e\u9875") + "</a>&nbsp;";
            } else {
                result += "&nbsp;";
            }
        }
        return result;
    }

    /**
     * Accepts letters of either case, hyphens and apostrophes; extractWord uses it to find the
     * edges of a word.
     */
    public static boolean isWordChar(char character) {
        return character >= 'a' && character <= 'z'
                || character >= 'A' && character <= 'Z'
                || character == '-' || character == '\'';
    }

    public static boolean isVipAllowed(Context context, long bookId) {
        return true;
    }

    /**
     * Like isWordChar, but accepts '&' instead of the apostrophe.
     */
    public static boolean isWordCharAmp(char character) {
        return character >= 'a' && character <= 'z'
                || character >= 'A' && character <= 'Z'
                || character == '-' || character == '&';
    }

    /**
     * Accepts letters of either case and the hyphen only.
     */
    public static boolean isLetterDash(char character) {
        return character >= 'a' && character <= 'z'
                || character >= 'A' && character <= 'Z'
                || character == '-';
    }

    public static boolean isAllowed(Context context) {
        return true;
    }
}

/*
 * Bridges calls from web pages in the app's WebView activities to native actions. It answers key
 * queries through a JavaScript callback, turns page-relative links into paths or URLs, opens
 * books, chapters and playlists, plays audio and runs the book download-or-open flow. Most methods
 * test the activity's exact class with getClass().equals, so a subclass never matches, and then
 * call that activity's own method. Shared state lives in Navigator's static fields (currentBookId,
 * currentBook, chapters, chapterIndex, wordIndex, bookType), which some methods read and others
 * set before a book opens. Nearly every method swallows exceptions or only shows a Toast, so
 * callers never get an error back.
 */
package com.evdario.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.evdario.bean.D1;
import com.evdario.bean.Book2;
import com.evdario.bean.WordEntry;
import com.evdario.view.CardList;
import com.evdario.view.ChapterTwo;
import com.evdario.view.DownloadDialog;
import com.evdario.view.Map;
import com.evdario.view.OralPracticeDialog2;
import com.evdario.view.OralRepeatDialog;
import com.evdario.view.Satchel;
import com.evdario.view.Spinner;
import com.evdario.view.Weber;
import com.evdario.view.WordDetailDialog;

import java.util.ArrayList;

import me.uubook.spoken8000.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so every piece of state it depends on is read from or
 * written to Navigator or the activity passed in.
 */
public class WebBridge {
    
    // --- 基础设备与设置 ---
    
    public static void answerJs(Activity act, WebView wv, String key) {
        // answerJs maps a key, compared without regard to case, to a string and hands it to the
        // page's global callback. Boolean answers become "1" or "0"; for example, "isConnected"
        // with the network up ends in loadUrl("javascript:callback(\"1\")"). JSONObject.quote
        // escapes the value so quotes or backslashes in clipboard text can't break the script. If
        // anything throws, no callback is made, so the page waits without an answer.
        try {
            // 未识别的键原样回传
            String res = key;
            // The first matching key wins, and an unknown key is echoed back unchanged. "deviceid"
            // always returns the fixed literal, not a value read from the device. "isConnected"
            // and "connectEvdario" run the same network check. "isVip" reports
            // Navigator.isTodayVideoShown. Numeric answers are turned into strings by prefixing
            // "".
            if (key.equalsIgnoreCase("deviceid")) res = "20200109.evdario.com";
            else if (key.equalsIgnoreCase("isConnected")) res = "" + ( NetUtil.isNetworkAvailable(act) ? 1 : 0);
            else if (key.equalsIgnoreCase("connectEvdario")) res = "" + ( NetUtil.isNetworkAvailable(act) ? 1 : 0);
            else if (key.equalsIgnoreCase("isVip")) res = "" + ( Navigator.isTodayVideoShown(act) ? 1 : 0);
            else if (key.equalsIgnoreCase("needShowAD")) res = "" + ( Navigator.shouldShowVideoAd(act) ? 1 : 0);
            else if (key.equalsIgnoreCase("canReadChapter")) res = "" + ( Navigator.isAllowed(act) ? 1 : 0);
            
            // 系统信息获取
            else if (key.equalsIgnoreCase("SysVersion")) res = "" + Navigator.getSdkVersion();
            else if (key.equalsIgnoreCase("Clipboard")) res = "" + Navigator.readClipboard(act);
            else if (key.equalsIgnoreCase("PackageName")) res = "" + Navigator.getPackageName(act);
            else if (key.equalsIgnoreCase("version")) res = Navigator.getVersionName(act);
            else if (key.equalsIgnoreCase("VersionCode")) res = "" + Navigator.getVersionCode(act);
            else if (key.equalsIgnoreCase("TodayInt")) res = "" + Navigator.todayDate();
            
            // UI 尺寸获取
            else if (key.equalsIgnoreCase("screenWidth")) res = "" + Navigator.screenWidth;
            else if (key.equalsIgnoreCase("screenHeight")) res = "" + Navigator.screenHeight;
            
            // 转义后再拼入脚本，避免内容中的引号破坏调用
            wv.loadUrl("javascript:callback(" + JSONObject.quote(res) + ")");
        } catch (Exception ex) {
        }
    }
    
    /**
     * Puts the text on the clipboard and confirms with a long Toast that quotes the copied string.
     * A failure in either step is swallowed, so the user then sees no Toast.
     */
    public static void copyToClipboard(Activity act, String content) {
        try {
            // The android.content clipboard service extends android.text.ClipboardManager, which
            // is why this cast and the older setText(CharSequence) call work.
            ClipboardManager cmb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(content);
            Toast.makeText(act, "字符串\u201c" + content + "\u201d已经拷贝到粘贴板，请继续使用。", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Reloads the view through WebViewHelper.loadHouse. Any failure leaves the WebView as it was
     * and raises nothing.
     */
    public static void resetWebView(WebView wv) {
        try {
            WebViewHelper.loadHouse(wv);
        } catch (Exception ex) {
        }
    }

    // --- 页面生命周期与方向控制 ---

    public static void resumeView(Activity act) {
        // Only Weber, ChapterTwo and Spinner react, each by toggling its own orientation. Any
        // other activity, including subclasses of these three, is a no-op because the class test
        // is an exact match.
        try {
            if (act.getClass().equals(Weber.class)) ((Weber) act).toggleOrientation();
            else if (act.getClass().equals(ChapterTwo.class)) ((ChapterTwo) act).toggleOrientation();
            else if (act.getClass().equals(Spinner.class)) ((Spinner) act).toggleOrientation();
        } catch (Exception ex) {}
    }
    
    /**
     * Each known activity hides or clears its own overlay: Satchel clears its selection, Weber and
     * Spinner hide their content, and ChapterTwo hides its chapter panel. Other activities are
     * ignored.
     */
    public static void pauseView(Activity act) {
        try {
            if (act.getClass().equals(Satchel.class)) ((Satchel) act).clearSelection();
            else if (act.getClass().equals(Weber.class)) ((Weber) act).hideContent();
            else if (act.getClass().equals(ChapterTwo.class)) ((ChapterTwo) act).hideChapterPanel();
            else if (act.getClass().equals(Spinner.class)) ((Spinner) act).hideContent();
        } catch (Exception ex) {}
    }
    
    // --- 路径解析工具 ---

    public static String resolveUrl(Activity act, String url) {
        // The lowercased copy is used only for the prefix tests. The returned string is always
        // built from the original url, so its case is kept.
        String lowerUrl = url.toLowerCase();
        String resolved = url;
        try {
            if (act.getClass().equals(Satchel.class) && !lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://") && !lowerUrl.startsWith("wolib=")) {
                String pageUrl = ((Satchel) act).currentUrl;
                
                if (lowerUrl.startsWith("zip=")) {
                    // If currentUrl has no '/' after its scheme, lastIndexOf returns an index
                    // smaller than the start, so substring throws and the method returns null.
                    String pageDir = (pageUrl.toLowerCase().startsWith("file://")) ? 
                                     pageUrl.substring("file://".length(), pageUrl.lastIndexOf("/")) : 
                                     pageUrl.substring(0, pageUrl.lastIndexOf("/"));
                    resolved = pageDir + "/" + url.substring("zip=".length());
                } else if (lowerUrl.startsWith("file:///")) {
                    resolved = url.substring("file://".length());
                } else {
                    // baseDir is the current page's directory, derived the same way as pageDir
                    // above, with the file scheme removed when present.
                    String baseDir = (pageUrl.toLowerCase().startsWith("file://")) ? 
                                    pageUrl.substring("file://".length(), pageUrl.lastIndexOf("/")) : 
                                    pageUrl.substring(0, pageUrl.lastIndexOf("/"));
                    
                    if (lowerUrl.startsWith("/")) {
                        if (baseDir.toLowerCase().startsWith("file:///") && baseDir.indexOf("/evdario.com") > 0) {
                            baseDir = baseDir.substring(0, baseDir.indexOf("/evdario.com"));
                        } else if (baseDir.toLowerCase().startsWith("http") && baseDir.indexOf("/", "https://".length()) > 0) {
                             baseDir = baseDir.substring(0, baseDir.indexOf("/", "https://".length()));
                        }
                        resolved = baseDir + url;
                    } else if (lowerUrl.startsWith("./")) {
                        // The "./" form is appended as it stands, so "./a.mp3" becomes
                        // "baseDir/./a.mp3". The dot segment is left for whoever opens the path.
                        resolved = baseDir + "/" + url;
                    } else if (lowerUrl.startsWith("../")) {
                        // 简单的相对路径处理
                        resolved = baseDir + "/" + url; 
                    } else {
                        // Any other relative name is placed in the page's directory: "a.mp3"
                        // becomes "baseDir/a.mp3".
                        resolved = baseDir + "/" + url;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception during resolution gives null. Callers pass this on to fetchText,
            // parseBooks and similar methods without checking it.
            resolved = null;
        }
        return resolved;
    }

    public static String resolveLocalUrl(Activity act, String url) {
        String lowerUrl = url.toLowerCase();
        String resolved = url;
        try {
            if (act.getClass().equals(Satchel.class) && !lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://") && !lowerUrl.startsWith("wolib=")) {
                if (lowerUrl.startsWith("zip=")) {
                    String pageUrl = ((Satchel) act).currentUrl;
                    resolved = pageUrl.substring(0, pageUrl.lastIndexOf("/")) + "/" + url.substring("zip=".length());
                } else if (lowerUrl.startsWith("file:///")) {
                    // keep as is
                } else {
                    String pageUrl = ((Satchel) act).currentUrl;
                    String baseDir = pageUrl.substring(0, pageUrl.lastIndexOf("/"));
                    if (lowerUrl.startsWith("/")) {
                        if (baseDir.toLowerCase().startsWith("file:///") && baseDir.indexOf("/evdario.com") > 0) {
                            baseDir = baseDir.substring(0, baseDir.indexOf("/evdario.com"));
                        } else if (baseDir.toLowerCase().startsWith("http") && baseDir.indexOf("/", "https://".length()) > 0) {
                             baseDir = baseDir.substring(0, baseDir.indexOf("/", "https://".length()));
                        }
                        resolved = baseDir + url;
                    } else if (lowerUrl.startsWith("./")) {
                        resolved = baseDir + "/" + url;
                    } else if (lowerUrl.startsWith("../")) {
                        resolved = baseDir + "/" + url; 
                    } else {
                        resolved = baseDir + "/" + url;
                    }
                }
            }
        } catch (Exception ex) {
            // A failure, for example a currentUrl without any '/', returns null instead of the
            // url.
            resolved = null;
        }
        return resolved;
    }
    
    // --- 业务动作 ---

    public static void releaseSatchel(Activity act) {
        // Only a Satchel stores its current page. No exceptions are caught here, so a failure in
        // addCurrentPage reaches the caller.
        if (act.getClass().equals(Satchel.class)) {
            ((Satchel) act).addCurrentPage();
        }
    }

    /**
     * Fetches a JSON array of objects with "url" and "title" fields and shows them as a list. Each
     * entry's url is resolved again against the current page, so relative entries follow the same
     * rules as the list's own URL.
     */
    public static void showUrlList(Activity act, String url) {
        if (url == null) return;
        String resolvedUrl = resolveUrl(act, url);

        try {
            String json = NetUtil.fetchText(act, resolvedUrl);
            if (json == null) {
                Toast.makeText(act, "无法获取文件，请重试。", Toast.LENGTH_LONG).show();
            } else {
                // Text that is not a JSON array throws JSONException, which the catch below shows
                // as a Toast with the exception message.
                JSONArray arr = new JSONArray(json);
                String[] urls = new String[arr.length()];
                String[] titles = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    // An element that is not an object leaves null at that index in both arrays.
                    // The two arrays always stay the same length and line up by index.
                    if (obj != null) {
                        urls[i] = resolveUrl(act, Navigator.nullToEmpty(obj.optString("url")));
                        titles[i] = Navigator.nullToEmpty(obj.optString("title"));
                    }
                }
                Navigator.showPictorialList(act, urls, titles);
            }
        } catch (Exception ex) {
            Toast.makeText(act, "Exception=" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the local path to Spinner as the "zip" extra and does not check that the file exists.
     */
    public static void openBookFile(Activity act, String localPath) {
        act.startActivity(new Intent(act, Spinner.class).putExtra("zip", localPath));
    }
    
    /**
     * Fills records from the resolved URL and opens the player with the given kind. The parseBooks
     * return value is not inspected, so the player opens with whatever records were added, even
     * none.
     */
    public static void openPlayList(Activity act, String url, int kind) {
        if (url == null) return;
        String resolvedUrl = resolveUrl(act, url);

        try {
            ArrayList<D1> records = new ArrayList<D1>();
            BookParser.parseBooks(act, resolvedUrl, records);
            Navigator.showMideoPlayer(act, records, kind);
        } catch (Exception ex) {
            Toast.makeText(act, "处理出现错误，请重试。", Toast.LENGTH_LONG).show();
        }
    }

    public static void openChapterList(Activity act, String url) {
        if (url == null) return;
        String resolvedUrl = resolveUrl(act, url);

        try {
            ArrayList<D1> records = new ArrayList<D1>();
            // parseBooks returns a status or an id: -1 means the file could not be fetched, -2
            // means no data was found, any other value of zero or below is a general error, and a
            // positive value is the book id used to open the setup. For example, 0 shows the
            // general error Toast.
            long id = BookParser.parseBooks(act, resolvedUrl, records);
            if (id == -1) {
                Toast.makeText(act, "无法获取文件，请重试。", Toast.LENGTH_LONG).show();
            } else if (id == -2) {
                Toast.makeText(act, "无法找到具体数据，请重试。", Toast.LENGTH_LONG).show();
            } else if (id <= 0) {
                Toast.makeText(act, "处理出现错误，请重试。", Toast.LENGTH_LONG).show();
            } else {
                Navigator.showMideoSetup(act, id, records);
            }
        } catch (Exception ex) {
            Toast.makeText(act, "处理出现错误，请重试。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same status handling as openChapterList, but the records come from
     * RecordLoader.importRecords instead of BookParser.parseBooks.
     */
    public static void openChapterListLong(Activity act, String url) {
        if (url == null) return;
        String resolvedUrl = resolveUrl(act, url);
        try {
            ArrayList<D1> records = new ArrayList<D1>();
            long id = RecordLoader.importRecords(act, resolvedUrl, records);
            if (id == -1) {
                Toast.makeText(act, "无法获取文件，请重试。", Toast.LENGTH_LONG).show();
            } else if (id == -2) {
                Toast.makeText(act, "无法找到具体数据，请重试。", Toast.LENGTH_LONG).show();
            } else if (id <= 0) {
                Toast.makeText(act, "处理出现错误，请重试。", Toast.LENGTH_LONG).show();
            } else {
                Navigator.showMideoSetup(act, id, records);
            }
        } catch (Exception ex) {
            Toast.makeText(act, "处理出现错误，请重试。", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * A chapId below 1 returns silently. A null list from loadRecords is shown as a fetch failure
     * and an empty list as missing data; otherwise the setup opens for the given bookId.
     */
    public static void openBookChapters(Activity act, long bookId, long chapId) {
        if (chapId < 1) return;
        
        try {
            ArrayList<D1> records = RecordLoader.loadRecords(act, bookId, chapId);
            if (records == null) {
                Toast.makeText(act, "无法获取文件，请重试。", Toast.LENGTH_LONG).show();
            } else if (records.size() < 1) {
                Toast.makeText(act, "无法找到具体数据，请重试。", Toast.LENGTH_LONG).show();
            } else {
                Navigator.showMideoSetup(act, bookId, records);
            }
        } catch (Exception ex) {
            Toast.makeText(act, "处理出现错误，请重试。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Like openChapterListLong, but opens the chapter directly through showMideo with typeCode
     * instead of the setup view.
     */
    public static void openChapterAt(Activity act, String url, int typeCode) {
        if (url == null) return;
        String resolvedUrl = resolveUrl(act, url);
        try {
            ArrayList<D1> records = new ArrayList<D1>();
            long id = RecordLoader.importRecords(act, resolvedUrl, records);
            if (id == -1) {
                Toast.makeText(act, "无法获取文件，请重试。", Toast.LENGTH_LONG).show();
            } else if (id == -2) {
                Toast.makeText(act, "无法找到具体数据，请重试。", Toast.LENGTH_LONG).show();
            } else if (id <= 0) {
                Toast.makeText(act, "处理出现错误，请重试。", Toast.LENGTH_LONG).show();
            } else {
                Navigator.showMideo(act, id, records, typeCode);
            }
        } catch (Exception ex) {
            Toast.makeText(act, "处理出现错误，请重试。", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Like openBookChapters, but passes typeCode through to showMideo.
     */
    public static void openBookChaptersAt(Activity act, long bookId, long chapId, int typeCode) {
        if (chapId < 1) return;
        try {
            ArrayList<D1> records = RecordLoader.loadRecords(act, bookId, chapId);
            if (records == null) {
                Toast.makeText(act, "无法获取文件，请重试。", Toast.LENGTH_LONG).show();
            } else if (records.size() < 1) {
                Toast.makeText(act, "无法找到具体数据，请重试。", Toast.LENGTH_LONG).show();
            } else {
                Navigator.showMideo(act, bookId, records, typeCode);
            }
        } catch (Exception ex) {
            Toast.makeText(act, "处理出现错误，请重试。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads a JSON lesson description, picks the item matching filterId, finds or downloads its
     * media file and opens a practice dialog that plays the item's time range. A null url or a
     * negative filterId does nothing.
     */
    public static void playWordAudio(Activity act, String url, int filterId) {
        if (url == null || filterId < 0) return;
        try {
            String jsonUrl = url.trim();
            String jsonStr = NetUtil.fetchText(act, resolveUrl(act, jsonUrl));
            if (jsonStr == null) {
                Toast.makeText(act, "无法获取课程文件，请重试。", Toast.LENGTH_LONG).show();
            } else {
                JSONObject woo = new JSONObject(jsonStr);
                JSONObject obj = null;
                
                if (act.getClass().equals(Satchel.class)) {
                    // A Satchel takes the item through BookParser.parseRange; other activities use
                    // BookWordService.buildWooItem. If either returns null, obj.optString below
                    // throws and the generic error Toast appears.
                    obj = BookParser.parseRange(act, woo, filterId);
                } else {
                    obj = BookWordService.buildWooItem(act, woo, filterId);
                }
                
                jsonUrl = woo.optString("url");
                if (jsonUrl.toLowerCase().startsWith("http")) {
                    jsonUrl = NetUtil.resolveMediaUrl(jsonUrl);
                } else {
                    jsonUrl = resolveLocalUrl(act, jsonUrl);
                }
                
                boolean localFile = jsonUrl.toLowerCase().startsWith("file://");
                String filePath = null;
                
                if (localFile) {
                    filePath = jsonUrl.substring("file://".length());
                } else {
                    // Remote media is stored under the lesson's "local" name, or "wootmp.mp3" when
                    // that field is missing, and the name is turned into a full path by
                    // FileUtil.resolvePath.
                    filePath = woo.optString("local", "wootmp.mp3");
                    filePath = FileUtil.resolvePath(filePath);
                }
                
                String sentence = obj.optString("en");
                String meaning = obj.optString("cn");
                int startTime = obj.optInt("from");
                // optInt returns 0 for a missing "from" or "to", so an item without times passes 0
                // and 0 as its range.
                int endTime = obj.optInt("to");
                
                if (!localFile) {
                    // For remote media, a Satchel shows a non-cancelable DownloadDialog when the
                    // file is missing. Other activities call NetUtil.downloadFile and use the path
                    // it returns.
                    if (act.getClass().equals(Satchel.class)) {
                        if (!FileUtil.fileExists(filePath)) {
                            DownloadDialog downloadDialog = new DownloadDialog(act, jsonUrl, filePath);
                            downloadDialog.setCancelable(false);
                            downloadDialog.show();
                        }
                    } else {
                        filePath = NetUtil.downloadFile(act, jsonUrl, filePath, Navigator.currentBookId);
                    }
                }
                
                // The practice dialog opens only if the file exists at this moment. If it does
                // not, this call ends with no dialog and no message.
                if (FileUtil.fileExists(filePath)) {
                    if (act.getClass().equals(Satchel.class)) {
                        // Satchel uses OralRepeatDialog and all other activities use
                        // OralPracticeDialog2. Both get the same sentence, meaning, file and time
                        // range, and neither can be cancelled.
                        OralRepeatDialog dialog = new OralRepeatDialog(act, sentence, meaning, filePath, startTime, endTime);
                        dialog.setCancelable(false);
                        dialog.show();
                    } else {
                        OralPracticeDialog2 dialog = new OralPracticeDialog2(act, sentence, meaning, filePath, startTime, endTime);
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                }
            }
        } catch (Exception ex) {
            Toast.makeText(act, "处理出现错误，请重试。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Success shows the word in Chinese quotation marks followed by the msg_worddone text. A false
     * result shows msg_dberror. Exceptions are swallowed.
     */
    public static void checkWord(Activity act, String word) {
        try {
            if (BookWordService.cacheWordDetail(act, word)) {
                String title = act.getResources().getString(R.string.msg_hint);
                String message = act.getResources().getString(R.string.msg_worddone);
                Navigator.showInfo(act, title, "\u201c" + word + "\u201d" + message);
            } else {
                Navigator.showMessageRes(act, R.string.msg_hint, R.string.msg_dberror);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only word and meaning must be non-null; phonetic may be null. The word is the entry's id,
     * with phonetic set through setU1 and meaning through setU2, and the result messages match
     * checkWord.
     */
    public static void saveWord(Activity act, String word, String meaning, String phonetic) {
        if (word == null || meaning == null) return;
        try {
            WordEntry wd = new WordEntry();
            wd.setId(word);
            wd.setU1(phonetic);
            wd.setU2(meaning);
            
            if (BookWordService.saveWordRecord(act, wd)) {
                String title = act.getResources().getString(R.string.msg_hint);
                String message = act.getResources().getString(R.string.msg_worddone);
                Navigator.showInfo(act, title, "\u201c" + word + "\u201d" + message);
            } else {
                Navigator.showMessageRes(act, R.string.msg_hint, R.string.msg_dberror);
            }
        } catch (Exception ex) {}
    }
    
    // 正在播放时停止；否则检查 VIP 后处理当前章节
    public static void openVipOrPlayer(Activity act) {
        // The call toggles: if audio is playing it only stops it; otherwise it checks access for
        // the current book before starting the chapter's download handler.
        try {
            if (AudioPlayer.getInstance().isPlaying()) {
                AudioPlayer.getInstance().reset();
            } else {
                 boolean vipCk = Navigator.isVipAllowed(act, Navigator.currentBookId);
                 if (!vipCk) {
                    Navigator.showMessageRes(act, R.string.msg_hint, R.string.msg_needvip);
                 } else {
                     // Math.abs lets a negative chapterIndex select the same chapter as its
                     // positive value (-3 selects 3). An index outside Navigator.chapters throws
                     // and is swallowed, so nothing happens.
                     String mdStr = com.evdario.data.FeatureFlags.getValue(Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getU3().trim(), "UMU");
                     // The handler gets a null second argument, the current book id, the chapter's
                     // id and the value looked up with the "UMU" key.
                     DownloadClickHandler downloadObj = new DownloadClickHandler(act, null, Navigator.currentBookId, 
                                     Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getId(), mdStr);
                     downloadObj.handleClick();
                 }
            }
        } catch (Exception ex) {}
    }
    
    /**
     * Stops audio if it is playing. Otherwise a Satchel fetches the resolved course JSON and shows
     * it, while any other activity passes the raw, unresolved url as a key to
     * showCourseDialogByKey.
     */
    public static void openCourse(Activity act, String url) {
        if (url == null) return;
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().reset();
        } else if (act.getClass().equals(Satchel.class)) {
            try {
                String jsonStr = NetUtil.fetchText(act, resolveUrl(act, url));
                if (jsonStr == null) {
                    Toast.makeText(act, "无法获取课程文件，请重试。", Toast.LENGTH_LONG).show();
                } else {
                    JSONObject woo = new JSONObject(jsonStr);
                    Navigator.showCourseJson(act, woo);
                }
            } catch (Exception ex) {
                Toast.makeText(act, "处理出现错误，请重试。", Toast.LENGTH_LONG).show();
            }
        } else {
            Navigator.showCourseDialogByKey(act, url);
        }
    }


    /**
     * Toggles playback: a running player is reset, otherwise the resolved URL is played for the
     * current book. The URL is resolved even when the call only stops playback.
     */
    public static void playAudioFile(Activity act, String url) {
        try {
            String resolvedUrl = resolveUrl(act, url);
            if (AudioPlayer.getInstance().isPlaying()) {
                AudioPlayer.getInstance().reset();
            } else {
                AudioPlayer.getInstance().playWithContext(act, resolvedUrl, Navigator.currentBookId);
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * When stopping, it also tells Weber, ChapterTwo or Spinner to end its range playback so the
     * page's highlighting stops with the audio. When starting, start and end are passed unchanged
     * to playAndNotify.
     */
    public static void playSegment(Activity act, String url, int start, int end) {
        try {
            if (AudioPlayer.getInstance().isPlaying()) {
                AudioPlayer.getInstance().reset();
                
                if (act.getClass().equals(Weber.class)) {
                    ((Weber) act).stopPlaybackRange();
                } else if (act.getClass().equals(ChapterTwo.class)) {
                    ((ChapterTwo) act).stopPlaybackRange();
                } else if (act.getClass().equals(Spinner.class)) {
                    ((Spinner) act).stopPlaybackRange();
                }
            } else {
                String resolvedUrl = resolveUrl(act, url);
                AudioPlayer.getInstance().playAndNotify(act, resolvedUrl, start, end, Navigator.currentBookId);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Calls the page's doIt with the current book's quoted getU1 value and a fixed second
     * argument. If no book record is found, the page is not called.
     */
    public static void greetStudent(WebView wv) {
        try {
            Book2 book = Navigator.loadBook(Navigator.currentBookId);
            if (book != null) {
                wv.loadUrl("javascript:doIt(" + JSONObject.quote(book.getU1()) + ", \"同学\")");
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * A book missing from local storage goes through downloadBook with no WebView; a stored book
     * opens according to its type.
     */
    public static void openBook(Activity act, long id) {
        try {
            Book2 book = Navigator.loadBook(id);
            if (book == null) {
                // 本地没有该书时走下载流程
                 downloadBook(act, null, id);
            } else {
                Navigator.openBookByType(act, book);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * @deprecated 函数不推荐使用。
     */
    @Deprecated
    public static void showDownloadStatus(Activity act, WebView wv, String bookstr) {
        // Parses the book from its string form. A null result stops before any page update or
        // download.
        Book2 book = Navigator.parseBookString(bookstr);
        if (book == null) return;
        if (wv != null) {
            try {
                // The book name is quoted inside the JSON, and the whole JSON text is then quoted
                // again, so the page's show() receives the JSON as one string argument to parse.
                String json = "[{\"bookname\":" + JSONObject.quote(book.getU1()) + ", " +
                        "\"version\":\"新版本\", \"status\":\"正在下载\"}]";
                wv.loadUrl("javascript:show(" + JSONObject.quote(json) + ")");
            } catch (Exception ex) {
            }
        }
        // The download runs whether or not a WebView was given.
        downloadBook(act, wv, book.getId());
    }

    /**
     * Fetches the book's parameters, saves the parsed book and then either opens it, reports that
     * there is no network, or starts a download. Toasts and dialogs are posted with runOnUiThread,
     * so the messages still reach the UI thread when the caller is on another thread.
     */
    public static void downloadBook(final Activity act, WebView wv, long bookid) {
        try {
            String bookParam = BookWordService.getBookParam(act, "" + bookid);
            Book2 book = com.evdario.data.FeatureFlags.parseBook(bookid, bookParam);
            
            if (book == null) {
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(act, "获取数据出错，请重试。", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            
            boolean mustDownload = false;
            FileUtil.typeToCategory(book.getU3());
            
            // mustDownload becomes true only when the save succeeds and the book's files are not
            // cached. A failed save is handled as "no download needed" and leads to the open
            // branch.
            if (BookStore.saveBook(act, book)) {
                mustDownload = !FileUtil.isBookCached(book.getId());
            }
            
            // Navigator.currentBook is always set here, but the book opens only when a WebView was
            // passed or the activity is exactly Map. Other callers just get the current book
            // updated.
            if (!mustDownload) {
                // 无需下载时直接打开
                Navigator.currentBook = book;
                if (wv != null) {
                     Navigator.openBookByType(act, book);
                } else if (act.getClass().equals(Map.class)) {
                     Navigator.openBookByType(act, book);
                }
            } else if (!NetUtil.isNetworkAvailable(act)) {
                 act.runOnUiThread(new Runnable() {
                    public void run() {
                        Navigator.showMessageRes(act, R.string.msg_hint, R.string.msg_cannotwoolib);
                    }
                 });
            } else {
                // The start Toast and Navigator.downloadBook run together on the UI thread.
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(act, "开始下载，请在完成后继续使用。", Toast.LENGTH_SHORT).show();
                        Navigator.downloadBook(act, book);
                    }
                });
            }
        } catch (Exception ex) {}
    }

    /**
     * Builds the book from the given strings, ignoring null or empty input, and records its type
     * in Navigator.bookType before deciding whether to download or open it.
     */
    public static void downloadBookFromSource(final Activity act, long bookId, String bookstr, String jsonstr) {
        if (bookstr == null || jsonstr == null || bookstr.length() < 1 || jsonstr.length() < 1) return;
        
        final Book2 book = BookStore.buildBook(bookId, bookstr, jsonstr);
        if (book == null) return;
        
        try {
            Navigator.bookType = book.getU3();
            int category = FileUtil.typeToCategory(book.getU3());
            
            // A download starts only when the save succeeds and findFile, called with -1L and the
            // type's category, finds no file. A failed save leads straight to opening the book.
            boolean mustDownload = BookStore.saveBook(act, book);
            if (mustDownload) {
                mustDownload = (FileUtil.findFile(book.getId(), -1L, category) == null);
            }
            
            if (mustDownload) {
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(act, "开始下载，请在完成后继续使用。", Toast.LENGTH_SHORT).show();
                        Navigator.downloadBook(act, book);
                    }
                });
            } else {
                Navigator.currentBook = book;
                Navigator.openBookByType(act, book);
            }
        } catch (Exception ex) {
        }
    }

    public static void addBookAndDownload(final Activity act, WebView wv, long bookId, String bookname) {
        try {
            // The next order is computed before the lookup. It is used only when a new record is
            // created.
            int order = BookStore.maxBookOrder() + 1;
            Book2 book = null;
            boolean mustDownload = false;

            // An existing record is used as it is; none of its fields are reset.
            book = Navigator.loadBook(bookId);
            if (book == null) {
                // A new record gets the given id and name plus fixed defaults for type, order and
                // the remaining fields, and is then saved.
                book = new Book2();
                book.setId(bookId);
                book.setU1(bookname);
                book.setU3(31010091); // Default type
                book.setU6(order);
                book.setU7(0);
                book.setU12("20200109.evdario.com");
                book.setU15(3);

                // A newly created book that saves successfully always downloads.
                mustDownload = BookStore.saveBook(act, book);

            }
             // 未新建并保存书目时，文件不存在则需要下载
             if (!mustDownload) {
                 mustDownload = (FileUtil.findFile(book.getId(), -1L, 0) == null);
             }

             if (mustDownload) {
                 final Book2 target = book;
                 act.runOnUiThread(new Runnable() {
                     public void run() {
                         Toast.makeText(act, "开始下载，请在完成后继续使用。", Toast.LENGTH_SHORT).show();
                         Navigator.downloadBook(act, target);
                     }
                 });
             } else {
                 // Current book, chapter and word positions are copied into Navigator before the
                 // catalog is loaded, so continueReading and the download prompt see this book's
                 // state.
                 Navigator.currentBookId = book.getId();
                 Navigator.chapterIndex = book.getU8();
                 Navigator.wordIndex = book.getU9();
                 
                 // 检查章节加载情况
                 if (BookWordService.loadCatalogItems(act, Navigator.currentBookId) == null) {
                      // 如果章节列表未加载，尝试显示下载
                     if (Navigator.needsDownload(act, book)) {
                         // With no catalog loaded, the user is asked to confirm a download when
                         // Navigator.needsDownload says one is needed.
                         Navigator.confirmDownload(act, book);
                     } else {
                         // If no download is needed but there is still no catalog, the
                         // msg_nobookfile message is shown instead.
                         Navigator.showMessageRes(act, R.string.msg_hint, R.string.msg_nobookfile);
                     }
                 } else {
                     // With a catalog present, reading resumes at the chapter and word positions
                     // set above.
                     Navigator.continueReading(act, null);
                 }
             }
            
        } catch (Exception ex) {
        }
    }

    /**
     * Saves the URI to zipfile on the calling thread and reports success or failure in a short
     * Toast. An exception shows nothing.
     */
    public static void toastDownloadResult(Activity act, String uri, String zipfile) {
        try {
            if (NetUtil.saveUrlToFile(uri, zipfile)) {
                Toast.makeText(act, "文件已下载成功。", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(act, "文件已下载失败。", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The path is resolved first, and the dialog appears only when that file is missing. An
     * existing file leads to no dialog and no message.
     */
    public static void showDownloadDialog(Activity act, String remote, String localFile) {
        try {
            localFile = FileUtil.resolvePath(localFile);
            if (!FileUtil.fileExists(localFile)) {
                DownloadDialog downloadDialog = new DownloadDialog(act, remote, localFile);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the word's detail dialog sized to the activity window.
     */
    public static void showWordDetail(Activity act, String word) {
        try {
            WordDetailDialog dialog = new WordDetailDialog(act, word);
            // This sets the live window attributes to MATCH_PARENT. The copy below then replaces
            // width and height with the activity window's own values.
            dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = act.getWindow().getAttributes().width;
            params.height = act.getWindow().getAttributes().height;
            
            dialog.show();
            // The copied attributes are applied after show(), so the visible dialog takes the
            // activity's size. An activity width of MATCH_PARENT (-1), for example, makes the
            // dialog full-width.
            dialog.getWindow().setAttributes(params);
        } catch (Exception ex) {
        }
    }

    public static void openCardList(Activity act, int count) {
        try {
            // The count is stored as a string under "PREF_COUNT_CARD" and also passed as an int
            // extra under "key_para".
            BookStore.putKeyValue(act, "PREF_COUNT_CARD", "" + count);
            Intent intent = new Intent();
            intent.putExtra("key_para", count);
            intent.setClass(act, CardList.class);
            // REORDER_TO_FRONT brings back a CardList that is already running instead of creating
            // a second one. The calling activity then finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            act.startActivity(intent);
            if (act != null) {
                act.finish();
            }
        } catch (Exception ex) {}
    }
    
    // --- 已暂停的功能 ---
    public static void showFeatureSuspended(Context act, long bookId) {
        // 只提示功能暂停
        Toast.makeText(act, "该功能暂停。", Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the result of CoverLoader.checkVersion to a response: 6 starts a fresh download on the
     * UI thread, 5 means already current, 1 shows the no-connection message, 2 to 4 show local,
     * server or processing errors, and anything else shows a generic error.
     */
    public static void checkUpdate(final Activity act, final long bookId) {
        try {
            Toast.makeText(act, "正在检查读物新版本，请稍等。", Toast.LENGTH_SHORT).show();
            
            // The result is an Integer compared with int literals, so a null result throws while
            // unboxing. That exception is swallowed and no result message appears.
            Integer result = CoverLoader.checkVersion(act, bookId);
            if (result == 6) {
                Toast.makeText(act, "删除当前读物旧版文件，开始下载新读物。", Toast.LENGTH_LONG).show();
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        Navigator.downloadBookById(act, Long.valueOf(bookId));
                    }
                });
            } else if (result == 5) {
                Toast.makeText(act, "当前读物不需升级，请继续使用。", Toast.LENGTH_LONG).show();
            } else if (result == 1) {
                Navigator.showMessageRes(act, R.string.msg_hint, R.string.msg_cannotwoolib);
            } else if (result == 2) {
                Toast.makeText(act, "获取本地读物数据出错，请重试。", Toast.LENGTH_LONG).show();
            } else if (result == 3) {
                Toast.makeText(act, "获取服务器读物数据出错，请重试。", Toast.LENGTH_LONG).show();
            } else if (result == 4) {
                Toast.makeText(act, "数据处理出错，请重试。", Toast.LENGTH_LONG).show();
            } else {
                 Toast.makeText(act, "处理出现异常，请重试。", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Fetches fresh parameters for the book and saves the parsed record. Null or empty parameters
     * show an error Toast and stop. The confirmation Toast appears whenever parsing gives a book,
     * whatever saveBook returns.
     */
    public static void refreshBookAttributes(Context act, long id) {
        try {
            String bookParam = BookWordService.getBookParam(act, "" + id);
            if (bookParam == null || bookParam.length() < 1) {
                Toast.makeText(act, "处理出现错误请重试。如果仍有问题请将相关信息发送给我们。", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            Book2 book = com.evdario.data.FeatureFlags.parseBook(id, bookParam);
            if (book != null) {
                BookStore.saveBook(act, book);
                Toast.makeText(act, "本书的新属性已更新到本地，请继续使用。", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {}
    }

    
    /**
     * Builds the same word entry as saveWord. A non-empty mediaKey is resolved against the current
     * page; otherwise null is passed as the media.
     */
    public static void openCardPractice(Activity act, String word, String meaning, String phonetic, String mediaKey) {
        if (word == null || meaning == null) return;
        try {
            WordEntry wd = new WordEntry();
            wd.setId(word);
            wd.setU1(phonetic);
            wd.setU2(meaning);
            
            String resMedia = null;
            if (mediaKey != null && mediaKey.length() >= 1) {
                 resMedia = resolveUrl(act, mediaKey);
            }
            Navigator.showCardPractice(act, wd, resMedia);
        } catch (Exception ex) {}
    }
    
    /**
     * Each known activity handles the URL its own way: Satchel shows a word, Weber shows a link,
     * ChapterTwo shows a word popup and Spinner shows a touch menu. Other activities ignore it.
     */
    public static void loadView(Activity act, String url) {
        try {
            if (act.getClass().equals(Satchel.class)) ((Satchel) act).showWord(url);
            else if (act.getClass().equals(Weber.class)) ((Weber) act).showLink(url);
            else if (act.getClass().equals(ChapterTwo.class)) ((ChapterTwo) act).showWordPopup(url);
            else if (act.getClass().equals(Spinner.class)) ((Spinner) act).showTouchMenu(url);
        } catch (Exception ex) {}
    }

    /**
     * Only Spinner loads anything. A path shorter than 5 characters is ignored, and a mainPage
     * shorter than 5 becomes "index.html", so "a.htm" is kept and "x.ht" is replaced.
     */
    public static void openLocalPage(Activity act, String path, String mainPage) {
        if (path == null || path.length() < 5) return;
        if (mainPage == null || mainPage.length() < 5) {
            mainPage = "index.html";
        }
        try {
            if (act.getClass().equals(Spinner.class)) {
                String fullPath = null;
                // A path starting with "/" or "./" is joined to the root directory with an extra
                // "/", so a null root stops the call. Any other path is appended to
                // chooseBasePath() with no separator added.
                if (path.trim().startsWith("/") || path.trim().startsWith("./")) {
                    String rootDir = FileUtil.resolveRootDir();
                    if (rootDir == null) return;
                    fullPath = rootDir + "/" + path.trim();
                } else {
                    String baseDir = FileUtil.chooseBasePath();
                    fullPath = baseDir + path.trim();
                }
                
                ((Spinner) act).loadPage(fullPath, mainPage);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the folder path the same way as openLocalPage, then reads "wolib.json" from that
     * folder to find the start page.
     */
    public static void openCoursePage(Activity act, String path) {
        if (path == null || path.length() < 5) return;
        try {
            if (act.getClass().equals(Spinner.class)) {
                String options = null;
                String fullPath = null;
                if (path.trim().startsWith("/") || path.trim().startsWith("./")) {
                    String rootDir = FileUtil.resolveRootDir();
                    if (rootDir == null) return;
                    fullPath = rootDir + "/" + path.trim();
                } else {
                    String baseDir = FileUtil.chooseBasePath();
                    fullPath = baseDir + path.trim();
                }
                com.evdario.util.FileReader reader = new com.evdario.util.FileReader();
                options = reader.readText(fullPath, "wolib.json");
                String mainPage = "index.html";
                // Text shorter than 5 characters is not parsed. Otherwise the "index" field is
                // used only if it is at least 5 characters: {"index":"a.html"} opens a.html, while
                // a missing or empty field falls back to index.html. Invalid JSON throws, is
                // swallowed, and no page loads.
                if (options != null && options.length() >= 5) {
                    JSONObject woo = new JSONObject(options);
                    mainPage = woo.optString("index");
                    if (mainPage.length() < 5) {
                        mainPage = "index.html";
                    }
                }
                
                ((Spinner) act).loadPage(fullPath, mainPage);
            }
        } catch (Exception ex) {
        }
    }

}

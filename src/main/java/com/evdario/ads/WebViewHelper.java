package com.evdario.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdario.bean.Book2;
import com.evdario.bean.BookEntry;
import com.evdario.bean.JsAgent;
import com.evdario.data.FeatureFlags;
import com.evdario.view.Weber;

import java.util.ArrayList;

import me.uubook.spoken8000.R;

/**
 * Static helpers that wire a WebView to the asset pages and render a book's catalog into it.
 */
public class WebViewHelper {

	/** 设置WebView. */
	public static void setupWebView(final Activity activity, WebView webView, JsAgent jsAgent) {
		try {
			// 设置内容滚动条之样式
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setBackgroundColor(Color.rgb(0x08, 0x30, 0x39));
			// 脚本可用
			webView.getSettings().setJavaScriptEnabled(true);
			// JS弹窗不被拦截
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// 和JS代码做联系的类
			jsAgent = new JsAgent(activity, webView);
			// The jstool bridge starts attached; shouldOverrideUrlLoading later re-adds or removes
			// it depending on the URL being navigated to.
			webView.addJavascriptInterface(jsAgent, "jstool");
			// Final copy so the anonymous WebViewClient can re-attach the same agent that was
			// created here.
			final JsAgent agent = jsAgent;
			// 为处理javascript提示信息
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(R.drawable.info)
							.setTitle(R.string.msg_hint).setMessage(message);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Every JsResult must be confirmed or cancelled, or the page's script
							// stays blocked on the dialog; the dialog is not cancelable, so OK is
							// the only way out.
							result.confirm();
						}
					});
					builder.setCancelable(false);
					builder.create();
					builder.show();
					return true;
				}

				@Override
				public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
						final JsPromptResult result) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.msg_hint).setMessage(message).setIcon(R.drawable.info)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
								}
							});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					});

					// Consuming every key, back included, leaves the two buttons as the only way
					// to close the prompt.
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return true;
						}
					});
					builder.setCancelable(false);
					builder.create().show();
					return true;
				}

				@Override
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(R.drawable.question);
					builder.setTitle(R.string.msg_hint);
					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});
					builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});
					builder.setCancelable(false);
					builder.create();
					builder.show();
					return true;
				}
			});
			// WebViewClient 帮助WebView去处理一些页面控制和请求通知。
			webView.setWebViewClient(new WebViewClient() {
				// 防止加载网页时调起系统浏览器
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// The exact lasttime URL is checked first, then the book= and dir= prefixes;
					// any other URL falls through to the general branch.
					if (url.equals("file:///android_asset/lasttime")) {
						// 打开上次阅读
						Navigator.openBookOrContinue(activity, activity);
						return true;
					} else if (url.startsWith("file:///android_asset/book=")) {
						// 打开目录
						String urlTail = url.substring("file:///android_asset/book=".length());
						// Example: book=12&page=3 gives book 12, page 3. book=12 leaves page 0,
						// which showCatalog turns into the page of the last-read entry. A parse
						// error keeps whatever was parsed before it.
						long bookId = 0;
						int iPage = 0;
						try {
							int i = urlTail.indexOf("&page=");
							if (i > -1) {
								String a = urlTail.substring(0, i);
								bookId = Long.parseLong(a);
								String p = urlTail.substring(i + "&page=".length());
								iPage = Integer.parseInt(p);
							} else {
								String a = urlTail;
								bookId = Long.parseLong(a);
							}
						} catch (Exception ex) {
						}
						// Handled in place: the catalog is rendered into this WebView and scrolled
						// to the top instead of navigating.
						showCatalog(activity, webView, bookId, iPage);
						view.scrollTo(0, 0);
						return true;
					} else if (url.startsWith("file:///android_asset/dir=")) {
						// 开始阅读
						long bk = 0;
						// Example: dir=5&book=12 opens entry 5 of book 12, and dir=5 keeps
						// Navigator.currentBookId. On a parse error, index and book stay 0 unless
						// already parsed, and are still stored.
						int index = 0;
						try {
							String urlTail = url.substring("file:///android_asset/dir=".length());
							int i = urlTail.indexOf("&book=");
							if (i > -1) {
								String a = urlTail.substring(0, i);
								index = Integer.parseInt(a);
								String b = urlTail.substring(i + "&book=".length());
								bk = Long.parseLong(b);
							} else {
								String a = urlTail;
								index = Integer.parseInt(a);
								bk = Navigator.currentBookId;
							}
						} catch (Exception ex) {
						}
						Navigator.currentBookId = bk;
						Navigator.chapterIndex = index;
						Navigator.continueReading(activity, activity);
						return true;
					} else {
						// 仅本地页面可使用jstool
						if (url.startsWith("file:///android_asset/")) {
							// Asset pages reached through this branch get jstool; any other URL
							// has it removed before loading.
							view.addJavascriptInterface(agent, "jstool");
						} else {
							view.removeJavascriptInterface("jstool");
						}
						view.loadUrl(url);
						// 表示当前WebView可以处理打开新网页的请求
						return true;
					}
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
				}

				@Override
				public void onPageFinished(WebView view, String url) {
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				}
			});
			// 防止webview的长按事件
			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press, so no selection or context menu
					// appears.
					return true;
				}
			});

		} catch (Exception ex) {
		}
	}

	/** 显示目录. */
	public static void showCatalog(final Activity activity, WebView webView, long id, int iPage) {
		// Returns without rendering when the book is unknown, when it hands off to Weber, or when
		// no entries load (then offering a download or a message). Otherwise it renders 20 entries
		// per page.
		try {
			String pageNav = "";
			Book2 book = Navigator.loadBook(id); // 当前书
			if (book == null) {
				return;
			}
			// 判断字词或文章
			int w_type = FeatureFlags.getFlag(book.getU3(), "TYPE_CONTENT");
			// A content type of 9000000 is not rendered here. Weber is opened with that type, and
			// this activity finishes.
			if (w_type == 9000000) {// 字词类
				Intent itent = new Intent();
				itent.setClass(activity, Weber.class);
				Bundle bundl = new Bundle();
				bundl.putInt("type", 9000000);// 列表类
				itent.putExtras(bundl);
				activity.startActivity(itent);
				if (activity != null) {
					activity.finish();
				}
				return;
			}

			ArrayList<BookEntry> chapters = BookWordService.loadBookEntries(activity, book);// 获取目录
			if (chapters == null) {
				if (Navigator.needsDownload((Context) activity, book)) {
					Navigator.confirmDownload(activity, book);
					return;
				}
				Navigator.showMessage(activity, R.string.msg_hint, R.string.msg_nobookfile);
				return;
			}
			// 保存目录
			Navigator.chapters = chapters;
			// langMode 5 selects the English texts throughout. The top link reopens the entry at
			// index getU8().
			String header1 = "<html><head>" + "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
					+ "\t<title>" + (Navigator.langMode == 5 ? "Library - Catalog" : "books.example - 读物目录")
					+ "</title>" + "\t<link href=\"image/style.css\" rel=\"stylesheet\" type=\"text/css\" />" + "</head>"
					+ "<body topmargin=0 leftmargin=0><!--头开始 -->" + "" + "" + "<a name=\"top\"></a>"
					+ "<div class=\"nav\">\t<div class=\"navCon\">"
					+ "\t\t<a href=\"#\" class=\"catalog\" title=\"catalog\"></a>" + "\t</div></div>" + "" + "\t<div class=\"wrapper\">"
					+ "\t\t<div class=\"space\">" + "\t\t\t<div class=\"spaceTit\">"
					+ (Navigator.langMode == 5 ? "Catalog" : "读物目录") + "</div>" + "" + "" + "\t\t\t<div class=\"spaceSay\">"
					+ (Navigator.langMode == 5 ? book.getU2().length() > 0 ? book.getU2() : "" : book.getU1())
					+ "</div>" + "" + "" + "\t\t\t<div class=\"spaceCon\">" + "" + "" + "\t\t\t\t<div class=\"spaceConR\">"
					+ "\t\t\t\t\t<ul class=\"bList1\">"
					+ "\t\t\t\t\t<li><a href=\"dir=" + book.getU8() + "&book=" + id + "\"><strong class=\"orangeText\"><div id=\"lastbook\">"
					+ (Navigator.langMode == 5 ? "Read the last time." : "打开上次阅读章节")
					+ "</div></strong></a></li><br>"
					+ "\t\t\t\t\t</ul>" + "\t      \t\t</div>" + "" + "" + "" + "\t\t\t\t<div class=\"spaceConL\">" + ""
					+ "\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\">";
			String block = ""; // 目录内容
			if (chapters == null || chapters.size() == 0) {
				block += "\t\t\t\t\t<tr>"
						+ "\t\t\t\t\t\t<td>&nbsp;</td>"
						+ "\t\t\t\t\t\t<td>"
						+ (Navigator.langMode == 5 ? "No content now."
								: "当前读物暂时没有内容。") + "</td>" + "\t\t\t\t\t</tr>";
			} else {
				int iAmount = chapters.size();
				// Ceiling division: 45 entries give 3 pages, and 40 give 2.
				int iCountPage = (iAmount + 20 - 1) / 20;
				if (iPage < 1) {
					// This is the page holding entry getU8(). Index 0 or 19 gives page 1, and
					// index 20 gives page 2.
					iPage = (book.getU8() + 20) / 20; // 自动定位到当前章节
				}
				// A page past the end, including one derived from a large getU8(), falls back to
				// page 1.
				if (iPage > iCountPage) {
					iPage = 1; // 转至首页
				}
				// 建立页面导航栏
				pageNav = Navigator.buildPageNav("book=" + id, iAmount, iPage, 20);
				// 生成页面
				for (int i = (iPage - 1) * 20; i < iPage * 20 && i <= chapters.size() - 1; i++) {
					// For page 3 of 45 entries, the loop covers indexes 40 to 44. The entry whose
					// index equals getU8() is tinted.
					String bgC = i == book.getU8() ? "eeeeff" : "ffffff";
					String blankStr = "";
					// getU5() sets the indent depth, one "&nbsp; " per level; zero or less adds
					// none.
					for (int bs = 0; bs < chapters.get(i).getU5(); bs++) {
						blankStr += "&nbsp; ";
					}
					block += "\t\t\t\t\t<tr bgcolor=\"#" + bgC + "\" onclick='javascript: location.href=\"dir=" + (i) + "&book=" + id + "\";'>"
							+ "\t\t\t\t\t\t<td valign=\"top\">" //
							+ "\t\t\t\t\t\t\t<table width=\"100%\" height=100% border=\"0\" cellpadding=\"0\" cellspacing=\"0\">"
							+ "\t\t\t\t\t\t\t<tr>"
							+ "\t\t\t\t\t\t\t\t<td colspan=2><a href=\"dir=" + (i) + "&book=" + id + "\"><big><strong><font color='#000000'>" + blankStr
							+ (Navigator.langMode == 5 ? chapters.get(i).getU2() : chapters.get(i).getU1())
							+ "</font></strong></big></a></td>"
							+ "\t\t\t\t\t\t\t</tr>"
							+ "\t\t\t\t\t\t\t<tr><td>&nbsp;</td>"
							+ "\t\t\t\t\t\t\t</table>" + "\t\t\t\t\t\t</td>" + "\t\t\t\t\t\t<td width=\"18\"><a href=\"dir="
							+ (i) + "&book=" + id + "\"><img src=\"image/arrow.png\" border=0></a></td>" + "\t\t\t\t\t</tr>"
							+ "\t\t\t\t\t<tr>" + "\t\t\t\t\t\t<td colspan=2><hr width=100%></td>" + "\t\t\t\t\t</tr>";
				}
			}

			String footer1 = "\t\t\t\t\t<tr>"
					+ "\t\t\t\t\t\t<td colspan=2>&nbsp;</td>"
					+ "\t\t\t\t\t</tr>"
					+ "\t</table>"
					+ "\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">"
					+ "    <tr><td><div class=\"leaf\">" + pageNav + "</div></td></tr>"
					+ "    <tr><td>&nbsp;</td></tr>"
					+ "\t<tr><td align=right><a href=\"#top\">" + (Navigator.langMode == 5 ? "To Top" : "返回顶部")
					+ "</a></td></tr>" + "\t</table>" + "" + "\t\t\t</div>      " + "\t\t<div class=\"clear\"></div>  " + "\t\t</div>"
					+ "\t\t</div>" + "\t</div>" + "" + "" + "<div class=\"footer\">"
					+ (Navigator.langMode == 5 ? "Copyright: books-intl.example" : "版权所有 books.example") + " &copy;"
					+ "<a href=\"mailto:editor@mail.example\">Email</a></div>"
					+ "" + "</body></html>";
			webView.loadDataWithBaseURL("file:///android_asset/cover.html", header1 + block + footer1, "text/html", "UTF-8", null);
		} catch (Exception ex) {
		}
	}

}

/*
 * Sets up the app's WebViews and routes their navigation: link clicks are intercepted and turned
 * into locally generated HTML pages, Navigator actions or system intents. The generated pages are
 * loaded with a base URL inside the asset folder, so a relative href such as "book=12" resolves to
 * an asset URL that shouldOverrideUrlLoading recognises and handles. State moves through
 * Navigator's static fields (currentBookId, chapterIndex, chapters, shelfPage): the routing code
 * writes them before opening screens, and the page builders read them. The JavaScript bridge is
 * attached while asset pages load through the router and is removed for other pages.
 */
package com.evdario.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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
import com.evdario.bean.WordEntry;
import com.evdario.data.FeatureFlags;
import com.evdario.data.ServerConfig;
import com.evdario.view.House;
import com.evdario.view.Weber;

import java.util.ArrayList;

import me.uubook.spoken8000.R;

public class WebViewHelper {

	/**
	 * 初始化WebView
	 */
	public static void setupWebView(Activity activity, WebView webView, JsAgent jsAgent)
	{
		// Registers the bridge under the script name "jstool", the name the generated pages call,
		// for example the house and index pages' onload handler jstool.getLastBook().
		setupWebViewWithInterface(activity, webView, jsAgent, "jstool");
	}

	public static void setupWebViewWithInterface(final Activity activity, WebView webView, JsAgent jsAgent, String jsName)
	{
		try {
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			// The same dark background that setupCatalogView writes in hex (0x08, 0x30, 0x39), so
			// both kinds of view look alike before a page paints.
			webView.setBackgroundColor(Color.rgb(8,48,57));
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			// A new JsAgent is bound to this activity and WebView, and the jsAgent parameter is
			// not used. The final local is captured by the client below, so the same object can be
			// attached again when an asset URL is loaded.
			final JsAgent agent = new JsAgent(activity, webView);
			webView.addJavascriptInterface(agent, jsName);
			webView.getSettings().setAllowFileAccess(true);
	
	        // 设置WebChromeClient类
	        webView.setWebChromeClient(new WebChromeClient()
	        {
				@Override
				public void onShowCustomView(View view, CustomViewCallback callback)
				{
		            super.onShowCustomView(view, callback);
				}

				@Override
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) 
				{
		            // Returning true from onJsConfirm makes the page's confirm() wait until
		            // result.confirm() or result.cancel() is called. The dialog is not cancelable,
		            // so its Yes and Cancel buttons are what settle the result.
		            AlertDialog.Builder localBuilder = (new AlertDialog.Builder(activity)).setIcon(R.drawable.question);
		            localBuilder.setTitle(R.string.msg_hint);
		            localBuilder.setMessage(message).setPositiveButton(android.R.string.yes, 
		            	new DialogInterface.OnClickListener()
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int which)
		                {
		                    result.confirm();
		                }
		            });
		            localBuilder.setNeutralButton(android.R.string.cancel,
		            	new DialogInterface.OnClickListener()
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int which)
		                {
		                    result.cancel();
		                }
		            });
		            localBuilder.setCancelable(false);
		            localBuilder.create();
		            localBuilder.show();
		            return true;
		        }

		        @Override
		        public boolean onJsPrompt(WebView view, String url, String message, 
		        	String defaultValue, final JsPromptResult result) 
		        {
		            // The prompt dialog shows the message but no input field. The positive button
		            // calls confirm() without a value, the neutral button cancels, and
		            // defaultValue is not shown.
		            AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
		            localBuilder.setTitle(R.string.msg_hint).setMessage(message).setIcon(R.drawable.info)
		            	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int which)
		                {
		                    result.confirm();
		                }
		            }).setNeutralButton(android.R.string.cancel, 
		            	new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int which)
		                {
		                    result.cancel();
		                }
		            });

		            localBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		            {
		                @Override
		                public void onCancel(DialogInterface dialog) 
		                {
		                    result.cancel();
		                }
		            });

		            // The key listener consumes every key, including Back. Together with
		            // setCancelable(false), this means the dialog closes only through its two
		            // buttons.
		            localBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
		            {
		                @Override
		                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		                {
		                    return true;
		                }
		            });

		            localBuilder.setCancelable(false);
		            localBuilder.create().show();

		            return true;
		        }

		        @Override
		        public boolean onJsAlert(WebView view, String url, String message, 
		        	final JsResult result) 
		        {
		            // Alerts get a single OK button that confirms the result, which lets the
		            // page's alert() call return.
		            AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
		            localBuilder.setIcon(R.drawable.info).setTitle(R.string.msg_hint).setMessage(message)
		            	.setPositiveButton(android.R.string.ok, 
		            		new AlertDialog.OnClickListener()
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int which)
		                {
		                    result.confirm();
		                }
		            });
		            localBuilder.setCancelable(false);
		            localBuilder.create();
		            localBuilder.show();

		            return true;
		        }        
	        });

	        // 设置WebViewClient类
	        webView.setWebViewClient(new WebViewClient()
	        {
	        	@Override
	        	public void onLoadResource(WebView view, String url) 
	        	{
	        		super.onLoadResource(view, url);
	        	}
	        	
	            // 根据链接地址转到本地页面或功能
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url)
	            {
	            	// A null or empty URL is swallowed; returning true means the WebView does not
	            	// load it. Branch order matters. The exact asset names shelf.html and
	            	// shelfsort are tested before the "shelf" prefix branch, and the .apk tests
	            	// come before the generic http/https/file branch. Moving a prefix test higher
	            	// would capture those URLs.
	            	if (url == null || url.length() < 1) return true;
	            	if (url.toLowerCase().startsWith("mailto:")) {
	            		// mailto links are trimmed and passed to WebBridge.copyToClipboard instead
	            		// of being loaded. The mailto test is case-insensitive, while most
	            		// asset-name tests below are exact.
	            		WebBridge.copyToClipboard(activity, url.trim());
	            		return true;
            		} else if (url.equals("file:///android_asset/shelf.html")) {
        				// shelf.html is the base URL of the pages built by loadHouse, loadShelf
        				// and loadBookCatalog. Navigating to that exact URL therefore rebuilds the
        				// house page.
        				loadHouse(view);
	            		return true;
            		} else if (url.equals("file:///android_asset/woindex.html")) {        			
        				loadIndex(view);
	            		return true;
	            	} else if (url.equals("file:///android_asset/lasttime")
	            			|| url.equals("http://" + ServerConfig.defaultHost + "/lasttime")) {
	            		// The last book is continued only when Navigator.loadBook finds
	            		// Navigator.currentBookId; otherwise the click is swallowed and nothing is
	            		// shown.
	            		if (Navigator.loadBook(Navigator.currentBookId) != null) {
	        				Navigator.openBookOrContinue(activity, activity);
	    				}
	    				return true;
        			} else if (url.equals("file:///android_asset/library")) {
        				Navigator.openLibrary(activity);
        				return true;
        			} else if (url.equals("file:///android_asset/shelfsort")) {
        				// shelfsort opens the shelf-sorting dialog through
        				// Navigator.showWebDialog, passing the outer webView rather than the
        				// callback's view.
        				Navigator.showWebDialog(activity, webView);
        				return true;        				
        			} else if (url.startsWith("file:///android_asset/shelf" ) 
        				|| url.startsWith("http://" + ServerConfig.defaultHost + "/shelf")) {
        				try {
	        				// The suffix is cut at the length of the asset shelf prefix. For
	        				// ".../shelf=0&page=3" the suffix is "=0&page=3" and the page is 3.
	        				// With no "&page=" the page stays 0, and loadShelf turns 0, or any
	        				// page past the end, into 1. A non-numeric page throws and falls back
	        				// to loadShelf with page 0.
	        				String matchText = url.substring("file:///android_asset/shelf".length());
        					int pageNumber = 0;
        					int location = matchText.indexOf("&page=");
        					if (location > -1) {
	        					String pageText = matchText.substring(location + "&page=".length());
	        					pageNumber = Integer.parseInt(pageText);
        					}	  
    						loadShelf(activity, webView, pageNumber);    					
    					} catch (Exception e) {
    						loadShelf(activity, webView, 0);    
    					}
        				return true;
        			} else if (url.startsWith("file:///android_asset/book=" )) {
        				// "book=12&page=3" gives id 12 and page 3. "book=12" gives page 0, which
        				// loadBookCatalog replaces with the page holding the book's saved chapter.
        				// A parse failure leaves id 0. When loadBook returns null the click does
        				// nothing.
        				long bookId = 0;
        				int pageNumber = 0;
        				try {
        					String matchText = url.substring("file:///android_asset/book=".length());
        					int location = matchText.indexOf("&page=");
        					if (location > -1) {
        						String idText = matchText.substring(0, location);
        						bookId = Long.parseLong(idText);
            					String pageText = matchText.substring(location + "&page=".length());
	        					pageNumber = Integer.parseInt(pageText);
        					} else {
        						bookId = Long.parseLong(matchText);
        					}
        				} catch (Exception e) {
        				}
        				Book2 book = Navigator.loadBook(bookId);
        				if (book == null) return true;
        				// Books whose TYPE_BOOK rank is 4 or more open directly through
        				// Navigator.openBookByType. Lower ranks get the generated catalog page,
        				// scrolled to the top.
        				if (FeatureFlags.getTypeRank(book.getType(), "TYPE_BOOK") >= 4) {
        					Navigator.openBookByType(activity, book);
        				} else {
        					loadBookCatalog(activity, webView, bookId, pageNumber);
        					view.scrollTo(0, 0);
        				}
        				return true;
        			} else if (url.startsWith("file:///android_asset/dir=" )) {
        				// "dir=5&book=12" selects chapter 5 of book 12. "dir=5" keeps
        				// Navigator.currentBookId. If the text after "&book=" is not a number,
        				// bookId stays 0 while the chapter index still applies. openChapter
        				// receives no IDs, so the two static fields written just before it are how
        				// the choice reaches the next screen.
        				int chapterIndex = 0;
        				long bookId = 0;
        				try {        					
        					String matchText = url.substring("file:///android_asset/dir=".length());
        					int location = matchText.indexOf("&book=");
        					if (location > -1) {
        						String chapterText = matchText.substring(0, location);
        						chapterIndex = Integer.parseInt(chapterText);
        						try {
		        					String bookIdText = matchText.substring(location + "&book=".length());
			        				bookId = Long.parseLong(bookIdText);
        						} catch (Exception e) {}
        					} else {
        						chapterIndex = Integer.parseInt(matchText);
        						bookId = Navigator.currentBookId;
        					}
        				} catch (Exception e) {
        				}
        				Navigator.currentBookId = bookId;
        				Navigator.chapterIndex = chapterIndex;
        				Navigator.openChapter(activity, activity);
        				return true;	        				
        			} else if (url.startsWith("file:///android_asset/list=")) {
        				// The list mode is the number before the first "&", narrowed to a byte:
        				// "list=2&x" and "list=2" both give 2, and a parse failure gives 0. These
        				// are the list=0 to list=3 links on the index page.
        				byte listMode = 0;
        				try {
        					String matchText = url.substring("file:///android_asset/list=".length());
        					int location = matchText.indexOf("&");
        					if (location > -1) {
        						String itemText = matchText.substring(0, location);          						
        						listMode = (byte)Integer.parseInt(itemText);
        					} else {
        						listMode = (byte)Integer.parseInt(matchText);
        					}
        				} catch (Exception e) {
        				}
        				Navigator.showCourseDirectory(activity, listMode);
        				return true;
            		} else if (url.equals("file:///android_asset/house")
            			|| url.startsWith("http://" + ServerConfig.defaultHost + "/house")) {
        				// house rebuilds the house page in the outer webView and scrolls the
        				// callback's view to the top. Both lead to the same view when this client
        				// belongs to one WebView.
        				loadHouse(webView);
        				view.scrollTo(0, 0);
        				return true;
            		} else if (url.equals("file:///android_asset/satchel")
            			|| url.startsWith("http://" + ServerConfig.defaultHost + "/satchel")) {
        				Navigator.openSatchel(activity);
        				return true;
        			} else if (url.equals("file:///android_asset/dailytask")
        				|| url.startsWith("http://" + ServerConfig.defaultHost + "/dailytask")) {
        				// dailytask, and recite below, act only when the hosting activity's class
        				// is exactly House. getClass().equals does not match subclasses. In any
        				// other activity the click is swallowed.
        				if (activity.getClass().equals(House.class)) {
        					((House)activity).showRewardAd();
        				}
        				return true;
	            	} else if (url.equals("file:///android_asset/hanbook")) {
        				// hanbook, mideobook, oralbook and login load a server page only when the
        				// network is available. Otherwise a hint message is shown and the current
        				// page stays.
        				loadHanbook(activity, webView);
        				view.scrollTo(0, 0);
        				return true;
	            	} else if (url.equals("file:///android_asset/mideobook")) {
        				loadMideo(activity, webView);
        				view.scrollTo(0, 0);
        				return true;
	            	} else if (url.equals("file:///android_asset/oralbook")) {
					    loadOralBooks(activity, webView);
						view.scrollTo(0, 0);
					    return true;
        			} else if (url.equals("file:///android_asset/catalog")) {
        				loadBookCatalog(activity, webView, Navigator.currentBookId, 0);
        				view.scrollTo(0, 0);
        				return true;
                    } else if (url.equals("file:///android_asset/cardlist")
            			|| url.startsWith("http://" + ServerConfig.defaultHost + "/cardlist")) {
                        Navigator.openCardList(activity);
        				return true;
	            	} else if (url.equals("file:///android_asset/mp3down")
	            		|| url.startsWith("http://" + ServerConfig.defaultHost + "/mp3down")) {
        				Navigator.openDownloadPage(activity);
        				return true;
	            	} else if (url.equals("file:///android_asset/ciba") 
	            		|| url.startsWith("http://" + ServerConfig.defaultHost + "/ciba")) {
        				Navigator.showSearchWord(activity, "");
        				return true;
	            	} else if (url.equals("file:///android_asset/wonscard")
	            		|| url.startsWith("http://" + ServerConfig.defaultHost + "/wonscard")) {
	            		Navigator.showWonsCard(activity, activity);
	            		return true;
	            	} else if (url.equals("file:///android_asset/wordlist")
	            			|| url.startsWith("http://" + ServerConfig.defaultHost + "/wordlist")) {
	            		// wordlist, readlist, tests and setup currently only show an information
	            		// dialog; no screen is opened.
	            		Navigator.showInfo(activity, "提示：", "课程单词功能暂停，待修改后重新使用。");
	            		return true;
					} else if (url.equals("file:///android_asset/readlist")
        				|| url.startsWith("http://" + ServerConfig.defaultHost + "/readlist")) {
        				Navigator.showInfo(activity, "提示：", "多选朗读功能暂停，待修改后重新使用。");
        				return true;
        			} else if (url.equals("file:///android_asset/wordpad")
        				|| url.startsWith("http://" + ServerConfig.defaultHost + "/wordpad")) {
        				Navigator.openWordPad(activity, activity);
        				return true;
        			} else if (url.equals("file:///android_asset/wordpractise")
        				|| url.startsWith("http://" + ServerConfig.defaultHost + "/wordpractise")) {
        				Navigator.showCardPractice(activity, (WordEntry)null, null);
        				return true;
					} else if (url.equals("file:///android_asset/oralpractise")
						|| url.startsWith("http://" + ServerConfig.defaultHost + "/oralpractise")) {
						// Oral practice opens the audio screen with a fixed sample audio address,
						// a title and a general description, with no particular sentence selected.
						String cmmUrl = "http://res.iciba.com/resource/amp3/1/0/c9/be/c9be5b4205e7e503e28a3a016adcb66a.mp3";
						Navigator.showOralAudio(activity, "Oral practice by bookhall-net.example", "口语练习：指定单句口语练习时，点击左侧喇叭可以播放朗读。当前为通用口语练习，无特定朗读内容。", cmmUrl);
						return true;
	            	} else if (url.equals("file:///android_asset/recite")
        				|| url.startsWith("http://" + ServerConfig.defaultHost + "/recite")) {
        				if (activity.getClass().equals(House.class)) {
        					((House)activity).openSatchel();
        				}
						return true;
					} else if (url.equals("file:///android_asset/tests")
						|| url.startsWith("http://" + ServerConfig.defaultHost + "/tests")) {
						Navigator.showInfo(activity, "升级提示：", "新功能已经增加，请升级新版本。");
						return true;
					} else if (url.equals("file:///android_asset/login")
						|| url.startsWith("http://" + ServerConfig.defaultHost + "/login")) {
						loadLogin(activity, webView);
						view.scrollTo(0, 0);
						return true;
					} else if (url.equals("file:///android_asset/reset")
						|| url.startsWith("http://" + ServerConfig.defaultHost + "/reset")) {
						// reset asks for confirmation before loading anything; see confirmReset.
						confirmReset(activity, webView);
						return true;
					} else if (url.equals("file:///android_asset/bookmark")
            			|| url.startsWith("http://" + ServerConfig.defaultHost + "/bookmark")) {
						Navigator.showBookmarks(activity);
						return true;
					} else if (url.equals("file:///android_asset/service.html")) {
						// service.html is also loadService's base URL, so navigating to that URL
						// rebuilds the help page, and the tab script's location='service.html'
						// ends up here.
						loadService(activity, webView);
        				view.scrollTo(0, 0);
						return true;
					} else if (url.equals("file:///android_asset/client")) {
						loadClient(activity, webView);
        				view.scrollTo(0, 0);
						return true;
					} else if (url.equals("file:///android_asset/mpay") 
						|| url.startsWith("http://" + ServerConfig.defaultHost + "/mpay")) {
						// mpay only shows a not-supported toast.
						Navigator.showNotSupportedToast(activity);
						return true;
					} else if (url.equals("file:///android_asset/news")) {
        				// 新闻是外部网页，不提供jstool
        				view.removeJavascriptInterface(jsName);
        				// Only the generic http/https/file branch below adds the bridge back, for
        				// asset URLs loaded through loadUrl.
        				loadNews(activity, webView);
        				view.scrollTo(0, 0);
						return true;	
        			} else if (url.equals("file:///android_asset/privacy")) {
						// privacy and agreement share one dialog. The boolean is true for the
						// privacy link and false for the agreement link.
						Navigator.showPrivacyDialog(activity, true);
						return true;
	        		} else if (url.equals("file:///android_asset/agreement")) {
						Navigator.showPrivacyDialog(activity, false);
						return true;
					} else if (url.equals("file:///android_asset/setup")
						|| url.startsWith("http://" + ServerConfig.defaultHost + "/setup")) {					
						Navigator.showInfo(activity, "升级提示：", "新功能已经增加，请升级新版本。");
						return true;
					} else if (url.equals("file:///android_asset/update")
						|| url.startsWith("http://" + ServerConfig.defaultHost + "/update")) {
						Navigator.showUpdateDialog(activity);
        				return true;
					} else if (url.equals("file:///android_asset/checkSid")
						|| url.startsWith("http://" + ServerConfig.defaultHost + "/checkSid")) {
						Navigator.showSerialCheck(activity);        				
						return true;
					} else if (url.toLowerCase().endsWith(".apk")) {
						// Links ending in ".apk" go to the system through ACTION_VIEW instead of
						// loading in the WebView. The first test checks the whole URL. The second
						// checks only the path, so a link with a query, such as ".../app.apk?v=2",
						// is still caught.
						Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						activity.startActivity(target);							
						return true;
					} else if (Uri.parse(url).getPath() != null
							&& Uri.parse(url).getPath().toLowerCase().endsWith(".apk")) {
						Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						activity.startActivity(target);							
						return true;
					} else if (url.toLowerCase().startsWith("http:") 
							|| url.toLowerCase().startsWith("https:")
							|| url.toLowerCase().startsWith("file:")) {
						// 仅本地页面可使用jstool
						if (url.startsWith("file:///android_asset/")) {
							// Adding the bridge whenever an asset URL is loaded here restores it
							// after an external page removed it. Remote http and https pages, and
							// file URLs outside the asset folder, load without it.
							view.addJavascriptInterface(agent, jsName);
						} else {
							view.removeJavascriptInterface(jsName);
						}
	            		// Loading the URL here and returning true keeps the navigation inside this
	            		// WebView rather than handing it to another app.
	            		view.loadUrl(url);								
						return true;
					} else {
						// Any other scheme, for example tel: or market:, goes to the system. If no
						// app handles it, the exception is swallowed and the click does nothing.
						Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							activity.startActivity(target);
						} catch (Exception e) {
						}
						return true;
					}
	            }
	      
	        	@Override
	        	public void onPageFinished(WebView view, String url)
	        	{
	        	}
	        	
	        	@Override
	        	public void onPageStarted(WebView view, String url, Bitmap favicon)
	        	{
	        	}
	        	
	            @Override
	            public void onReceivedError(WebView view, int errorCode,
	                String description, String failingUrl)
	            {
	            }
	        });

	        webView.setOnLongClickListener(new WebView.OnLongClickListener()
	        {
	            @Override
	            public boolean onLongClick(View v)
	            {
	                // Returning true consumes every long press, so the WebView's default
	                // long-press handling, such as text selection, does not run.
	                return true;
	            }
	        });

        } catch (Exception e) {
        }
	}

	/** 设置目录页（Catalog）的WebView. */
	public static void setupCatalogView(final Activity activity, WebView webView, JsAgent jsAgent) {
		// A reduced form of setupWebViewWithInterface for catalog screens. It always uses the name
		// "jstool" and replaces the jsAgent argument with a new JsAgent. Only lasttime, book= and
		// dir= get special handling; every other URL loads inside the view, with the bridge only
		// for asset URLs. Any setup exception is swallowed, leaving the view partly configured.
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
			webView.addJavascriptInterface(jsAgent, "jstool");
			final JsAgent agent = jsAgent;
			// 为处理javascript提示信息
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(R.drawable.info)
							.setTitle(R.string.msg_hint).setMessage(message);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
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
					// Unlike the main router, lasttime here calls openBookOrContinue without first
					// checking Navigator.loadBook.
					if (url.equals("file:///android_asset/lasttime")) {
						// 打开上次阅读
						Navigator.openBookOrContinue(activity, activity);
						return true;
					} else if (url.startsWith("file:///android_asset/book=")) {
						// 打开目录
						String urlTail = url.substring("file:///android_asset/book=".length());
						long bookId = 0;
						int page = 0;
						try {
							int i = urlTail.indexOf("&page=");
							if (i > -1) {
								String a = urlTail.substring(0, i);
								bookId = Long.parseLong(a);
								String p = urlTail.substring(i + "&page=".length());
								page = Integer.parseInt(p);
							} else {
								String a = urlTail;
								bookId = Long.parseLong(a);
							}
						} catch (Exception ex) {
						}
						// book= links rebuild the catalog with showCatalog, not loadBookCatalog.
						// Page 0, used when "&page=" is absent, lets showCatalog jump to the page
						// holding the saved chapter.
						showCatalog(activity, webView, bookId, page);
						view.scrollTo(0, 0);
						return true;
					} else if (url.startsWith("file:///android_asset/dir=")) {
						// 开始阅读
						long bookId = 0;
						int index = 0;
						try {
							String urlTail = url.substring("file:///android_asset/dir=".length());
							int i = urlTail.indexOf("&book=");
							if (i > -1) {
								String a = urlTail.substring(0, i);
								index = Integer.parseInt(a);
								String b = urlTail.substring(i + "&book=".length());
								bookId = Long.parseLong(b);
							} else {
								String a = urlTail;
								index = Integer.parseInt(a);
								bookId = Navigator.currentBookId;
							}
						} catch (Exception ex) {
						}
						// dir= links write the static book and chapter the same way as the main
						// router, then call continueReading instead of openChapter. "dir=7" alone
						// keeps the current book.
						Navigator.currentBookId = bookId;
						Navigator.chapterIndex = index;
						Navigator.continueReading(activity, activity);
						return true;
					} else {
						// 仅本地页面可使用jstool
						if (url.startsWith("file:///android_asset/")) {
							// Same rule as the main router: the bridge is attached for asset URLs
							// and removed for everything else before loading.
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
					return true;
				}
			});

		} catch (Exception ex) {
		}
	}

	/** 显示目录. */
	public static void showCatalog(final Activity activity, WebView webView, long id, int page) {
		try {
			String pageNav = "";
			// Returns silently when the book cannot be loaded. A TYPE_CONTENT rank of 9000000,
			// taken from getU3(), hands off to Weber with "type" 9000000 and finishes the current
			// activity, so no catalog is drawn.
			Book2 book = Navigator.loadBook(id); // 当前书
			if (book == null) {
				return;
			}
			// 判断字词或文章
			int contentType = FeatureFlags.getTypeRank(book.getU3(), "TYPE_CONTENT");
			if (contentType == 9000000) {// 字词类
				Intent intent = new Intent();
				intent.setClass(activity, Weber.class);
				Bundle extras = new Bundle();
				extras.putInt("type", 9000000);// 列表类
				intent.putExtras(extras);
				activity.startActivity(intent);
				if (activity != null) {
					activity.finish();
				}
				return;
			}

			// When no entry list is loaded, the user is asked to download if
			// Navigator.needsDownload says so; otherwise a no-file message is shown. An empty but
			// non-null list still renders, with a "no content" row.
			ArrayList<BookEntry> chapters = BookWordService.loadBookEntries(activity, book);// 获取目录
			if (chapters == null) {
				if (Navigator.needsDownload(activity, book)) {
					Navigator.confirmDownload(activity, book);
					return;
				}
				Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_nobookfile);
				return;
			}
			// 保存目录
			Navigator.chapters = chapters;
			// langMode 5 switches the visible strings to English and shows getU2() as the subtitle
			// instead of getU1(). The "last read" link points at dir=getU8() for this book. The
			// same getU8() value picks the default page and the highlighted row below.
			String header = "<html><head>" + "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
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
				int entryCount = chapters.size();
				// Ceiling division: 45 entries give (45 + 20 - 1) / 20 = 3 pages, and 40 entries
				// give exactly 2.
				int pageCount = (entryCount + 20 - 1) / 20;
				if (page < 1) {
					// A page below 1 selects the page containing entry getU8(): index 25 gives (25
					// + 20) / 20 = 2, which covers indices 20 to 39. A page past the end,
					// including one computed from a saved index beyond the list, falls back to
					// page 1.
					page = (book.getU8() + 20) / 20; // 自动定位到当前章节
				}
				if (page > pageCount) {
					page = 1; // 转至首页
				}
				// 建立页面导航栏
				pageNav = Navigator.buildPageNav("book=" + id, entryCount, page, 20);
				// 生成页面
				for (int i = (page - 1) * 20; i < page * 20 && i <= chapters.size() - 1; i++) {
					// The loop covers indices (page-1)*20 to page*20-1 and stops at the last
					// entry. The saved entry gets the eeeeff background and the others white. Rows
					// link to "dir=<index>&book=<id>" with the absolute index, which
					// setupCatalogView's client turns into continueReading.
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

			// The footer repeats the page navigation under the table. pageNav stays "" when the
			// list is empty, leaving an empty leaf div.
			String footer = "\t\t\t\t\t<tr>"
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
			// The cover.html base places the page in the asset folder, so relative links (dir=...,
			// image/...) resolve there and reach shouldOverrideUrlLoading as asset URLs.
			webView.loadDataWithBaseURL("file:///android_asset/cover.html", header + block + footer, "text/html", "UTF-8", null);
		} catch (Exception ex) {
		}
	}

	/**
	 * Loads the remote news page only when a network is available; otherwise the usual
	 * no-connection message is shown. The router has already removed the bridge by the time this
	 * runs.
	 */
	private static void loadNews(Context context, WebView webView){
		boolean isConnect = NetUtil.isNetworkAvailable(context);
		if (isConnect){
			webView.loadUrl("http://www.bookhall.example/update/news.html");
		} else {
			Navigator.showMessageRes(context, R.string.msg_hint, R.string.msg_cannotwoolib);
		}
	}

    /**
     * hanbook, mideo, oral books, login and client all follow the same pattern: check the network,
     * then load a page on ServerConfig.defaultHost, or show the same no-connection hint. Nothing
     * is loaded offline, so the previous page remains.
     */
    private static void loadHanbook(Context context, WebView webView){
        boolean isConnect = NetUtil.isNetworkAvailable(context);
        if (isConnect){
            webView.loadUrl("http://" + ServerConfig.defaultHost + "/hanbook?dtype=1&sid=YOUR_SID");
        } else {
            Navigator.showMessageRes(context, R.string.msg_hint, R.string.msg_cannotwoolib);
        }
    }

    private static void loadMideo(Context context, WebView webView){
        boolean isConnect = NetUtil.isNetworkAvailable(context);
        if (isConnect){
            webView.loadUrl("http://" + ServerConfig.defaultHost + "/woo?page=phone/mideo.vm");
        } else {
            Navigator.showMessageRes(context, R.string.msg_hint, R.string.msg_cannotwoolib);
        }
    }

    private static void loadOralBooks(Context context, WebView webView){
        boolean isConnect = NetUtil.isNetworkAvailable(context);
        if (isConnect){
            webView.loadUrl("http://" + ServerConfig.defaultHost + "/woo?page=phone/oralbooks.vm");
		} else {
			Navigator.showMessageRes(context, R.string.msg_hint, R.string.msg_cannotwoolib);
		}
	}


	private static void loadLogin(Context context, WebView webView){
		boolean isConnect = NetUtil.isNetworkAvailable(context);
		if (isConnect){
			webView.loadUrl("http://" + ServerConfig.defaultHost + "/login?go&dtype=1&sid=YOUR_SID");
		} else {
			Navigator.showMessageRes(context, R.string.msg_hint, R.string.msg_cannotwoolib);
		}
	}

    /**
     * Public, unlike the other loaders, so it can be called from outside this class; same
     * check-then-load behaviour.
     */
    public static void loadClient(Context context, WebView webView){
        boolean isConnect = NetUtil.isNetworkAvailable(context);
        if (isConnect){
            webView.loadUrl("http://" + ServerConfig.defaultHost + "/do?action=route&dtype=1&url=client&sid=YOUR_SID");
        } else {
            Navigator.showMessageRes(context, R.string.msg_hint, R.string.msg_cannotwoolib);
        }
    }

	/**
	 * The network is checked before asking, so with no connection the message appears and no
	 * dialog is shown. The reset URL is loaded only from the positive button, and Cancel just
	 * dismisses the dialog.
	 */
	private static void confirmReset(final Context context, final WebView webView) {
		boolean isConnect = NetUtil.isNetworkAvailable(context);
		if (isConnect){
			new AlertDialog.Builder(context)				
			.setIcon(R.drawable.question)
			.setTitle(R.string.msg_locktitle)
			.setMessage(R.string.msg_lockinfo)
			.setPositiveButton(R.string.str_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						webView.loadUrl("http://" + ServerConfig.defaultHost + "/reset?go&dtype=1&sid=YOUR_SID");
					}
				})
			.setNegativeButton(R.string.str_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();			
					}
				}).create().show();
		} else {
			Navigator.showMessageRes(context, R.string.msg_hint, R.string.msg_cannotwoolib);
		}
	}

	public static void loadHouse(WebView webView)
	{
		
			try {
				// Builds the house page as one fixed string. The body onload calls
				// jstool.getLastBook(). The page defines doIt(x, y), which writes "打开【x】" into the
				// lastbook element and ignores y. Links are relative names (library, bookmark,
				// wordpad, dailytask, ...) that become asset URLs handled by the router.
				String shelfHtml =
					"<html><head>"
					+ "	<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
					+ "	<title>bookhall.example - 我的书房</title>"
					+ "	<link href=\"image/style.css\" rel=\"stylesheet\" type=\"text/css\" />"
					+ "</head>"
					+ "<body topmargin=0 leftmargin=0 onload=\"javascript:jstool.getLastBook()\">"
					+ "<!--头开始 -->"		
					+ "<a name=\"top\"></a>"
					+ "<div class=\"nav\">	<div class=\"navCon\">"
					+ "		<a href=\"library\" class=\"library\" title=\"图书馆\"></a>"
					+ "		<div class=\"mylibrary\" title=\"书房\" onclick=\"javascript: location='house';\"></div>"
					+ "		<a href=\"service.html\" class=\"service\" title=\"服务方式\"></a>	</div></div>"
					+ "	<div class=\"wrapper\">		<div class=\"space\">			<div class=\"spaceTit\">我的书房</div>"
					+ "			<div class=\"spaceSay\">欢迎同学使用bookhall.example。 <strong><span class=\"orangeText\" id=\"message\" name=\"message\"></span></strong></div>"
					+ "			<div class=\"spaceCon\">				<div class=\"spaceConR\">"
					+ "					<ul class=\"bList1\">"
					+ "					<li><a href=\"lasttime\"><strong class=\"orangeText\"><div id=\"lastbook\">打开上次阅读读物</div></strong></a></li><br>"
					+ "					<li><a href=\"news\">新闻公告</a>&nbsp; &nbsp; <a href=\"privacy\">《隐私政策》</a>&nbsp; &nbsp; <a href=\"agreement\">《用户协议》</a></li><br>"
					+ "					</ul>	      		</div>"
					+ "				<div class=\"spaceConL\">				<ul>"
					+ "					<li>"
					+ "						<a href=\"library\"><img src=\"image/castle.png\" border=\"0\" /></a>"
					+ "						<H1><a href=\"library\">图 书 馆</a></H1>"
					+ "					</li>"
					+ "					<li>"
					+ "						<a href=\"bookmark\"><img src=\"image/tag.png\" border=\"0\" /></a>"
					+ "						<H1><a href=\"bookmark\">书签列表</a></H1>"
					+ "					</li>"
					+ "					<li>"
					+ "						<a href=\"wordpad\"><img src=\"image/wordpad.png\" border=\"0\" /></a>"	
					+ "						<H1><a href=\"wordpad\">生 词 本</a></H1>"
					+ "					</li>"
					+ "					<li>"
					+ "						<a href=\"satchel\"><img src=\"image/satchel.png\" border=\"0\" /></a>"
					+ "						<H1><a href=\"satchel\">小 书 包</a></H1>"
					+ "					</li>"				
					+ "					<li>"
					+ "						<a href=\"ciba\"><img src=\"image/query.png\" border=\"0\" /></a>"
					+ "						<H1><a href=\"ciba\">单词查询</a></H1>"
					+ "					</li>"
					+ "					<li>"
					+ "						<a href=\"wordpractise\"><img src=\"image/joker.png\" border=\"0\" /></a>"
					+ "						<H1><a href=\"wordpractise\">卡牌练习</a></H1>"
					+ "					</li>"
					+ "					<li>"
					+ "						<a href=\"cardlist\"><img src=\"image/cardjoker.png\" border=\"0\" /></a>"
					+ "						<H1><a href=\"cardlist\">卡牌列表</a></H1>"
					+ "					</li>"							
					+ "					<li>"
					+ "						<a href=\"wonscard\"><img src=\"image/wonscard.png\" border=\"0\" /></a>"					
					+ "						<H1><a href=\"wonscard\">万 词 牌</a></H1>"
					+ "					</li>"
					+ "					<li>" 
					+ "						<a href=\"dailytask\"><img src=\"image/shield.png\" border=\"0\" /></a>"					
					+ "						<H1><a href=\"dailytask\">今日任务</a></H1>"
					+ "					</li>"
					+ "					<li>" 
					+ "						<a href=\"mp3down\"><img src=\"image/music.png\" border=\"0\" /></a>"					
					+ "						<H1><a href=\"mp3down\">资源下载</a></H1>"
					+ "					</li>"			
					+ "					<li>" 
					+ "						<a href=\"update\"><img src=\"image/clock.png\" border=\"0\" /></a>"					
					+ "						<H1><a href=\"update\">版本更新</a></H1>"
					+ "					</li>"										
					+ "					<li>" 
					+ "						<a href=\"recite\"><img src=\"image/notepad.png\" border=\"0\" /></a>"
					+ "						<H1><a href=\"recite\">常用单词学习</a></H1>"
					+ "					</li>" 
					+ "					<div class=\"clear\"></div>				</ul>"
					+ "	<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">"									
					+ "					<tr>"
					+ "						<td><hr width=100%></td>"
					+ "					</tr>"
					+ "<!-- navi -->"
					+ "<script language=\"javascript\">"
					+ "    function doIt(x, y) {    "
					+ "	document.getElementById('lastbook').innerHTML = \"打开【\" + x + \"】\";"
					+ "    }"
					+ "</script>"
                    + "    <tr><td>提示：更多读物请访问图书馆或小书包。</td></tr>"
					+ "	<tr><td align=right><a href=\"#top\">返回顶部</a></td></tr>"
					+ "<!-- navi -->"
					+ "	</table>"
					+ "			</div>      "
					+ "		<div class=\"clear\"></div>  "
					+ "		</div>"
					+ "		</div>"
					+ "	</div><div class=\"footer\">版权所有 bookhall.example &copy;<a href=\"mailto:support@bookhall.example\">bookhall.example</a></div></body></html>";				
				// Loaded with the shelf.html base, so relative links and image paths resolve in
				// the asset folder. A later navigation to that exact URL rebuilds this page.
				webView.loadDataWithBaseURL(
					"file:///android_asset/shelf.html", shelfHtml, "text/html", "UTF-8", null);
			
			} catch (Exception e) {
			}	
	}

    public static void loadIndex(WebView webView)
    {

        try {
            // The index page shares the house layout but its grid differs. The list=0 to list=3
            // links open course directories through showCourseDirectory. The book=<id> links use
            // the book= route, which opens the book directly or shows its catalog depending on its
            // type rank.
            String indexHtml =
                    "<html><head>"
                            + "	<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
                            + "	<title>bookhall.example - 首页</title>"
                            + "	<link href=\"image/style.css\" rel=\"stylesheet\" type=\"text/css\" />"
                            + "</head>"
                            + "<body topmargin=0 leftmargin=0 onload=\"javascript:jstool.getLastBook()\">"
                            + "<!--头开始 -->"
                            + "<a name=\"top\"></a>"
                            + "<div class=\"nav\">	<div class=\"navCon\">"
                            + "		<a href=\"library\" class=\"library\" title=\"图书馆\"></a>"
                            + "		<div class=\"mylibrary\" title=\"书房\" onclick=\"javascript: location='house';\"></div>"
                            + "		<a href=\"service.html\" class=\"service\" title=\"服务方式\"></a>	</div></div>"
                            + "	<div class=\"wrapper\">		<div class=\"space\">			<div class=\"spaceTit\">适概念英语</div>"
                            + "			<div class=\"spaceSay\">欢迎同学使用bookhall.example的应用。 <strong><span class=\"orangeText\" id=\"message\" name=\"message\"></span></strong></div>"
                            + "			<div class=\"spaceCon\">				<div class=\"spaceConR\">"
                            + "					<ul class=\"bList1\">"
                            + "					<li><a href=\"lasttime\"><strong class=\"orangeText\"><div id=\"lastbook\">打开上次阅读读物</div></strong></a></li><br>"
                            + "					</ul>	      		</div>"
                            + "				<div class=\"spaceConL\">				<ul>"

                            + "					<li>"
                            + "						<a href=\"list=0\"><img src=\"image/ncbooka.png\" border=\"0\" /></a>"
                            + "						<H1><a href=\"list=0\">双音第一册</a></H1>"
                            + "					</li>"
                            + "					<li>"
                            + "						<a href=\"list=1\"><img src=\"image/ncbookb.png\" border=\"0\" /></a>"
                            + "						<H1><a href=\"list=1\">双音第二册</a></H1>"
                            + "					</li>"
                            + "					<li>"
                            + "						<a href=\"list=2\"><img src=\"image/ncbookc.png\" border=\"0\" /></a>"
                            + "						<H1><a href=\"list=2\">双音第三册</a></H1>"
                            + "					</li>"
                            + "					<li>"
                            + "						<a href=\"list=3\"><img src=\"image/ncbookd.png\" border=\"0\" /></a>"
                            + "						<H1><a href=\"list=3\">双音第四册</a></H1>"
                            + "					</li>"

                            + "					<li>"
                            + "						<a href=\"book=810\"><img src=\"image/ncbook1.png\" border=\"0\" /></a>"
                            + "						<H1><a href=\"book=810\">MP3第一册</a></H1>"
                            + "					</li>"
                            + "					<li>"
                            + "						<a href=\"book=811\"><img src=\"image/ncbook2.png\" border=\"0\" /></a>"
                            + "						<H1><a href=\"book=811\">MP3第二册</a></H1>"
                            + "					</li>"
                            + "					<li>"
                            + "						<a href=\"book=813\"><img src=\"image/ncbook3.png\" border=\"0\" /></a>"
                            + "						<H1><a href=\"book=813\">MP3第三册</a></H1>"
                            + "					</li>"
                            + "					<li>"
                            + "						<a href=\"book=814\"><img src=\"image/ncbook4.png\" border=\"0\" /></a>"
                            + "						<H1><a href=\"book=814\">MP3第四册</a></H1>"
                            + "					</li>"

                            + "					<li>"
                            + "						<a href=\"book=8295\"><img src=\"image/ncword1.png\" border=\"0\" /></a>"
                            + "						<H1><a href=\"book=8295\">词汇第一册</a></H1>"
                            + "					</li>"
                            + "					<li>"
                            + "						<a href=\"book=8299\"><img src=\"image/ncword2.png\" border=\"0\" /></a>"
                            + "						<H1><a href=\"book=8299\">词汇第二册</a></H1>"
                            + "					</li>"
                            + "					<li>"
                            + "						<a href=\"book=8302\"><img src=\"image/ncword3.png\" border=\"0\" /></a>"
                            + "						<H1><a href=\"book=8302\">词汇第三册</a></H1>"
                            + "					</li>"
                            + "					<li>"
                            + "						<a href=\"book=10272\"><img src=\"image/ncbooks.png\" border=\"0\" /></a>"
                            + "						<H1><a href=\"book=10272\">使用必读</a></H1>"
                            + "					</li>"
                            + "					<div class=\"clear\"></div>				</ul>"

                            + "	<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">"
                            + "					<tr>"
                            + "						<td><hr width=100%></td>"
                            + "					</tr>"
                            + "<!-- navi -->"
                            + "<script language=\"javascript\">"
                            + "    function doIt(x, y) {    "
                            + "	document.getElementById('lastbook').innerHTML = \"打开【\" + x + \"】\";"
                            + "    }"
                            + "</script>"
                            + "    <tr><td>提示：更多读物请访问图书馆。</td></tr>"
                            + "<!-- navi -->"
                            + "	</table>"
                            + "			</div>      "
                            + "		<div class=\"clear\"></div>  "
                            + "		</div>"
                            + "		</div>"
                            + "	</div><div class=\"footer\">版权所有 bookhall.example &copy;<a href=\"mailto:support@bookhall.example\">bookhall.example</a></div></body></html>";
            // The woindex.html base puts relative links in the asset folder, and the router
            // rebuilds this page when that exact URL is loaded.
            webView.loadDataWithBaseURL(
                    "file:///android_asset/woindex.html", indexHtml, "text/html", "UTF-8", null);

        } catch (Exception e) {

        }
    }

    public static void loadShelf(Context context, WebView webView, int page)
	{
		// A null view returns at once. Any later exception is swallowed, leaving the previous page
		// on screen.
		if (webView == null) return;
		try {

			int PAGE_SIZE = 20;
			int countBook = BookStore.countBooks(context);
			// 45 books give 3 pages. With 0 books pageCount is 0, so any requested page becomes 1
			// and the "no books" row is shown.
			int pageCount = (countBook + PAGE_SIZE - 1) / PAGE_SIZE;
			if ( page < 1) page = 1;
			if ( page > pageCount) page = 1;
			// The clamped page is kept in Navigator.shelfPage. loadBookCatalog's back-to-shelf
			// link uses it as shelf=0&page=<n> to return to the same shelf page.
			Navigator.shelfPage = page;
			 					
			ArrayList<Book2> books = BookStore.listBooksPage(context, page, PAGE_SIZE);
			// Page links use the "shelf=0" prefix, which the router's shelf branch parses back
			// into a page number.
			String pageInfo = Navigator.buildPageNav("shelf=0", countBook, page, PAGE_SIZE);
														
			String shelfHtmlBegin =
				"<html><head>"
				+ "	<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
				+ "	<title>bookhall.example - 我的书架</title>"
				+ "	<link href=\"image/style.css\" rel=\"stylesheet\" type=\"text/css\" />"
				+ "</head>"
				+ "<body topmargin=0 leftmargin=0>"
				+ "<!--头开始 -->"		
				+ "<a name=\"top\"></a>"
				+ "<div class=\"nav\">	<div class=\"navCon\">"
				+ "		<a href=\"library\" class=\"library\" title=\"图书馆\"></a>"
				+ "		<div class=\"mylibrary\" title=\"书房\" onclick=\"javascript: location='house';\"></div>"
				+ "		<a href=\"service.html\" class=\"service\" title=\"服务方式\"></a>	</div></div>"
				+ "	<div class=\"wrapper\">		<div class=\"space\">			<div class=\"spaceTit\">我的书架<div class=\"spaceShelf\"><a href='shelfsort'><font color='#666'>整理书架&nbsp; </font></a></div></div>"
				+ "			<div class=\"spaceSay\">本地读物列表，已购读物保存在服务器书箱中。</div>"
				+ "			<div class=\"spaceCon\">				<div class=\"spaceConR\">"
				+ "					<ul class=\"bList1\">"
				+ "					<li><a href=\"lasttime\"><strong class=\"orangeText\"><div id=\"lastbook\">打开上次阅读读物</div></strong></a></li><br>"
				+ "					</ul>	      		</div>"
				+ "				<div class=\"spaceConL\">	<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\">";
			
			if (books == null || books.size() == 0) {
				shelfHtmlBegin +=			
					"					<tr>"
					+ "						<td>&nbsp;</td>"
					+ "						<td>本地书架暂时没有读物。</td>"
					+ "					</tr>";		
			} else {
				// The navigation bar above the list appears only when there is more than one page;
				// the footer below always includes pageInfo.
				if (pageCount > 1) {
					shelfHtmlBegin += "    <tr><td colspan=2><div class=\"leaf\">" + pageInfo + "</div></td></tr>"
						+ "					<tr>"
						+ "						<td colspan=2><hr width=100%></td>"
						+ "					</tr>";
				}
				String shelfHtmlMiddle = "";
				for (int i = 0; i < books.size(); i ++) {
					// Each row links to book=<id> through its image, title and author, and the
					// row's onclick does the same, so a tap anywhere in it opens the book route.
					// The third line shows FeatureFlags.typeLabel for the book's type.
					shelfHtmlMiddle += 
						"					<tr bgcolor=\"#ffffff\" onclick='javascript: location.href=\"book=" + books.get(i).getId() + "\";'>"
						+ "						<td width=\"60\" valign=\"top\"><a href=\"book=" + books.get(i).getId() + "\"><img src=\"image/book.png\" border=0></a></td>"
						+ "						<td valign=\"top\">"
						+ "							<table width=\"100%\" height=100% border=\"0\" cellpadding=\"0\" cellspacing=\"0\">"
						+ "							<tr>"
						+ "								<td colspan=2><a href=\"book=" + books.get(i).getId() + "\"><font color='#000000'><big><strong>" + books.get(i).getTitle() + "</strong></big></font></a></td>"
						+ "							</tr>"				
						+ "							<tr><td colspan=2><a href=\"book=" + books.get(i).getId() + "\"><font color='#000000'>" + books.get(i).getAuthor() + "</font></a>&nbsp; </td></tr>"	
						+ "							<tr><td colspan=2>" + FeatureFlags.typeLabel(books.get(i).getType()) + "</td></tr>"
						+ "							</table>"			
						+ "						</td>"
						+ "					</tr>";
						
					shelfHtmlMiddle += 		"					<tr>"
						+ "						<td colspan=2><hr width=100%></td>"
						+ "					</tr>"; 

				}
				shelfHtmlBegin += shelfHtmlMiddle;
			}
			
			// The footer shows the clamped page number and the total book count, not the number of
			// rows on this page.
			String shelfHtmlEnd =
				"					<tr>"
				+ "						<td colspan=2>&nbsp;</td>"
				+ "					</tr>"
				+ "	</table>"
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">"
				+ "    <tr><td><div class=\"leaf\">" + pageInfo + "</div></td></tr>"
				+ "    <tr><td>&nbsp;</td></tr>"
				+ "    <tr><td>第" + page + "页&nbsp; 共" + countBook + "本读物。</td></tr>"
				+ "	<tr><td align=right><a href=\"#top\">返回顶部</a></td></tr>"
				+ "	</table>"
				+ "			</div>      "
				+ "		<div class=\"clear\"></div>  "
				+ "		</div>"
				+ "		</div>"
				+ "	</div><div class=\"footer\">版权所有 bookhall.example &copy;<a href=\"mailto:support@bookhall.example\">bookhall.example</a></div></body></html>";
				
			String shelfHtml = shelfHtmlBegin + shelfHtmlEnd;

			webView.loadDataWithBaseURL(
				"file:///android_asset/shelf.html", shelfHtml, "text/html", "UTF-8", null);
	
			// Scrolls to the top after loading, so a new page does not keep the previous page's
			// scroll offset.
			webView.scrollTo(0, 0);
			
		} catch (Exception e) {
		}
	}
		
	public static void loadBookCatalog(Activity activity, WebView webView, 
		long bookId, int page)
	{
		try {
			// Same flow as showCatalog, but using Book2's named getters: getType for the content
			// rank, getChapterIndex for the saved chapter, and getTitle/getAuthor for the header.
			// It returns without drawing when the book is missing, and hands off to Weber for rank
			// 9000000.
			Book2 book = Navigator.loadBook(bookId);
			if (book == null) return;						
			if (FeatureFlags.getTypeRank(book.getType(), "TYPE_CONTENT") == 9000000) {
				Intent target = new Intent();
				target.setClass(activity, Weber.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 9000000);
				target.putExtras(bundle);
				activity.startActivity(target);
					
				if (activity != null) {
					activity.finish();	
				}
								
				return;
			}					
			// With no entry list the user gets a download prompt or a no-file message, and
			// Navigator.chapters is left unchanged; it is set only after this check.
			ArrayList<BookEntry> chapters = BookWordService.loadBookEntries(activity, book);
			if (chapters == null){ 
				if (Navigator.needsDownload(activity, book)) {
					Navigator.confirmDownload(activity, book);
				} else {
					Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_nobookfile);
				}
				return;
			}
			
			Navigator.chapters = chapters;
			int PAGE_SIZE = 20;
			int countContent = chapters.size();
			int pageCount = (countContent + PAGE_SIZE - 1) / PAGE_SIZE;
			// Example: a saved chapter index of 0 or 19 gives page 1, and 20 gives page 2. A page
			// beyond pageCount then falls back to 1.
			if (page < 1) page = (book.getChapterIndex() + PAGE_SIZE) / PAGE_SIZE;  //采用从1开始的页码
			if (page > pageCount) page = 1;
			String pageInfo = "";
						 					
			// The header links back to the shelf page in Navigator.shelfPage, shows the title with
			// the author in brackets only when the author is non-empty, and links "last read" to
			// dir=<chapterIndex>&book=<id>.
			String catalogHtmlBegin =  
				"<html><head>"
				+ "	<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
				+ "	<title>bookhall.example - 读物目录</title>"
				+ "	<link href=\"image/style.css\" rel=\"stylesheet\" type=\"text/css\" />"
				+ "</head>"
				+ "<body topmargin=0 leftmargin=0>"
				+ "<!--头开始 -->"		
				+ "<a name=\"top\"></a>"
				+ "<div class=\"nav\">	<div class=\"navCon\">"
				+ "		<a href=\"library\" class=\"library\" title=\"图书馆\"></a>"
				+ "		<div class=\"mylibrary\" title=\"书房\" onclick=\"javascript: location='house';\"></div>"
				+ "		<a href=\"service.html\" class=\"service\" title=\"服务方式\"></a>	</div></div>"
				+ "	<div class=\"wrapper\">		<div class=\"space\">			<div class=\"spaceTit\">读物目录<div class=\"spaceShelf\"><a href='shelf=0&page="
				+ Navigator.shelfPage + "'><font color='#666'>返回书架&nbsp; </font></a></div></div>"
				+ "			<div class=\"spaceSay\">" + book.getTitle() + (book.getAuthor().length() > 0 ? ( " [" + book.getAuthor() + "]") : "") + "</div>"
				+ "			<div class=\"spaceCon\">				<div class=\"spaceConR\">"
				+ "					<ul class=\"bList1\">"
				+ "					<li><a href=\"dir=" + book.getChapterIndex() + "&book=" + bookId  + "\"><strong class=\"orangeText\"><div id=\"lastbook\">打开上次阅读章节</div></strong></a></li><br>"
				+ "					</ul>	      		</div>"
				+ "				<div class=\"spaceConL\">	<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\">";
				
			if (chapters == null || chapters.size() == 0) {
				catalogHtmlBegin +=			
					"					<tr>"
					+ "						<td>&nbsp;</td>"
					+ "						<td>当前读物暂时没有内容。</td>"
					+ "					</tr>";		
			} else {
				// pageInfo is built only when entries exist, so a book with no entries gets an
				// empty navigation div in the footer.
				pageInfo = Navigator.buildPageNav("book=" + bookId, countContent, page, PAGE_SIZE);				
				if (pageCount > 1) {
					catalogHtmlBegin += 
						"    <tr><td colspan=2><div class=\"leaf\">" + pageInfo + "</div></td></tr>"
						+ "					<tr>"
						+ "						<td colspan=2><hr width=100%></td>"
						+ "					</tr>";
				}
				
				String catalogHtmlMiddle = "";
							
				int i;
				// The break stops at the last entry: with 45 entries, page 3 shows indices 40 to
				// 44.
				for (i = (page - 1) * PAGE_SIZE; i < page * PAGE_SIZE; i ++) {
					if (i > chapters.size() - 1) break;						
					String textColor = "ffffff";						
					if (i == book.getChapterIndex()) textColor = "eeeeff"; 
					String fillStr = "";
					// Indentation follows getLevel(): level 2 prefixes "&nbsp; &nbsp; " to both
					// the title and the subtitle, and level 0 adds nothing.
					for (int t = 0; t < chapters.get(i).getLevel(); t ++) {
						fillStr += "&nbsp; ";
					}							
					// Rows link to dir=<i>&book=<id>. In the main router this sets
					// Navigator.chapterIndex and currentBookId and opens the chapter. The row
					// whose index equals getChapterIndex() gets the eeeeff background.
					catalogHtmlMiddle += 
						"					<tr bgcolor=\"#" + textColor + "\" onclick='javascript: location.href=\"dir=" + i + "&book="+ bookId  +"\";'>"
						+ "						<td valign=\"top\">"
						+ "							<table width=\"100%\" height=100% border=\"0\" cellpadding=\"0\" cellspacing=\"0\">"	
						+ "							<tr>"
						+ "								<td colspan=2><a href=\"dir=" + i + "&book=" + bookId + "\"><big><strong><font color='#000000'>" + fillStr + chapters.get(i).getTitle() + "</font></strong></big></a></td>"
						+ "							</tr>"				
						+ "							<tr>"
						+ "								<td colspan=2><a href=\"dir=" + i + "&book=" +  bookId + "\"><font color='#000000'>" + fillStr + chapters.get(i).getSubtitle() + "</font></a>&nbsp; </td>"							
						+ "							</tr>"
						+ "							<tr><td>&nbsp;</td>"				
						+ "								<td align=right>"
						+ FeatureFlags.typeLabel(chapters.get(i).getType())	
						+ "</td></tr>"
						+ "							</table>"			
						+ "						</td>"
						+ "						<td width=\"18\"><a href=\"dir=" + i + "&book=" + bookId + "\"><img src=\"image/arrow.png\" border=0></a></td>"
						+ "					</tr>"
						+ "					<tr>"
						+ "						<td colspan=2><hr width=100%></td>"
						+ "					</tr>";							
				}
				catalogHtmlBegin += catalogHtmlMiddle;					
			}
			String catalogHtmlEnd =
				"					<tr>"
				+ "						<td colspan=2>&nbsp;</td>"
				+ "					</tr>"
				+ "	</table>"
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">"
				+ "    <tr><td><div class=\"leaf\">" + pageInfo + "</div></td></tr>"
				+ "    <tr><td>&nbsp;</td></tr>"
				+ "	<tr><td align=right><a href=\"#top\">返回顶部</a></td></tr>"
				+ "	</table>"
				+ "			</div>      "
				+ "		<div class=\"clear\"></div>  "
				+ "		</div>"
				+ "		</div>"
				+ "	</div><div class=\"footer\">版权所有 bookhall.example &copy;<a href=\"mailto:support@bookhall.example\">bookhall.example</a></div></body></html>";		

			String catalogHtml = catalogHtmlBegin + catalogHtmlEnd;

			// Uses the same shelf.html base as the shelf and house pages, so its relative links
			// resolve in the asset folder.
			webView.loadDataWithBaseURL(
				"file:///android_asset/shelf.html", catalogHtml, "text/html", "UTF-8", null);
				
		} catch (Exception e) {}
							
	 }

 	public static void loadService(Activity activity, WebView webView){
		try {
			// The help page is one fixed string with three tabs, and only panel SC1_Content0 is
			// visible at first. The nTabs script at the end handles tab clicks. Clicking tab Num
			// marks it "libg", shows SC1_Content<Num> and hides every other panel. A click on the
			// tab already marked "libg" returns at once.
			String serviceHtml = 
				"<html><head>"
				+ "	<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
				+ "	<title>bookhall.example - 服务方式</title>"
				+ "	<link href=\"image/style.css\" rel=\"stylesheet\" type=\"text/css\" />"
				+ "</head>"
				+ "<body topmargin=0 leftmargin=0><!--头开始 -->"		
				+ "<a name=\"top\"></a>"
				+ "<div class=\"nav\">	<div class=\"navCon\">"
				+ "		<a href=\"library\" class=\"library\" title=\"图书馆\"></a>"
				+ "		<a href=\"house\" class=\"mylibrary\" title=\"书房\"></a>"
				+ "		<div class=\"service\" title=\"服务方式\" onclick=\"javascript: location='service.html';\"></div>	</div></div>"
				+ "	<div class=\"wrapper\">		<div class=\"service\">			<div class=\"serviceTit\">服务方式</div>"
				+ "			<div class=\"serviceSay\">感谢您使用bookhall.example，这里是帮助中心。</div>			<div class=\"serviceList\">"
				+ "				<ol id=\"SC1\">					<li class=\"libg\" onClick=\"nTabs(this,0);\"><strong>开始使用</strong>&nbsp; </li>"
				+ "					<li onClick=\"nTabs(this,1);\"><strong>进阶使用</strong>&nbsp; </li>"
				+ "					<li onClick=\"nTabs(this,2);\"><strong>关于我们</strong>&nbsp; </li>"
				+ "					<div class=\"clear\"></div>				</ol>"
				+ "			</div>"
				+ "			<div class=\"serviceCon\">"		
				+ "			<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"
				+ "				<tr>"		
				+ "					<td align=\"center\">"	
				+ "					<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"							
				+ "					<tr><td>"			
				+ "				<ul>					<li id=\"SC1_Content0\">"						
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"						
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>如何访问bookhall.example？</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3><img src=\"image/wolib.png\" border=\"0\" /></td>"
				+ "					</tr>"				
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>域名：bookhall.example/bookhall-net.example。<br>直接IP访问：http://203.0.113.10 。</td>"	
				+ "					</tr>"						
				+ "	</table>"
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"							
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>单本读物使用：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>读物免费下载使用，最新版支持离线使用。</td>"
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>读物可以升级版本。如果某读物有新版，在“整理书架”中点击“升级”，会下载新数据和文件。</td>"
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>不再使用的读物可以删除。在“整理书架”中点击“删除”，将提示“全删”还是保留MP3文件的“删除”，无论哪种都将删除读物的数据文件。</td>"
				+ "					</tr>"
				+ "	</table>"
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"	
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>点词翻译与长按选词“查单词”功能：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"
				
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>有英语内容的读物中的单词支持点词翻译功能。只要轻点某单词一下，将弹出三个图标按钮：查询、拼写练习、读音与例句。</td>"
				+ "					</tr>"
				
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>网页内容支持长按后选词功能，会在弹出菜单中出现“查单词”选项。点击后，将弹出释义和图标按钮：查询、拼写练习、读音与例句。</td>"
				+ "					</tr>"				
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>点击“查询”，将首先从自带的一万常用单词词组中查找相近的单词词组。如果需要可以点击该界面中的“Bing查词”或“词霸查词”，在线查询详细解释。在查询按钮左边的输入框中输入任何单词词组，都可以查找到详尽解释。</td>"
				+ "					</tr>"	
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>拼写练习功能可以练习单词词组的拼写。无论对错都会把该单词词组保存到生词本中。</td>"
				+ "					</tr>"				
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>“读音与例句”按钮点击后，将弹出该单词词组的听写和发音练习界面。第一次显示时，如果联网将自动查询相关例句，一般有七个例句。包括单词词组和七个例句，都可以点击界面中的朗读按钮进行朗读。朗读过的例句和读音，在离线时可以继续使用。</td>"
				+ "					</tr>"				
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>某些读物在一些章节自带单词列表，打开后每个单词后面，也有上述三种图标按钮可以使用。</td>"
				+ "					</tr>"							

				+ "	</table>"
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"		
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>小书包：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>“小书包”在你访问含有英语的网站时提供点词翻译和长按选词“查单词”功能。大部分的英语网站都可以使用“小书包”获得满意结果。</td>"
				+ "					</tr>"				
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>在需要的网页完全打开后，点击“转换网页”按钮可以一次性转换该网页。这样网页中的任何英语单词都可以点击，然后弹出石榴英语的单词查询界面。属于一万常用单词、词组的还以加入生词本。</td>"
				+ "					</tr>"				
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>网页无论是否完全打开，都支持长按选词“查单词”功能。但每个单词每次都需长按选中。</td>"
				+ "					</tr>"					
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>“增加”按钮可以输入网址来访问，还可以保存到列表中。你可以将自己整理的英语资料上传到网络后，在此加入网址供日后访问。</td>"
				+ "					</tr>"				
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>“目录”按钮保存你选择的网址列表，方便使用。</td>"
				+ "					</tr>"		
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>“上页”按钮回退到上一个访问的网页，按手机回退键也有同样效果。</td>"
				+ "					</tr>"					
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>“菜单”按钮弹出的选项中可以调整横竖屏、全屏等。</td>"
				+ "					</tr>"				
				+ "	</table>"		
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"			
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>字幕与场景：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>有些读物带有英汉对照的字幕朗读功能。使用时可以灵活定位到某句或者某时间点；可以顺序通篇朗读，也可以选择某句朗读。在单句朗读时，可以进行听写和发音练习。发音练习时，可以先听朗读再发音，这样录制的音频再听时，能更好辨别对错。</td>"
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>有些读物带有MP3朗读功能。点击后将朗读MP3语音，不过不能控制进度，也无法练习，但是可以继续使用章节内容。</td>"
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>某些读物带有场景图片、英汉对照和朗读功能。场景可以自动播放、手动单句播放和练习。练习时可以选择自己扮演的角色，这样在轮到该角色时，你可以进行口语发音练习。不是你扮演的角色将自动朗读语音。练习时如果录音可以重听来检查。</td>"
				+ "					</tr>"				
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>场景手动播放时，也支持点词翻译功能，可以随时练习单词的拼写、发音、例句。</td>"
				+ "					</tr>"					
				+ "	</table>"	
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"		
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>试题：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"										
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>有些考试类读物带有试题功能。可以分别进行学习和测试。测试记录会自动保存，你的回答信息也自动保存。题型简单的可以判断对错。</td>"
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>试题常常带有较大的MP3文件，可能需要下载才能测试听力等内容。</td>"
				+ "					</tr>"				
				+ "	</table>"	
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"	
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/dot.gif\"></td>"		
				+ "						<td align=\"left\"><strong>bookhall.example的使用：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"										
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>bookhall.example提供读物分类、下载等服务。客户端内置此功能。</td>"
				+ "					</tr>"
				+ "	</table>"	
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"	
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/dot.gif\"></td>"		
				+ "						<td align=\"left\"><strong>我书房的使用：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"										
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>我书房在客户端提供一些常用功能的使用，如生词本、卡牌列表（一万单词词组）等。</td>"
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>各项功能较为直观，请用户自行使用。</td>"
				+ "					</tr>"									
				+ "					<tr>"
				+ "						<td colspan=4>&nbsp;</td>"
				+ "					</tr>"
														
				+ "	</table>"
				+ "					</li>"		
						 
				+ "					<li id=\"SC1_Content1\" style=\"display:none;\">"
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"		
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>专题读物打包下载：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"										
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>专题读物将很多相同类别的读物集中到一起，便于使用，不过这些读物都需要单个下载。</td>"
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>bookhall.example为某些专题读物提供了打包的ZIP文件用于下载，方便用户使用。比如适概念英语的四册书中的课节内容。</td>"
				+ "					</tr>"		
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>专题读物打包的.woo文件，一般来说，只要放到外置SD卡的bookhall-net.example目录下的data子目录中，就不会提示下载文件了。在使用该读物时，一般将直接打开。如有特殊要求，请查看ZIP文件中readme.txt文件。</td>"
				+ "					</tr>"		
								
				+ "	</table>"		
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"		
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>MP3打包下载：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"										
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>有的读物需要使用很多MP3文件，如英语口语8000句。用户可以在某章节使用时，分别下载该章节的MP3文件，或者下载专门的MP3打包文件。</td>"
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>MP3打包文件下载后，需要放置到不同目录下。比如英语口语8000句的MP3在“bookhall-net.example”目录下面的“spoken8000”目录下，从u1.mp3到u39.mp3。比如第二课的MP3文件的位置是：bookhall-net.example/spoken8000/u2.mp3。下载的打包文件内部是有目录的，注意拷贝后MP3上面没有两个重复的spoken8000目录。</td>"
				+ "					</tr>"			
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>各种打包文件请访问http://www.bookhall.example(203.0.113.10)下载。某些版本客户端由于BUG不能正常使用时，请及时更新。</td>"
				+ "					</tr>"					
				+ "	</table>"		

				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"		
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>SD卡使用：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"										
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>bookhall.example的应用已经较好地支持外置SD卡。下载的文件放置到外置SD卡的“bookhall-net.example”下的相应目录后，一般都可以正常使用，尤其是在外置SD卡容量比内置存储卡大时。</td>"
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>在没有外置SD卡时，bookhall.example会使用内置存储卡，并在其中建立“bookhall-net.example”目录保存数据和文件。有外置SD卡，并且外置SD卡容量大于内置存储卡时，会使用外置SD卡。如果外置SD卡容量小于内置存储卡，则会使用内置存储卡。请根据具体情况查找“bookhall-net.example”目录下的相关文件。</td>"
				+ "					</tr>"	
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>专题读物的.woo文件都放置在“bookhall-net.example”的“data”子目录下。</td>"
				+ "					</tr>"															
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>MP3文件稍微麻烦些。需要根据当前读物的要求，将MP3分别放置到“bookhall-net.example”的某个子目录下。</td>"
				+ "					</tr>"						
				+ "	</table>"						
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"		
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>数据备份：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"											
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>bookhall.example的英语学习类应用共享数据，如果需要备份比较简单。</td>"
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>只要将SD卡或手机内部存储卡下的bookhall-net.example目录复制到计算机中保存起来就可以了。</td>"
				+ "					</tr>"			
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>如果备份后，又下载了新读物，或者练习了单词拼写等，可以再次备份bookhall-net.example目录。</td>"
				+ "					</tr>"														
				+ "	</table>"		
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"		
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>已知问题：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"											
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>手机支付相关功能暂停使用。</td>"
				+ "					</tr>"	
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>客户端如不能正常启动：一可以尝试升级或者卸载后重新安装；二可以尝试删除手机SD卡bookhall-net.example目录data子目录下的local.woo文件，然后重启应用。</td>"
				+ "					</tr>"									
				+ "	</table>"
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"		
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>会员VIP：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"											
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>当前版本暂停手机支付等相关功能，VIP会员暂时不再增加。原VIP资格不受影响。</td>"
				+ "					</tr>"							
				+ "	</table>"
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"		
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/dot.gif\"></td>"		
				+ "						<td colspan=3 align=\"left\"><strong>如何获取客户端？</strong></td>"		
				+ "					</tr>"											
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>用户可以访问应用商店，下载“万词牌”、“石榴英语”、“英语口语精灵”、“适概念英语”等bookhall.exampleAPP。</td>"
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>到bookhall.example下载客户端如“石榴英语”、“万词牌”等。</td>"
				+ "					</tr>"
				+ "	</table>"
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"		
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/dot.gif\"></td>"		
				+ "						<td align=\"left\"><strong>客户端绑定：</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"											
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>客户端已经取消登录要求，可以直接使用。</td>"
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td colspan=4>&nbsp;</td>"
				+ "					</tr>"
				+ "	</table>"
				+ "					</li>"
				+ "					<li id=\"SC1_Content2\" style=\"display:none;\">"
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"	
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>bookhall.example网站</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>域名：bookhall.example/bookhall-net.example。<br>IP访问：http://203.0.113.10。</td>"	
				+ "					</tr>"				
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3><img src=\"image/wolib.png\" border=\"0\" /></td>"		
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td colspan=4>&nbsp;</td>"
				+ "					</tr>"
				+ "	</table>"
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"			
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/nav.gif\"></td>"		
				+ "						<td align=\"left\"><strong>客户支持</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"				
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>客服邮箱：support@bookhall.example<br>欢迎为bookhall.example提供意见、建议、问题反馈。</td>"	
				+ "					</tr>"	
				+ "					<!-- <tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>QQ/阿里旺旺：暂未开通。</td>"	
				+ "					</tr>"						
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>微博：暂未开通。</td>"	
				+ "					</tr> -->"
				+ "					<tr>"
				+ "						<td colspan=4>&nbsp;</td>"
				+ "					</tr>"
				+ "	</table>"	
				+ "	<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"			
				+ "					<tr bgcolor=\"#EEEEEE\">"
				+ "						<td width=\"20\"><img src=\"image/dot.gif\"></td>"		
				+ "						<td align=\"left\"><strong>设计师们</strong></td>"		
				+ "						<td colspan=2 align=\"right\">&nbsp;</td>"					
				+ "					</tr>"			
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>我书馆图标设计：示例设计一（QQ：100000001）</td>"	
				+ "					</tr>"					
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>我书馆三字设计：示例设计二（QQ：100000002）</td>"	
				+ "					</tr>"								
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>石榴英语图标设计：示例设计三（QQ：100000003）</td>"	
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>bookhall英语字体设计：示例设计四（QQ：100000004）</td>"	
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td>&nbsp;</td>"
				+ "						<td colspan=3>bookhall Logo设计：示例设计五（QQ：100000005）</td>"	
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td colspan=4>&nbsp;</td>"
				+ "					</tr>"
				+ "	</table>"
				+ "					</li>"		
				
				+ "					<div class=\"clear\"></div>"
				+ "				</ul>"
				+ "					</td></tr></table></td>"
				+ "				</tr>"
				+ "			</table>"
				+ "			</div>"
				+ "		</div>"
				+ "	</div><script type=\"text/JavaScript\">"
				+ "	function nTabs(thisObj,Num){"
				+ "		if(thisObj.className == \"libg\") return;"
				+ "		var tabObj = thisObj.parentNode.id;"
				+ "		var tabList = document.getElementById(tabObj).getElementsByTagName(\"li\");"
				+ "		for(i=0; i <tabList.length; i++) {"
				+ "			if (i == Num) {"
				+ "				thisObj.className = \"libg\"; "
				+ "				document.getElementById(tabObj+\"_Content\"+i).style.display = \"block\";"
				+ "			} else {"
				+ "				tabList[i].className = \"\"; "
				+ "				document.getElementById(tabObj+\"_Content\"+i).style.display = \"none\";"
				+ "			}"
				+ "		} "
				+ "	}"
				+ "</script>"
				+ "<div class=\"footer\">版权所有 bookhall.example &copy;<a href=\"mailto:support@bookhall.example\">bookhall.example</a></div></body></html>";
			// The service.html base lets the page's relative image paths resolve in the asset
			// folder, and the router rebuilds this page when that URL is loaded.
			webView.loadDataWithBaseURL(
				"file:///android_asset/service.html", serviceHtml, "text/html", "UTF-8", null);	
						
		} catch (Exception e) {}
	}

}

/*
 * Shows the current book entry as page-curl pages on a fullscreen view. Text from BookWordService
 * is drawn by a TextPageRenderer onto two bitmaps, the visible page and the one revealed by the
 * curl. Each touch-down reloads the entry and draws the current page. The renderer then steps
 * forward or back depending on the touched corner, moving to the adjacent chapter in Navigator
 * when it hits a boundary. A numeric dialog changes the font size, which the next touch picks up.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.BookStore;
import com.evdario.ads.BookWordService;
import com.evdario.ads.Navigator;
import com.evdario.module.PageCurlView;
import com.evdario.module.TextPageRenderer;

import java.io.IOException;

import me.uubook.spoken8000.R;

public class PageTurn extends Activity {

	private PageCurlView pageView;

	Bitmap pageBitmap, nextBitmap;
	Canvas pageCanvas, nextCanvas;
	TextPageRenderer pageRenderer;
	private String[] entry;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ActivityHelper.register(this);
		// The page view, both bitmaps and the renderer share these full display dimensions.
		int w = PageTurn.this.getWindowManager().getDefaultDisplay()
				.getWidth();
		int h = PageTurn.this.getWindowManager().getDefaultDisplay()
				.getHeight();

		pageView = new PageCurlView(this, w, h);

		setContentView(pageView);

		// Each ARGB_8888 bitmap takes 4 bytes per pixel, so 1080 by 1920 costs 8294400 bytes
		// apiece.
		pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		nextBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		pageCanvas = new Canvas(pageBitmap);
		nextCanvas = new Canvas(nextBitmap);

		pageRenderer = new TextPageRenderer(w, h);
		pageRenderer.setBackground(BitmapFactory.decodeResource(getResources(),
				R.drawable.bg));

		loadBook();

		pageRenderer.drawPage(pageCanvas);
		// The same bitmap is passed twice at start, so no second page is ready until the first
		// touch prepares one.
		pageView.setBitmaps(pageBitmap, pageBitmap);

		pageView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (v == pageView) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Reloaded before the turn is prepared, so a new font size from the dialog
						// shows on the next touch.
						refreshPage();
						pageView.stopAnimation();
						// The corner must be set before isLeftCorner is read just below; the
						// current page is redrawn onto pageCanvas before the renderer moves.
						pageView.setCornerPosition(event.getX(), event.getY());
						pageRenderer.drawPage(pageCanvas);
						if (pageView.isLeftCorner()) {
							try {
								pageRenderer.previousPage();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Reaching the start of the text loads the previous chapter; stepping
							// forward to the end loads the next one, in both cases before the new
							// page is drawn onto nextCanvas.
							if (pageRenderer.isAtStart()) {
								previousChapter();
							}

							pageRenderer.drawPage(nextCanvas);
						} else {
							try {
								pageRenderer.nextPage();
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (pageRenderer.isAtEnd()) {
								nextChapter();
							}

							pageRenderer.drawPage(nextCanvas);
						}
						pageView.setBitmaps(pageBitmap, nextBitmap);
					}

					// Every event on the page view, not only ACTION_DOWN, is passed to
					// handleTouch, which decides the return value.
					return pageView.handleTouch(event);
				}

				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		pageView = null;
		nextBitmap = null;
		nextCanvas = null;
		pageRenderer = null;
		entry = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Selector 2 makes House open the catalog of the current book.
			Navigator.openHouseAt(this, this, 2);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void refreshPage() {
		// The entry is reloaded and the font size reapplied before drawing, so both bitmaps start
		// from the same state.
		loadBook();
		pageRenderer.setFontSize(Navigator.textSize);
		pageRenderer.drawPage(pageCanvas);
		pageView.setBitmaps(pageBitmap, pageBitmap);
	}

	private void loadBook() {
		try {
			entry = BookWordService.loadCurrentEntry(this);
			// An entry needs at least four fields; otherwise the next chapter is tried, which
			// calls loadBook again. The text is field 2 when non-empty, otherwise field 3.
			if (entry == null || entry.length < 4) {
				nextChapter();
			} else {
                pageRenderer.setText(entry[2].length()>0 ? new String(entry[2]) : new String(entry[3]));
				entry = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// On read failure, the renderer keeps its previous text and a short toast is shown.
			Toast.makeText(this,
					"电子书不存在,请将文件放在SD卡相应目录下",/* 这个是第二个参数，String */
					Toast.LENGTH_SHORT/* 这个是第三个参数，toast显示的间隔时间 */
			).show();
		}
	}

	private void previousChapter() {
		// Wraps backwards: with 5 chapters, index 0 becomes -1 and then 4. The word index restarts
		// at 0.
		--Navigator.chapterIndex;
		if (Navigator.chapterIndex < 0) {
			Navigator.chapterIndex = Navigator.chapters.size() - 1;
		}
		Navigator.wordIndex = 0;
		loadBook();
	}

	private void nextChapter() {
		// Wraps forwards: with 5 chapters, index 4 becomes 5 and then 0.
		++Navigator.chapterIndex;
		if (Navigator.chapterIndex >= Navigator.chapters.size()) {
			Navigator.chapterIndex = 0;
		}
		Navigator.wordIndex = 0;
		loadBook();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 3:
			// showDialog builds this dialog once and reuses it, so the prefilled size is the one
			// in effect at first open; the input accepts digits only.
			final EditText input = new EditText(this);
			input.setText("" + Navigator.textSize);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_font)
					.setTitle(R.string.str_setupsize)
					.setView(input)
					.setPositiveButton(R.string.str_update,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										int size = Integer.parseInt(input
												.getText().toString().trim());
										// Sizes from 12 to 100 inclusive are accepted, kept in
										// Navigator.textSize and persisted as text under
										// PREF_TEXTSIZE. Non-numeric input shows msg_inputnum2,
										// and the dialog closes in every case.
										if (size < 12 || size > 100) {
											Navigator
													.showMessageRes(
															PageTurn.this,
															R.string.msg_hint,
															R.string.msg_inputnum1);
										} else {
											Navigator.textSize = size;
											BookStore
													.putKeyValue(
															PageTurn.this,
															"PREF_TEXTSIZE",
															""
																	+ Navigator.textSize);
										}
									} catch (Exception ex) {
										Navigator
												.showMessageRes(
														PageTurn.this,
														R.string.msg_hint,
														R.string.msg_inputnum2);
									}
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Item ids: 6 map, 2 bookmark, 3 text size, 8 contents, 7 shelf, 1 quit.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 6, 0, R.string.go_library).setIcon(R.drawable.icon_home);
		menu.add(0, 2, 1, R.string.go_bookmark).setIcon(R.drawable.icon_bookmark);
		menu.add(0, 3, 2, R.string.go_textsize).setIcon(R.drawable.icon_font);
		menu.add(0, 8, 3, R.string.go_content).setIcon(R.drawable.icon_content);
		menu.add(0, 7, 4, R.string.go_shelf).setIcon(R.drawable.icon_shelf);
		menu.add(0, 1, 5, R.string.app_quit).setIcon(R.drawable.icon_close);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 2) {
			Navigator.showAddBookmark(PageTurn.this);
		} else if (item.getItemId() == 3) {
			showDialog(3);
		} else if (item.getItemId() == 1) {
			Navigator.showExitDialog(this);
		} else if (item.getItemId() == 4) {
			Navigator.showAbout(PageTurn.this);
		} else if (item.getItemId() == 8) {
			// Contents and shelf both reopen House, with selectors 2 and 1.
			Navigator.openHouseAt(this, this, 2);
		} else if (item.getItemId() == 7) {
			Navigator.openHouseAt(this, this, 1);
		} else if (item.getItemId() == 6) {
			Navigator.openMap(this, this);
		}

		return super.onOptionsItemSelected(item);
	}
}

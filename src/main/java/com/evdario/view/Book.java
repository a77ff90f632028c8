/*
 * Shows a full-screen start page with a cover image and buttons that hand off to
 * com.evdario.ads.Navigator. The two language buttons set Navigator.langMode before calling
 * openCatalog, and the go button calls openBookOrContinue. The options menu flips the shared
 * Navigator.fullScreen flag, which CardList reads when it sets up its window, and stores it under
 * PREF_FULLSCREEN. onCreate loads the current book's details through Navigator.loadBook, then
 * loads the cover and clears the file cache.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.evdario.bean.Book2;

import me.uubook.spoken8000.R;

/**
 * Full-screen start page. The back key, the exit button and the quit menu item all open
 * showExitDialog instead of finishing this activity directly.
 */
public class Book extends Activity {

	/**
	 * Cover view, filled by CoverLoader.loadCover at the end of onCreate.
	 */
	private ImageView bookImage = null;
	private String bookTitle = null;
	/**
	 * Set to 2.0 inside loadBookInfo before the book's fields are read, so it can hold 2.0 even
	 * when loading then fails.
	 */
	private float zoom = 0.0f;

	/**
	 * Holds the book's getU7 value, or 0 if loadBookInfo fails before reaching it.
	 */
	private int bookStyle = 0;

	/** 当activity第一次被创建的时候会调用 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the title bar is removed and
		// fullscreen set first. This page is fullscreen whatever Navigator.fullScreen holds.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.book);

		com.evdario.ads.ActivityHelper.register(this);

		Button exitBtn = (Button) this.findViewById(R.id.bookExit);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				com.evdario.ads.Navigator.showExitDialog(Book.this);
			}
		});

		Button englishBtn = (Button) this.findViewById(R.id.bookEnglish);
		englishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				com.evdario.ads.Navigator.langMode = 5;
				com.evdario.ads.Navigator.openCatalog(Book.this, Book.this);
			}
		});

		Button chineseBtn = (Button) this.findViewById(R.id.bookChinese);
		chineseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				com.evdario.ads.Navigator.langMode = 1;
				com.evdario.ads.Navigator.openCatalog(Book.this, Book.this);
			}
		});

		Button goBtn = (Button) this.findViewById(R.id.bookGo);
		goBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				com.evdario.ads.Navigator.openBookOrContinue(Book.this, Book.this);
			}
		});

		Button btnPay = (Button) this.findViewById(R.id.bookPay);
		// The pay button from the layout is always hidden on this page.
		btnPay.setVisibility(View.GONE);

		bookImage = (ImageView) this.findViewById(R.id.bookImageView);
		// Runs before the cover load, and its failures are swallowed, so the cover and cache steps
		// still run.
		loadBookInfo();

		// 设置页面封面
		com.evdario.ads.CoverLoader.loadCover(this, bookImage);
		com.evdario.ads.FileUtil.clearCache();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			com.evdario.ads.Navigator.showExitDialog(this);
			// Returning true consumes the back key, so the default finish does not run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void toggleFullscreen() {
		// True fullScreen means fullscreen is currently on (CardList also applies FLAG_FULLSCREEN
		// only when it is true). This branch therefore switches to the opposite state.
		if (com.evdario.ads.Navigator.fullScreen) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		// The flag is flipped after the window flags change, so the stored string is the new
		// state. For example, fullscreen on becomes "0".
		com.evdario.ads.Navigator.fullScreen = !com.evdario.ads.Navigator.fullScreen;
		com.evdario.ads.BookStore.putKeyValue(this, "PREF_FULLSCREEN", (com.evdario.ads.Navigator.fullScreen ? "1" : "0"));
	}

	private void loadBookInfo() {
		try {
			// If loadBook returns null, zoom is already set when getU1 throws. The catch then
			// leaves bookTitle null and bookStyle 0.
			Book2 book = com.evdario.ads.Navigator.loadBook(com.evdario.ads.Navigator.currentBookId);
			this.zoom = 2.0f;
			this.bookTitle = book.getU1();
			this.bookStyle = book.getU7();

		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The label follows the current fullScreen. Ids 2 (toggle) and 1 (quit) must match
		// onOptionsItemSelected.
		menu.add(0, 2, 2, com.evdario.ads.Navigator.fullScreen ? R.string.app_screen1 : R.string.app_screen2)
				.setIcon(R.drawable.icon_setup);
		menu.add(0, 1, 3, R.string.app_quit).setIcon(R.drawable.icon_close);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other id, including the quit item with id 1, opens the exit dialog.
		if (item.getItemId() == 2) {
			toggleFullscreen();
		} else {
			com.evdario.ads.Navigator.showExitDialog(Book.this);
		}
		return super.onOptionsItemSelected(item);
	}

}

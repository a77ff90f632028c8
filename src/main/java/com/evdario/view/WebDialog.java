/*
 * A full-screen dialog for managing the books stored on the device: it lists them by title and,
 * for a tapped book, offers an upgrade check or a two-way delete. books is reloaded from BookStore
 * when the dialog is created and after each delete, and row positions index straight into it.
 * After a delete, the caller's WebView is reloaded with Navigator's current shelf page, so both
 * the list and that page follow the store.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;
import com.evdario.ads.WebBridge;
import com.evdario.ads.WebViewHelper;
import com.evdario.bean.Book2;

import java.util.ArrayList;

import me.uubook.spoken8000.R;

/**
 * 整理书架: lists the stored books; a book can be upgraded (升级) or deleted (全删 with its MP3
 * files, 删除 keeping them). After a delete the shelf page in webView, if any, is rebuilt.
 */
public class WebDialog extends Dialog {

	private Activity activity;
	/**
	 * The caller's shelf page, reloaded after every delete.
	 */
	private WebView webView;
	/**
	 * Replaced on every refreshList call and never null afterwards; its order matches the adapter
	 * rows.
	 */
	private ArrayList<Book2> books;
	private TextView hintText;
	private ListView listView;

	public WebDialog(Activity activity, WebView webView) {
		super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		this.webView = webView;
		// Copies the app-wide full-screen setting onto the dialog window, so the status bar stays
		// hidden while the dialog is open.
		if (Navigator.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which is why it comes before the
		// views are built.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		hintText = new TextView(activity);
		hintText.setPadding(10, 10, 10, 10);
		root.addView(hintText);
		listView = new ListView(activity);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button closeBtn = new Button(activity);
		closeBtn.setText(R.string.str_return);
		root.addView(closeBtn);
		setContentView(root);

		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes books directly, because refreshList builds exactly one row per
				// book in list order.
				askBook(books.get(position));
			}
		});
		refreshList();
	}

	private void refreshList() {
		books = BookStore.listBooks(activity);
		// A null store result counts as an empty shelf, so the hint and an empty adapter are still
		// shown.
		if (books == null)
			books = new ArrayList<Book2>();
		ArrayList<String> rows = new ArrayList<String>();
		for (Book2 book : books)
			rows.add(book.getTitle());
		hintText.setText(books.size() == 0 ? "本地书架暂时没有读物。" : "整理书架：点击读物可以升级或删除。");
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
	}

	private void askBook(final Book2 book) {
		new AlertDialog.Builder(activity).setTitle(book.getTitle())
				.setPositiveButton("升级", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An upgrade leaves the list as it is; nothing here refreshes after the
						// check.
						WebBridge.checkUpdate(activity, book.getId());
					}
				})
				.setNeutralButton(R.string.str_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						askDelete(book);
					}
				})
				.setNegativeButton(R.string.str_cancel, null).show();
	}

	/**
	 * The positive button passes deleteFiles true and the neutral one false; cancel does nothing.
	 */
	private void askDelete(final Book2 book) {
		new AlertDialog.Builder(activity).setIcon(R.drawable.question).setTitle(book.getTitle())
				.setMessage("“全删”同时删除本书的MP3文件，“删除”保留MP3文件。两者都将删除读物的数据文件。")
				.setPositiveButton("全删", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeBook(book, true);
					}
				})
				.setNeutralButton(R.string.str_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeBook(book, false);
					}
				})
				.setNegativeButton(R.string.str_cancel, null).show();
	}

	private void removeBook(Book2 book, boolean deleteFiles) {
		BookStore.removeBook(activity, book.getId(), deleteFiles);
		// The list is reloaded from the store instead of just dropping the row, so it matches what
		// BookStore still holds before the shelf page is rebuilt.
		refreshList();
		WebViewHelper.loadShelf(activity, webView, Navigator.shelfPage);
	}
}

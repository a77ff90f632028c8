/*
 * Shows the table of contents of a book file as a single-choice list and opens the chosen entry in
 * the Satchel activity. The constructor fetches the file through NetUtil.fetchText and parses it
 * into bookJson; show() displays the dialog only when that succeeded, and onCreate then builds the
 * heading from the book and booken fields and fills the list from BookParser.parseMenu. Each menu
 * entry is a map read for its url, title and titleen keys, and the adapter's selected index, -1
 * until a row is tapped, is what the Load button uses. Return goes back to Navigator's directory
 * view, and onStop frees the shared Navigator.dialogState and every held reference.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import com.evdario.ads.BookParser;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.ads.WebBridge;

import me.uubook.spoken8000.R;

import org.json.JSONObject;

public class SatchelContentsDialog extends Dialog {

	private Activity activity;
	private ContentsAdapter adapter;
	private ListView listView;
	private JSONObject bookJson;
	private List<Map<String, Object>> items;

	public SatchelContentsDialog(Activity activity, String fileName) {
		super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1
				: R.style.dialog0);
		this.activity = activity;

		if (Navigator.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The window fills its parent in both directions.
		this.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		// If loading or parsing fails, a hint is shown and bookJson stays null, so show() does
		// nothing.
		try {
			String bookData = NetUtil.fetchText(activity,
					fileName);
			if (bookData == null) {
				Toast.makeText(activity, "无法获取目录文件，请重试。",
						Toast.LENGTH_LONG).show();
				this.dismiss();
				return;
			}
			// Text that is not a JSON object throws here, reaches the catch below and leaves
			// bookJson null.
			bookJson = new JSONObject(bookData);
		} catch (Exception e) {
			Toast.makeText(activity, "无法获取目录文件，请重试。",
					Toast.LENGTH_LONG).show();
		}
	}

	// A dialog without its contents file is not shown; the shared dialog state is freed as onStop
	// would.
	@Override
	public void show() {
		if (bookJson != null) {
			super.show();
		} else {
			Navigator.dialogState = 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Fullscreen is applied both in the constructor and here when fullScreen is set.
		if (Navigator.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		this.setContentView(R.layout.satchel_contents);
		TextView titleView = (TextView) this
				.findViewById(R.id.satchelContentsTitle);
		// optString gives an empty string for a missing key, so a book without booken yields
		// "[Name]目录：" and one with it "[Name|English]目录：".
		String bookEn = bookJson.optString("booken");
		titleView.setText("["
				+ bookJson.optString("book")
				+ (bookEn.length() > 0 ? "|" + bookEn : "") + "]目录：");

		// 返回
		Button returnButton = (Button) this
				.findViewById(R.id.satchelContentsReturnBtn);
		returnButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The shared state is cleared before Navigator.showDirectory runs and before this
				// dialog is dismissed.
				Navigator.dialogState = 0;
				Navigator.showDirectory(activity);
				dismiss();
			}
		});

		// 载入
		Button loadButton = (Button) this
				.findViewById(R.id.satchelContentsLoadBtn);
		loadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// -1 means no row has been picked yet; without a parsed menu there is no adapter.
				if (adapter == null || adapter.getSelected() < 0) {
					Navigator.showMessageRes(activity, R.string.msg_hint,
							R.string.msg_satchelone);
				} else {
					if (activity.getClass().equals(Satchel.class)) {
						// The selected index is a position in items, the list the adapter was
						// built over in refreshList.
						String entryUrl = (String) items
								.get(adapter.getSelected())
								.get("url");
						entryUrl = WebBridge
								.resolveUrl(activity, entryUrl);
						if (!entryUrl.toLowerCase().startsWith("http")) {
							entryUrl = "file://" + entryUrl;
						}
						((Satchel) activity).loadUrl(entryUrl);
						// The book data is dropped before dismissal; onStop nulls it again.
						bookJson = null;
						SatchelContentsDialog.this.dismiss();
					}
				}
			}
		});

		// 关闭
		Button closeButton = (Button) findViewById(R.id.satchelContentsCloseBtn);
		closeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SatchelContentsDialog.this.dismiss();
			}

		});

		// 目录
		listView = (ListView) this.findViewById(R.id.satchelContentsList);
		// A cache color hint of 0 turns off the list's scrolling cache color, so the white
		// background set next also shows while scrolling.
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(0xffffffff);
		initList();
	}

	@Override
	protected void onStop() {
		// Releases the activity, list, adapter, menu and book data so a closed dialog holds none
		// of them.
		Navigator.dialogState = 0;
		this.activity = null;
		this.listView = null;
		this.adapter = null;
		this.items = null;
		this.bookJson = null;
		super.onStop();
	}

	private void initList() {
		this.refreshList();
		// Rows are chosen through the listeners getView puts on each child view, so the list-level
		// listener does nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
			}

		});
	}

	private void refreshList() {
		items = null;
		// When parseMenu returns null, a class-error message is shown and adapter stays null,
		// which the Load button checks before reading a selection.
		items = BookParser.parseMenu(activity, bookJson);
		if (items == null) {
			Navigator.showMessageRes(activity, R.string.msg_hint,
					R.string.msg_classerror);
			return;
		}
		adapter = null;
		// A new adapter starts with selected at -1, so every refresh clears the choice.
		adapter = new ContentsAdapter(activity);
		listView.setAdapter(adapter);
	}

	/**
	 * Caches a row's child views in the row's tag so a recycled row skips findViewById.
	 */
	private final class ContentsViewHolder {
		public ImageView icon;
		public TextView titleView;
		public TextView chapterView;
		public RadioButton radioButton;
	}

	private class ContentsAdapter extends BaseAdapter {
		/**
		 * Index into items of the chosen row, or -1 while none is chosen.
		 */
		private int selected = -1;
		private LayoutInflater inflater;

		public ContentsAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId take no part in selection; rows are read straight from items
			// by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void setSelected(int position) {
			selected = position;
			// notifyDataSetChanged makes the visible rows rebind, so the old radio button is
			// unchecked and the new one checked.
			this.notifyDataSetChanged();
		}

		public int getSelected() {
			return selected;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ContentsViewHolder holder;
			View rowView;
			if (convertView == null) {
				holder = new ContentsViewHolder();
				rowView = inflater.inflate(R.layout.row_bookmark, null);
				holder.icon = (ImageView) rowView
						.findViewById(R.id.bmImageView);
				// The icon is the same for every row, so setting it once when the row is inflated
				// is enough.
				holder.icon.setImageResource(R.drawable.fullpage);
				holder.titleView = (TextView) rowView.findViewById(R.id.tvbook);
				holder.titleView.setBackgroundColor(0xffffffff);
				holder.chapterView = (TextView) rowView
						.findViewById(R.id.tvchapter);
				holder.chapterView.setBackgroundColor(0xffffffff);
				holder.radioButton = (RadioButton) rowView
						.findViewById(R.id.bmRadioButton);
				rowView.setBackgroundColor(0xffffffff);
				rowView.setTag(holder);
			} else {
				rowView = convertView;
				holder = (ContentsViewHolder) rowView.getTag();
			}
			// Listeners are attached again on every bind because a recycled row may now stand for
			// a different position.
			holder.icon.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					setSelected(position);
				}
			});
			String title = (String) items.get(position).get(
					"title");
			String titleEn = (String) items.get(position).get(
					"titleen");
			// A title of two or more characters is shown with titleen on the second line; a
			// shorter one, e.g. "A", gives way to titleen and the second line is left empty.
			holder.titleView.setText(title.length() > 1 ? title : titleEn);
			holder.titleView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					setSelected(position);
				}

			});
			holder.chapterView.setText(title.length() > 1 ? titleEn : "");
			holder.chapterView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					setSelected(position);
				}

			});

			holder.radioButton.setId(position);
			holder.radioButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					setSelected(position);
				}

			});
			// The checked state is set on every bind so a recycled row does not keep another row's
			// check.
			holder.radioButton.setChecked(selected == position);

			return rowView;
		}
	}

}

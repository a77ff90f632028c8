/*
 * Shows a full-window list of read records from BookStore and lets the user pick one, then move it
 * to the top, delete it after a confirmation, or open it through Navigator. The picked row index
 * lives in the adapter, and each button reads it and looks the record up in the shared bookmarks
 * list. loadBookmarks swaps in a new adapter after each change, so the pick goes back to none.
 * onStop sets Navigator.dialogState to 0 and drops the context, the views and the list.
 */
package com.evdario.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;
import com.evdario.bean.Bookmark;

import java.util.ArrayList;

import me.uubook.spoken8000.R;

public class BookmarkDialog extends Dialog {
	private Context context;
	private BookmarkAdapter adapter;
	/**
	 * Shared with the adapter, which reads its size and rows from it, so it must be non-null while
	 * an adapter is attached to the list.
	 */
	private ArrayList<Bookmark> bookmarks;
	private ListView listView;

	public BookmarkDialog(Context context) {
		// The theme depends on the SDK level: above 6 uses dialog1, otherwise dialog0.
		super(context,
				Navigator.getSdkVersion()>6 ? R.style.dialog1 : R.style.dialog0);
		this.context = context;
		if (Navigator.fullScreen) {
			//no status
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Stretches the window to fill its parent in both directions.
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		// requestWindowFeature must run before setContentView below, or Android throws when the
		// title feature is requested.
		if (Navigator.fullScreen) {
			// 全屏显示模式
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.bookmarks);

		((Button) findViewById(R.id.bmTopBtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A value of -1 means no row is picked, and this is also the state right
						// after every reload.
						if (adapter.getSelected() < 0) {
							Navigator.showMessageRes(context,
									R.string.msg_hint, R.string.msg_bmnone);
							return;
						}
						// Passes the picked record's id and U1, plus the U7 of the record at index
						// 0. For example, with the third row picked, index 2 gives id and U1, and
						// index 0 gives U7.
						BookStore.updateReadCount(context, bookmarks.get(
								adapter.getSelected()).getId(), bookmarks.get(
								adapter.getSelected()).getU1(), bookmarks.get(0)
								.getU7());
						// Reloading shows the new order, and the fresh adapter clears the pick.
						loadBookmarks();
					}
				});

		((Button) findViewById(R.id.bmDelBtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (adapter.getSelected() < 0) {
							Navigator.showMessageRes(context,
									R.string.msg_hint, R.string.msg_bmnone);
							return;
						}
						new AlertDialog.Builder(context)
								.setIcon(R.drawable.icon_bookmark)
								.setTitle(R.string.msg_confirmbookmark)
								.setPositiveButton(R.string.str_delete,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The index is read when the user confirms, not when
												// the delete button is pressed. The adapter is only
												// replaced by loadBookmarks, so the pick from before
												// the prompt still holds.
												BookStore
														.deleteReadRecord(
																context,
																bookmarks
																		.get(adapter
																				.getSelected())
																		.getId(),
																bookmarks
																		.get(adapter
																				.getSelected())
																		.getU1());
												loadBookmarks();
											}
										})
								.setNegativeButton(R.string.str_cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).create().show();
					}
				});

		((Button) findViewById(R.id.bmLoadBtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (adapter.getSelected() < 0) {
							Navigator.showMessageRes(context,
									R.string.msg_hint, R.string.msg_bmnone);
							return;
						}
						Bookmark item = bookmarks.get(adapter.getSelected());
						Navigator.openBookmark(context, null, item);
						// The list is dropped before dismissing, and onStop clears it again.
						bookmarks = null;
						BookmarkDialog.this.dismiss();
					}
				});

		((Button) findViewById(R.id.bmCloseBtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BookmarkDialog.this.dismiss();
					}
				});

		listView = (ListView) findViewById(R.id.bookmarkList);
		// A cache color hint of 0 stops the ListView from painting its default fill while it
		// scrolls over the white background.
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(Color.WHITE);

		setupList();
	}

	@Override
	protected void onStop() {
		// Resets the shared dialog flag before the references are cleared.
		Navigator.dialogState = 0;
		context = null;
		listView = null;
		adapter = null;
		bookmarks = null;
		super.onStop();
	}

	private void setupList() {
		loadBookmarks();
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This does not change the selection. The pick changes only through the click
				// listeners that getView puts on each row's icon, texts and radio.
				Navigator.showMessageRes(context, R.string.msg_hint,
						R.string.msg_bmtest1 + position);
			}

		});
	}

	private void loadBookmarks() {
		ArrayList<Bookmark> records = BookStore.listReadRecords(context, 0L);
		// When the store returns null, the previous list and adapter are kept (an empty list
		// when there is none yet).
		if (records == null && adapter != null) {
			return;
		}
		bookmarks = (records == null) ? new ArrayList<Bookmark>() : records;
		// A new adapter starts with selected at -1, so any pick made before the reload is lost.
		adapter = null;
		adapter = new BookmarkAdapter(context);
		listView.setAdapter(adapter);
	}

	private class BookmarkAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * Index into bookmarks of the picked row, or -1 when none is picked.
		 */
		private int selected = -1;

		public BookmarkAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * notifyDataSetChanged makes getView run again for the visible rows, so only one radio
		 * stays checked. Picking row 2 and then row 4 leaves row 2 unchecked on redraw.
		 */
		public void select(int position) {
			selected = position;
			notifyDataSetChanged();
		}

		public int getSelected() {
			return selected;
		}

		@Override
		public int getCount() {
			return bookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read straight from bookmarks by position, so getItem and getItemId are not
			// consulted here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View rootView = null;
			BookmarkViewHolder holder = null;

			// Reuses a recycled row and its holder when one is given, so findViewById runs only
			// for newly inflated rows.
			if (convertView == null) {
				holder = new BookmarkViewHolder();

				rootView = inflater.inflate(R.layout.row_bookmark, null);

				holder.icon = (ImageView) rootView
						.findViewById(R.id.bmImageView);
				holder.titleText = (TextView) rootView.findViewById(R.id.tvbook);
				holder.titleText.setBackgroundColor(Color.WHITE);
				holder.chapterText = (TextView) rootView
						.findViewById(R.id.tvchapter);
				holder.chapterText.setBackgroundColor(Color.WHITE);
				holder.radio = (RadioButton) rootView
						.findViewById(R.id.bmRadioButton);				
				
				rootView.setBackgroundColor(Color.WHITE);
				rootView.setTag(holder);
			} else {
				rootView = convertView;
				holder = (BookmarkViewHolder) rootView.getTag();
			}

			// Listeners are attached again on every bind because a recycled row still holds
			// listeners that capture the position it showed before.
			holder.icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					select(position);
				}
			});
			holder.titleText.setText(bookmarks.get(position).getU3());
			holder.titleText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					select(position);
				}
			});
			holder.chapterText.setText( bookmarks.get(position).getU4());
			holder.chapterText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					select(position);
				}
			});
			holder.radio.setId(position);
			holder.radio.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					select(position);
				}
			});
			// Drives the radio from selected on every bind, so a recycled row never keeps an old
			// check mark.
			holder.radio.setChecked(selected == position);

			return rootView;
		}
	}

	private final class BookmarkViewHolder {
		public ImageView icon;
		public TextView titleText;
		public TextView chapterText;
		public RadioButton radio;
	}

}

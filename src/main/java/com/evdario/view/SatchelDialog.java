/*
 * Lists the records in BookStore's history as a single-choice list and lets the user move one to
 * the top, delete it after confirmation, or open it in the Satchel activity. refreshList reads the
 * records through BookStore.listHistory into satchelItems and builds a fresh adapter, so every
 * change is reloaded from storage and the on-screen choice resets. The adapter's selected index,
 * -1 until a row is tapped, is the position in satchelItems that all three action buttons read.
 * onStop frees Navigator.dialogState and drops the context, list, adapter and records.
 */
package com.evdario.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.evdario.bean.BookmarkRecord;
import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;

import java.util.ArrayList;

import me.uubook.spoken8000.R;

public class SatchelDialog extends Dialog {

	private Context context;
	private SatchelAdapter adapter;
	private ArrayList<BookmarkRecord> satchelItems;
	private ListView listView;

	public SatchelDialog(Context context) {
		super(context, Navigator.getSdkVersion() > 6 ? R.style.dialog1
				: R.style.dialog0);
		// The context is kept because the store calls need it and the Load button casts it to
		// Satchel.
		this.context = context;

		if (Navigator.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The window fills its parent in both directions.
		this.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested after super.onCreate but before setContentView, which is the last point where
		// window features are accepted.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Fullscreen flags are applied here as well as in the constructor when
		// Navigator.fullScreen is on.
		if (Navigator.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		this.setContentView(R.layout.satchel);

		// 请求置顶顺序
		Button topButton = (Button) this.findViewById(R.id.satchelTopBtn);
		topButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// -1 means no row is chosen, so a hint is shown instead of acting.
				if (adapter.getSelected() < 0) {
					Navigator.showMessageRes(context, R.string.msg_hint,
							R.string.msg_satchelone);
				} else {
					// Passes the selected record's id and getU3 value together with the getU3
					// value of the first row, then reloads so the new order shows and the choice
					// returns to -1.
					BookStore
							.updateHistoryCount(
									context,
									satchelItems.get(adapter.getSelected())
											.getId(),
									satchelItems.get(adapter.getSelected())
											.getU3(),
									satchelItems.get(0).getU3());
					refreshList();
				}
			}
		});

		// 请求删除
		Button delButton = (Button) this.findViewById(R.id.satchelDelBtn);
		delButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (adapter.getSelected() < 0) {
					Navigator.showMessageRes(context, R.string.msg_hint,
							R.string.msg_satchelone);
				} else {
					// Deletion waits for confirmation; only the positive button touches BookStore.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context).setIcon(R.drawable.icon_bookmark)
							.setTitle(R.string.msg_confirmsatchel)
							.setPositiveButton(R.string.str_delete,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											// The selection is read when the confirm button is
											// pressed, not when the prompt opened.
											BookStore
													.deleteHistory(
															context,
															satchelItems.get(
																	adapter.getSelected())
																	.getId());
											refreshList();
										}
									})
							.setNegativeButton(R.string.str_cancel,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
					builder.create().show();
				}
			}
		});

		// 载入
		Button loadButton = (Button) this.findViewById(R.id.satchelLoadBtn);
		loadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (adapter.getSelected() < 0) {
					Navigator.showMessageRes(context, R.string.msg_hint,
							R.string.msg_satchelone);
				} else {
					// The class must be exactly Satchel; for any other context the button does
					// nothing.
					if (context.getClass().equals(Satchel.class)) {
						((Satchel) context).loadUrl(satchelItems.get(
								adapter.getSelected()).getU1());
						// The records are dropped before dismissal; onStop nulls them again.
						satchelItems = null;
						SatchelDialog.this.dismiss();
					}
				}
			}
		});

		// 关闭
		Button closeButton = (Button) findViewById(R.id.satchelCloseBtn);
		closeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SatchelDialog.this.dismiss();
			}

		});

		listView = (ListView) this.findViewById(R.id.satchelList);
		// A cache color hint of 0 turns off the list's scrolling cache color, so the white
		// background also shows while scrolling.
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(0xffffffff);
		initList();
	}

	@Override
	protected void onStop() {
		Navigator.dialogState = 0;
		// Releases the context, list, adapter and records so a closed dialog holds none of them.
		this.context = null;
		this.listView = null;
		this.adapter = null;
		this.satchelItems = null;
		super.onStop();
	}

	private void initList() {
		this.refreshList();
		// onItemClick is empty because rows are chosen through the child-view listeners set in
		// getView.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
			}

		});
	}

	/**
	 * Reloads from BookStore and replaces the adapter, which resets the selection to -1; if
	 * listHistory returns null, the previous list and adapter are kept (an empty list when there
	 * is none yet).
	 */
	private void refreshList() {
		ArrayList<BookmarkRecord> items = BookStore.listHistory(context);
		if (items == null && adapter != null) {
			return;
		}
		satchelItems = (items == null) ? new ArrayList<BookmarkRecord>() : items;
		adapter = null;
		adapter = new SatchelAdapter(context);
		listView.setAdapter(adapter);
	}

	/**
	 * Caches a row's child views in the row's tag so a recycled row skips findViewById.
	 */
	private final class SatchelViewHolder {
		public ImageView icon;
		public TextView titleView;
		public TextView chapterView;
		public RadioButton radioButton;
	}

	private class SatchelAdapter extends BaseAdapter {
		/**
		 * Index into satchelItems of the chosen row, or -1 while none is chosen; replaced with -1
		 * whenever refreshList builds a new adapter.
		 */
		private int selected = -1;
		private LayoutInflater inflater;

		public SatchelAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// refreshList always assigns a list before creating the adapter, so satchelItems is
			// set whenever this runs.
			return satchelItems.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId take no part in selection; rows are read straight from
			// satchelItems by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void setSelected(int position) {
			selected = position;
			// notifyDataSetChanged makes the visible rows rebind, moving the check to the new row.
			this.notifyDataSetChanged();
		}

		public int getSelected() {
			return selected;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			SatchelViewHolder holder;
			View rowView;
			if (convertView == null) {
				holder = new SatchelViewHolder();
				rowView = inflater.inflate(R.layout.row_bookmark, null);
				holder.icon = (ImageView) rowView
						.findViewById(R.id.bmImageView);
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
				holder = (SatchelViewHolder) rowView.getTag();
			}
			// Listeners are attached again on every bind because a recycled row may now stand for
			// a different position.
			holder.icon.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					setSelected(position);
				}
			});
			// The first line shows getU1, the same value the Load button passes to loadUrl; the
			// second line shows getU2.
			holder.titleView.setText(satchelItems.get(position).getU1());
			holder.titleView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					setSelected(position);
				}

			});
			holder.chapterView.setText(satchelItems.get(position).getU2());
			holder.chapterView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					setSelected(position);
				}

			});

			// Each radio button takes its row's position as its view id.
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

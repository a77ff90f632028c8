/*
 * Supplies a list view with one row per string, each row a text label and a check box. The
 * constructor marks every index unchecked in a static map. getView reads that map by position to
 * set each box, so getCheckedStates exposes one shared map for all instances, and each new adapter
 * replaces it. Rows are recycled through a view holder kept in the view's tag.
 */
package com.evdario.module;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import me.uubook.spoken8000.R;

public class CheckListAdapter extends BaseAdapter {
	private Context context = null;

	private LayoutInflater inflater = null; // 作用是将xml定义的view实例化

	private ArrayList<String> items = null; // 数据集合

	/**
	 * Static, so it is shared by all instances; each constructor call swaps in a fresh map, and
	 * only the most recent adapter's states stay reachable.
	 */
	private static HashMap<Integer, Boolean> checkedStates = null; // 保存CheckBox状态

	public CheckListAdapter(ArrayList<String> list, Context context) {
		this.context = context;
		this.items = list;

		inflater = LayoutInflater.from(this.context);

		checkedStates = new HashMap<Integer, Boolean>();
		initCheckedStates();
	}

	/**
	 * 初始化CheckBox的状态
	 */
	private void initCheckedStates() {
		// Keys run from 0 to size-1, matching the positions getView will bind; getView unboxes the
		// entry for its position, so an entry must exist for every shown row.
		for (int i = 0; i < items.size(); i++) {
			getCheckedStates().put(i, false);
		}
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ChapterViewHolder cvh = null;
		// A row is inflated only when there is no recycled view; the holder in the tag lets
		// recycled rows skip findViewById.
		if (view == null) {
			cvh = new ChapterViewHolder();
			view = inflater.inflate(R.layout.checklistview_item, null);
			cvh.textView = (TextView) view.findViewById(R.id.item_tv);
			cvh.textView.setBackgroundColor(Color.WHITE);
			cvh.checkBox = (CheckBox) view.findViewById(R.id.item_cb);
			view.setBackgroundColor(Color.WHITE);
			view.setTag(cvh);
		} else {
			cvh = (ChapterViewHolder) view.getTag();
		}

		cvh.textView.setText(items.get(position));
		// The state is set again on every bind because a recycled row still carries the previous
		// row's check.
		cvh.checkBox.setChecked(getCheckedStates().get(position));

		return view;
	}

	public static HashMap<Integer, Boolean> getCheckedStates() {
		return checkedStates;
	}
}

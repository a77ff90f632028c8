/*
 * Public fields let the adapter reuse a row's views without calling findViewById again.
 */
package com.evdario.module;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Views of one row of CheckListAdapter, kept in the row's tag.
 */
public class ChapterViewHolder {
	public TextView textView;
	public CheckBox checkBox;
}

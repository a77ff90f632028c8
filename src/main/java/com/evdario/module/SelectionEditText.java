/*
 * Non-editable text field in which touch selects text instead of placing a cursor. Touch down
 * stores an anchor character offset, and each move or release selects from that anchor to the
 * character under the finger. The context menu does nothing. All touches are consumed, and empty
 * text is left unselected.
 */
package com.evdario.module;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;

public class SelectionEditText extends EditText {
	private Context context;
	/**
	 * Set on touch down and read on later moves, so each drag selects from where it began.
	 */
	private int anchorOffset;
	
	public SelectionEditText(Context aContext) {
		super(aContext);
		context = aContext;
		initView();
	}
	
	private void initView() {
		setGravity(Gravity.TOP);
	}
	
	@Override
	protected void onCreateContextMenu(ContextMenu menu) {   }

	/**
	 * Selects text between the touch-down position and the current touch position.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		int actionTouch = event.getAction();
		Layout layout = this.getLayout();
		
		switch (actionTouch) {
		case MotionEvent.ACTION_DOWN:
			if (this.getEditableText().length() < 1)
				return true;
			// Scroll offset is added because event y is relative to the view while layout lines
			// are measured in content coordinates.
			int anchorLine = layout.getLineForVertical(this.getScrollY()
					+ (int) event.getY());
			int anchorHorizon = (int) event.getX();
			anchorOffset = layout.getOffsetForHorizontal(anchorLine,
					anchorHorizon);
			// One character back, clamped at 0: touching offset 5 anchors at 4, and offset 0 stays
			// 0.
			anchorOffset = Math.max(anchorOffset - 1, 0);
			Selection.setSelection(this.getEditableText(), anchorOffset);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (this.getEditableText().length() < 1)
				return true;
			int offsetLine = layout.getLineForVertical(this.getScrollY()
					+ (int) event.getY());
			int offsetHorizon = (int) event.getX();
			int currentOffset = layout.getOffsetForHorizontal(offsetLine,
					offsetHorizon);
			// currentOffset may fall before the anchor, which gives a backward selection.
			Selection.setSelection(this.getEditableText(), anchorOffset,
					currentOffset);
			break;
		}
		return true;
	}

	@Override
	public boolean getDefaultEditable() {
		return false;
	}


}

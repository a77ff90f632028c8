// Small working replacement for the fenchtose tooltip library. The content view is shown in an overlay added
// to the given ViewGroup, above (TOP) or below (BOTTOM) the anchor, with a triangular tip pointing at it. A
// tap outside the content dismisses it, and autoCancel dismisses it after the given milliseconds.
package com.fenchtose.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Tooltip extends FrameLayout {

	public static final int TOP = 1;
	public static final int BOTTOM = 3;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable cancelTask = new Runnable() {
		public void run() {
			dismiss(false);
		}
	};
	private View anchor;
	private int position;
	private boolean autoAdjust;
	private View content;
	private TipView tipView;

	private Tooltip(Context context) {
		super(context);
	}

	/**
	 * The animate argument is ignored and the overlay is removed at once, unlike the fenchtose
	 * library, which can play an exit animation before removing it.
	 */
	public void dismiss(boolean animate) {
		handler.removeCallbacks(cancelTask);
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null)
			parent.removeView(this);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int[] me = new int[2];
		int[] at = new int[2];
		getLocationInWindow(me);
		anchor.getLocationInWindow(at);
		int ax = at[0] - me[0];
		int ay = at[1] - me[1];
		int w = getWidth();
		int h = getHeight();
		int cw = content.getMeasuredWidth();
		int ch = content.getMeasuredHeight();
		int tw = tipView.getMeasuredWidth();
		int th = tipView.getMeasuredHeight();
		boolean above = position == TOP;
		if (autoAdjust) {
			// flip to the side that has room
			if (above && ay - th - ch < 0 && ay + anchor.getHeight() + th + ch <= h)
				above = false;
			else if (!above && ay + anchor.getHeight() + th + ch > h && ay - th - ch >= 0)
				above = true;
		}
		int centerX = ax + anchor.getWidth() / 2;
		int cx = centerX - cw / 2;
		if (autoAdjust)
			cx = Math.max(0, Math.min(cx, w - cw));
		int tipTop = above ? ay - th : ay + anchor.getHeight();
		int contentTop = above ? tipTop - ch : tipTop + th;
		tipView.pointUp = !above;
		tipView.layout(centerX - tw / 2, tipTop, centerX - tw / 2 + tw, tipTop + th);
		content.layout(cx, contentTop, cx + cw, contentTop + ch);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		boolean inside = x >= content.getLeft() && x < content.getRight() && y >= content.getTop()
				&& y < content.getBottom();
		if (inside)
			return true;
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			post(cancelTask);
		// the tap outside goes on to the views below
		return false;
	}

	public static class Tip {
		final int width;
		final int height;
		final int color;

		public Tip(int width, int height, int color) {
			this.width = width;
			this.height = height;
			this.color = color;
		}
	}

	private static class TipView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path path = new Path();
		boolean pointUp;

		TipView(Context context, int color) {
			super(context);
			paint.setColor(color);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth();
			int h = getHeight();
			path.reset();
			if (pointUp) {
				path.moveTo(w / 2f, 0);
				path.lineTo(w, h);
				path.lineTo(0, h);
			} else {
				path.moveTo(0, 0);
				path.lineTo(w, 0);
				path.lineTo(w / 2f, h);
			}
			path.close();
			canvas.drawPath(path, paint);
		}
	}

	public static class Builder {
		private final Context context;
		private View anchor;
		private int position = TOP;
		private boolean autoAdjust;
		private int autoCancel;
		private View content;
		private ViewGroup parent;
		private Tip tip;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder anchor(View view, int position) {
			this.anchor = view;
			this.position = position;
			return this;
		}

		public Builder autoAdjust(boolean adjust) {
			this.autoAdjust = adjust;
			return this;
		}

		public Builder autoCancel(int millis) {
			this.autoCancel = millis;
			return this;
		}

		public Builder content(View view) {
			this.content = view;
			return this;
		}

		public Builder into(ViewGroup group) {
			this.parent = group;
			return this;
		}

		public Builder withTip(Tip tip) {
			this.tip = tip;
			return this;
		}

		public Tooltip show() {
			Tooltip t = new Tooltip(context);
			t.anchor = anchor;
			t.position = position;
			t.autoAdjust = autoAdjust;
			t.content = content;
			Tip tp = tip != null ? tip : new Tip(0, 0, 0);
			t.tipView = new TipView(context, tp.color);
			t.addView(t.tipView, new FrameLayout.LayoutParams(tp.width, tp.height));
			t.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			parent.addView(t, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			if (autoCancel > 0)
				t.handler.postDelayed(t.cancelTask, autoCancel);
			return t;
		}
	}
}

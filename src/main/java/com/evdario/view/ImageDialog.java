/*
 * Shows one image, or a cycle through an array of image paths, in a full-screen dialog over the
 * given activity. onCreate wires the buttons and asks ImageHandler to load the current image 200
 * ms later with message 1. Every advance goes through showNextImage, whether from the next button,
 * a tap on the picture or auto play; it wraps pathIndex and reloads through loadImage. Auto play
 * is a chain of message 2, each one rescheduling the next after 3000 ms. onStop clears pending
 * messages and drops the activity and the path array.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import com.evdario.ads.BitmapLoader;
import com.evdario.ads.Navigator;
import me.uubook.spoken8000.R;

public class ImageDialog extends Dialog {
	/** Activity */
	private Activity activity;
	private String imagePath = null;
	/**
	 * Non-null only in array mode; it decides whether the next and auto buttons show and what a
	 * tap on the picture does.
	 */
	private String[] imagePaths = null;
	private int pathIndex = 0;
	private ImageView pictureView;
	private boolean autoPlay = false;
	// 加载图片与自动播放用的Handler
	private ImageHandler handler = new ImageHandler(this);
	
	
	public ImageDialog(Activity activity, String imagePath) {
		super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		this.imagePath = imagePath;
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
	}
	
	/**
	 * The array needs at least one element, since its first entry becomes the initial path; an
	 * empty array throws here.
	 */
	public ImageDialog(Activity activity, String[] imagePaths) {
		super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		this.imagePaths = imagePaths;
		this.imagePath = imagePaths[0];
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.view_image);
		ImageButton screenBtn = (ImageButton) findViewById(R.id.screenIBtn);
		screenBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleOrientation();
			}
		});
		ImageButton nextBtn = (ImageButton) findViewById(R.id.NextIBtn);
		if (imagePaths != null)
			nextBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showNextImage();
				}
			});
		else
			nextBtn.setVisibility(View.GONE);
		
		// Turning auto play on sends message 2 at once, so the first advance is immediate and
		// later ones follow every 3000 ms; turning it off removes the pending message 2, which
		// ends the chain.
		ImageButton autoBtn= (ImageButton) findViewById(R.id.autoIBtn);
		if (imagePaths != null)
			autoBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (autoPlay) {
						autoPlay = false;
						handler.removeMessages(2);
					}
					else {
						autoPlay = true;
						handler.sendEmptyMessage(2);
					}
				}
			});
		else
			autoBtn.setVisibility(View.GONE);
		

		pictureView = (ImageView) findViewById(R.id.picIV);
		pictureView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// For a single image a tap toggles between CENTER_INSIDE and CENTER; in array mode
				// it advances instead.
				if (imagePaths == null) {
					if (pictureView.getScaleType() == ScaleType.CENTER_INSIDE)
						pictureView.setScaleType(ScaleType.CENTER);
					else 
						pictureView.setScaleType(ScaleType.CENTER_INSIDE);
						
				}
				else {
					showNextImage();
				}
			}
		});
		handler.sendEmptyMessageDelayed(1, 200);
	}

	@Override
	protected void onStop() {
		Navigator.dialogState = 0;
        try {
        	// Removing all messages cancels both a pending first load and the auto play chain;
        	// with imagePaths null afterwards, showNextImage does nothing.
        	handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		activity = null;
		imagePaths = null;
		super.onStop();
	}

	private void toggleOrientation() {
        //当前应用的横竖屏情况 
        if(activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//将屏幕切换为竖屏 
        }else if(activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//将屏幕切换为横屏
        }

	}

	private void loadImage() {
		try {
			Bitmap bitmap = BitmapLoader.loadBitmap(activity, imagePath);
			// A null bitmap counts as a failed load, so a toast is shown and the dialog closes.
			// Exceptions are swallowed, which leaves the previous image in place.
			if (bitmap == null) {
				Toast.makeText(activity, "获取图片失败，请重试。", Toast.LENGTH_SHORT).show();
				dismiss();
			}
			else {
				pictureView.setImageResource(R.drawable.empty);
				pictureView.invalidate();
				pictureView.setImageBitmap(bitmap);
			}

		} catch (Exception e) {
		}
	}
	
	private void showNextImage() {
		try {
			if (imagePaths != null) {
				// The index wraps around: with three paths, index 2 becomes 3 and then 0.
				pathIndex++;
				if (pathIndex >= imagePaths.length)
					pathIndex = 0;
				imagePath = imagePaths[pathIndex];
				loadImage();
			}
		} catch (Exception e) {
		}
	}


	private static class ImageHandler extends Handler {
		/**
		 * Held weakly so queued messages do not keep a dismissed dialog alive; a cleared reference
		 * makes handleMessage return at once.
		 */
		WeakReference<ImageDialog> owner = null;

		ImageHandler(ImageDialog owner) {
			this.owner = new WeakReference<ImageDialog>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				ImageDialog dialog = owner.get();
				if (dialog == null)
					return;
				switch (msg.what) {
				case 1:
					dialog.loadImage();
					break;
				case 2: 
					// Auto play needs at least two images; with one, the chain ends without
					// rescheduling.
					if (dialog.imagePaths != null && dialog.imagePaths.length > 1) {
						dialog.showNextImage();
						dialog.handler.sendEmptyMessageDelayed(2, 3000);
					}
					break;
				}
			} catch (Exception e) {
			}
		}
	}

}

/*
 * Shows a full-screen picture with its sentence, either as a single picture or as a list browsed
 * with prev and next, which wrap around at both ends. onCreate builds the view and sends message 1
 * to RefreshHandler after 200 ms, and the handler calls showPicture to draw the first picture.
 * Every later change goes through showPrevious or showNext, which update index, picturePath and
 * sentence before calling showPicture. Lifting a finger on the sentence takes the word at the
 * cursor and shows WordTooltip in clickPad at the touch point. If a picture fails to load, a toast
 * is shown and the dialog closes.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import com.evdario.module.SelectionEditText;
import com.evdario.module.WordTooltip;
import com.evdario.ads.BitmapLoader;
import com.evdario.ads.Navigator;

import me.uubook.spoken8000.R;

/**
 * Dialog, show the picture of course
 */
public class PictorialDialog extends Dialog {
    /**
     * Full-screen picture with its sentence. It has either a single picture or a list you can
     * browse with prev and next. The picturePath values are passed to BitmapLoader as the image
     * source.
     */
    private ViewGroup rootView;
    private ImageView pictureView;
    
    private LinearLayout clickPad;
    private SelectionEditText textView;
    
    private String picturePath = null, sentence = null;
    private String[] picturePaths = null, sentences = null;
    /**
     * The position in picturePaths of the picture on screen. It stays 0 in the single-picture
     * form.
     */
    private int index = 0;
    private boolean pictorialFlag = false;
    /**
     * The word taken at the last touch release. An empty value means no word was found, and no
     * tooltip is shown.
     */
    private String touchedWord = "";
    private Activity activity;
    
    /**
     * Constructor
     */
    public PictorialDialog(Activity activity, String picturePath, String sentence) {
    	// SDK levels above 6 get style dialog1, and lower levels get dialog0.
    	super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
    	
    	this.activity = activity;
    	this.picturePath = picturePath;
    	this.sentence = sentence;
    	if (Navigator.fullScreen) {
    		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	
    	this.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }
    /**
     * Constructor, multiple pictures
     */
    public PictorialDialog(Activity activity, String[] picturePaths, String[] sentences) {
    	super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
    	
    	this.activity = activity;
    	this.picturePaths = picturePaths;
    	this.sentences = sentences;
    	// The list form needs non-empty picturePaths and sentences. The first entry is shown first,
    	// and null or empty arrays throw here.
    	this.picturePath = picturePaths[0];
    	this.sentence = this.sentences[0];
    	
    	if (Navigator.fullScreen) {
    		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	
    	this.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// Unlike the constructor, onCreate sets the full-screen flag without checking
    	// Navigator.fullScreen.
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	//layout define
        setContentView(R.layout.view_pictorial);
    	
    	//orientation
        ImageButton screenButton = (ImageButton) this.findViewById(R.id.screenIBtn);
        screenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOrientation();
			}
		});
        
        //prev button
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prevIBtn);
    	// The prev and next buttons work only in the list form. In the single-picture form they
    	// are hidden.
    	if (this.picturePaths != null) {
    		prevButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				showPrevious();
    			}
    		});
    	} else {
    		prevButton.setVisibility( View.GONE );
    	}
    	
    	//next button
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.NextIBtn);
        if (this.picturePaths != null) {
        	nextButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				showNext();
    			}
    		});
    	} else {
    		nextButton.setVisibility( View.GONE );
    	}
        
        //global define
        this.rootView = (ViewGroup) this.findViewById(R.id.root);
        this.clickPad = (LinearLayout) this.findViewById(R.id.clickPadPictorial);
        // The tooltip pad starts hidden. WordTooltip.show is given it when a word is tapped.
        this.clickPad.setVisibility(View.INVISIBLE);
    	LinearLayout layout = (LinearLayout ) this.findViewById(R.id.pictorialLayout);
    	layout.setBackgroundColor(Color.WHITE);
    	// The layout's children are replaced by a SelectionEditText built in code, so word
    	// selection and the tooltip work on the sentence.
    	layout.removeAllViews();
    	this.textView = new SelectionEditText(this.activity);
    	this.textView.setTextColor(Color.BLACK);
    	// The size is read from Navigator.textSize in scaled pixels, so it follows the user's font
    	// scale.
    	this.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Navigator.textSize);
    	this.textView.setText(Navigator.nullToEmpty(this.sentence));
    	layout.addView(this.textView, new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	this.textView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					// The word at the selection start is extracted on release. The listener
					// returns false, so the text view still handles the touch itself.
					touchedWord = Navigator.extractWord(
						textView.getText().toString(), textView.getSelectionStart());
					try {
						if (touchedWord.equals("")) break;
						WordTooltip.show(activity, rootView, clickPad, 
						new Point((int)event.getRawX(), (int)event.getRawY())  , touchedWord);
					} catch(Exception err){}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					break;
				}
				return false;
			}
		});
    	this.pictureView = (ImageView) this.findViewById(R.id.picIV);
    	this.pictureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap in the single form switches between CENTER_INSIDE (scaled to fit) and
				// CENTER (unscaled, centered). In the list form a tap advances like the next
				// button.
				if (picturePaths == null) {
					if (pictureView.getScaleType() == ScaleType.CENTER_INSIDE) {
						pictureView.setScaleType(ScaleType.CENTER);
					} else {
						pictureView.setScaleType(ScaleType.CENTER_INSIDE);
					}
				} else {
					showNext();
				}
			}
		});
        
        //play audio
        this.handler.sendEmptyMessageDelayed(1, 200);
    }
    
    @Override
    protected void onStop() {
    	Navigator.dialogState = 0;
    	try {
    		// Drops a pending message 1, so showPicture does not run after the dialog has stopped.
    		this.handler.removeCallbacksAndMessages(null);
    	} catch(Exception err){}
    	this.activity = null;
    	this.picturePaths = null;
    	super.onStop();
    }
    
    private void toggleOrientation() {
		// A landscape screen requests portrait and a portrait screen requests landscape. Any other
		// orientation value leaves the request unchanged.
		int orientation = this.activity.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) { //landscape
			this.activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) { //portrait
			this.activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		}
	}
    
    private void showPicture() {
    	try {
    		String text = Navigator.nullToEmpty(this.sentence);
    		if (this.picturePaths != null) {
    			// In the list form a position line is added. For example, index 2 of 5 pictures
    			// appends "No.3 / 5".
    			text += "\r\n\r\nNo." + (this.index+1) + " / " + this.picturePaths.length;
    		}
			this.textView.setText( text );
			
			Bitmap bitmap = BitmapLoader.loadBitmap(activity, picturePath);
			// A failed load shows a toast and closes the dialog, instead of leaving the previous
			// picture on screen.
			if (bitmap == null) {
				Toast.makeText(activity, "获取图片失败，请重试。", Toast.LENGTH_SHORT).show();
				dismiss();
			} 
			else {
				this.pictureView.setImageResource( R.drawable.empty );
				this.pictureView.setImageBitmap(bitmap);
				this.pictureView.invalidate();
			}
    	} catch(Exception err){}
    }
    private void showPrevious() {
		try {
			if (this.picturePaths != null) {
				// Moving back from the first picture wraps to the last. With 4 pictures, index 0
				// goes to -1 and then to 3.
				index--;
				if (index < 0) index = this.picturePaths.length - 1;
				this.picturePath = this.picturePaths[index];
				
				// sentences may be shorter than picturePaths. Pictures without a sentence show empty
				// text.
				if (this.sentences ==null || index > this.sentences.length-1)
					this.sentence = "";
				else this.sentence = this.sentences[index];
				this.showPicture();
				}
		} catch(Exception err){}
	}
	private void showNext() {
		try {
			if (this.picturePaths != null) {
				index++;
				// Moving past the last picture wraps to the first. With 4 pictures, index 3 goes
				// to 4 and then to 0.
				if (index >= this.picturePaths.length) index = 0;
				this.picturePath = this.picturePaths[index];
				
				// As in showPrevious, a picture with no matching sentence gets empty text.
				if (this.sentences ==null || index > this.sentences.length-1)
					this.sentence = "";
				else this.sentence = this.sentences[index];
				this.showPicture();
			}
		} catch(Exception err){}
	}
	
    
    /**
     * Built with no arguments, so it binds to the looper of the thread constructing the dialog.
     * That thread must have a looper.
     */
    private RefreshHandler handler = new RefreshHandler(PictorialDialog.this);
    private static class RefreshHandler extends Handler {
    	/**
    	 * A weak reference keeps the delayed message 1 from holding the dialog in memory after it
    	 * is closed.
    	 */
    	WeakReference<PictorialDialog> dialogRef = null;
    	
    	RefreshHandler(PictorialDialog dialog) {
    		this.dialogRef = new WeakReference<PictorialDialog>(dialog);
    	}

    	@Override
		public void handleMessage(Message msg) {
    		try {
    			//get instance
    			PictorialDialog dialog = dialogRef.get();
    			if (dialog == null) return;
    			
    			switch (msg.what) {
    			case 1:
    				dialog.showPicture();
    				break;
    			default:
    				break;
    			}
    		} catch(Exception err){}
    	}
    }
}

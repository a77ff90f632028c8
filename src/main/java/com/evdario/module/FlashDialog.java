/*
 * Shows a square dialog holding one of four images, chosen by flashType and sized to the shorter
 * screen side reported by Navigator. Tapping either the image or the close image dismisses it.
 * Each time the dialog stops it adjusts a counter held in AdManager.
 */
package com.evdario.module;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evdario.ads.AdManager;
import com.evdario.ads.Navigator;

import me.uubook.spoken8000.R;

public class FlashDialog extends Dialog {

	private int flashType;
	
	private ImageView flashImage;
	
	private ImageView closeButton;
	
	private Context context;
	
	public FlashDialog(Context context, int flashType) {
        // The style depends on whether Navigator reports an SDK version above 6.
        super(context, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
        this.context = context;
        this.flashType = flashType;
        // Only the lower bound is clamped, so 0 or a negative value becomes 1; values of 4 or more
        // reach the final else in onCreate and get the fourth image.
        if(flashType < 1) {
        	this.flashType = 1;
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.woo_ad_flash);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		// The width is the smaller screen side and the height copies it, so a 480x800 screen gives
		// a 480x480 window.
		params.width = Navigator.screenWidth < Navigator.screenHeight ? Navigator.screenWidth : Navigator.screenHeight;
		params.height = params.width;
        params.horizontalMargin = 0;
        this.getWindow().setAttributes(params);
		flashImage = (ImageView)findViewById(R.id.wooFlashImage);
		if(flashType == 1) {
			flashImage.setImageResource(R.drawable.woo_flash1);
		} else if(flashType == 2) {
			flashImage.setImageResource(R.drawable.woo_flash2);
		} else if(flashType == 3) {
			flashImage.setImageResource(R.drawable.woo_flash3);
		} else {
			flashImage.setImageResource(R.drawable.woo_flash4);
		}
		flashImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		closeButton = (ImageView)findViewById(R.id.wooFlashCloseBtn);
		closeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override
	protected void onStop() {
		// Lowers AdManager.flashCount by one each time this dialog stops.
		AdManager.flashCount -= 1;
		super.onStop();
	}
	

}

/*
 * Shows either the privacy policy or the user agreement in a full-window dialog, with the text
 * read from the app's assets. Two buttons switch between the texts, and each switch goes through
 * showPolicy, which updates the title, scrolls to the top and reloads the body. Closing tells the
 * activity when its class is exactly Cover, then dismisses. onStop resets Navigator.dialogState
 * and drops the references held by the dialog.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdario.util.FileUtils;
import com.evdario.ads.Navigator;

import me.uubook.spoken8000.Cover;
import me.uubook.spoken8000.R;

/**
 * Dialog, Privacy policy
 * 
 */
public class PrivacyDialog extends Dialog {
	private TextView titleView, bodyView;
	private ScrollView scrollView;
	/**
	 * Chooses which text is shown first and is updated on every switch: true shows the privacy
	 * policy, false shows the agreement.
	 */
	private boolean showPrivacy = true;
   
    private Activity activity;
    
    /**
     * Constructor
     */
    public PrivacyDialog(Activity activity, boolean showPrivacy) {
    	// SDK levels above 6 get style dialog1, and lower levels get dialog0.
    	super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
    	
    	this.activity = activity;
    	this.showPrivacy = showPrivacy;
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
    	if (Navigator.fullScreen) {
    		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	
    	//layout define
        setContentView(R.layout.privacy);
        this.titleView = (TextView) this.findViewById(R.id.privacyTitle);
        this.bodyView = (TextView) this.findViewById(R.id.privacyText);
        this.scrollView = (ScrollView) this.findViewById(R.id.privacyScrollView);
        
        //关闭按钮
        Button closeBtn = (Button) this.findViewById(R.id.privacyCloseBtn);
    	closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The exact class is compared, so only a Cover instance itself is notified and a
				// subclass is not.
				if (activity.getClass().equals(Cover.class)) {
        			((Cover)activity).onPrivacyClosed();
        		}
				dismiss();
			}
		});	
    	Button privacyBtn = (Button) this.findViewById(R.id.privacyBtn);
    	privacyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPolicy(true);
			}
		});	
    	Button agreementBtn = (Button) this.findViewById(R.id.agreementBtn);
    	agreementBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPolicy(false);
			}
		});	
    	
    	//显示
    	this.showPolicy(this.showPrivacy);
    }
    
    @Override
    protected void onStop() {
    	// Puts the shared dialogState back to 0 and clears the activity and text views held here.
    	Navigator.dialogState = 0;
    	
    	this.activity = null;
    	this.titleView = null;
    	this.bodyView = null;
    	super.onStop();
    }
    
    private void showPolicy(boolean privacy) {
    	this.showPrivacy = privacy;
    	// The view scrolls back to the top, so a switched text starts at its beginning rather than
    	// at the old scroll position.
    	this.scrollView.scrollTo(0, 0);
    	
    	this.titleView.setText(this.showPrivacy ? R.string.str_privacy : R.string.str_agreement);
    	FileUtils fileUtils = new FileUtils();
    	// The asset is read again on every switch, with privacy.txt for the policy and
    	// agreement.txt for the agreement. Nothing is cached.
    	String txt = this.showPrivacy ? 
    			fileUtils.readAssetText(activity, "privacy.txt") :
    			fileUtils.readAssetText(activity, "agreement.txt");
    	this.bodyView.setText(txt);
    }
}

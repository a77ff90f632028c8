/*
 * Collects video-session options from radio groups and checkboxes and packs them into one decimal
 * int, with each option in its own digit. Pressing start passes that code with the item list to
 * Navigator.showMideoPlayer when the host activity is exactly Satchel, otherwise to
 * Navigator.showMideo with the course id. Either button dismisses the dialog, and onStop resets
 * Navigator.dialogState and drops the stored references.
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
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.evdario.bean.D1;
import com.evdario.ads.Navigator;

import java.util.ArrayList;

import me.uubook.spoken8000.R;

public class MideoSetupDialog extends Dialog {
    private Activity activity = null;
    private ArrayList<D1> items = null;
    private long courseId = 0;
	
	/**
	 * The id is passed on only in the showMideo path.
	 */
	public MideoSetupDialog(Activity context,long id,ArrayList<D1> list) {	
		super(context,Navigator.getSdkVersion()>6?R.style.dialog1:R.style.dialog0);
		activity = context;
		items = list;
		courseId = id;
		if (Navigator.fullScreen){
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Navigator.fullScreen){
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.mideo_setup);
		final RadioGroup model = (RadioGroup)findViewById(R.id.mideoModelRG);
		final RadioGroup next = (RadioGroup)findViewById(R.id.mideoNextRG);
		final CheckBox playerEn = (CheckBox)findViewById(R.id.mideoPlayerEnCB);
		final CheckBox playerCn = (CheckBox)findViewById(R.id.mideoPlayerCnCB);
		final RadioGroup actor = (RadioGroup)findViewById(R.id.mideoActorRG);
		final CheckBox actorEn = (CheckBox)findViewById(R.id.mideoActorEnCB);
		final CheckBox actorCn = (CheckBox)findViewById(R.id.mideoActorCnCB);
		final RadioGroup rec = (RadioGroup)findViewById(R.id.mideoRecRG);
		final RadioGroup sec = (RadioGroup)findViewById(R.id.mideoSecRG);
		Button start = (Button)findViewById(R.id.mideoStartBtn);
		start.setOnClickListener(new View.OnClickListener(){
			public void onClick(View btn) {
				// Digits from the right: model (1 when mideoModelPlayer is checked, else 2), next
				// (1 manual, else 2), player checkboxes, actor (1 for A, else 2), actor
				// checkboxes, rec (1 yes, else 2), then sec. Player, manual, En only, actor A,
				// both actor boxes, rec yes and sec1 give 1+10+100+1000+30000+100000+1000000 =
				// 1131111.
				int type = 0;
				if(model.getCheckedRadioButtonId() == R.id.mideoModelPlayer){
					type = 1;
				} else {
					type = 2;
				}
				
				if(next.getCheckedRadioButtonId() == R.id.mideoNextManual){
					type = type + 10;
				} else {
					type = type + 20;
				}
				
				// Each checkbox pair maps to one digit: 1 for En only, 2 for Cn only, 3 for both,
				// 0 for neither.
				if(playerEn.isChecked()){
					if(playerCn.isChecked()){
						type = type + 300;
					} else {
						type = type + 100;
					}
				} else {
					if(playerCn.isChecked()){
						type = type + 200;
					} else {
						type = type + 0;
					}
				}
				
				if(actor.getCheckedRadioButtonId() == R.id.mideoActorA){
					type = type + 1000;
				} else {
					type = type + 2000;
				}
				
				if(actorEn.isChecked()){
					if(actorCn.isChecked()){
						type = type + 30000;
					} else {
						type = type + 10000;
					}
				} else {
					if(actorCn.isChecked()){
						type = type + 20000;
					} else {
						type = type + 0;
					}
				}
				
				if(rec.getCheckedRadioButtonId() == R.id.mideoRecYes){
					type = type + 100000;
				} else {
					type = type + 200000;
				}
				
				if(sec.getCheckedRadioButtonId() == R.id.mideoSec0){
					type = type + 0;
				} else if(sec.getCheckedRadioButtonId() == R.id.mideoSec1){
					type = type + 1000000;
				} else if(sec.getCheckedRadioButtonId() == R.id.mideoSec2){
					type = type + 2000000;
				} else if(sec.getCheckedRadioButtonId() == R.id.mideoSec3){
					type = type + 3000000;
				} else {
					// Any other sec state, including no checked button, sets the millions digit to
					// 5.
					type = type + 5000000;
				}
				
				//由Satchel打开时调用showMideoPlayer，否则调用showMideo
				if(activity.getClass().equals(Satchel.class)){
					Navigator.showMideoPlayer(activity,items,type);
				} else {
					Navigator.showMideo(activity,courseId,items,type);
				}
				
				dismiss();
			}			
		});
		
		Button cancel = (Button)findViewById(R.id.mideoCancelBtn);
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override
	protected void onStop() {
		// Clears the shared dialog state flag and releases the activity and list references.
		Navigator.dialogState = 0;
		activity = null;
		items = null;
		super.onStop();
	}
}

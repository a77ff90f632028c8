/*
 * Asks the user to confirm leaving. The yes button passes the context kept from the constructor to
 * Navigator.release and then closes the dialog. The cancel button only closes it.
 */
package com.evdario.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import me.uubook.spoken8000.R;

import com.evdario.ads.Navigator;

/**
 * Dialog that asks the user to confirm leaving the app.
 */
public class ExitDialog extends Dialog{
	private Context context;
	
	public ExitDialog(Context context) {
		super(context, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.context=context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog);

		Button okBtn = (Button)findViewById(R.id.exitYesBtn);
		okBtn.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v)  {
				// The release runs before dismiss, using the constructor's context rather than the
				// dialog's own context.
				Navigator.release(context);
	        	dismiss();
	        }
	    });

		
		Button cancelBtn = (Button)findViewById(R.id.exitCancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v)  {
	        	dismiss();
	        }
	    });

	}
}

/*
 * First activity of the app: it initialises Navigator, then either runs the update check at once
 * or, on the first run, shows the privacy dialog, whose closing records consent and starts the
 * same check. The check reports through handler on the main looper: codes 22 and 2 move on to the
 * map or the video, and 30 shows a non-cancelable update dialog built from the message's arguments
 * and data.
 */
package me.uubook.spoken8000;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.view.UpdateDialog;

/**
 * 启动页: privacy consent on the first run, then the update check, then the map (or the reward
 * video when none was watched in the last 24 hours).
 */
public class Cover extends Activity {

	/** Message 2 (an update dialog closed), 22 (up to date) and 2 (check failed) carry on; 30 offers an update. */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the activity has begun finishing are dropped, so no
			// dialog or navigation starts from a closing screen.
			if (isFinishing())
				return;
			if (msg.what == 30) {
				Bundle data = msg.getData();
				UpdateDialog dialog = new UpdateDialog(Cover.this, msg.arg1, data.getString("newVersion"), msg.arg2,
						data.getString("updateInfo"), (String) msg.obj);
				dialog.setCancelable(false);
				dialog.show();
			} else if (msg.what == 22 || msg.what == 2) {
				Navigator.openMapOrVideo(Cover.this, Cover.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Navigator.init(this);
		if (prefs().getBoolean("privacy_shown", false)) {
			NetUtil.checkUpdate(this, handler);
		} else {
			Navigator.showPrivacyDialog(this, true);
		}
	}

	/** Called by PrivacyDialog when the consent is closed. */
	public void onPrivacyClosed() {
		// The flag is stored before the check starts, so the consent dialog does not appear again
		// even if this run goes no further.
		prefs().edit().putBoolean("privacy_shown", true).apply();
		NetUtil.checkUpdate(this, handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 10086 continue with message 2; other results are ignored.
		if (requestCode == 10086)
			handler.sendEmptyMessage(2);
	}

	private SharedPreferences prefs() {
		return getSharedPreferences("cover", MODE_PRIVATE);
	}
}

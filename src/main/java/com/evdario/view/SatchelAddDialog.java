/*
 * Collects an address and a title in a small dialog and hands them to the owning Satchel activity,
 * either to open the address at once through loadUrl or to store it through saveItem. Each failed
 * check or save outcome writes a hint into messageView and queues message 1 on ClearHintHandler,
 * which blanks the hint three seconds later. Load and Save act only when the owner's class is
 * exactly Satchel. onStop resets Navigator.dialogState to 0 and drops the activity reference.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import com.evdario.ads.Navigator;

import me.uubook.spoken8000.R;

public class SatchelAddDialog extends Dialog {

	private String url = null;
	private String title = null;
	private EditText urlInput;
	private EditText titleInput;
	private TextView messageView;
	private Activity activity;
	private ClearHintHandler hintHandler = new ClearHintHandler(this);

	public SatchelAddDialog(Activity activity, String url, String title) {
		// Style is chosen by SDK level: above 6 uses dialog1, otherwise dialog0.
		super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1
				: R.style.dialog0);
		this.activity = activity;
		// Both arguments go through Navigator.nullToEmpty before onCreate reads their lengths.
		this.url = Navigator.nullToEmpty(url);
		this.title = Navigator.nullToEmpty(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.satchel_add);

		Button loadButton = (Button) this.findViewById(R.id.satchelAddLoadBtn);
		loadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Comparing classes with equals is an exact match, so for any other owner class, a
				// subclass of Satchel included, the button does nothing.
				if (activity.getClass().equals(Satchel.class)) {
					url = Navigator.nullToEmpty(urlInput.getText().toString());
					if ((url.length() > 11)
							&& ((url.toLowerCase().startsWith("http://"))
									|| (url.toLowerCase().startsWith("https://")) || (!url
									.toLowerCase()
									.startsWith("file:///android_asset/")))) {
						((Satchel) activity).loadUrl(url);
						SatchelAddDialog.this.dismiss();
					} else {
						messageView.setText("请输入正确格式的网址。");
						// Message 1 is the only code ClearHintHandler acts on; it empties
						// messageView after 3000 ms.
						hintHandler.sendEmptyMessageDelayed(1, 3000);
					}
				}
			}

		});
		Button saveButton = (Button) this.findViewById(R.id.satchelAddSaveBtn);
		saveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (activity.getClass().equals(Satchel.class)) {
					url = Navigator.nullToEmpty(urlInput.getText().toString());
					title = Navigator
							.nullToEmpty(titleInput.getText().toString());

					// 网址检测
					if (url.toLowerCase()
							.startsWith("file:///android_asset/")) {
						messageView.setText("请输入正确格式的网址。");
						hintHandler.sendEmptyMessageDelayed(1, 3000);
						return;
					}
					if (!url.toLowerCase().startsWith("http://")
							&& !url.toLowerCase().startsWith("https://")
							&& !url.toLowerCase().startsWith("file:///")) {
						messageView.setText("请输入正确格式的网址。");
						hintHandler.sendEmptyMessageDelayed(1, 3000);
						return;
					}
					if (url.length() < 12) {
						messageView.setText("请输入完整网址。");
						hintHandler.sendEmptyMessageDelayed(1, 3000);
						return;
					}

					// 标题检测
					if (title.length() < 1) {
						messageView.setText("请输入一个标题。");
						hintHandler.sendEmptyMessageDelayed(1, 3000);
						return;
					}
					byte addResult = ((Satchel) activity)
							.saveItem(url, title);
					// A positive result means saved, -10 means the same address already exists,
					// and anything else is a save error; the dialog stays open in every case.
					if (addResult > 0) {
						messageView.setText("网址已经成功保存到目录列表中。");
						hintHandler.sendEmptyMessageDelayed(1, 3000);
					} else if (addResult == -10) {
						messageView.setText("相同网址已经存在。");
						hintHandler.sendEmptyMessageDelayed(1, 3000);
					} else {
						messageView.setText("网址保存出错了，请重试。");
						hintHandler.sendEmptyMessageDelayed(1, 3000);
					}
				}
			}

		});
		Button cancelButton = (Button) this
				.findViewById(R.id.satchelAddCancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SatchelAddDialog.this.dismiss();
			}

		});

		urlInput = (EditText) this.findViewById(R.id.satchelAddUrl);
		if (url.length() > 7) {
			urlInput.setText(url);
		}

		titleInput = (EditText) this.findViewById(R.id.satchelAddTitle);
		titleInput.setText(title);

		messageView = (TextView) this.findViewById(R.id.satchelAddMsg);
	}

	@Override
	protected void onStop() {
		Navigator.dialogState = 0;
		this.activity = null;
		super.onStop();
	}

	private static class ClearHintHandler extends Handler {

		/**
		 * Held weakly so a delayed message still queued does not keep a closed dialog reachable;
		 * handleMessage returns once it has been collected.
		 */
		WeakReference<SatchelAddDialog> dialogRef = null;

		ClearHintHandler(SatchelAddDialog dialog) {
			dialogRef = new WeakReference<SatchelAddDialog>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				SatchelAddDialog dialog = dialogRef.get();
				if (dialog == null) {
					return;
				}
				if (msg.what == 1) {
					// Any exception while clearing the hint is swallowed.
					dialog.messageView.setText("");
				}
			} catch (Exception e) {
			}
		}
	}

}

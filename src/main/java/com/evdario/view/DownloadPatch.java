/*
 * Fetches the resource-pack list text on a worker thread, parses it on the main thread and shows
 * one row per pack; tapping a row opens a download dialog for that pack's JSON object. The worker
 * hands its text to PatchHandler as message 1. The handler holds the activity only weakly and
 * drops the message once the activity is finishing, and onDestroy clears any message still
 * pending. The packs array that showPacks fills is what the row click indexes, so row positions
 * and array indexes match one to one. Back, by button or by key, goes to the map.
 */
package com.evdario.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.data.ServerConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.uubook.spoken8000.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资源下载: lists the resource packs of http://&lt;defaultHost&gt;/patch.json, which is
 * {"evdario":[{wobook,wodir,wosize,wolib:[{womp3,wosize}]}]}. A pack row opens
 * MultiFileDownloadDialog with that pack.
 */
public class DownloadPatch extends Activity {

	public static final String PATCH_PATH = "/patch.json";

	private TextView hintText;
	private ListView listView;
	/**
	 * Set only by showPacks; row position i in the list is packs.getJSONObject(i), since rows are
	 * added in array order and none are skipped.
	 */
	private JSONArray packs;
	/**
	 * Created while the activity is constructed on the main thread, so the default Handler binds
	 * to the main looper and showPacks runs there.
	 */
	private PatchHandler handler = new PatchHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityHelper.register(this);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		hintText = new TextView(this);
		hintText.setPadding(10, 10, 10, 10);
		hintText.setText("正在读取资源列表...");
		root.addView(hintText);
		listView = new ListView(this);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button backBtn = new Button(this);
		backBtn.setText(R.string.str_return);
		root.addView(backBtn);
		setContentView(root);

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Navigator.openMap(DownloadPatch.this, DownloadPatch.this);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					MultiFileDownloadDialog dialog = new MultiFileDownloadDialog(DownloadPatch.this,
							packs.getJSONObject(position));
					dialog.setCancelable(false);
					dialog.show();
				} catch (Exception e) {
				}
			}
		});

		final String url = "http://" + ServerConfig.defaultHost + PATCH_PATH;
		new Thread() {
			public void run() {
				// Runs off the main thread because it does network I/O; the text, which may be
				// null, goes unchanged into message 1.
				String text = NetUtil.fetchText(DownloadPatch.this, url);
				handler.obtainMessage(1, text).sendToTarget();
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Drops a list message still queued, so showPacks never touches the views of a destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Navigator.openMap(this, this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showPacks(String text) {
		ArrayList<String> rows = new ArrayList<String>();
		try {
			// Null text, text that is not a JSON object, or an object without an evdario array
			// throws here and ends in the failure hint with no adapter set.
			packs = new JSONObject(text).getJSONArray("evdario");
			for (int i = 0; i < packs.length(); i++) {
				JSONObject pack = packs.getJSONObject(i);
				// Each row is the book name plus its formatted size; for example wobook "A" with
				// wosize 2048 gives "A [" + formatSize(2048) + "]", and missing keys give an empty
				// name and size 0.
				rows.add(pack.optString("wobook") + " [" + Navigator.formatSize(pack.optLong("wosize")) + "]");
			}
		} catch (Exception e) {
			hintText.setText("读取资源列表失败，请检查网络后重试。");
			return;
		}
		// An empty array is not an error: the hint says there is nothing to download, and an empty
		// adapter is still set.
		hintText.setText(rows.size() == 0 ? "暂时没有可下载的资源。" : "点击资源包开始下载：");
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	/**
	 * Message 1 carries the fetched list text, or null.
	 */
	private static class PatchHandler extends Handler {
		WeakReference<DownloadPatch> ref = null;

		PatchHandler(DownloadPatch activity) {
			ref = new WeakReference<DownloadPatch>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DownloadPatch activity = ref.get();
			// The weak reference lets a finished activity be collected while the worker thread
			// still holds the handler; a cleared or finishing activity ignores the message.
			if (activity == null || activity.isFinishing())
				return;
			if (msg.what == 1)
				activity.showPacks((String) msg.obj);
		}
	}
}

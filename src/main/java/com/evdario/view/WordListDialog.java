/*
 * Shows a full-window dialog listing words parsed from a JSON file named by the caller, with
 * toggles that hide the meaning or the word so the list can be used as a quiz. The constructor
 * fetches the text and parses it into wordData, and show() opens the dialog only when that parse
 * succeeded. onCreate builds the header, the three mode buttons and the list, then loadWords turns
 * wordData into wordList through BookParser and attaches the adapter. displayMode is shared state
 * that the adapter reads on every getView, so a mode button changes it and calls refreshList to
 * redraw the rows. Each row's buttons pass its position to helper methods, which read that row's
 * wl_word, wl_pronounce and wl_meaning values and hand them to Navigator or BookStore.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdario.ads.BookStore;
import com.evdario.ads.BookParser;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.bean.Word;
import com.evdario.bean.WordEntry;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import me.uubook.spoken8000.R;

import org.json.JSONObject;

public class WordListDialog extends Dialog {

	private Activity activity;

	private Button bothButton;
	private Button meanButton;
	private Button wordButton;

	private TextView titleView;

	private ListView listView;

	private WordAdapter adapter;
	private Typeface typeface;

	/**
	 * Rows produced by BookParser from wordData, one map per word; getView and the row helpers
	 * read the wl_word, wl_pronounce and wl_meaning values from it as strings.
	 */
	private List<Map<String, Object>> wordList;

	// 1 = word and meaning, 2 = meaning hidden, 3 = word hidden
	private byte displayMode = 1;

	/**
	 * Set only when the constructor's text parses as a JSON object. show() treats null here as the
	 * signal not to open, and onCreate reads the titlecn and title values from it.
	 */
	private JSONObject wordData = null;

	/**
	 * Holds the dialog only through a weak reference, so queued messages do not keep it alive;
	 * onStop clears every pending message and callback.
	 */
	private WeakHandler handler = new WeakHandler(this);

	/**
	 * Caches the views of one inflated row and is stored as the row's tag, so a recycled row is
	 * refilled without repeating findViewById.
	 */
	private final class ViewHolder {

		public Button detailButton, readButton, pracButton, knowButton,
				setupButton;
		public TextView wordView;
		public TextView pronounceView;
		public TextView meaningView;

	}

	/**
	 * Reads and parses the named asset. If the asset reads as null or is not JSON, it shows a
	 * toast and leaves wordData unset, so show() does not open the dialog.
	 */
	public WordListDialog(Activity activity, String filename) {
		// Uses style dialog1 when Navigator reports an SDK version above 6 and dialog0 otherwise;
		// the choice is inline because the super call must be the first statement.
		super(
				activity,
				(Navigator.getSdkVersion() > 6) ? R.style.dialog1
						: R.style.dialog0);
		this.activity = activity;
		// Full screen only while Navigator.fullScreen is true. The flag is also set again in
		// onCreate.
		if (Navigator.fullScreen) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Stretches the window to fill its parent in both directions, so the list covers the whole
		// screen.
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		try {
			String rawData = NetUtil.fetchText(activity, filename);
			if (rawData == null) {
				Toast.makeText(activity, "无法获取单词列表文件，请重试。",
						Toast.LENGTH_LONG).show();
				this.dismiss();
				return;
			}

			// Malformed text throws here and lands in the catch below, which leaves wordData null.
			wordData = new JSONObject(rawData);
		} catch (Exception e) {
			Toast.makeText(activity, "无法获取单词列表文件，请重试。",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void show() {
		if (wordData != null)
			super.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, so it comes straight after
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Navigator.fullScreen) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.wordpad);

		// The font is loaded once per onCreate and shared by every row's pronunciation view, so
		// the asset is not read again for each row.
		typeface = Typeface.createFromAsset(activity.getAssets(),
				"segoeui.ttf");

		titleView = (TextView) findViewById(R.id.wordpadTextView);
		// optString does not throw on a missing key, so a file that lacks either title still
		// opens.
		titleView.setText(wordData.optString("titlecn") + " "
				+ wordData.optString("title"));

		Button exitBtn = (Button) findViewById(R.id.wordpadExit);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WordListDialog.this.dismiss();
			}
		});

		((Button) findViewById(R.id.wordpadMenuBtn)).setVisibility(View.GONE);

		// Each mode button sets displayMode, gives itself its selected drawable (suffix 1) and the
		// other two their unselected one (suffix 2), then redraws the rows.
		bothButton = (Button) findViewById(R.id.wordpadBothBtn);
		bothButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMode = 1;
				bothButton
						.setBackgroundResource(R.drawable.btn_wordboth1);
				meanButton
						.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton
						.setBackgroundResource(R.drawable.btn_worden2);
				refreshList();
			}
		});

		meanButton = (Button) findViewById(R.id.wordpadMeanBtn);
		meanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMode = 2;
				bothButton
						.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton
						.setBackgroundResource(R.drawable.btn_wordmean1);
				wordButton
						.setBackgroundResource(R.drawable.btn_worden2);
				refreshList();
			}
		});

		wordButton = (Button) findViewById(R.id.wordpadWordBtn);
		wordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMode = 3;
				bothButton
						.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton
						.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton
						.setBackgroundResource(R.drawable.btn_worden1);
				refreshList();
			}
		});

		Button nextButton = (Button) findViewById(R.id.wordpadNextBtn);
		nextButton.setVisibility(View.GONE);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		Button prevButton = (Button) findViewById(R.id.wordpadPrevBtn);
		prevButton.setVisibility(View.GONE);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		listView = (ListView) findViewById(R.id.wordpadListView);
		listView.setBackgroundColor(Color.WHITE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ViewHolder wordLine = (ViewHolder) view.getTag();
			}
		});

		// loadWords must run before refreshList, because refreshList calls notifyDataSetChanged on
		// the adapter that loadWords creates.
		loadWords();
		refreshList();

	}

	@Override
	protected void onStop() {
		try {
			// Passing null removes every queued callback and message for this handler.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the dialog and returns true, so the key is not also passed on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A word BookStore already holds has its flag cleared; a new one is saved. The hint is shown either way.
	 */
	private void addToWordbook(int position) {
		String word = Navigator.nullToDefault(
				(String) this.wordList.get(position).get("wl_word"), "");

		if (BookStore.getWord(activity, word) != null)
			BookStore.setWordLearned(activity, word, false);
		else {
			Word wordItem = new Word();
			wordItem.setId(word);
			// Word gets the meaning as U1 and the pronunciation as U2.
			wordItem.setU1(Navigator.nullToDefault((String) this.wordList.get(position).get("wl_meaning"), ""));
			wordItem.setU2(Navigator.nullToDefault((String) this.wordList.get(position).get("wl_pronounce"), ""));
			BookStore.saveWord(activity, wordItem);
		}

		Navigator
				.showInfo(
						activity,
						activity.getResources().getString(R.string.msg_hint),
						"“" + word + "”已经加入生词本。");
	}

	private void showDifficultyDialog(int position) {
		String word = Navigator.nullToDefault(
				(String) this.wordList.get(position).get("wl_word"), "");
		WordDifficultyDialog dialog = new WordDifficultyDialog(activity, word);
		dialog.show();
	}

	private void lookupWord(int position) {
		// Without a connection this shows a not-connected hint and returns instead of opening the
		// lookup.
		if (!NetUtil.isNetworkAvailable(this.activity)) {
			Navigator.showMessageRes(this.activity, R.string.msg_hint,
					R.string.msg_notconnect);
			return;
		}
		final String word = Navigator.nullToDefault(
				(String) this.wordList.get(position).get("wl_word"), "");
		// When this is called from a click on the main thread, runOnUiThread runs the task at once
		// instead of queuing it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Navigator.showWordList(activity, word);
			}
		});
	}

	private void openPractice(int position) {
		final String word = Navigator.nullToDefault(
				(String) this.wordList.get(position).get("wl_word"), "");
		final String pronounce = Navigator.nullToDefault(
				(String) this.wordList.get(position).get("wl_pronounce"), "");
		final String meaning = Navigator.nullToDefault(
				(String) this.wordList.get(position).get("wl_meaning"), "");

		// WordEntry gets the pronunciation as U1 and the meaning as U2, the reverse of the Word
		// built in addToWordbook.
		WordEntry entry = new WordEntry();
		entry.setId(word);
		entry.setU1(pronounce);
		entry.setU2(meaning);

		Navigator.showCardPractice(activity, entry, null);
	}

	private void showWordDialog(int position) {
		final String word = Navigator.nullToDefault(
				(String) this.wordList.get(position).get("wl_word"), "");
		final String pronounce = Navigator.nullToDefault(
				(String) this.wordList.get(position).get("wl_pronounce"), "");
		final String meaning = Navigator.nullToDefault(
				(String) this.wordList.get(position).get("wl_meaning"), "");
		// showOralPractice takes the meaning before the pronunciation.
		Navigator.showOralPractice(activity, word, meaning, pronounce, null);
	}

	private void refreshList() {
		// Only redraws the rows; getView reads displayMode during that redraw, which is how a mode
		// change becomes visible.
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Looks up the dialog again for each message and returns early once it has been garbage
	 * collected.
	 */
	private static class WeakHandler extends Handler {
		WeakReference<WordListDialog> dialogRef = null;

		WeakHandler(WordListDialog dialog) {
			dialogRef = new WeakReference<WordListDialog>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				WordListDialog dialog = dialogRef.get();
				if (dialog == null) {
					return;
				}

				switch (msg.what) {
				default:
					break;
				}
			} catch (Exception e) {
			}
		}
	}

	private void loadWords() {
		try {
			// If parsing throws, the exception is swallowed and wordList keeps whatever value it
			// had before.
			wordList = BookParser.parseWords(activity, wordData);
		} catch (Exception e) {
		}

		// A new adapter is made and set on every call; it reads wordList directly rather than
		// holding a copy of it.
		this.adapter = new WordAdapter(activity);
		listView.setAdapter(adapter);
	}

	private class WordAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		public WordAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count follows wordList's size on each call, so changes to wordList appear
			// after notifyDataSetChanged.
			return wordList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Only a new row inflates wordpad_item and looks up its views; a recycled row takes
			// its holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.wordpad_item, null);

				holder.wordView = (TextView) convertView
						.findViewById(R.id.wl_word);
				holder.wordView.setBackgroundColor(Color.WHITE);

				holder.pronounceView = (TextView) convertView
						.findViewById(R.id.wl_pronounce);
				holder.pronounceView.setBackgroundColor(Color.WHITE);
				holder.pronounceView.setTypeface(typeface);

				holder.meaningView = (TextView) convertView
						.findViewById(R.id.wl_meaning);
				holder.meaningView.setBackgroundColor(Color.WHITE);

				holder.detailButton = (Button) convertView
						.findViewById(R.id.wl_detail);
				holder.readButton = (Button) convertView
						.findViewById(R.id.wl_Read);
				holder.pracButton = (Button) convertView
						.findViewById(R.id.wl_prac);
				holder.knowButton = (Button) convertView
						.findViewById(R.id.wl_know);
				holder.setupButton = (Button) convertView
						.findViewById(R.id.wl_setup);

				convertView.setBackgroundColor(Color.WHITE);
				convertView.setTag(holder);

				// The know button's add drawable is the same for every row, so it is set once when
				// the row is inflated.
				holder.knowButton.setBackgroundResource(R.drawable.add);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Mode 3 blanks the word and mode 2 blanks the meaning; the pronunciation shows in
			// every mode.
			holder.wordView.setText((displayMode == 3) ? "" : (String) wordList
					.get(position).get("wl_word"));
			// Wraps a non-empty pronunciation in brackets, so abc becomes [abc]; an empty one
			// stays empty.
			String pronounceText = ((String) wordList.get(position).get(
					"wl_pronounce")).length() > 0 ? "["
					+ wordList.get(position).get("wl_pronounce")
					+ "]" : "";
			holder.pronounceView.setText(pronounceText);
			holder.meaningView
					.setText((displayMode == 2) ? "" : (String) wordList.get(
							position).get("wl_meaning"));

			// Listeners are attached again on every getView because the captured position changes
			// when a row is recycled; an old listener would act on the wrong word.
			holder.detailButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					lookupWord(position);
				}
			});

			holder.pracButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					openPractice(position);
				}
			});

			holder.readButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showWordDialog(position);
				}
			});

			holder.knowButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					addToWordbook(position);
				}
			});

			holder.setupButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showDifficultyDialog(position);
				}
			});

			// Tapping the word or the meaning opens the same difficulty dialog as the setup
			// button.
			holder.wordView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showDifficultyDialog(position);
				}
			});

			holder.meaningView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showDifficultyDialog(position);
				}
			});

			return convertView;
		}

	}
}

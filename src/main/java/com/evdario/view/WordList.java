/*
 * Shows the words of one chapter of a book in a list, with a spinner to choose the chapter and
 * buttons to step between chapters. onCreate reads the book and chapter ids from the extras and
 * calls loadChapters, which fills the spinner, picks the starting chapter and calls loadWords.
 * loadWords rebuilds wordItems as maps keyed "wl_word", "wl_pronounce" and "wl_meaning".
 * WordAdapter draws wordItems and blanks the word or the meaning according to displayMode, and
 * each row's buttons pass the row position to methods that save, mark, look up or practise that
 * word. The spinner positions are read as indices into Navigator.chapters.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.BookStore;
import com.evdario.ads.BookWordService;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.ads.WebBridge;
import com.evdario.bean.BookItem;
import com.evdario.bean.Word;
import com.evdario.bean.WordEntry;
import com.evdario.data.FeatureFlags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.uubook.spoken8000.R;

/**
 * 显示单元词汇。
 */
public class WordList extends Activity {

	private ListView wordListView;
	private android.widget.Spinner chapterSpinner;

	private long bookId;
	/**
	 * Zero or negative values have special meaning in loadChapters: a negative value gives the
	 * starting spinner index, and zero can select index 1.
	 */
	private long chapterId;

	/**
	 * 1 shows the word and the meaning, 2 blanks the meaning, and 3 blanks the word; the
	 * pronunciation is shown in every mode.
	 */
	private byte displayMode = 1; // 默认显示全部内容
	/**
	 * This is the position in both the spinner and Navigator.chapters. It is set by the spinner
	 * listener and by the next and previous buttons.
	 */
	private int selectedIndex;

	/**
	 * loadWords replaces this list rather than clearing it. The adapter reads the field on every
	 * call, so it sees the new list after notifyDataSetChanged.
	 */
	private List<Map<String, Object>> wordItems = new ArrayList<Map<String, Object>>(); // 所有词汇
	private Button bothButton, meanButton, wordButton;

	private Typeface typeface;
	
	private WordAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏

		// Full screen applies only when Navigator.fullScreen is set.
		if (Navigator.fullScreen) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		setContentView(R.layout.wordlist);
		
		ActivityHelper.register(this);

		// The font is applied only to the pronunciation text of each row.
		typeface = Typeface.createFromAsset(this.getAssets(), "segoeui.ttf"); //设置字体

		Bundle bundle = new Bundle();
		Intent intent = getIntent();
		bundle = intent.getExtras();
		if(bundle!=null){
			// bookId is parsed from a string extra, with Navigator.currentBookId passed as the
			// fallback. chapterId goes through Integer.parseInt with "0" as the default, so
			// non-numeric text throws here. Without extras, both ids stay 0.
			bookId = Navigator.parseLongOr(bundle.getString("key_bookid"), Navigator.currentBookId);
			chapterId = Integer.parseInt(Navigator.nullToDefault(bundle.getString("key_chapterid"), "0"));
		}

		Button btnBack = (Button) this.findViewById(R.id.wordlistExit);
		btnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				closeActivity();
			}
		});

		bothButton = (Button) this.findViewById(R.id.wordlistBothBtn);
		// Each of the three mode buttons sets displayMode, gives only itself the "1" background,
		// and redraws the list; no reload is needed because the data is unchanged.
		bothButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				displayMode = 1;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth1);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton.setBackgroundResource(R.drawable.btn_worden2);
				refreshList();
			}
		});

		meanButton = (Button) this.findViewById(R.id.wordlistMeanBtn);
		meanButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				displayMode = 2;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean1);
				wordButton.setBackgroundResource(R.drawable.btn_worden2);
				refreshList();
			}
		});

		wordButton = (Button) this.findViewById(R.id.wordlistWordBtn);
		wordButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				displayMode = 3;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton.setBackgroundResource(R.drawable.btn_worden1);
				refreshList();
			}
		});

		// The next and previous buttons only move the spinner selection; the spinner listener then
		// loads the chapter.
		Button btnNext = (Button) this.findViewById(R.id.wordlistNextBtn);
		btnNext.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				selectNext();
			}
		});

		Button btnPrev = (Button) this.findViewById(R.id.wordlistPrevBtn);
		btnPrev.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				selectPrevious();
			}
		});

		this.wordListView = (ListView) this.findViewById(R.id.wordListView);
		this.wordListView.setBackgroundColor(Color.WHITE);
		this.chapterSpinner = (android.widget.Spinner) this.findViewById(R.id.wordlistSpinner);

		// Must run before the adapter is attached. loadChapters fills wordItems through loadWords;
		// without a book file it stays empty.
		this.loadChapters();

		this.adapter = new WordAdapter(this);
		wordListView.setAdapter(adapter);
		// 设置单击
		wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 取得ViewHolder对象
				WordViewHolder holder = (WordViewHolder) view.getTag(); 
			}
		});
		//设置章节选择事件
		chapterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// This also fires when setSelection is called from loadChapters, selectNext or
			// selectPrevious. The chapter id is taken from Navigator.chapters at the same position
			// as the spinner entry.
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				selectedIndex = position;
				loadWords(bookId, Navigator.chapters.get(position).getId(), position);
				refreshList();
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 处理物理返回 Back 按钮 ============================================

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) { // 响应Back键
		case KeyEvent.KEYCODE_BACK:
			this.closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 处理系统命令 ===========================================================

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		switch (newConfig.orientation) {
		case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
			break;
		case android.content.res.Configuration.ORIENTATION_PORTRAIT:
			break;
		}
		super.onConfigurationChanged(newConfig);
	}

	// === 切换屏幕模式 =============================================================
	private void toggleOrientation() {
		// Flips between portrait and landscape; any other reported orientation leaves the request
		// unchanged.
		if (this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	// === 退出当前Activity
	private void closeActivity() {
		this.finish();
	}

	// === 浏览上一个或下一个单元
	private void selectNext() {
		// Wraps to the first chapter: with 5 chapters, index 4 becomes 5, which resets to 0.
		selectedIndex++;
		if (selectedIndex >= Navigator.chapters.size())
			selectedIndex = 0;
		this.chapterSpinner.setSelection(selectedIndex);
	}

	private void selectPrevious() {
		// Any result below 1 wraps to the last index. With 5 chapters, 2 becomes 1, and 1 becomes
		// 0, which resets to 4.
		selectedIndex--;
		if (selectedIndex < 1)
			selectedIndex = Navigator.chapters.size() - 1;
		this.chapterSpinner.setSelection(selectedIndex);
	}

	/**
	 * These are the item ids matched in onOptionsItemSelected.
	 */
	private static final int menuQuit = Menu.FIRST;
	private static final int menuScreen = Menu.FIRST + 8;

	// === 标记生词模块 ==============================================================

	private class WordAdapter extends BaseAdapter { // 匹配和生成ListView项目
		private LayoutInflater inflater;

		public WordAdapter(Context context) {
			this.inflater = LayoutInflater.from(context); // 由触发者构造
		}

		@Override
		public int getCount() {
			// The row count follows the current wordItems list; getItem and getItemId return fixed
			// values, so positions are the only link to the data.
			return wordItems.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			WordViewHolder holder;
			// A new row is inflated once and its holder is stored as the view tag; a recycled row
			// reuses that holder and skips the findViewById lookups.
			if (convertView == null) {
				holder = new WordViewHolder();

				convertView = inflater.inflate(R.layout.wordlist_item, null);

				holder.wordView = (TextView) convertView.findViewById(R.id.wl_word);
				holder.wordView.setBackgroundColor(Color.WHITE);
				
				holder.pronunciationView = (TextView) convertView.findViewById(R.id.wl_pronounce);
				holder.wordView.setBackgroundColor(Color.WHITE);
				holder.pronunciationView.setTypeface(typeface);
				
				holder.meaningView = (TextView) convertView.findViewById(R.id.wl_meaning);
				holder.wordView.setBackgroundColor(Color.WHITE);
				
				holder.detailButton = (Button) convertView.findViewById(R.id.wl_detail);
				holder.practiceButton = (Button) convertView.findViewById(R.id.wl_prac);
				holder.readButton = (Button) convertView.findViewById(R.id.wl_Read);
				holder.knowButton = (Button) convertView.findViewById(R.id.wl_know);
				holder.addButton = (Button) convertView.findViewById(R.id.wl_Add);

				convertView.setBackgroundColor(Color.WHITE);
				convertView.setTag(holder);
			} else {
				holder = (WordViewHolder) convertView.getTag();
			}

			String wordText = "", pronunciationText, meaningText;

			if (displayMode == 3) {
				wordText = "";
			} else {
				// Rows read the map by position, so position must be within the current wordItems
				// list.
				wordText = (String) wordItems.get(position).get("wl_word");
			}
			holder.wordView.setText(wordText);

			// This needs a non-null string. loadWords stores getU3 or "", so a present
			// pronunciation such as "tɛst" is shown as "[tɛst]", and an empty one stays blank.
			pronunciationText = (String)wordItems.get(position).get("wl_pronounce");
			if(pronunciationText.length()>0){
				pronunciationText = "[" + wordItems.get(position).get("wl_pronounce").toString() + "]";
			}else{
				pronunciationText = "";
			}
			holder.pronunciationView.setText(pronunciationText);

			if (displayMode == 2) {
				meaningText = "";
			} else {
				meaningText = (String) wordItems.get(position).get("wl_meaning");
			}
			holder.meaningView.setText(meaningText);

			// Listeners are reset on every call because a recycled row may have shown another
			// position; each listener captures the final position for this row.
			holder.detailButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					lookupWord(position);
				}
			});
			holder.practiceButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					openPractice(position);
				}
			});
			holder.readButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					showWordDialog(position);
				}
			});
			holder.knowButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					markLearned(position);
				}
			});
			holder.addButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					addToVocabulary(position);
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches the row's child views so getView does not look them up again on every bind.
	 */
	private final class WordViewHolder {
		public TextView wordView, meaningView, pronunciationView;
		public Button detailButton, practiceButton, readButton, knowButton, addButton;
	}

	// === 标记学习 ============================================================
	private void markLearned(int position) {
		String word = (String) wordItems.get(position).get("wl_word");
		word = Navigator.nullToDefault(word, "");
		String meaning = (String) wordItems.get(position).get("wl_meaning");
		meaning = Navigator.nullToDefault(meaning, "");
		String phonetic = (String) wordItems.get(position).get("wl_pronounce");
		phonetic = Navigator.nullToDefault(phonetic, "");
		// The lookup key is the word text. A new word is saved with the meaning in U1, the
		// phonetic in U2 and U4 set to true. An existing word only has its learned flag set. The
		// same message is shown in both cases.
		if (BookStore.getWord(this, word) == null) {
			Word wordItem = new Word();
			wordItem.setId(word);
			wordItem.setU1(meaning);
			wordItem.setU2(phonetic);
			wordItem.setU4(true);
			
			BookStore.saveWord(this, wordItem);
		} else {
			BookStore.setWordLearned(this, word, true);
		}
		
		Navigator.showInfo(WordList.this, 
				this.getResources().getString(R.string.msg_hint),
				"“" + word + "”已经在生词本中标记为学会。");
	}

	// 添加生词
	private void addToVocabulary(int position) {
		String word = (String) wordItems.get(position).get("wl_word");
		word = Navigator.nullToDefault(word, "");
		String meaning = (String) wordItems.get(position).get("wl_meaning");
		meaning = Navigator.nullToDefault(meaning, "");
		String phonetic = (String) wordItems.get(position).get("wl_pronounce");
		phonetic = Navigator.nullToDefault(phonetic, "");

		// The word is saved with U4 left unset and without checking whether it already exists.
		Word wordItem = new Word();
		wordItem.setId(word);
		wordItem.setU1(meaning);
		wordItem.setU2(phonetic);
		BookStore.saveWord(this, wordItem);

		Navigator.showInfo(WordList.this, 
				this.getResources().getString(R.string.msg_hint),
				"“" + word + "”已经加入生词本。");
	}

	// 查词 查核对词
	private void lookupWord(int position) {
		// The online detail view opens only when the network is available; otherwise a
		// not-connected message is shown.
		if (!NetUtil.isNetworkAvailable(this)) {
			Navigator.showMessageRes(this, R.string.msg_hint, R.string.msg_notconnect);
			return;
		}
		WebBridge.showWordDetail(this, Navigator.nullToDefault((String) wordItems.get(position).get("wl_word"), ""));
	}

	// 练习单词
	private void openPractice(int position) {
		String word = (String) wordItems.get(position).get("wl_word");
		word = Navigator.nullToDefault(word, "");
		String phonetic = (String) wordItems.get(position).get("wl_pronounce");
		phonetic = Navigator.nullToDefault(phonetic, "");
		String meaning = (String) wordItems.get(position).get("wl_meaning");
		meaning = Navigator.nullToDefault(meaning, "");

		// WordEntry takes the phonetic in U1 and the meaning in U2, the reverse of the order used
		// for Word in markLearned.
		WordEntry entry = new WordEntry();
		entry.setId(word);
		entry.setU1(phonetic);
		entry.setU2(meaning);

		Navigator.showCardPractice(this, entry, null);
	}

	// 显示单词对话框
	private void showWordDialog(int position) {
		String word = (String) wordItems.get(position).get("wl_word");
		word = Navigator.nullToDefault(word, "");
		String phonetic = (String) wordItems.get(position).get("wl_pronounce");
		phonetic = Navigator.nullToDefault(phonetic, "");
		String meaning = (String) wordItems.get(position).get("wl_meaning");
		meaning = Navigator.nullToDefault(meaning, "");
		// Arguments go in the order word, meaning, phonetic.
		Navigator.showOralPractice(this, word, meaning, phonetic, null);
	}

	// 刷新显示列表 ============================================================
	private void refreshList() {
		// The adapter reads wordItems directly, so telling it the data changed is enough to show a
		// new list or a new display mode.
		adapter.notifyDataSetChanged();
	}

	// ///////////////////////////////////////////////////////////////////////
	// 载入有词汇的章节
	private void loadChapters() {
		// Any exception shows the missing-file message and leaves the spinner and list in whatever
		// state was reached.
		try {
			List<Map<String, Object>> titles = BookWordService.loadCatalogItems(this, bookId);
			// When no catalogue is returned, the spinner gets no adapter and wordItems stays
			// empty.
			if (titles == null) {
				Navigator.showMessageRes(this, R.string.msg_hint, R.string.msg_nobookfile);
				return;
			}

			String[] chapters = new String[titles.size()];
			selectedIndex = 0;

			// A negative chapterId gives the starting index directly; for example, -3 selects
			// index 3. A later id match in the loop overrides it.
			if (chapterId < 0) {
				selectedIndex = (int) -chapterId;
			}

			// Each title's index is compared with the id at the same index in Navigator.chapters,
			// and the last match wins. If Navigator.chapters is shorter than titles, the exception
			// leads to the missing-file message.
			for (int i = 0; i < titles.size(); i++) {
				chapters[i] = (String) titles.get(i).get("text");
				if (chapterId == Navigator.chapters.get(i).getId()) {
					selectedIndex = i;
				}
			}

			// The rank is read for Navigator.currentBookId, not bookId. With chapterId 0 and a
			// rank of 1000 or 2000, index 1 is chosen and chapterId becomes that chapter's id.
			// With chapterId -2, index 2's id is used.
			int mp3Rank = FeatureFlags.getTypeRank(Navigator.loadBook(Navigator.currentBookId).getU3(), "TYPE_MP3");
			if (chapterId <= 0 && Navigator.chapters.size() > 0
					&& (mp3Rank == 1000 || mp3Rank == 2000)) {
				if (chapterId == 0)
					selectedIndex = 1;
				chapterId = Navigator.chapters.get(selectedIndex).getId();
			}

			// The same single-choice layout is used for both the closed spinner and its drop-down.
			ArrayAdapter<String> chapterAdapter = new ArrayAdapter<String>(this,
					android.R.layout.select_dialog_singlechoice, chapters);
			chapterAdapter
					.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

			chapterSpinner.setAdapter(chapterAdapter);
			chapterSpinner.setSelection(selectedIndex);

			// chapterId may still be 0 or negative here when the rank condition did not hold.
			loadWords(bookId, chapterId, selectedIndex);

		} catch (Exception ex) {
			Navigator.showMessageRes(this, R.string.msg_hint, R.string.msg_nobookfile);
		}
		return;
	}

	//载入单元词汇
	private void loadWords(long bookId, long chapterId, int index) {
		try {
			// Each call starts a new list. An exception, for example from a null getU3, is
			// swallowed and leaves the items added before it.
			wordItems = new ArrayList<Map<String, Object>>(); // 所有词汇
			List<BookItem> list = BookWordService.loadBookItems(this, bookId, chapterId);
			if (list != null) {
				for (BookItem item : list) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("wl_word", item.getU1());
					map.put("wl_pronounce", item.getU3().length() > 0 ? item.getU3() : "");
					map.put("wl_meaning", item.getU2());
					wordItems.add(map);
				}
			}
		} catch (Exception ex) {
		}
		return;
	}

	// ////////////////////////////////// about dialogs /////////////////////////
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	// ============================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only two items are added, with order values 1 and 3.
		menu.add(0, menuQuit, 1, R.string.str_return).setIcon(R.drawable.undo);
		menu.add(0, menuScreen, 3, R.string.app_screen).setIcon(R.drawable.icon_s);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Quit goes through Navigator.openHouse, the screen item toggles the orientation, and any
		// other id opens the about dialog.
		if (item.getItemId() == menuQuit) {
			Navigator.openHouse(this, this);
		} else if (item.getItemId() == menuScreen) {
			toggleOrientation();
		} else {
			Navigator.showAbout(this); // 显示关于对话框
		}
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Shows a paged list of word cards, 20 per page, each with a word, a bracketed pronunciation and a
 * meaning, plus buttons to look up, practise, read aloud or save that word. loadPage fills the
 * items list of maps from BookWordService.loadWordPage, and the inner adapter renders those maps.
 * The mode field blanks words or meanings only at bind time, so switching modes needs no reload.
 * The current page is persisted under PREF_PAGE_CARD. A weakly referencing Handler drives a
 * delayed first load, then a banner and a repeating reward-ad timer, and onDestroy clears that
 * queue.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.bean.Word;
import com.evdario.bean.WordEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.uubook.spoken8000.R;

/**
 * 单词卡片列表（每个卡片包括单词、音标和释义）
 */
public class CardList extends Activity {

	private TextView pageText;
	private LinearLayout adLayout;

	/**
	 * 1-based. It is restored from PREF_PAGE_CARD in onCreate and clamped to 1..pageCount by
	 * loadPage.
	 */
	private int page = 1; // 当前页码
	/**
	 * Read from the intent extra key_para. It sets both the limit in addToWordBook and the last
	 * argument to loadWordPage.
	 */
	private int keyPara;
	/**
	 * Stays 0 until the first loadPage, which fills it with a fixed count.
	 */
	private int totalCount; // 卡片总数
	/**
	 * Stays 0 before the first load, so the wrapping in nextPage and prevPage only has real bounds
	 * after it.
	 */
	private int pageCount = 0; // 总页数

	private Button bothButton, meanButton, wordButton; // 模式切换按钮
	private byte mode = 1; // 当前显示模式。1=word+mean, 2=word, 3=mean
	private Typeface typeface; // 音标字体

	private ListView listView;
	private CardListAdapter adapter;
	/**
	 * Each map has the keys wl_word, wl_pronounce and wl_meaning. loadPage replaces the list
	 * rather than clearing it.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	/**
	 * Created by the field initializer, so it exists before onCreate queues MSG_LOAD.
	 */
	private MessageHandler handler = new MessageHandler(this);

	private final static int MSG_LOAD = 1;
	private final static int MSG_AD = 2;
	private final static int MSG_REWARD_AD = 6;
	/**
	 * Posted to the handler by the MSG_REWARD_AD case rather than called directly.
	 */
	private Runnable rewardAdTask = new Runnable() {
		@Override
		public void run() {
			com.evdario.ads.Navigator.showRewardAd(CardList.this);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (com.evdario.ads.Navigator.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.cardlist);

		com.evdario.ads.ActivityHelper.register(this);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			try {
				// Bundle.getInt yields 0 for a missing key, and keyPara also stays 0 when there
				// are no extras.
				this.keyPara = extras.getInt("key_para");
			} catch (Exception e) {
				// ignore
			}
		}

		com.evdario.ads.Navigator.currentBookId = -3456L;

		// 音标字体
		this.typeface = Typeface.createFromAsset(getAssets(), "segoeui.ttf");

		pageText = (TextView) this.findViewById(R.id.mycardTextView);

		// 菜单按钮
		Button menuBtn = (Button) this.findViewById(R.id.mycardMenuBtn);
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the same menu as the hardware key, which onPrepareOptionsMenu builds.
				openOptionsMenu();
			}
		});

		Button exitBtn = (Button) this.findViewById(R.id.mycardExit);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				com.evdario.ads.Navigator.openMap(CardList.this, CardList.this);
			}
		});

		bothButton = (Button) this.findViewById(R.id.mycardBothBtn);
		bothButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each mode button sets mode, marks itself with its "1" drawable and the other two
				// with "2", then rebinds the rows without reloading.
				mode = 1;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth1);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton.setBackgroundResource(R.drawable.btn_worden2);
				refreshList();
			}
		});
		meanButton = (Button) this.findViewById(R.id.mycardMeanBtn);
		meanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mode = 2;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean1);
				wordButton.setBackgroundResource(R.drawable.btn_worden2);
				refreshList();
			}
		});
		wordButton = (Button) this.findViewById(R.id.mycardWordBtn);
		wordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mode = 3;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton.setBackgroundResource(R.drawable.btn_worden1);
				refreshList();
			}
		});

		Button nextBtn = (Button) this.findViewById(R.id.mycardNextBtn);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				nextPage();
			}
		});

		Button prevBtn = (Button) this.findViewById(R.id.mycardPrevBtn);
		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				prevPage();
			}
		});

		listView = (ListView) this.findViewById(R.id.mycardListView);
		listView.setBackgroundColor(Color.WHITE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		adLayout = (LinearLayout) this.findViewById(R.id.adLayout);

		// parseIntOr is given 1 as the fallback for the stored page string.
		this.page = com.evdario.ads.Navigator
				.parseIntOr(com.evdario.ads.BookStore.getKeyValue(this, "PREF_PAGE_CARD"), 1);

		// This first label is replaced by the page-of-total text once the user changes page.
		pageText.setText("卡牌列表，第" + page + "页。");
		// Loading is deferred by 500 ms, and items and adapter are created only in loadPage. The
		// message chain runs: MSG_LOAD, then MSG_AD 1 s later, then MSG_REWARD_AD 360 s after
		// that, which then repeats itself.
		handler.sendEmptyMessageDelayed(MSG_LOAD, 500);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, and the banner container is hidden whenever shouldShowVideoAd
		// returns false.
		if (!(com.evdario.ads.Navigator.shouldShowVideoAd(this))) {
			adLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Passing null removes every pending message and posted runnable. This stops the
			// repeating MSG_REWARD_AD chain.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
			// ignore
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back opens openHouse and is consumed, so the default handling does not finish the
			// activity.
			com.evdario.ads.Navigator.openHouse(this, this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void toggleOrientation() {
		// Only landscape and portrait are swapped. Any other reported orientation leaves the
		// request unchanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Checks the card's absolute index against keyPara plus 20 before saving. Example: page 2,
	 * position 5 gives (2-1)*20+5+1 = 26. With keyPara 0 the limit is 20, so unless
	 * isTodayVideoShown returns true only the hint appears. With keyPara 30 the limit is 50 and
	 * the word is saved.
	 */
	private void addToWordBook(int position) {
		// 非VIP只能将已购卡牌加入生词本
		if (!(com.evdario.ads.Navigator.isTodayVideoShown(this))
				&& (((page - 1) * 20 + position + 1) > (keyPara + 20))) {
			com.evdario.ads.Navigator.showInfo(this, getResources().getString(R.string.msg_hint),
					"非VIP只能将已购卡牌的单词加入生词本。");
			return;
		}
		// Each field passes through nullToDefault with "" as the default. The Word then takes the
		// word as its id, the meaning as u1 and the pronunciation as u2.
		String word = com.evdario.ads.Navigator
				.nullToDefault((String) items.get(position).get("wl_word"), "");
		String mean = com.evdario.ads.Navigator
				.nullToDefault((String) items.get(position).get("wl_meaning"), "");
		String pron = com.evdario.ads.Navigator
				.nullToDefault((String) items.get(position).get("wl_pronounce"), "");
		Word wordObj = new Word();
		wordObj.setId(word);
		wordObj.setU1(mean);
		wordObj.setU2(pron);
		com.evdario.ads.BookStore.saveWord(this, wordObj);
		com.evdario.ads.Navigator.showInfo(this, getResources().getString(R.string.msg_hint),
				"“" + word + "”已经加入生词本。");
	}

	private void nextPage() {
		page += 1;
		// Wraps past the last page to page 1. For example, with pageCount 501, page 502 becomes 1.
		// Before the first load pageCount is 0, so any step lands on 1.
		if (page > pageCount) {
			page = 1;
		}
		pageText.setText("第" + page + "页，共" + pageCount + "页单词卡牌");
		// loadPage installs a fresh adapter, so the refreshList that follows notifies that new
		// adapter.
		loadPage();
		refreshList();
	}

	private void prevPage() {
		page -= 1;
		// Wraps from page 1 to the last page. If pageCount is still 0 this sets page to 0, which
		// loadPage then raises to 1.
		if (page < 1) {
			page = pageCount;
		}
		pageText.setText("第" + page + "页，共" + pageCount + "页单词卡牌");
		loadPage();
		refreshList();
	}

	private void lookupWord(int position) {
		// The network check comes first. Without a connection only the hint is shown.
		if (!com.evdario.ads.NetUtil.isNetworkAvailable(this)) {
			com.evdario.ads.Navigator.showMessageRes(this, R.string.msg_hint, R.string.msg_cannotwoolib);
			return;
		}
		String word = com.evdario.ads.Navigator
				.nullToDefault((String) items.get(position).get("wl_word"), "");
		com.evdario.ads.WebBridge.showWordDetail(this, word);
	}

	private void practiseWord(int position) {
		String word = com.evdario.ads.Navigator
				.nullToDefault((String) items.get(position).get("wl_word"), "");
		String pron = com.evdario.ads.Navigator
				.nullToDefault((String) items.get(position).get("wl_pronounce"), "");
		String mean = com.evdario.ads.Navigator
				.nullToDefault((String) items.get(position).get("wl_meaning"), "");
		// The order differs from addToWordBook: WordEntry takes the pronunciation as u1 and the
		// meaning as u2, the same mapping loadPage reads.
		WordEntry entry = new WordEntry();
		entry.setId(word);
		entry.setU1(pron);
		entry.setU2(mean);
		com.evdario.ads.Navigator.showCardPractice(CardList.this, entry, null);
	}

	private void readWord(int position) {
		String word = com.evdario.ads.Navigator
				.nullToDefault((String) items.get(position).get("wl_word"), "");
		String pron = com.evdario.ads.Navigator
				.nullToDefault((String) items.get(position).get("wl_pronounce"), "");
		String mean = com.evdario.ads.Navigator
				.nullToDefault((String) items.get(position).get("wl_meaning"), "");
		com.evdario.ads.Navigator.showOralPractice(CardList.this, word, mean, pron, null);
	}

	private void refreshList() {
		// The adapter exists only after the delayed first load.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private void loadPage() {
		try {
			// Worked example: 10014 leaves a remainder of 14 when divided by 20, so pageCount is
			// 10014/20 + 1 = 501, and the last page holds 14 cards.
			if (this.totalCount == 0) // 计算总页数
				this.totalCount = 10014;
			if ((this.totalCount % 20) > 0) {
				this.pageCount = (this.totalCount / 20) + 1;
			} else {
				this.pageCount = (this.totalCount / 20);
			}
			// 修正当前页码
			if (this.page < 1)
				this.page = 1;
			if (this.page > this.pageCount)
				this.page = this.pageCount;
			// Saving after clamping keeps the stored page within 1..pageCount.
			com.evdario.ads.BookStore.putKeyValue(this, "PREF_PAGE_CARD", (this.page + ""));

			// The last argument is keyPara raised to at least 20. For example, keyPara 5 passes 20
			// and keyPara 60 passes 60.
			ArrayList<WordEntry> list = com.evdario.ads.BookWordService
					.loadWordPage(this, this.page, 20, (this.keyPara < 20 ? 20 : this.keyPara));

			// A null list yields an empty items list and zero rows. An exception thrown earlier in
			// this block leaves items as before, which is empty on the first load.
			this.items = new ArrayList<Map<String, Object>>();
			Map<String, Object> item;
			if (list != null) {
				for (WordEntry entry : list) {
					item = new HashMap<String, Object>();
					item.put("wl_word", entry.getId());
					item.put("wl_pronounce", entry.getU1());
					item.put("wl_meaning", entry.getU2());
					this.items.add(item);
				}
			}

		} catch (Exception e) {
			// ignore
		}

		// This runs after the try on every call, even when an exception was caught, so the list is
		// rebound to whatever items now holds.
		this.adapter = new CardListAdapter(this);
		this.listView.setAdapter(adapter);
	}

	/**
	 * Caches a row's views in its tag, so recycled rows skip findViewById.
	 */
	private final class WordRowHolder {
		public TextView wordText;
		public TextView pronounceText;
		public TextView meaningText;
		public Button readButton;
		public Button practiceButton;
		public Button detailButton;
		public Button knowButton;
	}

	private class CardListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public CardListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Rows come straight from items, which starts empty.
			return items.size();
		}

		/**
		 * getItem and getItemId return placeholders. Row data is read from items by position in
		 * getView and in the click handlers.
		 */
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
			WordRowHolder holder = null;

			// A new row is inflated and styled once. Recycled rows reuse the holder stored in
			// their tag.
			if (convertView == null) {
				holder = new WordRowHolder();

				convertView = inflater.inflate(R.layout.cardlist_item, null);

				holder.wordText = (TextView) convertView.findViewById(R.id.wl_word);
				holder.wordText.setBackgroundColor(Color.WHITE);

				holder.pronounceText = (TextView) convertView.findViewById(R.id.wl_pronounce);
				holder.pronounceText.setBackgroundColor(Color.WHITE);
				holder.pronounceText.setTypeface(typeface);

				holder.meaningText = (TextView) convertView.findViewById(R.id.wl_meaning);
				holder.meaningText.setBackgroundColor(Color.WHITE);

				holder.detailButton = (Button) convertView.findViewById(R.id.wl_detail);
				holder.practiceButton = (Button) convertView.findViewById(R.id.wl_prac);
				holder.readButton = (Button) convertView.findViewById(R.id.wl_read);
				holder.knowButton = (Button) convertView.findViewById(R.id.wl_know);

				convertView.setBackgroundColor(Color.WHITE);
				convertView.setTag(holder);
			} else {
				holder = (WordRowHolder) convertView.getTag();
			}

			// Mode 3 blanks the word and mode 2 blanks the meaning, while mode 1 shows both. The
			// pronunciation appears in every mode and is bracketed only when non-empty: "ab"
			// becomes "[ab]", and "" stays empty.
			holder.wordText.setText((mode == 3) ? "" : (String) items.get(position).get("wl_word"));
			holder.pronounceText
					.setText((((String) items.get(position).get("wl_pronounce")).length() > 0)
							? ("[" + items.get(position).get("wl_pronounce") + "]")
							: "");
			holder.meaningText.setText((mode == 2) ? "" : (String) items.get(position).get("wl_meaning"));

			// Listeners are reassigned on every bind, so a recycled row acts on its current
			// position. The detail button calls lookupWord, practice calls practiseWord, read
			// calls readWord and know calls addToWordBook.
			holder.detailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lookupWord(position);
				}
			});

			holder.practiceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					practiseWord(position);
				}
			});

			holder.readButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					readWord(position);
				}
			});

			holder.knowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					addToWordBook(position);
				}
			});

			return convertView;
		}
	}

	/**
	 * Static and holding the activity only through a WeakReference, so delayed messages in the
	 * queue do not keep the activity reachable. Once the activity is collected, handleMessage
	 * returns without acting.
	 */
	private static class MessageHandler extends Handler {

		WeakReference<CardList> activityRef = null;

		MessageHandler(CardList activity) {
			activityRef = new WeakReference<CardList>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				CardList activity = activityRef.get();
				if (null == activity)
					return;

				switch (msg.what) {
				case MSG_LOAD: // 1
					// The first load happens here, 500 ms after onCreate, and the banner request
					// follows 1 s later.
					activity.loadPage();
					activity.refreshList();
					activity.handler.sendEmptyMessageDelayed(CardList.MSG_AD, 1000);
					break;

				case MSG_AD: // 2
					com.evdario.ads.Navigator.showBanner(activity, activity.adLayout);
					// Starts the reward timer, so the first reward ad is posted 360 s after the
					// banner.
					activity.handler.sendEmptyMessageDelayed(CardList.MSG_REWARD_AD, 360 * 1000);
					break;

				case CardList.MSG_REWARD_AD: // 6
					// post queues rewardAdTask on this handler's thread to run right away.
					activity.handler.post(activity.rewardAdTask);
					// Re-arms itself, so the chain runs until onDestroy clears the queue. With
					// AdManager.weight 40 the gap is (360+40)*1000 = 400000 ms.
					activity.handler.sendEmptyMessageDelayed(CardList.MSG_REWARD_AD,
							(360 + com.evdario.ads.AdManager.weight) * 1000); // 重复
					break;

				default:
					break;
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Lets the user jump to a typed page. Example with pageCount 501: "12" loads page 12, "600" or
	 * "0" shows msg_inputnum1, and "abc" makes parseInt throw so msg_inputnum2 is shown. The
	 * dialog is dismissed in every case.
	 */
	private void showPageDialog() {
		final EditText editText = new EditText(this);
		editText.setText(this.page + "");
		// The number input type only limits the keyboard, and the catch around parseInt still
		// handles bad text.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);

		AlertDialog myDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon_page)
				.setTitle("页码从1到" + this.pageCount + ":")
				.setMessage("每页20个单词卡牌，顺序与万词牌顺序一致。")
				.setView(editText)
				.setPositiveButton(R.string.str_read, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							int newPage =  Integer.parseInt(editText.getText().toString().trim());
							if ((newPage > 0) && (newPage <= pageCount)) {
								page = newPage;
								pageText.setText("第" + page + "页，共" + pageCount + "页单词卡牌");
								loadPage();
								refreshList();
							} else {
								com.evdario.ads.Navigator.showMessageRes(CardList.this, R.string.msg_hint,
										R.string.msg_inputnum1);
							}
						} catch (Exception e) {
							com.evdario.ads.Navigator.showMessageRes(CardList.this, R.string.msg_hint,
									R.string.msg_inputnum2);
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.create();
		myDialog.show();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt each time it is about to show, so items do not pile up
		// across openings.
		menu.clear();
		menu.add(0, 5, 1, R.string.go_page).setIcon(R.drawable.icon_page);
		menu.add(0, 6, 2, R.string.str_searchword).setIcon(R.drawable.icon_word);
		menu.add(0, 9, 3, R.string.app_screen).setIcon(R.drawable.icon_s);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids match those added in onPrepareOptionsMenu: 5 opens the page dialog, 6 word search
		// and 9 the orientation toggle. Any other id opens showAbout.
		if (item.getItemId() == 5) {
			showPageDialog();
		} else if (item.getItemId() == 6) {
			com.evdario.ads.Navigator.showSearchWord(CardList.this, "");
		} else if (item.getItemId() == 9) {
			toggleOrientation();
		} else {
			com.evdario.ads.Navigator.showAbout(this);
		}

		return super.onOptionsItemSelected(item);
	}

}

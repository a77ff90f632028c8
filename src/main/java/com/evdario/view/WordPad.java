/*
 * Shows a word list one page of 20 at a time, switching between two sets (learned or not learned)
 * and three display modes. loadPage counts the words, works out pageCount, clamps page, fetches
 * that page into items as maps, and then installs a new adapter. refreshView then notifies the
 * adapter and rewrites the status line, so every action changes page or showLearned first, then
 * calls loadPage, then refreshView. The buttons in each row pass their position to actions that
 * read the word from items. A handler message sent two seconds after creation shows an
 * interstitial, and onDestroy removes it.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.ads.WebBridge;
import com.evdario.bean.Word;
import com.evdario.bean.WordEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.uubook.spoken8000.R;

public class WordPad extends Activity {

	private ListView wordList;
	private TextView statusText;
	private Button wordButton, meanButton, bothButton;
	private Typeface typeface;

	private WordAdapter adapter;
	/**
	 * One map per word on the current page, with keys wl_word, wl_pronounce and wl_meaning,
	 * rebuilt by each loadPage and read by the adapter.
	 */
	private List<Map<String, Object>> items;
	private boolean showLearned = false;
	/**
	 * page is 1-based. pageCount is 0 when the set is empty, and then loadPage leaves page at 0.
	 */
	private int page = 1, pageCount = 0;
	/**
	 * Display mode used by getView: 1 shows everything, 2 blanks the meaning, and 3 blanks the
	 * word.
	 */
	private byte mode = 1;
	/**
	 * The handler keeps only a weak reference to this activity.
	 */
	private PageHandler handler = new PageHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Navigator.fullScreen) {
			// 全屏显示模式
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.wordpad);
		ActivityHelper.register(this);

		// The typeface is applied only to the pronunciation text of each row.
		typeface = Typeface.createFromAsset(getAssets(), "segoeui.ttf");
		statusText = (TextView) findViewById(R.id.wordpadTextView);
		((Button) findViewById(R.id.wordpadMenuBtn))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openOptionsMenu();
					}
				});
		((Button) findViewById(R.id.wordpadExit))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Navigator.openHouse(WordPad.this, WordPad.this);
					}
				});

		bothButton = (Button) findViewById(R.id.wordpadBothBtn);
		bothButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each mode button marks itself with its "1" drawable and the other two with their
				// "2" drawables, then redraws the rows with the new mode.
				mode = 1;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth1);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton.setBackgroundResource(R.drawable.btn_worden2);
				refreshView();
			}
		});
		meanButton = (Button) findViewById(R.id.wordpadMeanBtn);
		meanButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 2;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean1);
				wordButton.setBackgroundResource(R.drawable.btn_worden2);
				refreshView();
			}
		});
		wordButton = (Button) findViewById(R.id.wordpadWordBtn);
		wordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 3;
				bothButton.setBackgroundResource(R.drawable.btn_wordboth2);
				meanButton.setBackgroundResource(R.drawable.btn_wordmean2);
				wordButton.setBackgroundResource(R.drawable.btn_worden1);
				refreshView();
			}
		});

		((Button) findViewById(R.id.wordpadNextBtn))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						nextPage();
					}
				});
		((Button) findViewById(R.id.wordpadPrevBtn))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						prevPage();
					}
				});

		wordList = (ListView) findViewById(R.id.wordpadListView);
		wordList.setBackgroundColor(Color.WHITE);
		wordList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				WordViewHolder holder = (WordViewHolder) view.getTag();
			}
		});

		// loadPage must run first, because refreshView calls notifyDataSetChanged on the adapter
		// that loadPage creates.
		loadPage(showLearned);
		refreshView();

		// Message 1 is handled by PageHandler after 2000 ms.
		handler.sendEmptyMessageDelayed(1, 2000);
	}

	@Override
	protected void onDestroy() {
		try {
			// Removes the pending delayed message so it cannot fire once the activity is gone.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Navigator.openHouse(this, this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 捕捉横竖屏切换
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 切换显示内容
	 */
	private void toggleLearned() {
		showLearned = !showLearned;
		// Switching sets always starts again at page 1.
		page = 1;
		loadPage(showLearned);
		refreshView();
	}

	/**
	 * 显示下一页内容
	 */
	private void nextPage() {
		page++;
		// Wraps around: with 3 pages, going forward from page 3 gives 4, which becomes 1. With 0
		// pages the value becomes 1, and loadPage then clamps it to 0.
		if (page > pageCount) {
			page = 1;
		}
		loadPage(showLearned);
		refreshView();
	}

	/**
	 * 显示上一页内容
	 */
	private void prevPage() {
		page--;
		// Wraps backward: from page 1 the value becomes 0 and then pageCount.
		if (page < 1) {
			page = pageCount;
		}
		loadPage(showLearned);
		refreshView();
	}

	/**
	 * 切换单词的已会/不会标记
	 */
	private void toggleMark(int position) {
		String word = Navigator.nullToDefault(
				(String) items.get(position).get("wl_word"), "");
		if (BookStore.getWord(this, word) != null) {
			// Sets learned to the opposite of the set being viewed, so the word moves to the other
			// set and disappears from this page on reload. A word that BookStore does not find is
			// left alone, but the page is still reloaded.
			BookStore.setWordLearned(this, word, !showLearned);
		}
		loadPage(showLearned);
		refreshView();
		// The message is chosen from the set being viewed, not from what setWordLearned returned.
		if (showLearned) {
			Navigator.showInfo(
					this,
					getResources().getString(R.string.msg_hint), "“" + word
							+ "”已经加入生词本。");
		} else {
			Navigator.showInfo(
					this,
					getResources().getString(R.string.msg_hint), "“" + word
							+ "”已经在生词本中标记为学会。");
		}
	}

	/**
	 * 单词查询
	 * 
	 * @param position
	 */
	private void showDetailDialog(int position) {
		String word = Navigator.nullToDefault(
				(String) items.get(position).get("wl_word"), "");
		WordDetailDialog wordDialog = new WordDetailDialog(this, word);
		wordDialog.show();
	}

	/**
	 * 单词发音
	 * 
	 * @param position
	 */
	private void lookupWord(int position) {
		// Stops with a hint when there is no network, before the word is read.
		if (!NetUtil.isNetworkAvailable(this)) {
			Navigator.showMessageRes(this, R.string.msg_hint,
					R.string.msg_notconnect);
			return;
		}
		String word = Navigator.nullToDefault(
				(String) items.get(position).get("wl_word"), "");
		WebBridge.showWordDetail(this, word);
	}

	/**
	 * 加入单词书签，进入单词卡
	 * 
	 * @param position
	 */
	private void openPractice(int position) {
		String word = Navigator.nullToDefault(
				(String) items.get(position).get("wl_word"), "");
		String phonetic = Navigator.nullToDefault(
				(String) items.get(position).get("wl_pronounce"), "");
		String meaning = Navigator.nullToDefault(
				(String) items.get(position).get("wl_meaning"), "");
		// Fills a WordEntry with id = word, U1 = pronunciation and U2 = meaning. loadPage stored
		// the Word's U2 as wl_pronounce and its U1 as wl_meaning, so the two fields swap places
		// between the two types.
		WordEntry entry = new WordEntry();
		entry.setId(word);
		entry.setU1(phonetic);
		entry.setU2(meaning);
		Navigator.showCardPractice(this, entry, null);
	}

	/**
	 * 显示单词笔记
	 * 
	 * @param position
	 */
	private void showWordInfo(int position) {
		String word = Navigator.nullToDefault(
				(String) items.get(position).get("wl_word"), "");
		String phonetic = Navigator.nullToDefault(
				(String) items.get(position).get("wl_pronounce"), "");
		String meaning = Navigator.nullToDefault(
				(String) items.get(position).get("wl_meaning"), "");
		Navigator.showOralPractice(this, word, meaning, phonetic, null);
	}

	/**
	 * 当选择的条目和页码变化以后刷新显示
	 * 
	 */
	private void refreshView() {
		adapter.notifyDataSetChanged();
		// For example, "第2页，共5页" shows page 2 of 5. With an empty set it shows page 0 of 0.
		statusText.setText((showLearned ? "已会单词：" : "不会单词：") + "第" + page
				+ "页，共" + pageCount + "页");
	}

	/**
	 * 读取生词
	 * 
	 */
	private void loadPage(boolean learned) {
		try {
			// Counts with code 1 for the learned set and 2 for the other set.
			int total = BookStore.countWords(this, learned ? 1 : 2);
			// 每页20条
			if (total % 20 > 0) {
				pageCount = total / 20 + 1;
			} else {
				pageCount = total / 20;
			}
			// The lower bound is checked first, so with pageCount 0 the page ends at 0, not 1.
			if (page < 1) {
				page = 1;
			}
			if (page > pageCount) {
				page = pageCount;
			}
			int listType = 0;
			// Picks list type 0 or 1 by set, or 2 or 3 by set when Navigator.isTodayVideoShown is
			// true.
			if (Navigator.isTodayVideoShown(this)) {
				listType = learned ? 3 : 2;
			} else {
				listType = learned ? 1 : 0;
			}
			ArrayList<Word> words = BookStore.listWords(this, page, 20, listType);

			// items is replaced with a new list, and a null result leaves it empty.
			items = new ArrayList<Map<String, Object>>();
			if (words != null) {
				for (Word entry : words) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("wl_word", entry.getId());
					map.put("wl_pronounce", entry.getU2());
					map.put("wl_meaning", entry.getU1());
					items.add(map);
				}
			}
		} catch (Exception e) {
		}
		// A new adapter is set instead of notifying the old one, so every row is inflated again
		// and picks up the knowButton drawable for the current set.
		adapter = new WordAdapter(this);
		wordList.setAdapter(adapter);
	}

	/**
	 * 页码输入框
	 */
	private void showPageDialog() {
		final EditText input = new EditText(this);
		input.setText("" + page);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(this).setIcon(R.drawable.icon_page)
				.setTitle("页码从1到" + pageCount + ":").setView(input)
				.setPositiveButton(R.string.str_read,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									int num = Integer.parseInt(input.getText().toString().trim());
									// Only 1 to pageCount is accepted. Text that is not a number
									// throws and shows msg_inputnum2 instead. The dialog is
									// dismissed in every case.
									if (num > 0 && num <= pageCount) {
										page = num;
										loadPage(showLearned);
										refreshView();
									} else {
										Navigator.showMessageRes(WordPad.this,
												R.string.msg_hint, R.string.msg_inputnum1);
									}
								} catch (Exception e) {
									Navigator.showMessageRes(WordPad.this,
											R.string.msg_hint, R.string.msg_inputnum2);
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * 根据当前显示内容创建选项菜单
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so the label of item 1 follows the current set.
		menu.clear();
		menu.add(
				0,
				1,
				0,
				showLearned ? R.string.go_wordno
						: R.string.go_wordyes).setIcon(R.drawable.revert);

		menu.add(0, 5, 3, R.string.go_page).setIcon(R.drawable.icon_page);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 1 switches the set, id 5 asks for a page number, and any other id opens the chapter
		// word list.
		if (item.getItemId() == 1) {
			toggleLearned();
		} else if (item.getItemId() == 5) {
			showPageDialog();
		} else {
			Navigator.openChapterWordList(this);
		}

		return super.onOptionsItemSelected(item);
	}

	private class WordAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public WordAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * 响应单个条目的显示
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View rootView = null;
			WordViewHolder holder = null;

			if (convertView == null) {
				holder = new WordViewHolder();

				rootView = inflater.inflate(R.layout.wordpad_item, null);

				holder.word = (TextView) rootView.findViewById(R.id.wl_word);
				holder.word.setBackgroundColor(Color.WHITE);
				holder.pronounce = (TextView) rootView
						.findViewById(R.id.wl_pronounce);
				holder.pronounce.setBackgroundColor(Color.WHITE);
				holder.pronounce.setTypeface(typeface);
				holder.meaning = (TextView) rootView
						.findViewById(R.id.wl_meaning);
				holder.meaning.setBackgroundColor(Color.WHITE);

				holder.detailButton = (Button) rootView
						.findViewById(R.id.wl_detail);
				holder.readButton = (Button) rootView.findViewById(R.id.wl_Read);
				holder.practiceButton = (Button) rootView
						.findViewById(R.id.wl_prac);
				holder.knowButton = (Button) rootView.findViewById(R.id.wl_know);
				holder.setupButton = (Button) rootView
						.findViewById(R.id.wl_setup);

				rootView.setBackgroundColor(Color.WHITE);
				rootView.setTag(holder);
				// The knowButton drawable is set only when a row is inflated. loadPage installs a
				// new adapter after each change of set, so the drawable matches the set shown.
				if (showLearned) {
					holder.knowButton.setBackgroundResource(R.drawable.add);
				} else {
					holder.knowButton.setBackgroundResource(R.drawable.accept);
				}
			} else {
				rootView = convertView;
				holder = (WordViewHolder) rootView.getTag();
			}
			// Mode 3 blanks the word text, and any other mode shows it.
			holder.word
					.setText(mode == 3 ? "" : (String) itemAt(position)
							.get("wl_word"));
			// A non-empty pronunciation is wrapped in brackets, so "abc" becomes "[abc]". An empty
			// one shows nothing.
			holder.pronounce
					.setText(((String) itemAt(position)
							.get("wl_pronounce")).length()>0 ? ("[" + itemAt(
							position).get("wl_pronounce")) + "]" : "");
			holder.meaning
					.setText(mode == 2 ? "" : (String) itemAt(position)
							.get("wl_meaning"));
			// Listeners are set again on each bind, so a recycled row acts on the position it now
			// shows.
			holder.detailButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					lookupWord(position);
				}
			});
			holder.practiceButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openPractice(position);
				}
			});
			holder.readButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showWordInfo(position);
				}
			});
			holder.knowButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleMark(position);
				}
			});
			holder.setupButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDetailDialog(position);
				}
			});
			holder.word.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDetailDialog(position);
				}
			});
			holder.meaning.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDetailDialog(position);
				}
			});
			return rootView;
		}

		protected Map<String, Object> itemAt(int position) {
			return items.get(position);
		}

	}

	private final class WordViewHolder {
		public TextView word;
		public TextView meaning;
		public TextView pronounce;
		public Button detailButton, readButton, practiceButton, setupButton,
				knowButton;
	}

	/**
	 * Static, with a weak reference, so a queued message does not keep the activity alive. If the
	 * activity has been collected, the message is ignored.
	 */
	private static class PageHandler extends Handler {
		WeakReference<WordPad> wordPadRef = null;

		PageHandler(WordPad wordPad) {
			wordPadRef = new WeakReference<WordPad>(wordPad);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				WordPad wordPad = wordPadRef.get();
				if (wordPad == null) {
					return;
				}
				// Only message 1 is acted on, and any other value does nothing.
				switch (msg.what) {
				case 1:
					Navigator.showInterstitial(wordPad, Navigator.currentBookId);
					break;
				}
			} catch (Exception e) {
			}
		}
	}

}

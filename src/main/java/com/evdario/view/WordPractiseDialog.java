/*
 * A timed spelling drill runs inside a full-screen dialog. Each round takes a word, either the
 * preset one or a random card from the chosen zone that is not yet on today's list, shows its
 * pronunciation and meaning, and deals 16 letter tiles made from the word plus random filler.
 * Submit posts message 100 to PractiseHandler, which chains a paced lead-in (messages 1 to 6) and
 * then a one-second tick (message 7) until time runs out or a second submit (message 200) ends the
 * round early; both paths end in checkAnswer, which grades the typed text and records it through
 * BookStore. Each tile tap appends to typedAnswer, empties the tile, refills on every fourth tap
 * and pushes a snapshot of the 16 slots, so undo can restore the previous board. The read button
 * resolves the word's MP3 on a worker thread and returns control to the handler by message,
 * sharing audioPath with it.
 */
package com.evdario.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookStore;
import com.evdario.ads.BookWordService;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.ads.ResourceResolver;
import com.evdario.ads.FileUtil;
import com.evdario.bean.HistoryRecord;
import com.evdario.bean.Word;
import com.evdario.bean.WordEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.uubook.spoken8000.R;

public class WordPractiseDialog extends Dialog
{
	/**
	 * Submit starts a round only at 0 and ends one early only at 1; at 2, set while a round is
	 * prepared or graded, a submit press only clears the hint.
	 */
	private int stage = 0; // 0:idle 1:timing 2:busy
	private Context context;
	
	private TextView pronounceView;
	private TextView meaningView;
	private TextView timerView;
	private TextView hintView;
	private TextView blanksView;
	private ImageButton readButton;
	private ImageButton undoButton;
	private Button submitButton;
	
	/**
	 * Thirty tile symbols, parallel to letterImages: a symbol's index here picks its drawable, and
	 * any character not found falls back to index 0.
	 */
	private String letterPool[] = {"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z","\'"," ","-","."};
	private int letterImages[] = {R.drawable.worda,R.drawable.wordb,R.drawable.wordc,R.drawable.wordd,R.drawable.worde,R.drawable.wordf,R.drawable.wordg,R.drawable.wordh,R.drawable.wordi,
			R.drawable.wordj,R.drawable.wordk,R.drawable.wordl,R.drawable.wordm,R.drawable.wordn,R.drawable.wordo,R.drawable.wordp,R.drawable.wordq,R.drawable.wordr,R.drawable.words,
			R.drawable.wordt,R.drawable.wordu,R.drawable.wordv,R.drawable.wordw,R.drawable.wordx,R.drawable.wordy,R.drawable.wordz,
			R.drawable.wordacc,R.drawable.wordblank,R.drawable.worddash,R.drawable.worddot};
	private Button word0Button;private Button word1Button;private Button word2Button;private Button word3Button;private Button word4Button;private Button word5Button;
	private Button word6Button;private Button word7Button;private Button word8Button;private Button word9Button;private Button word10Button;private Button word11Button;
	private Button word12Button;private Button word13Button;private Button word14Button;private Button word15Button;
	private Button wordButtons[];
	
	private Typeface typeface;
	/**
	 * Taps made in the current round; it sets the number of blanks, triggers the refill every
	 * fourth tap and guards undo.
	 */
	private int filledCount;
	/**
	 * The 16 symbols now on the board, index-aligned with wordButtons; an empty string marks a
	 * tile already used.
	 */
	private String[] slots;
	/**
	 * Board snapshots: one when a round starts and one after each tap; undo drops the last one and
	 * restores the one before it.
	 */
	private List<String[]> history;
	/**
	 * Symbols tapped so far, with a dot tile expanded to match the word's ellipsis.
	 */
	private String typedAnswer;
	
	private WordEntry currentWord;
	/**
	 * When set, every round uses this word, the zone button is disabled and the first round starts
	 * by itself.
	 */
	private WordEntry presetWord = null;
	/**
	 * audioPath is written by the read button's worker thread and read by message 16 on the
	 * handler's thread.
	 */
	private String audioUrl=null,audioPath;
	/**
	 * 0 means pickRandomWord must derive the pool size from the stored zone again.
	 */
	private int wordPoolSize = 0;
	/**
	 * 100 before any round, so taps and grading are refused; message 6 sets the round's seconds,
	 * and it ends at 0 on timeout or at -100 after an early submit, which keeps taps blocked until
	 * the next message 6.
	 */
	private int countdown = 100;
	/**
	 * 1-based zone picked in the setup dialog and stored as PREF_WORDPRACTISE.
	 */
	private int zoneIndex = 1;

	/**
	 * Only keeps the word and audio URL; the style depends on Navigator.getSdkVersion() being
	 * above 6, and the window is sized to fill the screen.
	 */
	public WordPractiseDialog(Context context,WordEntry word,String url) {
		super(context, Navigator.getSdkVersion() > 6 ? me.uubook.spoken8000.R.style.dialog1 : me.uubook.spoken8000.R.style.dialog0);
		this.context = context;
		presetWord = word;
		audioUrl = url;
		
		typedAnswer = "";
		audioPath = null;
		if(Navigator.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
		  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(Navigator.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Both layouts must declare every view id looked up below.
		if(Navigator.isPortrait(context)) {
			setContentView(R.layout.word_practise);
		} else {
			setContentView(R.layout.word_practise_l);
		}
		
		pronounceView = (TextView)findViewById(R.id.pronounceTV);
		meaningView = (TextView)findViewById(R.id.meaningTV);
		timerView = (TextView)findViewById(R.id.timerTV);
		hintView = (TextView)findViewById(R.id.uuhintTV);
		blanksView = (TextView)findViewById(R.id.uuwordTV);
		typeface = Typeface.createFromAsset(context.getAssets(), "segoeui.ttf");
		pronounceView.setTypeface(typeface);
		
		// Layout ids count from 1 and tile indices from 0, so word1Btn is tile 0 and word16Btn is
		// tile 15.
		word0Button = (Button)findViewById(R.id.word1Btn);
		word0Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(0);
			}
        });
		word1Button = (Button)findViewById(R.id.word2Btn);
		word1Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(1);
			}
        });
		word2Button = (Button)findViewById(R.id.word3Btn);
		word2Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(2);
			}
        });
		word3Button = (Button)findViewById(R.id.word4Btn);
		word3Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(3);
			}
        });
		word4Button = (Button)findViewById(R.id.word5Btn);
		word4Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(4);
			}
        });
		word5Button = (Button)findViewById(R.id.word6Btn);
		word5Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(5);
			}
        });
		word6Button = (Button)findViewById(R.id.word7Btn);
		word6Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(6);
			}
        });
		word7Button = (Button)findViewById(R.id.word8Btn);
		word7Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(7);
			}
        });
		word8Button = (Button)findViewById(R.id.word9Btn);
		word8Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(8);
			}
        });
		word9Button = (Button)findViewById(R.id.word10Btn);
		word9Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(9);
			}
        });
		word10Button = (Button)findViewById(R.id.word11Btn);
		word10Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(10);
			}
        });
		word11Button = (Button)findViewById(R.id.word12Btn);
		word11Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(11);
			}
        });
		word12Button = (Button)findViewById(R.id.word13Btn);
		word12Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(12);
			}
        });
		word13Button = (Button)findViewById(R.id.word14Btn);
		word13Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(13);
			}
        });
		word14Button = (Button)findViewById(R.id.word15Btn);
		word14Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(14);
			}
        });
		word15Button = (Button)findViewById(R.id.word16Btn);
		word15Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onWordButtonClicked(15);
			}
        });
		readButton = (ImageButton)findViewById(R.id.wordReadIbtn);
		readButton.setVisibility(View.VISIBLE);
		readButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				try {
					// A press while audio is playing stops it instead of starting another lookup.
					if(AudioPlayer.getInstance().isPlaying()) {
						AudioPlayer.getInstance().reset();
						readButton.setImageResource(R.drawable.read1);
						return;
					}
					hintView.setText("正在下载MP3文件。。。");
					// Lookup may touch the network, so it runs off the main thread and reports
					// every outcome to the handler by message code without touching views.
					new Thread() {
						  public void run() {
							  String id = null;
							  // The preset word wins over the current one; before any round has
							  // chosen a word there is nothing to play.
							  if(presetWord != null) id = presetWord.getId().trim();
							  else if(currentWord != null) id = currentWord.getId().trim(); else return;
							  if(FileUtil.wordAudioExists(id)) {
								  audioPath = FileUtil.wordAudioFilePath(id);
								  handler.sendEmptyMessage(16);
							  } else {
								  String path = audioUrl;
								  // Only http and https URLs are checked; with no network the
								  // lookup fails, while an unreachable URL falls back to the
								  // record lookup below.
								  if(audioUrl != null && (audioUrl.startsWith("http://") || audioUrl.startsWith("https://"))) {
								  	if(NetUtil.isNetworkAvailable(context) == false) {
									  handler.sendEmptyMessage(12);
									  return;
									  }
								  	if(NetUtil.isReachable(audioUrl) == false) path = null;
								  } 
								  if(path == null) {
								  	// The first fetched record's U5 value becomes the path.
								  	ArrayList<HistoryRecord> records = NetUtil.fetchWordRecords(context,id);
								  	if(records == null || records.size() < 1) {
										  handler.sendEmptyMessage(15);
										  return;
									  }
								  	path = records.get(0).getU5();
								  }
								  // Paths shorter than five characters count as missing, the same
								  // limit playAudio applies.
								  if(path == null || path.length() < 5) {
									  handler.sendEmptyMessage(15);
									  return;
								  }
								  // resolveResource signals failure with ERRO_ strings; each maps
								  // to its own toast message, and only a usable path reaches
								  // message 16.
								  audioPath = ResourceResolver.resolveResource(context,id,path,Navigator.currentBookId);
								  if(audioPath == null || audioPath.equals("ERRO_NETWORK")) {
									  handler.sendEmptyMessage(12);
									  return;
								  }
								  if(audioPath.equals("ERRO_PARAM")) {
									  handler.sendEmptyMessage(11);
									  return;
								  }
								  if(audioPath.equals("ERRO_FILE_NONE")) {
									  handler.sendEmptyMessage(13);
									  return;
								  }
								  if(audioPath.equals("ERRO_EXCEPTION")) {
									  handler.sendEmptyMessage(14);
									  return;
								  }
								  
								  handler.sendEmptyMessage(16);
							  }
							}
						}.start();
				}catch(Exception e) {}
			}
        });
		Button button = (Button)findViewById(R.id.wordQuitBtn);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(AudioPlayer.getInstance().isPlaying()) {
					AudioPlayer.getInstance().reset();
				}
				WordPractiseDialog.this.dismiss();
			}
        });
		button = (Button)findViewById(R.id.wordSetupBtn);
		// A preset word fixes the practice word, so the zone cannot be changed.
		if(presetWord == null) button.setEnabled(true);
		else button.setEnabled(false);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				String zones[] = new String[]{"四级单词词组","六级雅思托福研究生单词词组","GRE单词词组"};
				// The stored zone is 1-based while the list is 0-based; a missing or unparsable
				// value defaults to 1, which preselects item 0.
				int selection = Navigator.parseIntOr(BookStore.getKeyValue(context, "PREF_WORDPRACTISE"),1) - 1;
				zoneIndex = selection + 1;
				new AlertDialog.Builder(context).setIcon(R.drawable.icon_word).setTitle(R.string.msg_selectzone)
				.setSingleChoiceItems(zones, selection, new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int whichButton) {
		        	  // If no item is tapped, the positive button stores the preselected zone.
		        	  zoneIndex = whichButton + 1;
		          }
		      })
		      .setPositiveButton(R.string.str_update, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	BookStore.putKeyValue(context, "PREF_WORDPRACTISE", zoneIndex+"");
		        	// Zeroing the pool size makes the next pickRandomWord read the new zone.
		        	wordPoolSize = 0;
		        	Navigator.showMessageRes(context,R.string.msg_hint,R.string.msg_selectzonedone);
		        	dialog.dismiss();
		        }
		      })
		      .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	dialog.dismiss();
		        }
		      }).create().show();
			}
        });
		button = (Button)findViewById(R.id.wordHintBtn);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
			}
        });

		
		undoButton = (ImageButton)findViewById(R.id.wordUndoIbtn);
		undoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				undoLetter();
			}
        });
		
		submitButton = (Button)findViewById(R.id.wordSumbitBtn);
		submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				hintView.setText("");
				BookStore.resetDailyCounters(context);
				// stage 0 starts a round (100) and stage 1 ends the running one early (200).
				if(stage == 0) handler.sendEmptyMessage(100);
				else if(stage == 1) handler.sendEmptyMessage(200);
			}
        });
		// Sixteen tile slots; the button array below keeps the same index order.
		slots = new String[16];
		history = new ArrayList<String[]>();
		wordButtons = new Button[16];
		wordButtons[0] = word0Button;wordButtons[1] = word1Button;	wordButtons[2] = word2Button;
		wordButtons[3] = word3Button;wordButtons[4] = word4Button;	wordButtons[5] = word5Button;
		wordButtons[6] = word6Button;wordButtons[7] = word7Button;	wordButtons[8] = word8Button;
		wordButtons[9] = word9Button;wordButtons[10] = word10Button;wordButtons[11] = word11Button;
		wordButtons[12] = word12Button;wordButtons[13] = word13Button;wordButtons[14] = word14Button;
		wordButtons[15] = word15Button;
		if(presetWord != null) {
			hintView.setText("");
			// A preset word starts a round after 200 ms, without pressing submit.
			handler.sendEmptyMessageDelayed(100,200);	
		}
	}

	@Override
	protected void onStop() {
		try {
			// Removing every pending message stops the tick chain and any queued round, so nothing
			// updates the views after the dialog stops.
			handler.removeCallbacksAndMessages(null);
		}catch(Exception e) {}
		super.onStop();
	}
	
	private void checkAnswer() {
		// Above 99 means no round has run yet, so there is nothing to grade.
		if(countdown > 99) return;
		int errors = 0;
		stage = 2;
		// Both sides are lowercased and each run of dots becomes one space; longer runs are
		// replaced first, so 'wait...' becomes 'wait ' and not three spaces. A typed 'wait.' was
		// already expanded to 'wait...', so it matches.
		if(Navigator.replaceAll(Navigator.replaceAll(Navigator.replaceAll(currentWord.getId().toLowerCase(),"...", " "),"..", " "),".", " ")
				.equals(Navigator.replaceAll(Navigator.replaceAll(Navigator.replaceAll(typedAnswer.toLowerCase(),"...", " "),"..", " "),".", " "))){
			hintView.setText("回答正确！\n重新开始练习吧。");
		}
		else {
			hintView.setText("回答错误！！！答案："+currentWord.getId()+"\n重新开始练习吧。");
			errors = 1;
		}
		timerView.setText("");
		submitButton.setText(R.string.str_wordpractise);
		try {
			// The saved Word swaps U1 and U2 relative to the entry; a miss stores U4 false and U6
			// 1, a hit stores U5 1.
			Word word = new Word();
			word.setId(currentWord.getId());
			word.setU1(currentWord.getU2());
			word.setU2(currentWord.getU1());
			if(errors != 0){
				word.setU4(false);
				word.setU6(1);
			} else{
				word.setU5(1);
			}
			BookStore.saveWord(context, word);
			// The entry's U9 value is added to today's list, which pickRandomWord checks to skip
			// words; the list defaults to '0' when absent.
			BookStore.putKeyValue(context, "PREF_TODAYWORDS", Navigator.addItem(""+currentWord.getU9(), Navigator.nullToDefault(BookStore.getKeyValue(context, "PREF_TODAYWORDS"), "0")));
		}catch(Exception e) {}
		// Back to idle so the next submit starts a new round.
		stage = 0;
	}
	/**
	 * One '_ ' per character of the id after '...' and '..' collapse to one dot, since one tile
	 * types the whole ellipsis: 'go...' becomes 'go.', three blanks.
	 */
	private void showBlanks() {
		String text = "";
		typedAnswer = "";
		filledCount = 0;
		int length = Navigator.replaceAll(Navigator.replaceAll(currentWord.getId().toLowerCase(),"...", "."),"..", ".").length();
		for(int i=0;i<length;i++)
			text += "_ ";
		blanksView.setText(text);
	}
	/**
	 * A letter's position in letterPool picks its drawable, with unknown characters shown as index
	 * 0; an empty slot shows the blank tile.
	 */
	private void refreshLetterButtons() {
		for(int i=0;i<slots.length;i++) {
			if(!"".equals(slots[i])) {
				int h = 0;
				for(h=0;h<letterPool.length;h++) {
					if(letterPool[h].equals(slots[i])) break;
				}
				if(h >= letterPool.length) h = 0;
				wordButtons[i].setBackgroundResource(letterImages[h]);
			}else wordButtons[i].setBackgroundResource(R.drawable.btnb);
		}
	}
	private void onWordButtonClicked(int index) {
		// Ignored before a round's timer starts (100), after it ends (0 or -100) and on a used
		// tile.
		if(countdown > 99 || countdown < 1 || "".equals(slots[index])) return;
		typedAnswer += slots[index];
		if(slots[index].equals(".")) { // a single dot tile stands for an ellipsis in the word
			// '...' is checked before '..' because an id with three dots also contains two; only
			// an ellipsis after the first character counts.
			if(currentWord.getId().indexOf("...")>0) {
				typedAnswer += "..";
			} else if(currentWord.getId().indexOf("..")>0) {
				typedAnswer += ".";
			}
		}
		String text = typedAnswer;
		// Blanks left are the collapsed length minus taps: 'ap' typed for 'apple' shows 'ap_ _ _
		// '.
		int length = Navigator.replaceAll(Navigator.replaceAll(currentWord.getId().toLowerCase(),"...", "."),"..", ".").length();
		filledCount += 1;
		for(int i=0;i<(length-filledCount);i++)
			text += "_ ";
		blanksView.setText(text);
		
		// The tile is emptied before fillLetters so the refill treats it as free; the snapshot is
		// taken after the refill, so undoing the next tap returns to exactly this board.
		slots[index] = "";
		wordButtons[index].setBackgroundResource(R.drawable.btnb);
		fillLetters();
		history.add(slots.clone());
	}
	private void undoLetter() {
		// At least one tap must exist, so after the pop below history still holds this round's
		// starting snapshot.
		if(filledCount < 1) return;
		// delete last char
		String text=typedAnswer;
		// A trailing dot stands for the ellipsis the tile was expanded to, so three or two
		// characters go to match the id, else one: 'wait...' becomes 'wait'.
		if(text.charAt(text.length()-1) == '.') {
			if(currentWord.getId().indexOf("...")>0) {
				text = typedAnswer.substring(0,typedAnswer.length()-3);
			} else if(currentWord.getId().indexOf("..")>0) {
				text = typedAnswer.substring(0,typedAnswer.length()-2);
			} else {
				text = typedAnswer.substring(0,typedAnswer.length()-1);
			}
		} else {
			text = typedAnswer.substring(0,typedAnswer.length()-1);
		}
		typedAnswer = text;
		// refresh blanks
		int length = Navigator.replaceAll(Navigator.replaceAll(currentWord.getId().toLowerCase(),"...", "."),"..", ".").length();
		filledCount -= 1;
		for(int i=0;i<(length-filledCount);i++)
			text += "_ ";
		blanksView.setText(text);
		// Dropping the latest snapshot and copying the one before puts the used tile back and
		// reverts any refill that tap caused.
		history.remove(history.size()-1);
		slots = history.get(history.size()-1).clone();
		refreshLetterButtons();
	}
	private WordEntry pickRandomWord() {
		if(presetWord != null) return presetWord;
		// Computed from the stored zone on the first round and again after a zone change.
		if(wordPoolSize == 0) {
			// A missing or unparsable zone leaves 1; zone 1 gives 4023 ids, 2 gives 6708, any
			// other value 9684.
			int selection = 1;
			try {
				selection = Integer.parseInt(BookStore.getKeyValue(this.context, "PREF_WORDPRACTISE"));
			} catch(Exception e) {}
			if(selection == 1) wordPoolSize = 4023;
			else wordPoolSize = selection==2?6708:9684;
		}
		// Ids run from 1 to wordPoolSize; the re-roll loop below ends only while some id in that
		// range is missing from today's list.
		int wordId = 1+(int)((double)wordPoolSize * Math.random());
		// Daily counters are reset before today's list is read, as the submit button also does.
		BookStore.resetDailyCounters(this.context);
		String wordState = Navigator.nullToDefault(BookStore.getKeyValue(this.context, "PREF_TODAYWORDS"), "0");
		// skip words already practised today
		while(Navigator.containsItem("" + wordId, wordState)) {
			wordId = 1+(int)((double)wordPoolSize * Math.random());
		}
		return BookWordService.findWordByCardId(this.context,wordId);
	}
	/**
	 * Builds the first board: the collapsed id, padded with random pool symbols up to 16
	 * characters or cut to its first 16, then dealt out in random order. For 'apple', 5 word
	 * letters and 11 random symbols fill the tiles.
	 */
	private String[] shuffleLetters() {
		String entry = currentWord.getId().toLowerCase();
		entry = Navigator.replaceAll(Navigator.replaceAll(entry,"...", "."),"..", ".");
		String slotString = entry;
		int length = slotString.length();
		String output[] = new String[16];
		int slotId = 0;
		List<String> letters = new ArrayList<String>();
		if(length < 16) for(;length<16;length++) {
			slotString += letterPool[(int) (Math.random() * letterPool.length)];
		}
		for(int i=0;i<16;i++) {
			letters.add(""+slotString.charAt(i));
		}
		// Each pass removes one random remaining symbol, so each of the 16 lands in exactly one
		// output slot.
		while(letters.size() > 0) {
			int idx = (int) (Math.random() * letters.size());
			output[slotId] = letters.get(idx);
			letters.remove(idx);
			slotId += 1;
		}
		return output;
	}
	private void fillLetters() {
		// The caller increments filledCount first, so this fires after taps 4, 8, 12 and so on.
		if(filledCount%4>0) return;
		String entry = currentWord.getId().toLowerCase();
		entry = Navigator.replaceAll(Navigator.replaceAll(entry,"...", "."),"..", ".");
		String slotString = entry;
		int length = slotString.length();
		if(length > 16) {
			// long words: bring in the next letters of the word, padded to four
			slotString = "";
			// Only the first 16 characters were dealt, so each refill adds the next two: block k =
			// taps / 4 takes characters 14+2k to 15+2k, so after tap 4 it takes characters 16 and
			// 17 and after tap 8 characters 18 and 19. Two random symbols pad each pair, and past
			// the end of the id all four are random.
			length = filledCount/4;
			int start = 14 + 2*length;
			int end = 2*length + 16;
			if(end < entry.length()) slotString = entry.substring(start,end);
			else if(start<entry.length()) slotString = entry.substring(start);
			length = slotString.length();
			for(;length<4;length++) {
				slotString += letterPool[(int) (Math.random() * letterPool.length)];
			}
			List<String> newLetters = new ArrayList<String>();
			for(int j=0;j<4;j++) {
				newLetters.add(""+slotString.charAt(j));
			}
			String newSlots[] = new String[4];
			int slotId = 0;
			while(newLetters.size() > 0) {
				int idx = (int) (Math.random() * newLetters.size());
				newSlots[slotId] = newLetters.get(idx);
				newLetters.remove(idx);
				slotId += 1;
			}
			// The four shuffled symbols fill empty tiles in index order, and letterId stops the
			// loop after the fourth.
			int letterId = 0;
			for(int i=0;i<16;i++) {
				if(slots[i].equals("")) {
					int j;
					for(j=0;j<letterPool.length;j++){
						if(letterPool[j].equals(newSlots[letterId])) break;
					}
					// Characters missing from letterPool are stored and drawn as letterPool[0].
					if(j >= letterPool.length) j = 0;
					slots[i] = letterPool[j];
					wordButtons[i].setBackgroundResource(letterImages[j]);
					letterId += 1;
				}
				if(letterId > 3) break;
			}
			return;
		}
		// Short ids dealt all their letters in the first board, so every empty tile just gets a
		// random symbol.
		for(int i=0;i<16;i++) {
			int j = (int) (Math.random() * letterPool.length);
			if(slots[i].equals("")) {
				slots[i] = letterPool[j];
				wordButtons[i].setBackgroundResource(letterImages[j]);
			}
		}
	}
	/**
	 * Ignores null, short or ERRO_ paths; the read icon switches to the playing image only when
	 * the file exists, otherwise back to the idle image, and exceptions are swallowed.
	 */
	private void playAudio(String path) {
		if(path == null || path.length() < 5 || path.startsWith("ERRO_")) return;
		try {
			if(FileUtil.fileExists(path)){
				AudioPlayer.getInstance().setSingleSource(path);
				AudioPlayer.getInstance().playNext();
				readButton.setImageResource(R.drawable.read2);
			} else readButton.setImageResource(R.drawable.read1);
		} catch(Exception e) {
		}
	}
	/**
	 * Created with the dialog, so it is bound to the looper of the constructing thread; all timing
	 * and worker results pass through it.
	 */
	private PractiseHandler handler = new PractiseHandler(this);
	/**
	 * Static with a weak reference, so delayed messages still queued do not keep the dialog
	 * reachable; messages that arrive after it is collected are dropped.
	 */
	private static class PractiseHandler extends Handler {
		WeakReference<WordPractiseDialog> dialogRef = null;
		PractiseHandler(WordPractiseDialog dialog) {
			dialogRef = new WeakReference<WordPractiseDialog>(dialog);
		}
		@Override
		public void handleMessage(Message msg) {
			try {
			WordPractiseDialog dialog = dialogRef.get();
			if(dialog == null) return;
			switch(msg.what){
				// Messages 1 to 5 pace the lead-in: 2 s of intro, then 1 s each for the notice and
				// for 3, 2, 1.
				case 1:
					dialog.hintView.setText("你正在练习卡牌，加油！");
					dialog.handler.sendEmptyMessageDelayed(2,2000);
				break;
				case 2:
					dialog.hintView.setText("练习马上开始，请做好准备。");
			      dialog.handler.sendEmptyMessageDelayed(3,1000);
				break;
				case 3:
					dialog.hintView.setText("3");
		      dialog.handler.sendEmptyMessageDelayed(4,1000);
				break;
				case 4:
					dialog.hintView.setText("2");
		      dialog.handler.sendEmptyMessageDelayed(5,1000);
				break;
				case 5:
					dialog.hintView.setText("1");
			      dialog.handler.sendEmptyMessageDelayed(6,1000);
					break;
				case 6:
					dialog.hintView.setText(R.string.msg_spellword);
					// Uses the raw id length, dots included: 30 s plus 1.5 s per character beyond
					// 10, truncated, so a 14-character id gets 30 + 6 = 36.
					dialog.countdown = 30;
					// longer words get extra time
					if(dialog.currentWord.getId().length() > 10) {
						dialog.countdown += (int)(1.5 * (double)(dialog.currentWord.getId().length()-10));
					}
					dialog.stage = 1;
					dialog.handler.sendEmptyMessageDelayed(7,1000);
					break;
				case 7:
					// A timeout grades once at 0; after an early submit countdown is -100, so the
					// tick still queued ends the chain without grading again.
					if(dialog.countdown < 1) {
						if(dialog.countdown > -1) dialog.checkAnswer();
						return;
					}
					dialog.countdown -= 1;dialog.timerView.setText(""+dialog.countdown);
					dialog.handler.sendEmptyMessageDelayed(7,1000);
					break;
				case 9:
					dialog.dismiss();
				break;
				case 10:
				// Posted by 200 after countdown is forced below 1, so this always grades.
				if(dialog.countdown < 1) dialog.checkAnswer();
				break;
				// Codes 11 to 15 turn the read worker's failures into toasts.
				case 11:
					Toast.makeText(dialog.context,"错误：未能联网获取到单词卡牌信息。",Toast.LENGTH_SHORT).show();
				break;
				case 12:
					Toast.makeText(dialog.context,"错误：网络未连接，请连接后重试。",Toast.LENGTH_SHORT).show();
				break;
				case 13:
					Toast.makeText(dialog.context,"错误：网络文件不存在。",Toast.LENGTH_SHORT).show();
				break;
				case 14:
					Toast.makeText(dialog.context,"错误：处理出现异常，请重试。",Toast.LENGTH_SHORT).show();
				break;
				case 15:
					Toast.makeText(dialog.context,"错误：MP3文件不存在。",Toast.LENGTH_SHORT).show();
				break;
				case 16:
					dialog.hintView.setText("正在播放MP3文件。。。");
					if(dialog.audioPath != null) dialog.playAudio(dialog.audioPath);
				break;
				case 100:
					// Stage 2 makes submit ignored during the lead-in; showBlanks also clears
					// typedAnswer and filledCount, and the snapshot pushed here is the state undo
					// falls back to.
					dialog.stage = 2;
					dialog.currentWord = dialog.pickRandomWord();
					dialog.pronounceView.setText("["+dialog.currentWord.getU1() + "]");
					dialog.meaningView.setText(dialog.currentWord.getU2()); 
					dialog.showBlanks();
					dialog.slots = dialog.shuffleLetters();
					dialog.history.add(dialog.slots.clone());
					dialog.refreshLetterButtons();
					dialog.submitButton.setText(R.string.str_wordsubmit);
					dialog.handler.sendEmptyMessageDelayed(1,0);
				break;
				case 200:
					// -100 blocks further taps and makes the pending tick exit; message 10 then
					// grades.
					dialog.countdown = -100;
					dialog.submitButton.setText(R.string.str_wordpractise);
					dialog.handler.sendEmptyMessageDelayed(10,0);
				break;
			}
			}catch(Exception e) {}
		}
	}
}

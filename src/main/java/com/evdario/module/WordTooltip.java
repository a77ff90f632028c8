/*
 * Shows a tooltip with the dictionary entry for a tapped word. showWordTooltip inflates the
 * content and fills it from BookWordService.findWordFuzzy with the lowercased text, or with a
 * not-found message. buildTooltip then moves the given anchor view to the touch point and attaches
 * the tooltip to the given container. Four content buttons open an online search, open oral
 * practice, open card practice, or save the word, and each then dismisses the tooltip. Both
 * methods catch and ignore every exception, so a failure shows nothing.
 */
package com.evdario.module;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenchtose.tooltip.Tooltip;
import com.evdario.ads.BookStore;
import com.evdario.ads.BookWordService;
import com.evdario.ads.Navigator;
import com.evdario.bean.Word;
import com.evdario.bean.WordEntry;

import me.uubook.spoken8000.R;

public class WordTooltip {

	public	static void show(final Activity activity,ViewGroup vg, LinearLayout anchorView, Point pt, String text) {
		// The instance holds no state, so a new one per call is enough.
		WordTooltip wordTooltip = new WordTooltip();
		wordTooltip.showWordTooltip(activity, vg, anchorView, pt,  text);
	}
	
	/**
	 * Returns null if any step throws.
	 */
	private Tooltip buildTooltip(final Activity activity,ViewGroup vg,View customContent,LinearLayout anchorView, Point pt) {
		Tooltip tooltip = null;
		try {
			boolean above = true;
	    	// Touches below 2/5 of the screen height anchor with TOP, and others with BOTTOM. Example:
	    	// for a height of 1000 the cut is 400 in integer arithmetic.
	    	if (pt.y > Navigator.screenHeight*2/5) above = true;
	    	else above = false;
	 		// Only when fullScreen is false is the status bar height taken off. pt is changed in
	 		// place, so the caller's Point changes too.
	 		if (!Navigator.fullScreen) {
	 			int statusHeight = Navigator.getStatusBarHeight(activity);
	 			pt.y = pt.y - statusHeight;
	 		}
			// The cast requires MarginLayoutParams; any other layout params throw, and null is
			// returned.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)anchorView.getLayoutParams();
			// The margins move the anchor to the touch point so the tooltip attaches there.
			lp.leftMargin = pt.x;
			lp.topMargin = pt.y;
			anchorView.setVisibility(View.VISIBLE);
			anchorView.setLayoutParams(lp);
			anchorView.requestLayout();
			anchorView.invalidate();
			tooltip = new Tooltip.Builder(activity)
					.anchor(anchorView, above?Tooltip.TOP:Tooltip.BOTTOM)
					.autoAdjust(true)
					.autoCancel(6660)
					.content(customContent)
					.into(vg)
					.withTip(new Tooltip.Tip(40, 40, Color.BLACK))
					.show();
			anchorView.setVisibility(View.VISIBLE);
			
		} catch (Exception e) {
		}
		
		return tooltip;
	}
	
	private void showWordTooltip(final Activity activity, ViewGroup vg, LinearLayout anchorView, Point pt, String text) {
		try {
			LayoutInflater li = activity.getLayoutInflater();
			final View customContent = li.inflate(R.layout.tooltip_word, null);
			final WordEntry w 	= BookWordService.findWordFuzzy(activity, text.toLowerCase());
			
			// With no entry, the raw text is shown and the three entry-based buttons only dismiss.
			if (w == null) {
				((TextView)customContent.findViewById(R.id.wt_word)).setText(text);
				((TextView)customContent.findViewById(R.id.wt_pronounce)).setText(" [---]");
				((TextView)customContent.findViewById(R.id.wt_meaning)).setText("没有在常用单词中找到结果，请点击右边“查询”按钮在线查询。");
			} else {
				((TextView)customContent.findViewById(R.id.wt_word)).setText(w.getId());
				((TextView)customContent.findViewById(R.id.wt_pronounce)).setText(" ["+w.getPronounce()+"]");
				((TextView)customContent.findViewById(R.id.wt_meaning)).setText(w.getMeaning());
			}
			
            // Captured by every listener below; it is null when buildTooltip failed.
            final Tooltip tooltip = buildTooltip(activity, vg, customContent,anchorView, pt);
	        customContent.findViewById(R.id.wt_query).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	        		// Clicks already run on the UI thread, so this runnable runs at once, before
	        		// the dismiss below.
	        		activity.runOnUiThread(new Runnable(){  
	        			@Override
		        		public void run() { 
		        			Navigator.showSearchWord(activity, text);
		        		}
		        	});
	            	tooltip.dismiss(false);
	            }
	        });
	        customContent.findViewById(R.id.wt_Oral).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Oral practice gets the entry's word, meaning and pronunciation; the extra
	            	// argument is null.
	            	if (w != null) {
	            		Navigator.showOralPractice(activity, w.getId(), w.getMeaning(), w.getPronounce(), null);
	            	}
	            	tooltip.dismiss(false);
	            }
	        });
	        customContent.findViewById(R.id.wt_prac).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if (w != null) {
	            		Navigator.showCardPractice(activity, w, null);
	            	}
	            	tooltip.dismiss(false);
	            }
	        });
	        customContent.findViewById(R.id.wt_Add).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if (w != null) {
	            		// The saved word stores the meaning in U1 and the pronunciation in U2.
	            		Word word 		 = new Word();
	            		word.setId(w.getId());
	            		word.setU1(w.getMeaning());
	            		word.setU2(w.getPronounce());
	            		BookStore.saveWord(activity, word);
						Navigator.showInfo(
								activity, 
								activity.getResources().getString(R.string.msg_hint), 
								"“" + w.getId() + "”已经加入生词本。");
	            	}
	            	tooltip.dismiss(false);
	            }
	        });
	        
		} catch (Exception e) {
		}
	}
}

/*
 * WebView whose text-selection action menu is rewritten each time the platform starts an action
 * mode. Both startActionMode overloads pass the new mode through customizeActionMode. That method
 * hides and removes unwanted entries, appends the caller's titles, and gives the entry matching
 * the search-word string resource a click handler. The handler runs a script in the page that
 * reads the selection, then closes the stored mode through finishActionMode. Titles are only read
 * while the menu is being built, so setExtraMenuItems must be called before a selection starts.
 */
package com.evdario.module;

import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import me.uubook.spoken8000.R;

public class CustomActionWebView extends WebView {
	
	static	String	TAG	= "CustomActionWebView";
	
	/**
	 * Last mode returned by startActionMode, possibly null; finishActionMode finishes it and
	 * clears it.
	 */
	ActionMode 	actionMode;
	/**
	 * Titles appended to every selection menu; setExtraMenuItems replaces this list outright.
	 */
	List<String> extraMenuItems=new ArrayList<String>();

	public CustomActionWebView(Context context) {
		super(context);
	}

	/**
	 * Edits the mode's menu in place and returns the same mode it was given, so a null mode passes
	 * straight through.
	 */
	private ActionMode customizeActionMode(ActionMode actionMode) {
		if (actionMode!=null) {
			Menu menu=actionMode.getMenu();
			this.actionMode=actionMode;
			// keep only the copy, share and translate entries
			for (int n=0; n<menu.size(); n++){
				MenuItem mi=menu.getItem(n);
				String title=mi.getTitle().toString();
				if (!title.equals("复制") 		&& 
					!title.equals("分享")  		&& 
					!title.equals("有道翻译") && 
					!title.toLowerCase().equals("copy") 		&& 
					!title.toLowerCase().equals("share") ) {
					mi.setVisible(false);
					menu.removeItem(mi.getItemId());
					// Removing an item shifts the next one into slot n; without stepping back, the
					// item after each removed one would be skipped.
					n--;
				}
			}
			
			for (int n=0; n<this.extraMenuItems.size(); n++){
				// All extra items share group, id and order 0, so they can only be told apart by
				// title, which is how the loop below finds the search entry.
				menu.add(0, 0, 0, this.extraMenuItems.get(n));
			}
			
			for (int n=0; n<menu.size(); n++){
				MenuItem mi=menu.getItem(n);
				String title = mi.getTitle().toString();
				// Only an item whose title equals R.string.str_searchword gets a listener; if none
				// of the extra titles match that string, no entry is wired.
				if (title.equals(getResources().getString(R.string.str_searchword))) {
					mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// The clicked item's title is passed on, not the selected text; the
							// script reads the selection itself.
							String selWord = (String)item.getTitle();
							searchSelectedText(selWord);
							finishActionMode();
							return true;
						}
					});
				}
			}
		}
		// Also reached when the mode is null, so a null mode clears the stored one.
		this.actionMode = actionMode;
		return actionMode;
	}
	
	@Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        ActionMode mode = super.startActionMode(callback);
        return customizeActionMode(mode);
    }

	@Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type)
    {
        ActionMode mode = super.startActionMode(callback, type);
        return customizeActionMode(mode);
    }
 
    private void finishActionMode()
    {
        if(null != actionMode)
        {
        	actionMode.finish();
        	actionMode = null;
        }
    }

	/**
	 * Builds a self-invoking script that embeds menuTitle as a string literal and runs it in the
	 * current page.
	 */
	private void searchSelectedText(String menuTitle) {
        // The script reads the selection through whichever selection API the page offers, then
        // calls evdario.selected with the text and the menu title.
        String js = "(function getSelectedText() {"
                  + "var txt;"
        		  + "var title = \"" + menuTitle + "\";"
                  + "if (window.getSelection) {"
                  + "txt = window.getSelection().toString();"
                  + "} else if (window.document.getSelection) {"
                  + "txt = window.document.getSelection().toString();"
                  + "} else if (window.document.selection) {"
                  + "txt = window.document.selection.createRange().text;"
                  + "}"
                  + "evdario.selected(txt,title);"
                  + "})()";
         
		// API 19 and above use evaluateJavascript with no result callback; older versions run the
		// same script as a javascript: URL.
		if (Build.VERSION.SDK_INT >= 19) {
			this.evaluateJavascript("javascript:" + js, null);
		}
		else {
            this.loadUrl("javascript:" + js);
		}
	}
	
	/**
	 * Keeps the caller's list object itself, so later changes to that list show up in the next
	 * menu built.
	 */
	public void setExtraMenuItems(List<String> items) {
		this.extraMenuItems = items;
	}
}

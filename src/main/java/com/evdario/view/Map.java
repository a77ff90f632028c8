/*
 * Serves as the hub screen: its image buttons route to the library, the house page, a history
 * dialog, two directory dialogs, fixed books and a search page. A last-read button reopens the
 * first entry of the recent-book list loaded at creation. The window is always non-fullscreen, and
 * back asks to exit instead of leaving. All routing goes through Navigator and its shared static
 * state.
 */
package com.evdario.view;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.BookStore;
import com.evdario.ads.BookWordService;
import com.evdario.ads.Navigator;
import com.evdario.ads.WebBridge;
import com.evdario.bean.Book2;

import java.util.List;

import me.uubook.spoken8000.R;

public class Map extends AppCompatActivity {

	private List<Book2> recentBooks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature and the window flags must be set before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Map always forces non-fullscreen, whatever fullScreen holds.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.map);

		Navigator.cacheScreenSize(this);
		ActivityHelper.register(this);

		((ImageButton) findViewById(R.id.libraryButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Navigator.openLibrary(Map.this);
					}
				});

		((ImageButton) findViewById(R.id.houseButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Opens House with selector 0, which House treats as its home page.
						Navigator.openHouseAt(Map.this, Map.this, 0);
					}
				});

		((ImageButton) findViewById(R.id.historyButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Navigator.showWebDialog(Map.this, null);
					}
				});

		((ImageButton) findViewById(R.id.bookButton1))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The byte argument picks which directory the dialog shows; the second
						// button passes 1.
						showBookDialog((byte) 0);
					}
				});

		((ImageButton) findViewById(R.id.bookButton2))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						showBookDialog((byte) 1);
					}
				});

		((ImageButton) findViewById(R.id.bookButton3))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The fixed ids go to openBookById, which opens the book off the UI
						// thread.
						openBookById(7132);
					}
				});

		((ImageButton) findViewById(R.id.bookButton4))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						openBookById(34);
					}
				});

		((ImageButton) findViewById(R.id.bookButton5))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Navigator.openSatchelWithTag(Map.this, "https://cn.bing.com/search?q=VOA慢速英语&qs=n&form=QBLH&sp=-1&pq=VOA慢速英语&sc=9-4");
					}
				});

		((ImageButton) findViewById(R.id.bookButton6))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Navigator.openBookByType(Map.this, BookWordService.findBookById(23060L));
					}
				});
		
		// The list must be loaded before the button below reads its first entry.
		loadRecentBooks();		
		
		Button lastReadBtn = (Button) this.findViewById(R.id.lastReadButton);		
		// The button is made visible and labeled only when at least one recent book exists;
		// otherwise it keeps its layout state.
		if(recentBooks!=null && recentBooks.size()>0) {
			lastReadBtn.setText(recentBooks.get(0).getU1());
			lastReadBtn.setVisibility(View.VISIBLE);
		}
		lastReadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The list is checked again at click time, and a failing open is ignored.
				if(recentBooks==null || recentBooks.size()<1) return;

				try {
                    Navigator.openBookByType(Map.this, recentBooks.get(0));
                } catch (Exception e) {}
			}
		});
        		
	}
	
	
	@Override
	protected void onResume() {
		// Navigator is initialised here when its appContext is still null, before the rest of the
		// activity uses it.
		if (null == Navigator.appContext) {
			Navigator.init(this);
		}
		
		super.onResume();		
	}
	
	@Override
	protected void onDestroy() {
		// 清理资源
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back never closes Map directly; the exit dialog decides instead.
			Navigator.showExitDialog(this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Unlike the House version, this does not recache the screen size.
	 */
	private void toggleOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}		
	}

	/**
	 * Navigator.fullScreen is shared with House, so a toggle here also decides whether House opens
	 * fullscreen and is persisted for later runs.
	 */
	private void toggleFullscreen() {
		if(Navigator.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}		
		
		Navigator.fullScreen = !Navigator.fullScreen;
		
		BookStore.putKeyValue(this, "PREF_FULLSCREEN", Navigator.fullScreen?"1":"0");
	}

	
    private void loadRecentBooks() {
    	// Recent books come from the local store, with the argument 1 passed through as the
    	// exclusion.
    	recentBooks = BookStore.listBooksExcluding(this, 1);
    }
    
    /**
     * The dialog gets this activity's window width and height. The attributes are applied after
     * show, once the dialog window is displayed, and any failure is ignored.
     */
    private void showBookDialog(byte type) {
    	try {
    		DirectoryDialog dialog = new DirectoryDialog(Map.this,type);
    		
    		android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();

    		params.copyFrom(dialog.getWindow().getAttributes());

    		params.width = this.getWindow().getAttributes().width;
    		params.height = this.getWindow().getAttributes().height;
    		
    		dialog.show();
    		
    		dialog.getWindow().setAttributes(params);
    	} catch (Exception ex) {}
    }
    
    private void openBookById(final int id) {
		try {
			// WebBridge.openBook runs on a new plain thread, so this UI thread is not blocked; the
			// id is final, so the thread can capture it.
			Thread t = new Thread() {
				public void run() {
					WebBridge.openBook(Map.this, id);
				}
			};
			t.start();
		} catch (Exception ex) {}
    }
    
/**
 * 书架的选项菜单
 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids: 4 bookmarks, 9 orientation, 2 about, 1 quit.
		menu.add(0,4,0,R.string.msg_bmlist).setIcon(R.drawable.icon_bookmark);
		menu.add(0,9,1,R.string.app_screen).setIcon(R.drawable.icon_s);
		menu.add(0,2,2,R.string.app_aboutus).setIcon(R.drawable.icon_us);
		menu.add(0,1,3,R.string.app_quit).setIcon(R.drawable.icon_close);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 3) {
			toggleFullscreen();
		}
		else if (item.getItemId() == 1) {
			Navigator.showExitDialog(this);
		} else  if (item.getItemId() == 9) {
			toggleOrientation();			
		} else if (item.getItemId() == 4) {
			Navigator.showBookmarks(Map.this);
		} else {
			// Ids not handled above, including 2, open the about screen.
			Navigator.showAbout(Map.this);
		}
		
		return super.onOptionsItemSelected(item);
	}

}

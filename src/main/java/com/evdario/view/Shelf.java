/*
 * Shows a shelf of four rows with three slots each. Rows 0, 1 and 3 hold fixed shortcut buttons,
 * and row 2 binds the first three entries of the book list loaded from BookStore. ShelfAdapter
 * builds each row on demand and hands book slots to bindBookSlot, which maps FeatureFlags ranks
 * onto cover and icon drawables; tapping a bound slot calls openBook. openBook and downloadBook
 * show the progress bar and post message 2 to ShelfHandler, which hides it 2000 ms later. The
 * adapter reads the activity's bookList directly, so a load must happen before the list asks for
 * rows.
 */
package com.evdario.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;
import com.evdario.ads.WebBridge;
import com.evdario.bean.Book2;
import com.evdario.data.FeatureFlags;

import java.lang.ref.WeakReference;
import java.util.List;

import me.uubook.spoken8000.R;

/**
 * Entry screen of the shelf; it also acts as the options menu host and intercepts Back to show the
 * exit dialog instead of finishing.
 */
public class Shelf extends Activity {
    /**
     * Created with the activity so delayed messages posted by openBook and downloadBook can reach
     * the progress bar; it holds the activity only weakly.
     */
    private ShelfHandler handler = new ShelfHandler(this);
	private ProgressBar progressBar;
	/**
	 * Shared with ShelfAdapter and openBook. Only indexes 0 to 2 are ever shown, by row 2, and a
	 * null list makes those slots render empty.
	 */
	private List<Book2> bookList;
	/**
	 * Replaced wholesale by reloadShelf rather than notified of changes.
	 */
	private ShelfAdapter adapter;
	private ListView listView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature must be requested before setContentView, otherwise the platform
		// rejects it; the flag keeps the status bar visible.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.shelf);
		
		Navigator.cacheScreenSize(this);
		ActivityHelper.register(this);
		
		Button btn = (Button) this.findViewById(R.id.shelfLibBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Navigator.openLibrary(Shelf.this);
			}
		});
		btn = (Button) this.findViewById(R.id.shelfHouseBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Navigator.openHouseAt(Shelf.this, Shelf.this, 0);
			}
		});

		progressBar = (ProgressBar) this.findViewById(R.id.shelfPB);
		progressBar.setVisibility(View.GONE);
		
		listView = (ListView) this.findViewById(R.id.shelf_list);
		// The list is loaded before the adapter is attached so the first getView calls already see
		// bookList.
		loadBooks();
		adapter = new ShelfAdapter(this);
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
	    // Runs before super.onResume. When Navigator's static context is null, Navigator is
	    // initialised and the shelf rebuilt so rows reflect freshly read books.
	    if (Navigator.appContext == null) {
	        Navigator.init(this);
	        reloadShelf();
	    }
	    super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		try {
			// Clears pending message 2 so nothing touches the progress bar after destruction; a
			// null token removes every callback and message on this handler.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Returning true consumes Back so the default finish never happens; the exit decision is
		// left to Navigator's dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Navigator.showExitDialog(this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Flips between portrait and landscape from the current configuration; any other orientation
	 * value leaves the request unchanged.
	 */
	private void toggleOrientation() {
		Configuration cfg = getResources().getConfiguration();
		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
    /**
     * Applies window flags based on the current Navigator.fullScreen value, then inverts it and
     * persists the new state as "1" or "0" under PREF_FULLSCREEN.
     */
    private void toggleFullscreen() {
    	if (Navigator.fullScreen) {
    		this.getWindow().setFlags(
    				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
    				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    		this.getWindow().setFlags(
    				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
    				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	} else {
    		this.getWindow().setFlags(
    				WindowManager.LayoutParams.FLAG_FULLSCREEN,
    				WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		this.getWindow().setFlags(
    				WindowManager.LayoutParams.FLAG_FULLSCREEN,
    				WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	Navigator.fullScreen = !Navigator.fullScreen;
    	BookStore.putKeyValue(this, "PREF_FULLSCREEN", Navigator.fullScreen ? "1" : "0");
    }

	/**
	 * Fetches books from BookStore with the argument 3; the same call is repeated in reloadShelf.
	 */
	private void loadBooks() {
		bookList = BookStore.listBooksExcluding(this, 3);
	}
	
	/**
	 * Builds a new adapter instead of notifying the old one, so every row is inflated and bound
	 * again. Any exception is swallowed, which can leave bookList null; row 2 then shows three
	 * empty slots.
	 */
	public void reloadShelf() {
	    try {
	        bookList = null;
	        bookList = BookStore.listBooksExcluding(this, 3);
	        adapter = new ShelfAdapter(this);
	        listView.setAdapter(adapter);
	        listView.invalidate();
	    } catch (Exception e) {	        
	    }
	}

	/**
	 * The type byte comes from the row 0 buttons: 0 for the first and 1 for the second.
	 */
	private void showBookDialog(byte type) {
		try {
			DirectoryDialog dialog = new DirectoryDialog(this, type);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			// Starts from the dialog's own attributes and overrides only width and height with the
			// activity window's values.
			params.copyFrom(dialog.getWindow().getAttributes());
			params.width = this.getWindow().getAttributes().width;
			params.height = this.getWindow().getAttributes().height;
			dialog.show();
			// Attributes are applied after show(), and any failure while building or showing the
			// dialog is silently dropped.
			dialog.getWindow().setAttributes(params);
		} catch (Exception e) {
		}
	}
	
    /**
     * A null list or an index past the end returns before the bar is shown, so no hide message is
     * needed in that case.
     */
    private void openBook(int index) {
    	if (bookList == null) {
    		return;
    	} else if (index > bookList.size() - 1) {
    		return;
    	}
    	progressBar.setVisibility(View.VISIBLE);
    	try {
    	    Navigator.openBookByType(this, bookList.get(index));
    	} catch (Exception e) {
    	}
		// The bar is hidden 2000 ms later whether or not opening the book succeeded or threw.
		handler.sendEmptyMessageDelayed(2, 2000);
	}
	
    /**
     * The bookId values come from the fixed buttons in rows 0 and 1, for example 34 or 7132.
     */
    private void downloadBook(int bookId) {
    	progressBar.setVisibility(View.VISIBLE);
		try {
			// WebBridge.openBook runs on a new thread so the UI thread is not blocked; the
			// thread's outcome is never reported back here.
			new Thread() {
				public void run() {
					WebBridge.openBook(Shelf.this, bookId);
				}
			}.start();
		} catch (Exception e) {
		}
		// The hide is timed rather than tied to the thread, so the bar can vanish while the thread
		// is still running.
		handler.sendEmptyMessageDelayed(2, 2000);
    }

	/**
	 * Fills one of the three slots in a row. When hasBook is false, or the book can't be read, the
	 * slot is cleared. The button becomes INVISIBLE, so it keeps its space, while the four icons
	 * become GONE. An exception partway through leaves the slot partly bound.
	 */
	private void bindBookSlot(TextView titleView, Button button, ImageView type1, ImageView type2, 
			ImageView type3, ImageView type4, boolean hasBook, final int index) {
		// Each row view is freshly inflated, so any view not set here keeps its layout default. An
		// out-of-range index returns before any view is touched.
		try {
    		if (hasBook) {
    			// The bounds are checked again here because bookList may have been replaced since
    			// getView tested its size.
    			if (bookList == null) {
    				return;
    			} else if (index > bookList.size() - 1) {
    				return;
    			}
    			titleView.setText(bookList.get(index).getTitle());
    			button.setVisibility(View.VISIBLE);
    			// The listener captures index, not the Book2, so a tap opens whatever bookList
    			// holds at that index when clicked.
    			button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openBook(index);
					}
				});

    			// The same book type is ranked four times, under TYPE_WORD, TYPE_BOOK, TYPE_WORDS,
    			// TYPE_MP3 and TYPE_TEST, and each rank picks one visual.
    			int bookType = bookList.get(index).getType();
    			int rank = FeatureFlags.getTypeRank(bookType, "TYPE_WORD");
    			// Cover choice: a rank of 10 or less, or any value other than 20, 30 or 90, gives
    			// default_cover; for example rank 20 gives default_cover2.
    			if (rank <= 10) {
    				button.setBackgroundResource(R.drawable.default_cover);
    			} else if (rank == 20) {
    				button.setBackgroundResource(R.drawable.default_cover2);
    			} else if (rank == 30) {
    				button.setBackgroundResource(R.drawable.default_cover1);
    			} else if (rank == 90) {
    				button.setBackgroundResource(R.drawable.default_cover5);
    			} else {
    				button.setBackgroundResource(R.drawable.default_cover);
    			}
    			
    			type1.setVisibility(View.VISIBLE);
    			// Icon 1 is always shown: rank 1 or less gives booktype1b, rank 2 gives
    			// booktype1c, and every other rank gives booktype1a.
    			rank = FeatureFlags.getTypeRank(bookType, "TYPE_BOOK");
    			if (rank <= 1) {
    				type1.setImageResource(R.drawable.booktype1b);
    			} else if (rank == 2) {
    				type1.setImageResource(R.drawable.booktype1c);
    			} else if (rank == 3) {
    				type1.setImageResource(R.drawable.booktype1a);
    			} else if (rank == 4) {
    				type1.setImageResource(R.drawable.booktype1a);
    			} else if (rank == 5) {
					type1.setImageResource(R.drawable.booktype1a);
				} else if (rank == 6) {
    				type1.setImageResource(R.drawable.booktype1a);
    			} else if (rank == 7) {
    				type1.setImageResource(R.drawable.booktype1a);
    			} else if (rank == 8) {
    				type1.setImageResource(R.drawable.booktype1a);
    			} else if (rank == 9) {
    				type1.setImageResource(R.drawable.booktype1a);
    			} else {
    				type1.setImageResource(R.drawable.booktype1a);
    			}
    			
    			// Icon 2 appears only for a positive TYPE_WORDS rank.
    			rank = FeatureFlags.getTypeRank(bookType, "TYPE_WORDS");
    			if (rank > 0) {
    				type2.setVisibility(View.VISIBLE);
    				type2.setImageResource(R.drawable.booktype2a);
    			} else {
    				type2.setVisibility(View.GONE);
    			}
    			
    			// Only exact ranks show icon 3: 1000 and 6000 share booktype3a, 2000 and 7000
    			// share booktype3b, 8000 gives 3c and 9000 gives 3d. Anything else, for example
    			// 1500, hides it.
    			rank = FeatureFlags.getTypeRank(bookType, "TYPE_MP3");
    			if (rank <= 0) {
    				type3.setVisibility(View.GONE);
    			} else if (rank == 9000) {
    				type3.setVisibility(View.VISIBLE);
    				type3.setImageResource(R.drawable.booktype3d);
    			} else if (rank == 1000) {
    				type3.setVisibility(View.VISIBLE);
    				type3.setImageResource(R.drawable.booktype3a);
    			} else if (rank == 2000) {
    				type3.setVisibility(View.VISIBLE);
    				type3.setImageResource(R.drawable.booktype3b);
    			} else if (rank == 6000) {
					type3.setVisibility(View.VISIBLE);
					type3.setImageResource(R.drawable.booktype3a);
				} else if (rank == 7000) {
					type3.setVisibility(View.VISIBLE);
					type3.setImageResource(R.drawable.booktype3b);
				} else if (rank == 8000) {
					type3.setVisibility(View.VISIBLE);
					type3.setImageResource(R.drawable.booktype3c);
    			} else {
    				type3.setVisibility(View.GONE);
    			}
    			
    			// Icon 4 appears only for a positive TYPE_TEST rank.
    			rank = FeatureFlags.getTypeRank(bookType, "TYPE_TEST");
    			if (rank > 0) {
    				type4.setVisibility(View.VISIBLE);
    				type4.setImageResource(R.drawable.booktype4a);
    			} else {
    				type4.setVisibility(View.GONE);
    			}
    		} else {
    			titleView.setText("");
    			button.setVisibility(View.INVISIBLE);
    			type1.setVisibility(View.GONE);
    			type2.setVisibility(View.GONE);
    			type3.setVisibility(View.GONE);
    			type4.setVisibility(View.GONE);
    		}
		} catch (Exception ex) {	    	
		}
	}
	
	/**
	 * Adds items with ids 4, 9, 2 and 1 in that display order; onOptionsItemSelected dispatches on
	 * these ids.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 4, 0, R.string.msg_bmlist).setIcon(R.drawable.icon_bookmark);
		menu.add(0, 9, 1, R.string.app_screen).setIcon(R.drawable.icon_s);
		menu.add(0, 2, 2, R.string.app_aboutus).setIcon(R.drawable.icon_us);
		menu.add(0, 1, 3, R.string.app_quit).setIcon(R.drawable.icon_close);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids are matched one by one; any id not tested, such as 2, falls through to the about
		// screen.
		if (item.getItemId() == 3) {
			toggleFullscreen();
		} else if (item.getItemId() == 1) {
			Navigator.showExitDialog(this);
		} else if (item.getItemId() == 9) {
			toggleOrientation();
		} else if (item.getItemId() == 4) {
			Navigator.showBookmarks(this);
		} else {
			Navigator.showAbout(this);
		}
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Static so it holds no implicit reference to the activity. Pending messages then keep only a
     * weak link, and a collected activity turns a message into a no-op.
     */
    private static class ShelfHandler extends Handler {
    	WeakReference<Shelf> shelfRef = null;

        ShelfHandler(Shelf activity) {
        	shelfRef = new WeakReference<Shelf>(activity);
        }
    	
    	@Override
        public void handleMessage(Message msg) {
        	try {
        		// Null once the activity has been garbage collected, in which case the message is
        		// dropped.
        		Shelf activity = shelfRef.get();
		    	if (activity == null) {
		    		return;
		    	}

		    	// Only what == 2, the progress-bar hide posted by openBook and downloadBook, is
		    	// handled; other values are ignored.
		    	switch (msg.what) {
		    	case 2:
		    		activity.progressBar.setVisibility(View.GONE);
		    		break;
		    	}
	    	} catch (Exception e) {
	    	}
    	}
    };

	  /**
	   * Inner rather than static because rows call the activity's bookList, bindBookSlot,
	   * openBook, downloadBook and showBookDialog.
	   */
	  public class ShelfAdapter extends BaseAdapter {
	        private LayoutInflater inflater;
	        /**
	         * Only its length is used to size the list; the entries stay at their default of 0.
	         */
	        int[] slotCounts = new int[4];

	        public ShelfAdapter(Context context) {
	            inflater = LayoutInflater.from(context);
	        }

	        @Override
	        public int getCount() {
	            // The length is 4, so the list always has four rows, indexes 0 to 3.
	            return slotCounts.length > 3 ? slotCounts.length : 3;
	        }

	        @Override
	        public Object getItem(int position) {
	            // Returns the boxed array entry, 0 for every valid position.
	            return slotCounts[position];
	        }

	        @Override
	        public long getItemId(int position) {
	            return position;
	        }
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            View rowView = null;
	            // Each row covers three slots. For row 2, startIdx is 6, and subtracting 6 maps
	            // its slots to bookList indexes 0, 1 and 2.
	            int startIdx = position * 3;
	            try {
		            ItemViews holder = new ItemViews();

		            // A new row is inflated on every call and convertView is never reused, so no
		            // state leaks between rows; the tag is set but not read back here.
		            rowView = inflater.inflate(R.layout.shelf_list_item, null);
		            
		            holder.titleView1 = (TextView) rowView.findViewById(R.id.shefTV1);
		            holder.titleView2 = (TextView) rowView.findViewById(R.id.shefTV2);
		            holder.titleView3 = (TextView) rowView.findViewById(R.id.shefTV3);
		            holder.actionButton1 = (Button) rowView.findViewById(R.id.shefBtn1);
		            holder.actionButton2 = (Button) rowView.findViewById(R.id.shefBtn2);
		            holder.actionButton3 = (Button) rowView.findViewById(R.id.shefBtn3);
		            holder.typeIconA1 = (ImageView) rowView.findViewById(R.id.bookTypeIVa1);
		            holder.typeIconA2 = (ImageView) rowView.findViewById(R.id.bookTypeIVa2);
		            holder.typeIconA3 = (ImageView) rowView.findViewById(R.id.bookTypeIVa3);
		            holder.typeIconB1 = (ImageView) rowView.findViewById(R.id.bookTypeIVb1);
		            holder.typeIconB2 = (ImageView) rowView.findViewById(R.id.bookTypeIVb2);
		            holder.typeIconB3 = (ImageView) rowView.findViewById(R.id.bookTypeIVb3);
		            holder.typeIconC1 = (ImageView) rowView.findViewById(R.id.bookTypeIVc1);
		            holder.typeIconC2 = (ImageView) rowView.findViewById(R.id.bookTypeIVc2);
		            holder.typeIconC3 = (ImageView) rowView.findViewById(R.id.bookTypeIVc3);
		            holder.typeIconD1 = (ImageView) rowView.findViewById(R.id.bookTypeIVd1);
		            holder.typeIconD2 = (ImageView) rowView.findViewById(R.id.bookTypeIVd2);
		            holder.typeIconD3 = (ImageView) rowView.findViewById(R.id.bookTypeIVd3);
		            rowView.setTag(holder);

					// Row 0 holds fixed buttons: two open the directory dialog with types 0 and 1,
					// and the third downloads book 34.
					if (position == 0) {
			            holder.titleView1.setText("");
			            holder.actionButton1.setVisibility(View.VISIBLE);
			            holder.actionButton1.setBackgroundResource(R.drawable.oralbook0);
			            holder.actionButton1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								showBookDialog((byte) 0);
							}
						});
			            holder.typeIconA1.setVisibility(View.GONE);
			            holder.typeIconB1.setVisibility(View.GONE);
			            holder.typeIconC1.setVisibility(View.GONE);
			            holder.typeIconD1.setVisibility(View.GONE);

			            holder.titleView2.setText("");
			            holder.actionButton2.setVisibility(View.VISIBLE);
			            holder.actionButton2.setBackgroundResource(R.drawable.oralbook2);
			            holder.actionButton2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								showBookDialog((byte) 1);
							}
						});
			            holder.typeIconA2.setVisibility(View.GONE);
			            holder.typeIconB2.setVisibility(View.GONE);
			            holder.typeIconC2.setVisibility(View.GONE);
			            holder.typeIconD2.setVisibility(View.GONE);

			            holder.titleView3.setText("");
			            holder.actionButton3.setVisibility(View.VISIBLE);
			            holder.actionButton3.setBackgroundResource(R.drawable.oralbook1);
			            holder.actionButton3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								downloadBook(34);
							}
						});
			            holder.typeIconA3.setVisibility(View.GONE);
			            holder.typeIconB3.setVisibility(View.GONE);
			            holder.typeIconC3.setVisibility(View.GONE);
			            holder.typeIconD3.setVisibility(View.GONE);
			        } else if (position < 3) {
			        	if (position == 1) {
				            holder.titleView1.setText("");
				            holder.actionButton1.setVisibility(View.VISIBLE);
				            holder.actionButton1.setBackgroundResource(R.drawable.oralbook3);
				            holder.actionButton1.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									downloadBook(7132);
								}
							});
				            holder.typeIconA1.setVisibility(View.GONE);
				            holder.typeIconB1.setVisibility(View.GONE);
				            holder.typeIconC1.setVisibility(View.GONE);
				            holder.typeIconD1.setVisibility(View.GONE);
			        	} else if (bookList != null && bookList.size() > (startIdx + 0 - 6)) {
			        		bindBookSlot(holder.titleView1, holder.actionButton1, holder.typeIconA1,
			        				holder.typeIconB1, holder.typeIconC1, holder.typeIconD1, true, startIdx + 0 - 6);
			        	} else {
			        		bindBookSlot(holder.titleView1, holder.actionButton1, holder.typeIconA1,
			        				holder.typeIconB1, holder.typeIconC1, holder.typeIconD1, false, startIdx + 0 - 6);
			        	}

			        	if (position == 1) {
				            holder.titleView2.setText("");
				            holder.actionButton2.setVisibility(View.VISIBLE);
				            holder.actionButton2.setBackgroundResource(R.drawable.oralbook4);
				            holder.actionButton2.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									downloadBook(23060);
								}
							});
				            holder.typeIconA2.setVisibility(View.GONE);
				            holder.typeIconB2.setVisibility(View.GONE);
				            holder.typeIconC2.setVisibility(View.GONE);
				            holder.typeIconD2.setVisibility(View.GONE);
		        		} else if (bookList != null && bookList.size() > (startIdx + 1 - 6)) {
			        		bindBookSlot(holder.titleView2, holder.actionButton2, holder.typeIconA2,
			        				holder.typeIconB2, holder.typeIconC2, holder.typeIconD2, true, startIdx + 1 - 6);
			        	} else {
			        		bindBookSlot(holder.titleView2, holder.actionButton2, holder.typeIconA2,
			        				holder.typeIconB2, holder.typeIconC2, holder.typeIconD2, false, startIdx + 1 - 6);
			        	}

			        	if (position == 1) {
				            holder.titleView3.setText("");
				            holder.actionButton3.setVisibility(View.VISIBLE);
				            holder.actionButton3.setBackgroundResource(R.drawable.oralbook5);
				            holder.actionButton3.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Passes a fixed search URL to Navigator instead of opening a
									// book.
									Navigator.openSatchelWithTag(Shelf.this, "https://cn.bing.com/search?q=VOA慢速英语&qs=n&form=QBLH&sp=-1&pq=VOA慢速英语&sc=9-4");
								}
							});
				            holder.typeIconA3.setVisibility(View.GONE);
				            holder.typeIconB3.setVisibility(View.GONE);
				            holder.typeIconC3.setVisibility(View.GONE);
				            holder.typeIconD3.setVisibility(View.GONE);
			        	} else if (bookList != null && bookList.size() > (startIdx + 2 - 6)) {
			        		bindBookSlot(holder.titleView3, holder.actionButton3, holder.typeIconA3,
			        				holder.typeIconB3, holder.typeIconC3, holder.typeIconD3, true, startIdx + 2 - 6);
			        	} else {
			        		bindBookSlot(holder.titleView3, holder.actionButton3, holder.typeIconA3,
			        				holder.typeIconB3, holder.typeIconC3, holder.typeIconD3, false, startIdx + 2 - 6);
			        	}
			        } else {
			            holder.titleView1.setText("");
			            holder.actionButton1.setVisibility(View.VISIBLE);
			            holder.actionButton1.setBackgroundResource(R.drawable.cardlist);
			            holder.actionButton1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
                                Navigator.openCardList(Shelf.this);
							}
						});
			            holder.typeIconA1.setVisibility(View.GONE);
			            holder.typeIconB1.setVisibility(View.GONE);
			            holder.typeIconC1.setVisibility(View.GONE);
			            holder.typeIconD1.setVisibility(View.GONE);

			            holder.titleView2.setText("");
			            holder.actionButton2.setVisibility(View.VISIBLE);
			            holder.actionButton2.setBackgroundResource(R.drawable.default_cover7);
			            holder.actionButton2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
                                Navigator.openDownloadPage(Shelf.this);
							}
						});
			            holder.typeIconA2.setVisibility(View.GONE);
			            holder.typeIconB2.setVisibility(View.GONE);
			            holder.typeIconC2.setVisibility(View.GONE);
			            holder.typeIconD2.setVisibility(View.GONE);

			            holder.titleView3.setText("");
			            holder.actionButton3.setVisibility(View.VISIBLE);
			            holder.actionButton3.setBackgroundResource(R.drawable.default_cover4);
			            holder.actionButton3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
                                Navigator.showWebDialog(Shelf.this, null);
							}
						});
			            holder.typeIconA3.setVisibility(View.GONE);
			            holder.typeIconB3.setVisibility(View.GONE);
			            holder.typeIconC3.setVisibility(View.GONE);
			            holder.typeIconD3.setVisibility(View.GONE);
			        }
	            } catch (Exception e) {
	            }
	            // May be null when inflation threw, or partly bound when a later step threw,
	            // because the catch above swallows every exception.
	            return rowView;
	        }
	    }
    
	  /**
	   * Holds 18 views for one row: three titles, three buttons and twelve icons. The letter A to
	   * D selects the icon passed to bindBookSlot as type1 to type4, and the digit selects the
	   * slot.
	   */
	  private final class ItemViews {
		    public TextView titleView1;
		    public TextView titleView2;
		    public TextView titleView3;
		    public Button actionButton1;
		    public Button actionButton2;
		    public Button actionButton3;
		    public ImageView typeIconA1;
		    public ImageView typeIconA2;
		    public ImageView typeIconA3;
		    public ImageView typeIconB1;
		    public ImageView typeIconB2;
		    public ImageView typeIconB3;
		    public ImageView typeIconC1;
		    public ImageView typeIconC2;
		    public ImageView typeIconC3;
		    public ImageView typeIconD1;
		    public ImageView typeIconD2;
		    public ImageView typeIconD3;
		  }
}

/*
 * Shows a full-window list of chapters for one course, and opens the chosen book when a row's
 * image is tapped. The constructor picks the dialog style from the SDK level and sizes the window.
 * onCreate sets the title from titles[mode], wires the close button and calls refreshList.
 * refreshList goes through loadChapters, which fills rows from CourseCatalog and attaches a new
 * ChapterAdapter. The adapter binds each row and routes image taps to playChapter, which opens the
 * book on a worker thread. onStop resets Navigator.dialogState and drops the references the dialog
 * holds.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.data.CourseCatalog;
import com.evdario.ads.Navigator;
import com.evdario.ads.WebBridge;

import me.uubook.spoken8000.R;

/**
 * Dialog, show directory
 * 
 */
public class DirectoryDialog extends Dialog {
	private ListView chapterList;
	/**
	 * Each row is read as [0] a numeric book id, [1] a title and [2] a subtitle. It stays null
	 * until loadChapters runs, and stays null if the catalog returns null.
	 */
	private String[][] rows;
	private ChapterAdapter adapter;
	/**
	 * Indexes titles, so it must be 0 to 5. In loadChapters, 0 selects the phonics courses and any
	 * other value selects the dialogue lessons.
	 */
	private byte mode = 0;
	private String[] titles = new String[]{
			"字母与音标", "新英语900句",
			"新概念英语第一册", "新概念英语第二册", 
			"新概念英语第三册", "新概念英语第四册"};
	
    private Activity activity;
   
    /**
     * Constructor
     */
    public DirectoryDialog(Activity activity, byte mode) {
    	// SDK levels above 6 get style dialog1, and lower levels get dialog0.
    	super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
    	
    	this.activity = activity;
    	this.mode = mode;
    	if (Navigator.fullScreen) {
    		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	
    	this.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	if (Navigator.fullScreen) {
    		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	
    	//layout define
        setContentView(R.layout.dir_list);
        
        //title
        TextView titleText = (TextView) this.findViewById(R.id.dirTitle);
        // A mode outside 0 to 5 throws ArrayIndexOutOfBoundsException here, before the list is
        // built.
        titleText.setText(titles[this.mode]);
        
        //关闭按钮
        Button closeBtn = (Button) this.findViewById(R.id.dirCloseBtn);
    	closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});	
        
        //课程列表
        this.chapterList = (ListView) this.findViewById(R.id.dirList);
        // A cache color hint of 0 (transparent) keeps the list from drawing its default dark
        // background while scrolling over the white rows.
        this.chapterList.setCacheColorHint(0);
        this.chapterList.setBackgroundColor(Color.WHITE);
    	refreshList();
    }
    
    @Override
    protected void onStop() {
    	// Puts the shared dialogState back to 0 and clears the activity, list, adapter, rows and
    	// titles held by this dialog.
    	Navigator.dialogState = 0;
    	
    	this.activity = null;
    	this.chapterList = null;
    	this.adapter = null;
    	this.rows = null;
    	this.titles = null;
    	super.onStop();
    }
    
    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private final class ViewHolder {
    	public TextView indexView;
		public TextView titleView;
		public TextView subtitleView;
		public ImageView imageView;
	}
    
    private class ChapterAdapter extends BaseAdapter {
    	private LayoutInflater inflater;
    	private int selectedIndex = -1;
    	
    	public ChapterAdapter(Context context) {
    		this.inflater = LayoutInflater.from(context);
    	}
    	
    	@Override
		public int getCount() {
			// rows is never null here, because loadChapters creates the adapter only after
			// checking rows for null.
			return rows.length;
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
			ViewHolder holder = null;
			// A row view is inflated and given a holder only when no recycled view is passed in.
			// Otherwise the holder comes back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.dir_row, null);
				{
					holder.indexView = (TextView) convertView.findViewById(R.id.dirIndex);
					holder.indexView.setBackgroundColor(Color.WHITE);
				}
				{
					holder.titleView = (TextView) convertView.findViewById(R.id.dirTitle);
					holder.titleView.setBackgroundColor(Color.WHITE);
				}
				{
					holder.subtitleView = (TextView) convertView.findViewById(R.id.dirTitle2);
					holder.subtitleView.setBackgroundColor(Color.WHITE);
				}
				{
					holder.imageView = (ImageView) convertView.findViewById(R.id.dirImageView);
				}
				convertView.setBackgroundColor(Color.WHITE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The shown index is 1-based, so position 0 displays "1.".
			holder.indexView.setText((position + 1) + ".");
			holder.titleView.setText(rows[position][1]);
			holder.subtitleView.setText(rows[position][2]);
			holder.imageView.setId(position);
			// The listener is replaced on every bind, so a recycled row opens the position it
			// shows now, not the one it was first built for.
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					playChapter(position);
				}
			});
			return convertView;
		}
    };
    
    private void refreshList() {
    	this.loadChapters();
    }
    
    private void playChapter(int position) {
    	try {
    		// A row id that is not numeric throws NumberFormatException here. The catch below
    		// absorbs it, and no book is opened.
    		final long bookId = Long.parseLong(this.rows[position][0]);
			// openBook runs off the calling thread, with the activity held here since onStop
			// clears the field. The posted runnable is empty, so nothing happens on the UI thread
			// afterwards.
			final Activity act = activity;
			new Thread() {
				public void run() {
					WebBridge.openBook(act, bookId);
					act.runOnUiThread(new Runnable(){
						public void run(){}
					});
				}
			}.start();
    	}
    	catch(Exception err) {}
    }
    
	private void loadChapters() {
		this.rows = null;
		CourseCatalog catalog = new CourseCatalog();
		if (this.mode == 0) {
			this.rows = catalog.getPhonicsCourses();
		} else {
			this.rows = catalog.getDialogueLessons();
		}
		// On a null result the method returns before creating an adapter, so the list keeps
		// whatever adapter it had.
		if (this.rows == null) return;
		
		//adapter
		this.adapter = null;
		// A fresh adapter is built on each load with the activity as its inflater context, then
		// set on the list so it reads the new rows.
		this.adapter = new ChapterAdapter(activity);
		this.chapterList.setAdapter(adapter);
	};
}

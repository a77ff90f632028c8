/*
 * Lets the user pick an audio book, tick its chapters and start playback of the ticked chapters'
 * audio files in a chosen order, optionally looping. loadBooks fills the book and order spinners.
 * When the book spinner reports a selection, loadChapters refills the shared items list and swaps
 * in a fresh CheckListAdapter. Checked state lives in CheckListAdapter's static map, keyed by row
 * position, while selectedCount is adjusted by each selection handler. The read button turns the
 * checked rows into a playlist for the AudioPlayer singleton and then leaves through
 * Navigator.openHouse. Every refreshSelection queues a delayed message that calls
 * Navigator.showInterstitial.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookStore;
import com.evdario.ads.BookWordService;
import com.evdario.ads.Navigator;
import com.evdario.ads.FileUtil;
import com.evdario.bean.Book2;
import com.evdario.data.FeatureFlags;
import com.evdario.module.ChapterViewHolder;
import com.evdario.module.CheckListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.uubook.spoken8000.R;

/************************************************
 * 功 能说明:
 * 朗读列表，包含单元选择、顺序设置|播放音频文件
 * 
 ************************************************** */
public class ReadList extends Activity {
	/**
	 * Replaced on each book change; checked flags are read through the static
	 * CheckListAdapter.getCheckedStates(), not through this instance.
	 */
	private CheckListAdapter adapter;		//音频文件列表适配器
	/**
	 * The same list object is handed to every adapter, so loadChapters clears and refills it in
	 * place.
	 */
	private ArrayList<String> items;			//音频文件列表
	private CheckBox checkBox;					//循环播放选项框
	private TextView	statusText;				//状态信息
	private Button	selectAllButton;			//全选按钮
	private Button	cancelSelectButton;	//取消全选按钮
	private Button invertSelectionButton;		//反选按钮
	private Button exitButton;					//返回按钮	
	private Button readButton;					//开始朗读按钮
	private ListView	chapterListView;		//音频文件列表视图
	private Spinner	bookSpinner;				//音频文件选择列表对话框
	private Spinner	waySpinner;				//播放顺序选择
	
	/**
	 * Kept incrementally by each handler rather than recounted from the map; loadChapters resets
	 * it to 0 only when it swaps the adapter.
	 */
	private		int	selectedCount=0;		//音频文件已选数
	/**
	 * Its indexes match the book spinner positions, because the spinner titles are built from this
	 * list in order.
	 */
	private 	ArrayList<Book2> books;  	//所有附带音频文件的数据字典列表对象
	/**
	 * Holds the activity weakly, so queued messages do not keep the activity in memory.
	 */
	private ReadListHandler  handler=new ReadListHandler(this);
	
	//延时消息处理，弱引用避免持有活动
	private static class ReadListHandler extends Handler{
		WeakReference<ReadList> activityRef=null; 
		ReadListHandler(ReadList activity) { 
			activityRef = new WeakReference<ReadList>(activity); 
		} 
		
	    @Override
	    public void handleMessage(Message msg) {	    	
	    	try{
	    		// Returns null once the activity has been collected, and the message is then
	    		// dropped.
	    		ReadList activity = activityRef.get(); 
	    		if (activity == null) { 
	    			return;
	    		}
	    		// Only what 1 is handled; refreshSelection sends it with a one-second delay.
	    		if (msg.what==1){ 
	              	Navigator.showInterstitial(activity, Navigator.currentBookId);	
	    		}	
	    	}
	    	catch(Exception ex){
	    		
	    	}
		}
	  }
	
	//加载函数
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题栏	
		if(Navigator.fullScreen)this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); //全屏显示
		//定义窗体布局文件
		setContentView(R.layout.readlist);
		ActivityHelper.register(this);
		// Set before loadBooks, so its matching loop compares book ids with this value and keeps
		// position 0 unless some book has exactly this id.
		Navigator.currentBookId=-3456L;
		//绑定布局文件变量到对象
		bookSpinner = (Spinner)this.findViewById(R.id.readlistSpinner);
		waySpinner = (Spinner)this.findViewById(R.id.readwaySpinner);
		checkBox = (CheckBox)this.findViewById(R.id.readlistCheckBox);	
		chapterListView = (ListView)this.findViewById(R.id.readListView);
		selectAllButton = (Button)this.findViewById(R.id.bt_selectall);
		cancelSelectButton = (Button)this.findViewById(R.id.bt_cancelselectall);
		invertSelectionButton = (Button)this.findViewById(R.id.bt_deselectall);
		statusText = (TextView)this.findViewById(R.id.readlistTextView);
		items=new ArrayList<String>();		
		
		//退出按钮
		exitButton = (Button)findViewById(R.id.readlistExit);exitButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {Navigator.openHouse(ReadList.this,ReadList.this);}
		});	
	
		// Spinners are filled here; items is still empty, so the adapter created next starts with
		// no rows.
		loadBooks();
		//把文件列表显示到列表对象
		adapter=new CheckListAdapter(items,this);
		chapterListView.setAdapter(adapter);	
		//全选事件
		selectAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Count is set to the size rather than incremented, so rows that were already
				// checked are not counted twice.
				for (int i = 0; i < items.size(); i++) {
					CheckListAdapter.getCheckedStates().put(i, true);					
				}
				selectedCount=items.size();
				refreshSelection();			}
	    });
		//取消选择事件
		cancelSelectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Decrements only for rows that were checked, so unchecked rows do not lower the
				// count.
				for (int i = 0; i < items.size(); i++) 	
					if(CheckListAdapter.getCheckedStates().get(i)){CheckListAdapter.getCheckedStates().put(i, false);selectedCount--;}		
				refreshSelection();
			}
	    });
		//反选事件
		invertSelectionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each row flips and the count moves by one per row; with 5 rows and 2 checked, 3
				// are checked afterwards and the count rises by 1.
				for (int i = 0; i < items.size(); i++) 	
					if(CheckListAdapter.getCheckedStates().get(i)){CheckListAdapter.getCheckedStates().put(i, false);selectedCount--;}
					else {CheckListAdapter.getCheckedStates().put(i, true);selectedCount++;}
				refreshSelection();
			}
	    });	
		//音频文件列表对话框事件
		bookSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id){
				// The status text is replaced by the app name after refreshSelection has written
				// the count.
				loadChapters(position);refreshSelection();statusText.setText(R.string.app_name);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});	
		//列表单击事件
		chapterListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Depends on the adapter having stored a ChapterViewHolder as the row's tag.
				ChapterViewHolder holder=(ChapterViewHolder)view.getTag();
				holder.checkBox.toggle(); 
				// Writes the toggled flag back to the shared map so the buttons and the read
				// button see it; no refresh is called, so no delayed message is queued.
				CheckListAdapter.getCheckedStates().put(position, holder.checkBox.isChecked());				
				if(holder.checkBox.isChecked())selectedCount++;
				else selectedCount--;
				statusText.setText("已选中"+selectedCount+"项");				
			}
		});
		//朗读按钮事件
		readButton=(Button)findViewById(R.id.readlistReadBtn);
		readButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> pathList=new ArrayList<String>();
				// Also serves as the loop's start index, 0 or 1.
				int isMp3=0;
				try{
						int bookIndex=bookSpinner.getSelectedItemPosition();
						int result=FeatureFlags.getTypeRank(books.get(bookIndex).getU3(),"TYPE_MP3");
						// A rank of 1000 or 2000 makes the loop skip row 0; with 4 rows all
						// checked, only rows 1 to 3 become paths.
						if(result==1000||result==2000)isMp3=1;
						long bookid=books.get(bookIndex).getId();
						//准备播放列表
						for (int i = isMp3; i < items.size(); i++) {if(CheckListAdapter.getCheckedStates().get(i)){
			        		// The chapter id comes from Navigator.chapters at the same index i, so
			        		// row order must match that list.
			        		String filePath=FileUtil.resolveAudioPath(bookid,(int)Navigator.chapters.get(i).getId(),3,i);		        		
			        		// Null paths are skipped, so count can be smaller than the number of
			        		// checked rows.
			        		if (filePath!=null)pathList.add(filePath);
			        	}
			        }				
					// Reset first, then looping and the playlist are set; the order spinner's
					// position (0, 1 or 2) is passed as the play order.
					AudioPlayer.getInstance().reset();
					AudioPlayer.getInstance().setLooping(checkBox.isChecked());
					AudioPlayer.getInstance().setPlaylist(pathList,waySpinner.getSelectedItemPosition());			
					// Final so the dialog listener can read it after this method returns.
					final int count=pathList.size();	
					
					// When this holds, playback and leaving wait for the Yes button; Cancel only
					// dismisses, leaving the playlist set but not started.
					if(Navigator.shouldShowVideoAd(ReadList.this)){
						new AlertDialog.Builder(ReadList.this)
				        .setIcon(R.drawable.question)
				        .setTitle(R.string.msg_hint)
				        .setMessage(R.string.msg_mp3lack)
				        .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {
							if(count>0)AudioPlayer.getInstance().playNext();	
				            Navigator.openHouse(ReadList.this,ReadList.this);              
							}})	
				       .setNegativeButton(R.string.str_cancel,new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {
				                dialog.dismiss();}
				            }).create().show();						
					}
					else{
						// Playback starts only when at least one path was found, but the screen is
						// left in either case.
						if(count>0)AudioPlayer.getInstance().playNext();	
			            Navigator.openHouse(ReadList.this,ReadList.this);
					}					
				}
				catch(Exception ex){				}
			}           	
        });
	}
	
	// 销毁处理
	@Override
	protected void onDestroy() {
		// Drops all queued messages; removal errors are ignored so super.onDestroy still runs.
		try{
			// Clears pending message 1 posts so showInterstitial does not run after the activity is
			// destroyed.
			handler.removeCallbacksAndMessages(null);
		}
		catch (Exception e) {}
		super.onDestroy();
	}

	//按钮退出事件
	/**定义触发退出事件
	 * @param keyCode:按钮代码
	 * @param event:事件参数
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		switch (keyCode) {		
			case KeyEvent.KEYCODE_BACK: //退出按钮
				Navigator.openHouse(ReadList.this,ReadList.this);
				return true;
			}		
		return super.onKeyDown(keyCode,event);
	}
	
	//定义方向变化事件
	/**定义方向变化事件
	 * @param newConfig:属性参数
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		// Uses Navigator's stored width rather than newConfig; the exit button shows only above
		// 320.
		int width=Navigator.screenWidth;
		if(width>320) exitButton.setVisibility(Button.VISIBLE);
		else exitButton.setVisibility(Button.GONE);
		super.onConfigurationChanged(newConfig);
	}
	
	/**用于装载某一本书的所有章节名称
	 * @param position:书在列表中的位置
	 */
	private void loadChapters(int position){
		try{
			// On null data a message is shown and items keeps the previous book's rows.
			List<? extends Map<String, ?>> data=BookWordService.loadCatalogItems(ReadList.this, books.get(position).getId());
			if(data==null)Navigator.showMessageRes(ReadList.this,R.string.msg_hint,R.string.msg_nobookfile);
			else{
				items.clear();
			    for(int i=0;i<data.size();i++){
				  // Each row's "text" value is cast to String and becomes one list entry.
				  String title=(String) data.get(i).get("text");	
				  items.add(title);
			    }			    
			    // Null only before onCreate builds the first adapter; afterwards a new adapter
			    // replaces it and the count restarts at 0.
			    if(adapter!=null){
			    	selectedCount=0;
			    	adapter=null;
			    	adapter=new CheckListAdapter(items,this);
			    	chapterListView.setAdapter(adapter);
			    }			
			}
		}
		catch(Exception ex){}		
	}
	
	/**用于获得附带音频文件的数据字典列表对象
	 */
	private void loadBooks(){
		try{
			books=BookStore.listVisibleBooks(this);
		    if(books!=null&&books.size()>=1){
		        String[] elements=new String[books.size()]; 
			    for(int i=0;i<elements.length;i++){
			    	String title=books.get(i).getU1();	
			    	elements[i]=title;
			    }
		        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,elements);
		        int position=0;
		        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        bookSpinner.setAdapter(arrayAdapter);
		        for(int i=0;i<elements.length;i++){
		        	// Picks the first book whose id equals currentBookId; with no match the first
		        	// book is selected.
		        	if(Navigator.currentBookId==books.get(i).getId()){position=i;break;}
		        }
		        bookSpinner.setSelection(position);	
		        // Three entries, so the order position passed to setPlaylist is 0, 1 or 2.
		        String[] ways={"顺序朗读","倒序朗读","乱序朗读"};
		        arrayAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,ways);
		        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        waySpinner.setAdapter(arrayAdapter);
		    }
		    else{
		    	Navigator.showMessageRes(this,R.string.msg_hint, R.string.msg_nomp3book);
		    }
		}
		catch(Exception ex){}		
	}
	
	/**
	 * Redraws the rows from the shared map and shows the current count.
	 */
	private void refreshSelection(){
		adapter.notifyDataSetChanged();
		statusText.setText("已选中"+selectedCount+"项");
		// Every refresh queues another message 1, and each one shows the interstitial after one second.
		// Rapid clicks queue several.
		handler.sendEmptyMessageDelayed(1, 1000);
	}
	
	/**定义顶部选项菜单事件
	 * @param menu:菜单
	 */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared on each prepare so the return item is not added twice.
		menu.clear();
		menu.add(Menu.NONE, 1, 1, R.string.str_return).setIcon(R.drawable.undo);		
		return super.onPrepareOptionsMenu(menu);
	}
    
    /**定义顶部选项菜单事件
	 * @param item:参数
	 */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item id 1 returns to the previous screen; any other id opens the about view.
		if(item.getItemId()==1)Navigator.openHouse(ReadList.this,ReadList.this);
		else Navigator.showAbout(this);
		return super.onOptionsItemSelected(item);
	}
}

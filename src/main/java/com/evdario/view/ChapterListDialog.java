/*
 * Lists a book's page titles with radio buttons so the user can pick one and jump to it in a
 * ComicReaderDialog. The adapter starts with the reader's current pageIndex checked. Tapping any
 * part of a row moves the single selection and redraws the list. Load hands the chosen index to
 * the reader's gotoPage and closes the dialog. onStop resets Navigator.dialogState to 0 and drops
 * the dialog's references.
 */
package com.evdario.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evdario.ads.Navigator;

import me.uubook.spoken8000.R;

public class ChapterListDialog extends Dialog {

    private Context context;
    private ListView chapterList;
    private String[] chapterTitles;
    private ChapterAdapter adapter;
    private ComicReaderDialog reader;
    private String bookName;

    public ChapterListDialog(Context hostContext, ComicReaderDialog comic, String book, String[] titles) {
        // The theme depends on the platform level: SDK versions above 6 use dialog1, older ones
        // use dialog0.
        super(hostContext, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
        context = hostContext;
        reader = comic;
        bookName = book;
        chapterTitles = titles;
        // Full screen and a match-parent size are applied to the window before any content exists;
        // onCreate sets the full-screen flag again.
        if (Navigator.fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Null titles show an error and dismiss the dialog right away; show() then does nothing.
        if (titles == null) {
            Toast.makeText(context, "无法获取数据文件，请重试。", Toast.LENGTH_LONG).show();
            dismiss();
            return;
        }
    }

    public void show() {
        if (chapterTitles != null) super.show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Navigator.fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.satchel_contents);

        ((TextView) findViewById(R.id.satchelContentsTitle)).setText("[" + bookName + "]目录：");

        ((Button) findViewById(R.id.satchelContentsLoadBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A negative selection means no row is checked. The adapter starts from
                // reader.pageIndex and setSelected only receives row positions, so this happens
                // only if that index is negative.
                if (adapter.getSelected() < 0)
                    Navigator.showMessageRes(context, R.string.msg_hint, R.string.msg_satchelone);
                else {
                    // 切换到相应的页面...
                    reader.gotoPage(adapter.getSelected());
                    // gotoPage has already wrapped, saved and drawn the chosen page before this
                    // dialog closes; for example, selection 2 shows the third page.
                    dismiss();
                }
            }
        });
        ((Button) findViewById(R.id.satchelContentsCloseBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        chapterList = ((ListView) findViewById(R.id.satchelContentsList));
        // A zero cache color hint plus an explicit white background keeps rows from drawing over
        // the default dark cache color while the list scrolls.
        chapterList.setCacheColorHint(0);
        chapterList.setBackgroundColor(Color.WHITE);
        setupList();
    }

    /**
     * Clears the shared dialogState flag and releases the context, list, adapter, titles and book
     * name, so the closed dialog holds no references to them.
     */
    protected void onStop() {
        Navigator.dialogState = 0;
        context = null;
        chapterList = null;
        adapter = null;
        chapterTitles = null;
        bookName = null;

        super.onStop();
    }

    private void setupList() {
        setupAdapter();
        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    /**
     * Builds a fresh adapter over chapterTitles using the host context and attaches it; the
     * adapter reads its initial selection from the reader.
     */
    private void setupAdapter() {
        adapter = null;
        adapter = new ChapterAdapter(context);
        chapterList.setAdapter(adapter);
    }

    /**
     * Tracks a single selected row index and renders one row per title. Selection is kept by
     * position in selectedIndex, so getItem and getItemId carry no data.
     */
    private class ChapterAdapter extends BaseAdapter {
        private int selectedIndex = -1;
        private LayoutInflater inflater;

        public ChapterAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Pre-checks the page the reader is on; for example, pageIndex 4 checks the fifth row.
            selectedIndex = reader.pageIndex; // 根据当前页设置
        }

        public void setSelected(int index) {
            selectedIndex = index;
            // notifyDataSetChanged redraws the visible rows, so getView re-evaluates every radio
            // and only the new position stays checked.
            notifyDataSetChanged();
        }

        public int getSelected() {
            return selectedIndex;
        }

        public int getCount() {
            return chapterTitles.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a row only when no recycled view is given, caching its subviews in a holder
         * tag. The fixed picture and the white backgrounds are set once, at inflation.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ChapterViewHolder holder = null;
            if (convertView == null) {
                holder = new ChapterViewHolder();
                convertView = inflater.inflate(R.layout.row_bookmark, null);
                holder.cover = ((ImageView) convertView.findViewById(R.id.bmImageView));
                holder.cover.setImageResource(R.drawable.fullpage);

                holder.bookText = ((TextView) convertView.findViewById(R.id.tvbook));
                holder.bookText.setBackgroundColor(Color.WHITE);
                holder.chapterText = ((TextView) convertView.findViewById(R.id.tvchapter));
                holder.chapterText.setBackgroundColor(Color.WHITE);
                holder.radio = ((RadioButton) convertView.findViewById(R.id.bmRadioButton));
                convertView.setBackgroundColor(Color.WHITE);
                convertView.setTag(holder);
            } else holder = (ChapterViewHolder) convertView.getTag();

            // Listeners are attached on every call, not only at inflation, because a recycled row
            // may now show a different position and must select that one.
            holder.cover.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setSelected(position);
                }
            });
            // Rows are numbered from 1, so position 0 shows "No. 1".
            holder.bookText.setText("No. " + (position + 1));
            holder.bookText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setSelected(position);
                }
            });
            holder.chapterText.setText(chapterTitles[position]);
            holder.chapterText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setSelected(position);
                }
            });

            holder.radio.setId(position);
            holder.radio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setSelected(position);
                }
            });
            // The checked state is recomputed from selectedIndex each time, so a recycled row does
            // not keep the check of the row it showed before.
            holder.radio.setChecked(selectedIndex == position);

            return convertView;
        }
    }

    /**
     * Holds the looked-up row views, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    private final class ChapterViewHolder {
        public ImageView cover;
        public TextView bookText;
        public TextView chapterText;
        public RadioButton radio;
    }
}

/*
 * Presents the chapters in Navigator.chapters as a radio-button list, with the current
 * Navigator.chapterIndex pre-checked. On Load it moves the host activity to the chosen chapter
 * through Navigator.gotoChapter. A tap on a row's number, either title or its radio moves the
 * single selection and redraws the list. When Navigator.chapters is null no adapter is attached,
 * so the list stays empty and Load only shows a hint. onStop resets Navigator.dialogState to 0 and
 * drops the dialog's references.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evdario.ads.Navigator;

import me.uubook.spoken8000.R;

public class ContentsDialog extends Dialog {

    private Activity activity;
    private ListView listView;
    private ContentsAdapter adapter;

    public ContentsDialog(Activity hostActivity) {
        // The theme depends on the platform level: SDK versions above 6 use dialog1, older ones
        // use dialog0.
        super(hostActivity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
        activity = hostActivity;
        if (Navigator.fullScreen) {
            // Full screen is applied here and again in onCreate.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Navigator.fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.contents);

        ((Button) findViewById(R.id.contentsLoadBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // adapter is null when Navigator.chapters was null at setup; in that case, or with
                // nothing selected, only the hint is shown.
                if (adapter == null || adapter.getSelected() < 0)
                    Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_bmnone);
                else {
                    // Positions are 0-based and gotoChapter receives position plus 1, so picking
                    // row index 6 calls it with 7. Picking the row equal to Navigator.chapterIndex
                    // skips navigation and only closes the dialog.
                    if (adapter.getSelected() != Navigator.chapterIndex) {
                        Navigator.gotoChapter(activity, activity, adapter.getSelected() + 1);
                    }
                    dismiss();
                }
            }
        });
        ((Button) findViewById(R.id.contentsCloseBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        listView = ((ListView) findViewById(R.id.contentsList));
        // A zero cache color hint with a white background keeps rows from drawing over the default
        // dark cache color while the list scrolls.
        listView.setCacheColorHint(0);
        listView.setBackgroundColor(Color.WHITE);
        setupList();
    }

    /**
     * Clears the shared dialogState flag and releases the activity, list and adapter.
     */
    protected void onStop() {
        Navigator.dialogState = 0;
        activity = null;
        listView = null;
        adapter = null;
        super.onStop();
    }

    private void setupList() {
        setupAdapter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // string resource id offset by the row position
                Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_bmtest1 + position);
            }
        });
    }

    private void setupAdapter() {
        // With no chapter list there is nothing to count, so the list gets no adapter.
        if (Navigator.chapters == null) return;

        adapter = null;
        adapter = new ContentsAdapter(activity);
        // Pre-checks the current chapter. setSelected's redraw request runs before the adapter is
        // attached to the list.
        adapter.setSelected(Navigator.chapterIndex);
        listView.setAdapter(adapter);
    }

    /**
     * Tracks one selected position. The row count and texts come straight from the shared
     * Navigator.chapters list, so getCount needs that list to stay non-null while the dialog is
     * shown.
     */
    private class ContentsAdapter extends BaseAdapter {
        private int selectedIndex = -1;
        private LayoutInflater inflater;

        public ContentsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setSelected(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }

        public int getSelected() {
            return selectedIndex;
        }

        public int getCount() {
            return Navigator.chapters.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates row_contents only when no recycled view is given, and caches its views in the
         * tag. Listeners are rebound on every call so that a recycled row selects its current
         * position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ContentsViewHolder holder = null;
            if (convertView == null) {
                holder = new ContentsViewHolder();
                convertView = inflater.inflate(R.layout.row_contents, null);
                holder.pageText = ((TextView) convertView.findViewById(R.id.tvcPage));
                holder.pageText.setBackgroundColor(Color.WHITE);
                holder.titleText1 = ((TextView) convertView.findViewById(R.id.tvcTitle1));
                holder.titleText1.setBackgroundColor(Color.WHITE);
                holder.titleText2 = ((TextView) convertView.findViewById(R.id.tvcTitle2));
                holder.titleText2.setBackgroundColor(Color.WHITE);
                holder.radio = ((RadioButton) convertView.findViewById(R.id.rbContents));
                convertView.setBackgroundColor(Color.WHITE);
                convertView.setTag(holder);
            } else holder = (ContentsViewHolder) convertView.getTag();

            // Row numbers are 1-based; position 0 shows "1.".
            holder.pageText.setText((position + 1) + ".");
            holder.pageText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setSelected(position);
                }
            });
            holder.titleText1.setText(Navigator.chapters.get(position).getU1());
            holder.titleText1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setSelected(position);
                }
            });
            holder.titleText2.setText(Navigator.chapters.get(position).getU2());
            holder.titleText2.setOnClickListener(new View.OnClickListener() {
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
            // The checked state is recomputed from selectedIndex on every call, so only the
            // selected row shows a checked radio.
            holder.radio.setChecked(selectedIndex == position);

            return convertView;
        }
    }

    /**
     * Holds the looked-up row views, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    private final class ContentsViewHolder {
        public TextView pageText;
        public TextView titleText1;
        public TextView titleText2;
        public RadioButton radio;
    }
}

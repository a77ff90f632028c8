/*
 * Presets a RatingBar from the word stored in BookStore and, on Save, writes the bar's progress
 * back as that word's level.
 */
package com.evdario.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evdario.bean.Word;
import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;

import me.uubook.spoken8000.R;

/**
 * Edits the difficulty level stored for one word; the word is also shown in the title.
 */
public class WordDifficultyDialog extends Dialog {

    private String word = "";
    private Context context;
    private RatingBar ratingBar;

    public WordDifficultyDialog(Context context, String word) {
        super(context, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
        this.context = context;
        this.word = word;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wordstar);

        ((TextView) findViewById(R.id.wordstarTitle)).setText("设置" + word + "的难度（从1易到5难）：");

        ((Button) findViewById(R.id.uwSaveBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int level = ratingBar.getProgress();
                // Progress is clamped before saving: values below 1 become 0 and values above 5
                // become 5, so a progress of 7 is saved as 5.
                if (level < 1) level = 0;
                if (level > 5) level = 5;
                BookStore.setWordLevel(context, word, level);
                dismiss();
            }
        });
        ((Button) findViewById(R.id.uwCloseBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WordDifficultyDialog.this.dismiss();
            }
        });

        ratingBar = (RatingBar) findViewById(R.id.ratingBarUserWord);
        Word w = BookStore.getWord(context, word);
        // A word not found in BookStore starts at 3; otherwise the bar shows its getU3 value.
        ratingBar.setProgress(w == null ? 3 : w.getU3());
    }
}

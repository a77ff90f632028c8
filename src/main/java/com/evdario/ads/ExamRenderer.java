/*
 * Builds the screens of a unit's exam: HTML answer, review and result pages, and the native rows
 * where questions are answered. In every method, item type codes 0 to 3 select single choice,
 * multiple choice, fill-in and essay handling. buildQuestionViews gives each input a view ID
 * computed from the item index i and the option index n; collectAnswers finds the same IDs in the
 * dialog and writes the input into a map under "unitId.i". scoreAnswers reads that map, stores
 * each answer through BookStore.putKeyValue under "unitId.testId.sectionId.i", and adds the
 * section's score and time to a Note. showReview reads those per-item keys back, and
 * showTestResult and showReviewList read the saved Notes.
 */
package com.evdario.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evdario.bean.Chapter2;
import com.evdario.bean.Note;
import com.evdario.bean.PageItem;
import com.evdario.data.FeatureFlags;

import java.util.ArrayList;
import java.util.HashMap;

import me.uubook.spoken8000.R;

import org.json.JSONObject;

// ====== 渲染层：单选/多选/填空/问答 + 试题结果 + 回顾 + 清理 ======
public class ExamRenderer {

    // ---- 答案总览（整单元）----
    public static void showAnswers(android.app.Activity context, long bookId, Chapter2 unit, long unitId, long testId) {
        // A null list means the unit has no questions and only a notice is shown; an empty list
        // still builds a page with just the header row.
        ArrayList<PageItem> list = BookWordService.loadStudyGroups(context, bookId, unit.getId());
        if (list == null) {
            Navigator.showInfo(context, "提示信息", "当前分段没有试题。");
            return;
        }
        // Two table rows are appended per item: the title with the expected answer, then the
        // explanation, with "无" shown when it is empty. An item whose type is outside 0 to 3 adds
        // nothing.
        String data = "";
        for (int i = 0; i < list.size(); i++) {
            PageItem item = list.get(i);
            if (item.getType() == 0) {  // 单选
                // A single-choice answer is held as an option index string and shown as its option
                // label. parseIntOr falls back to 0, so an answer that is not a number is shown as
                // the first option's label.
                String answer = item.getAnswer().length() < 1 ? "无" : FeatureFlags.optionLabel(item.getOptionSet(), Navigator.parseIntOr(item.getAnswer(), 0));
                data += "<tr><td valign=top><B>" + item.getTitle() + "</B></td><td colspan=2>答案：<font color=blue>" + answer + "</font></td></tr>"
                      + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (item.getExplanation().length() < 1 ? "无" : item.getExplanation()) + "</td></tr>";
            } else if (item.getType() == 1) { // 多选
                // A multiple-choice answer is the whole index list, in the form that
                // collectAnswers builds with Navigator.addSemiItem, turned into labels by
                // FeatureFlags.optionLabels.
                String answer = item.getAnswer().length() < 1 ? "无" : FeatureFlags.optionLabels(item.getOptionSet(), Navigator.nullToDefault(item.getAnswer(), "无"));
                data += "<tr><td valign=top><B>" + item.getTitle() + "</B></td><td colspan=2>答案：<font color=blue>" + answer + "</font></td></tr>"
                      + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (item.getExplanation().length() < 1 ? "无" : item.getExplanation()) + "</td></tr>";
            } else if (item.getType() == 2) { // 填空
                // Fill-in and essay items keep their expected text in getText rather than
                // getAnswer, and it is inserted into the HTML as is.
                data += "<tr><td valign=top><B>" + item.getTitle() + "</B></td><td colspan=2>答案：<font color=blue>" + item.getText() + "</font></td></tr>"
                      + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (item.getExplanation().length() < 1 ? "无" : item.getExplanation()) + "</td></tr>";
            } else if (item.getType() == 3) { // 问答
                data += "<tr><td valign=top><B>" + item.getTitle() + "</B></td><td colspan=2>答案：<font color=blue>" + item.getText() + "</font></td></tr>"
                      + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (item.getExplanation().length() < 1 ? "无" : item.getExplanation()) + "</td></tr>";
            }
        }
        // The time limit is in seconds and is split into minutes and seconds, so 125 becomes
        // "2分5秒". A limit of 0 leaves the cell empty.
        String html = "<html><head>\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body topmargin=0 leftmargin=0>"
                + "<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\"><tr><td width=8%>&nbsp;</td><td>总分："
                + unit.getTotalScore() + "</td><td nowrap>限时："
                + (unit.getTimeLimit() == 0 ? "" : (unit.getTimeLimit() / 60 + "分" + unit.getTimeLimit() % 60 + "秒"))
                + "</td></tr>" + data + "</table></body></html>";
        Navigator.showNotice(context, "", unit.getTitle() + "答案：", html);
    }

    // ---- 回顾本分段（显示用户作答与对错）----
    public static void showReview(android.app.Activity context, long bookId, Chapter2 unit, long unitId, long testId) {
        // Uses the same item list as showAnswers. The item index i must be the index used when
        // scoreAnswers stored the answers, because it forms the last part of the lookup key.
        ArrayList<PageItem> list = BookWordService.loadStudyGroups(context, bookId, unit.getId());
        if (list == null) {
            Navigator.showInfo(context, "提示信息", "当前分段没有试题。");
            return;
        }
        String data = "";
        for (int i = 0; i < list.size(); i++) {
            PageItem item = list.get(i);
            if (item.getType() == 0) {
                String answer = item.getAnswer().length() < 1 ? "无" : FeatureFlags.optionLabel(item.getOptionSet(), Navigator.parseIntOr(item.getAnswer(), 0));
                // The key matches the one scoreAnswers writes, with unit.getId() in the place of
                // its sectionId. The lookup gives null when the item was never scored.
                String userAnswer = BookStore.getKeyValue(context, unitId + "." + testId + "." + unit.getId() + "." + i);
                String flag;
                // Both values are index strings and must match exactly. scoreAnswers trims the
                // answer before storing it.
                if (item.getAnswer().equals(userAnswer)) {
                    flag = "<font color=green>对</font>";
                } else {
                    // picked stays -1 when the stored value is null or not an integer, and the
                    // answer then shows as "未选".
                    int picked = -1;
                    try {
                        picked = Integer.parseInt(userAnswer);
                    } catch (Exception e) {
                    }
                    // A wrong answer closes the flag cell and adds a row with the user's answer,
                    // then reopens a cell with &nbsp;. The explanation row that follows therefore
                    // appears one row below the flag.
                    flag = "<font color=red>错</font></td><td colspan=2>回答：" + (picked > -1 ? FeatureFlags.optionLabel(item.getOptionSet(), picked) : "未选") + "</td></tr><tr><td>&nbsp;";
                }
                data += "<tr><td valign=top><B>" + item.getTitle() + "</B></td><td colspan=2>答案：<font color=blue>" + answer + "</font></td></tr>"
                      + "<tr><td valign=top>" + flag + "</td><td colspan=2>解释：" + (item.getExplanation().length() < 1 ? "无" : item.getExplanation()) + "</td></tr>";
            } else if (item.getType() == 1) {
                String answer = item.getAnswer().length() < 1 ? "无" : FeatureFlags.optionLabels(item.getOptionSet(), Navigator.nullToDefault(item.getAnswer(), "无"));
                String userAnswer = BookStore.getKeyValue(context, unitId + "." + testId + "." + unit.getId() + "." + i);
                // The whole stored index list is compared as one string, so a list holding the
                // same options in a different order counts as wrong. A null stored answer is shown
                // as "未选".
                String flag = item.getAnswer().equals(userAnswer) ? "<font color=green>对</font>" :
                        ("<font color=red>错</font></td><td colspan=2>回答：" + FeatureFlags.optionLabels(item.getOptionSet(), Navigator.nullToDefault(userAnswer, "未选")) + "</td></tr><tr><td>&nbsp;");
                data += "<tr><td valign=top><B>" + item.getTitle() + "</B></td><td colspan=2>答案：<font color=blue>" + answer + "</font></td></tr>"
                      + "<tr><td valign=top>" + flag + "</td><td colspan=2>解释：" + (item.getExplanation().length() < 1 ? "无" : item.getExplanation()) + "</td></tr>";
            } else if (item.getType() == 2) {
                String userAnswer = BookStore.getKeyValue(context, unitId + "." + testId + "." + unit.getId() + "." + i);
                // The user's text is HTML-encoded before it is inserted, while the expected text
                // and the title are not. A null answer is shown as "未答".
                String flag = item.getText().equals(userAnswer) ? "<font color=green>对</font>" :
                        ("<font color=red>错</font></td><td colspan=2>回答：" + TextUtils.htmlEncode(Navigator.nullToDefault(userAnswer, "未答")) + "</td></tr><tr><td>&nbsp;");
                data += "<tr><td valign=top><B>" + item.getTitle() + "</B></td><td colspan=2>答案：<font color=blue>" + item.getText() + "</font></td></tr>"
                      + "<tr><td valign=top>" + flag + "</td><td colspan=2>解释：" + (item.getExplanation().length() < 1 ? "无" : item.getExplanation()) + "</td></tr>";
            } else if (item.getType() == 3) {
                // Essay items get no right or wrong flag and show only the model answer and the
                // explanation.
                data += "<tr><td valign=top><B>" + item.getTitle() + "</B></td><td colspan=2>答案：<font color=blue>" + item.getText() + "</font></td></tr>"
                      + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (item.getExplanation().length() < 1 ? "无" : item.getExplanation()) + "</td></tr>";
            }
        }
        String html = "<html><head>\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body topmargin=0 leftmargin=0>"
                + "<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\"><tr><td width=8%>&nbsp;</td><td>总分："
                + unit.getTotalScore() + "</td><td nowrap>限时："
                + (unit.getTimeLimit() == 0 ? "" : (unit.getTimeLimit() / 60 + "分" + unit.getTimeLimit() % 60 + "秒"))
                + "</td></tr>" + data + "</table></body></html>";
        Navigator.showNotice(context, "", unit.getTitle() + "测试回顾：", html);
    }

    // ---- 试题结果列表 ----
    public static void showTestResult(android.app.Activity context, ArrayList<Chapter2> list, long unitId, long testId) {
        // The Note for this unit and test holds two JSON objects, both keyed by section id. One
        // maps to the section's score and the other to its seconds, as written by scoreAnswers.
        Note note = BookStore.getNote(context, unitId, testId);
        JSONObject answers = null, times = null;
        String unitTitle = "";
        String html = "";
        // If either JSON string fails to parse, its object stays null and the page shows only the
        // message that no answer data was found.
        try {
            answers = new JSONObject(note.getAnswers());
            times = new JSONObject(note.getTimes());
        } catch (Exception e) {
        }
        if (note == null || answers == null || times == null) {
            html = "<tr><td colspan=2>没找到本次测试各分段回答数据。</td></tr>";
        } else {
            for (int i = 0; i < list.size(); i++) {
                Chapter2 unit = list.get(i);
                // Entries of kind 0 are not scored sections. Their title becomes the page heading,
                // and a later kind 0 entry replaces an earlier one.
                if (unit.getKind() == 0) { unitTitle = unit.getTitle(); continue; }
                int score = 0, time = 0;
                // getInt throws when a section is missing from either object, so only sections
                // already saved by scoreAnswers get rows.
                try {
                    score = answers.getInt(unit.getId() + "");
                    time = times.getInt(unit.getId() + "");
                    html += "<tr><td>" + unit.getTitle() + "</td><td>得分：" + score + "</td></tr>"
                         + "<tr><td>用时：</td><td>" + (time / 60) + "分" + (time % 60) + "秒</td></tr>";
                } catch (Exception ex) {
                    // 缺少该分段数据时跳过
                }
            }
        }
        // The note id is read as a packed number: the digits above the last eight give the year,
        // and each pair below gives the month, day, hour and minute, with the last two digits as
        // minutes.
        String data = "<table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"
                + "<tr><td colspan=2 align=center>" + unitTitle + "</td></tr>"
                + (note == null ? "" : "<tr><td>总分：</td><td><b>" + note.getScore() + "</b> [不包括填空题问答题]</td>"
                + "<tr><td>总用时：</td><td>" + (note.getDuration() / 60) + "分" + (note.getDuration() % 60) + "秒" + "</td></tr>"
                + "<tr><td>模式：</td><td>" + (note.getMode() == 1 ? "练习" : "测试") + "</td></tr>"
                + "<tr><td>时间：</td><td>" + (note.getId() / 100000000) + "年" + ((note.getId() / 1000000) % 100) +
                "月" + ((note.getId() / 10000) % 100) + "日" + ((note.getId() / 100) % 100) + "时" + (note.getId() % 100) + "分</td></tr>") +
                html + "<tr><td colspan=2>提示：<br>1，如要检查错误，请导航到相应分段，然后点击“回顾”按钮查看。<br>2，填空题和问答题请自行判分。</td></tr>" +
                "</table>";
        html = "<html><head>\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body topmargin=0 leftmargin=0>"
                + data + "</body></html>";
        Navigator.showNotice(context, "", "测试结果：", html);
    }

    // ---- 回顾列表（每次测试）----
    public static void showReviewList(android.app.Activity context, WebView toolView, ArrayList<Chapter2> list, long bookId, long unitId) {
        // The list must not be empty, since its first entry is read directly. That entry supplies
        // a title and time limit row only when its kind is 0.
        Chapter2 unit = list.get(0);
        String html = "";
        if (unit.getKind() == 0) {
            int limit = unit.getTimeLimit();
            html += "<tr><td colspan=4><b>" + unit.getTitle() + "</b></td></tr><tr><td colspan=4>"
                    + ((limit == 0) ? "不限时" : ("限时：" + (limit / 60 + "分" + limit % 60 + "秒"))) + "</td></tr>";
        }
        // Each Note saved for this unit gets one row with its id, its score, and two buttons. The
        // buttons set location.href to "doReview=<id>" or "removeReview=<id>", so the chosen note
        // id goes to the navigation handling of toolView.
        ArrayList<Note> indexes = BookStore.listNotes(context, unitId);
        if (indexes == null || indexes.size() == 0) {
            html += "<tr><td colspan=4><b>提示信息</b>：当前试题还没有测试记录。</td></tr>";
        } else {
            html += "<tr><td nowrap>测试时间</td><td nowrap>得分</td><td>&nbsp;</td><td>&nbsp;</td></tr>";
            for (int i = 0; i < indexes.size(); i++) {
                Note n = indexes.get(i);
                html += "<tr><td>" + n.getId() + "</td><td>" + n.getScore() + "</td>"
                     + "<td><input type=button onclick='javascript: location.href=\"doReview=" + n.getId()
                     + "\";' value='回顾'/></td><td><input type=button onclick='javascript: location.href=\"removeReview="
                     + n.getId() + "\";' value='删除'/></td></tr>";
            }
        }
        html = "<html><head>\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body topmargin=0 leftmargin=0>"
                + "<table width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\">" + html
                + "<tr><td colspan=4>提示：<br>1，点击“回顾”查看详情。<br>2，填空题和问答题请自行判分。</td></tr></table></body></html>";
        // Relative hrefs, including the button targets, are resolved against the asset base URL.
        toolView.loadDataWithBaseURL("file:///android_asset/wolib.html", html, "text/html", "UTF-8", null);
    }

    // ---- 保存/清理 ----
    public static void savePaperRecords(android.app.Activity context, ArrayList<Chapter2> list, long bookId, long unitId, long testId) {
        // Clears the cached chapter data for this test and deletes its Note, so showTestResult and
        // showReviewList no longer find that test.
        BookStore.removeChapterCache(context, list, bookId, unitId, testId);
        BookStore.deleteNote(context, unitId, testId);
    }

    // ====== 题目渲染（单选/多选/填空/问答） ======

    public static void buildQuestionViews(Activity context, LinearLayout body,
                                          ArrayList<PageItem> list, HashMap<String, String> answers,
                                          long unitId) {
        // Any exception is swallowed, and rows added before the failure stay in body. A null list
        // shows a single button as a placeholder instead of questions.
        try {
            if (list == null) {
                Button v = new Button(context);
                v.setBackgroundResource(R.drawable.btnb);
                v.setText("本分段没有试题！");
                v.setTextColor(Color.WHITE);
                body.addView(v);
                return;
            }
            // Each add method appends one horizontal row: a title button, then the inputs for that
            // item type.
            for (int i = 0; i < list.size(); i++) {
                PageItem item = list.get(i);
                if (item.getType() == 0) {
                    addSingleChoice(context, body, i, item, answers, unitId);
                } else if (item.getType() == 1) {
                    addMultiChoice(context, body, i, item, answers, unitId);
                } else if (item.getType() == 2) {
                    addFillBlank(context, body, i, item, answers, unitId);
                } else if (item.getType() == 3) {
                    addEssay(context, body, i, item, answers, unitId);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Shows the options as radio buttons in a group whose ID is 100 + i; collectAnswers finds the
     * group by that ID.
     */
    private static void addSingleChoice(Activity context, LinearLayout body, int i, PageItem item,
                                        HashMap<String, String> answers, long unitId) {
        try {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button v = new Button(context);
            v.setBackgroundResource(R.drawable.btnb);
            v.setText(item.getTitle());
            v.setTextColor(Color.WHITE);
            row.addView(v);
            RadioGroup options = new RadioGroup(context);
            // The group ID 100 + i lets collectAnswers call getCheckedRadioButtonId, and the
            // button IDs i * 1000 + n let it recover n by subtracting i * 1000.
            options.setId(100 + i);
            options.setOrientation(LinearLayout.HORIZONTAL);
            // Earlier input is read back under "unitId.i", the key collectAnswers writes, so
            // reopening the view restores the user's choices.
            String savedAnswer = Navigator.nullToEmpty(answers.get(unitId + "." + i));
            // curId stays -1 when no saved index matches, and check(-1) then leaves every button
            // unselected.
            int curId = -1;
            for (int n = 0; n < item.getOptionCount(); n++) {
                RadioButton rb = new RadioButton(context);
                int id = i * 1000 + n;
                rb.setId(id);
                rb.setText(FeatureFlags.optionLabel(item.getOptionSet(), n));
                rb.setTextColor(Color.BLACK);
                options.addView(rb);
                if (savedAnswer.equals(n + "")) curId = id;
            }
            options.check(curId);
            // MATCH_PARENT and WRAP_CONTENT, so the options fill the row width.
            row.addView(options, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            body.addView(row);
        } catch (Exception e) {}
    }

    /**
     * Shows one CheckBox per option, each with the ID i * 1000 + n, which collectAnswers reads
     * back one by one.
     */
    private static void addMultiChoice(Activity context, LinearLayout body, int i, PageItem item,
                                       HashMap<String, String> answers, long unitId) {
        try {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button v = new Button(context);
            v.setBackgroundResource(R.drawable.btnb);
            v.setText(item.getTitle());
            v.setTextColor(Color.WHITE);
            row.addView(v);
            LinearLayout options = new LinearLayout(context);
            options.setOrientation(LinearLayout.HORIZONTAL);
            String savedAnswer = Navigator.nullToEmpty(answers.get(unitId + "." + i));
            for (int n = 0; n < item.getOptionCount(); n++) {
                CheckBox option = new CheckBox(context);
                option.setId(i * 1000 + n);
                option.setText(FeatureFlags.optionLabel(item.getOptionSet(), n));
                option.setTextColor(Color.BLACK);
                // A box starts checked when index n is in the saved index list.
                if (Navigator.containsSemiItem(n + "", savedAnswer)) option.setChecked(true);
                else option.setChecked(false);
                options.addView(option);
            }
            row.addView(options, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            body.addView(row);
        } catch (Exception e) {}
    }

    /**
     * Shows one single-line EditText per blank, and getOptionCount gives the number of blanks.
     */
    private static void addFillBlank(Activity context, LinearLayout body, int i, PageItem item,
                                     HashMap<String, String> answers, long unitId) {
        try {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button v = new Button(context);
            v.setBackgroundResource(R.drawable.btnb);
            v.setText(item.getTitle());
            v.setTextColor(Color.WHITE);
            row.addView(v);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout fields = new LinearLayout(context);
            fields.setOrientation(LinearLayout.VERTICAL);
            String savedAnswer = Navigator.nullToEmpty(answers.get(unitId + "." + i));
            // The saved answer is split into one part per blank. If splitting throws, bits stays
            // null and every field starts empty.
            String[] bits = null;
            try {
                bits = Navigator.splitSemi(savedAnswer);
            } catch (Exception e) {
            }
            for (int n = 0; n < item.getOptionCount(); n++) {
                EditText field = new EditText(context);
                field.setId(i * 1000 + n);
                field.setMaxLines(1);
                // Blanks beyond the saved parts start empty. For example, the saved text "cat;dog"
                // with three blanks fills "cat", "dog" and "".
                if (bits != null && bits.length > n) field.setText(bits[n]);
                else field.setText("");
                fields.addView(field, param);
            }
            row.addView(fields, param);
            body.addView(row);
        } catch (Exception e) {}
    }

    /**
     * An essay has one ten-line field with the ID i * 1000 + 0, prefilled with the saved text.
     */
    private static void addEssay(Activity context, LinearLayout body, int i, PageItem item,
                                 HashMap<String, String> answers, long unitId) {
        try {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button v = new Button(context);
            v.setBackgroundResource(R.drawable.btnb);
            v.setText(item.getTitle());
            v.setTextColor(Color.WHITE);
            row.addView(v);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout fields = new LinearLayout(context);
            fields.setOrientation(LinearLayout.VERTICAL);
            String savedAnswer = Navigator.nullToEmpty(answers.get(unitId + "." + i));
            EditText field = new EditText(context);
            field.setId(i * 1000 + 0);
            field.setLines(10);
            field.setText(savedAnswer);
            fields.addView(field, param);
            row.addView(fields, param);
            body.addView(row);
        } catch (Exception e) {}
    }

    /**
     * Must be given the dialog that holds the views built by buildQuestionViews from the same
     * list, because each input is found only by its computed ID.
     */
    public static void collectAnswers(Dialog dialog, ArrayList<PageItem> list,
                                      HashMap<String, String> answers, long unitId) {
        if (list == null) return;
        // Any exception, such as a missing view, ends the loop, and entries already put into
        // answers stay there.
        try {
            for (int i = 0; i < list.size(); i++) {
                PageItem item = list.get(i);
                if (item.getType() == 0) {
                    RadioGroup v = (RadioGroup) dialog.findViewById(100 + i);
                    // With no selection, the ID is -1, so for i = 2 the stored answer becomes
                    // "-2001". A selected button with ID 2003 gives "3".
                    int id = v.getCheckedRadioButtonId();
                    int answer = id - i * 1000;
                    answers.put(unitId + "." + i, answer + "");
                } else if (item.getType() == 1) {
                    String answer = "";
                    for (int n = 0; n < item.getOptionCount(); n++) {
                        CheckBox box = (CheckBox) dialog.findViewById(i * 1000 + n);
                        // Checked indexes are added in increasing order of n, so the saved list
                        // follows option order.
                        if (box.isChecked()) answer = Navigator.addSemiItem(n + "", answer);
                    }
                    answers.put(unitId + "." + i, answer);
                } else if (item.getType() == 2) {
                    String answer = "";
                    for (int n = 0; n < item.getOptionCount(); n++) {
                        EditText field = (EditText) dialog.findViewById(i * 1000 + n);
                        // Each blank is trimmed and joined with ";", and empty blanks keep their
                        // place. For example, " a " and "b" give "a;b", while "" and "b" give
                        // ";b".
                        String text = Navigator.nullToEmpty(field.getText().toString()).trim();
                        if (n == 0) answer = text;
                        else answer += ";" + text;
                    }
                    answers.put(unitId + "." + i, answer);
                } else if (item.getType() == 3) {
                    EditText field = (EditText) dialog.findViewById(i * 1000 + 0);
                    String answer = Navigator.nullToEmpty(field.getText().toString()).trim();
                    answers.put(unitId + "." + i, answer);
                }
            }
        } catch (Exception e) {
        }
    }

    // 判分 / 持久化
    public static void scoreAnswers(Activity context, ArrayList<PageItem> list,
                                    HashMap<String, String> answers, long bookId, long unitId,
                                    long testId, long pageStartTime, long sectionId, int paperMode) {
        // Adds this section's result to the Note for unitId and testId, creating the Note on the
        // first call.
        if (list == null) return;
        try {
            float score = 0;
            // A stored Note supplies the earlier per-section JSON, so the sections scored before
            // stay in it.
            Note note = BookStore.getNote(context, unitId, testId);
            JSONObject scores, times;
            if (note == null) {
                scores = new JSONObject();
                times = new JSONObject();
                note = new Note();
            } else {
                scores = new JSONObject(note.getAnswers());
                times = new JSONObject(note.getTimes());
            }
            for (int i = 0; i < list.size(); i++) {
                PageItem item = list.get(i);
                // Answers are read with the sectionId prefix, while buildQuestionViews and
                // collectAnswers use their own unitId parameter. Callers must pass the same value
                // in both places, or every answer reads as empty.
                String answer = Navigator.nullToEmpty(answers.get(sectionId + "." + i)).trim();
                // Single choice scores only when the stored index string matches exactly.
                if (item.getType() == 0) {
                    if (item.getAnswer().equals(answer)) {
                        // An item whose score is zero or negative still counts as 1 point. score is
                        // rounded only when it is stored.
                        score += item.getScore() > 0 ? item.getScore() : 1;
                    }
                } else if (item.getType() == 1) {
                    // Multiple choice scores only when the whole index list string matches the
                    // expected string exactly.
                    if (item.getAnswer().equals(answer)) {
                        score += item.getScore() > 0 ? item.getScore() : 1;
                    }
                } else if (item.getType() == 2) {
                    // The expected text is trimmed and compared with the joined answer, so every
                    // blank must match, including empty blanks and the positions of ";".
                    if (item.getText().trim().equals(answer)) {
                        score += item.getScore() > 0 ? item.getScore() : 1;
                    }
                } else if (item.getType() == 3) {
                    // 问答不自动判分
                }
                // 记录用户作答
                BookStore.putKeyValue(context, unitId + "." + testId + "." + sectionId + "." + i, answer);
            }
            // Seconds since pageStartTime, with the fraction dropped, so 2999 ms counts as 2
            // seconds.
            int seconds = (int) ((System.currentTimeMillis() - pageStartTime) / 1000);
            // Per-section entries in the JSON are keyed by sectionId, so scoring the same section
            // again replaces its entry. The note's total score and duration are added to on every
            // call.
            scores.put(sectionId + "", Math.round(score));
            times.put(sectionId + "", seconds);
            // 用 Note 做分段累加
            if (note.getId() < 1) {
                note.setId(testId);
                note.setBookId(bookId);
                note.setUnitId(unitId);
                note.setAnswers(scores.toString());
                note.setScore(Math.round(score));
                note.setDuration(seconds);
                note.setMode(paperMode);
                note.setTimes(times.toString());
            } else {
                note.setAnswers(scores.toString());
                note.setScore(Math.round(score) + note.getScore());
                note.setDuration(seconds + note.getDuration());
                note.setTimes(times.toString());
            }
            // Nothing is saved if any earlier step throws, such as a JSON parse of the stored
            // strings, but the per-item answers already written by putKeyValue remain.
            BookStore.saveNote(context, note);
        } catch (Exception e) {
        }
    }

}

/*
 * Renders a questionnaire parsed from JSON as one flat list of option rows covering all its
 * questions, reusing rows from earlier binds. Before the user has joined (getJoinFlag false), rows
 * act as tappable choices unless the status is one of three blocked values. Once joined, each row
 * shows a progress bar with the option's percentage and a color that depends on whether the option
 * is selected, and the row cannot be clicked. A tap builds a minimal Questionnaire holding only
 * the questionnaire id, the question containing the tapped option and that option's id. This is
 * passed to OnOptionSelectedListener together with the questionId given at binding.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResult;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 问卷调查显示
 * 
 *
 */
public class QuestionView extends LinearLayout implements View.OnClickListener {

    private OnOptionSelectedListener listener;
    private QuestionnaireResult.Questionnaire question;
    private String questionId;
    private ArrayList<View> recycledViews;

    /**
     * The five progress drawables cycle by index % 5. index restarts at 0 for each question, so
     * every question's first rendered option uses the first drawable, and a seventh option (index
     * 6) uses the second.
     */
    private static int[] optionBackgrounds = {
            R.drawable.bg_question_firt,
            R.drawable.bg_question_two,
            R.drawable.bg_question_three,
            R.drawable.bg_question_four,
            R.drawable.bg_question_fir,
    };

    /**
     * The constructor's context, used for inflation and for resource lookups.
     */
    private Context context;
    private int status;

    public QuestionView(Context context) {
        super(context);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    public QuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Always removing index 0 until none remain detaches every row into the pool, so each row can
     * be re-added without a parent. Pooled rows that are not reused stay available for later
     * binds.
     */
    private void recycleChildren() {
        while (getChildCount() > 0) {
            View v = getChildAt(0);
            removeViewAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<View>();
            }
            recycledViews.add(v);
        }
    }

    public final void bindQuestion(String questionId, String questionStr, OnOptionSelectedListener listener, int status) {
        if (recycledViews == null) {
            recycledViews = new ArrayList<View>();
        }

        this.questionId = questionId;
        this.listener = listener;
        this.status = status;
        // Blank JSON, a failed parse and an empty question list all hide the view. Each returns
        // before recycleChildren, so the old rows stay attached but are hidden.
        if (StringUtils.isBlank(questionStr)) {
            setVisibility(GONE);
            return;
        }

        QuestionnaireResult.Questionnaire q = QuestionnaireResult.Questionnaire.fromJson(questionStr);
        if (q == null) {
            setVisibility(GONE);
            return;
        }
        question = q;

        List<QuestionnaireResult.QuestionItem> items = q.getQuestions();
        if (items == null || items.isEmpty()) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        recycleChildren();
        int index;
        Context appContext = context;
        boolean joinFlag = q.getJoinFlag();
        // Questions without options and options with blank content produce no row. Because a
        // skipped option does not advance index, the drawable cycle follows the rendered rows
        // only.
        for (QuestionnaireResult.QuestionItem temp : items) {
            List<QuestionnaireResult.QuestionOption> options = temp.getOptions();
            if (options == null || options.isEmpty()) {
                continue;
            }
            index = 0;
            for (QuestionnaireResult.QuestionOption op : options) {
                if (StringUtils.isBlank(op.getContent())) {
                    continue;
                }

                View view;
                if (recycledViews == null || recycledViews.isEmpty()) {
                    view = inflater.inflate(R.layout.option_item, this, false);
                } else {
                    view = recycledViews.remove(0);
                }

                View option = view.findViewById(R.id.item);
                option.setTag(op);
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
                TextView key = (TextView) view.findViewById(R.id.key);
                TextView value = (TextView) view.findViewById(R.id.value);
                // In the not-joined state the progress bar is hidden and the value text is
                // cleared, and only the three listed status values leave the row without a click
                // listener.
                if (!joinFlag) {
                    ViewUtil.setBackgroundWithPadding(option, R.drawable.bg_option_item_divider);
                    progressBar.setVisibility(View.GONE);
                    key.setTextColor(appContext.getResources().getColor(R.color.encourage_text_color));
                    value.setText("");
                    // 这些本地状态不响应点击
                    switch (status) {
                        case -14:
                        case -12:
                        case -13:
                            option.setOnClickListener(null);
                            break;
                        default:
                            option.setOnClickListener(this);
                            break;
                    }
                }  else {
                    // In the joined state the click listener is removed. A null proportion is
                    // shown as 0%, and a null selected flag counts as not selected.
                    option.setOnClickListener(null);
                    ViewUtil.setBackgroundWithPadding(option, R.drawable.bg_option_item_divider_none_normal);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgressDrawable(appContext.getResources().getDrawable(optionBackgrounds[index % 5]));
                    Integer proportion = op.getProportion();
                    if (proportion == null) {
                        proportion = 0;
                        progressBar.setProgress(0);
                    } else {
                        progressBar.setProgress(proportion);
                    }
                    Boolean selected = op.getSelected();
                    if (selected == null) {
                        selected = false;
                    }
                    if (selected) {
                        value.setTextColor(appContext.getResources().getColor(R.color.first_text_color));
                    } else {
                        value.setTextColor(appContext.getResources().getColor(R.color.second_text_color));
                    }
                    value.setText(proportion + "%");
                    key.setTextColor(appContext.getResources().getColor(R.color.first_text_color));

                }
                key.setText(StringUtils.nullToEmpty(op.getContent()));

                // The row is attached only after it is fully configured, in question order and
                // then option order.
                addView(view);

                index++;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item: {
                QuestionnaireResult.QuestionOption option = (QuestionnaireResult.QuestionOption) v.getTag();
                // All three must be present for the tap to be reported; otherwise the tap does
                // nothing.
                if (option != null && question != null && listener != null) {
                     QuestionnaireResult.Questionnaire newQuestion = new QuestionnaireResult.Questionnaire();
                    newQuestion.setId(question.getId());
                    QuestionnaireResult.QuestionItem selectedItem = null;
                    boolean isFound = false;
                    // selectedItem ends either as the question whose options contain an option
                    // with the tapped option's id, or as null. An option with a null id never
                    // matches, so no callback follows.
                    for (QuestionnaireResult.QuestionItem temp : question.getQuestions()) {
                        selectedItem = temp;
                        List<QuestionnaireResult.QuestionOption> ops = temp.getOptions();
                        if (ops == null || ops.isEmpty()) {
                            selectedItem = null;
                            continue;
                        }
                        for (QuestionnaireResult.QuestionOption op : ops) {
                            if (op.getId() != null && op.getId().equals(option.getId())) {
                                isFound = true;
                                break;
                            }
                        }
                        if (isFound) {
                            break;
                        } else {
                            selectedItem = null;
                        }
                    }

                    // For example, tapping option b2 of question q2 sends a Questionnaire with the
                    // original id whose single question is q2, holding the single option b2.
                    if (selectedItem != null) {
                        List<QuestionnaireResult.QuestionOption> ops = new ArrayList<QuestionnaireResult.QuestionOption>();
                        QuestionnaireResult.QuestionOption op =
                                new QuestionnaireResult.QuestionOption();
                        op.setId(option.getId());
                        ops.add(op);
                        List<QuestionnaireResult.QuestionItem> items =
                                new ArrayList<QuestionnaireResult.QuestionItem>();
                        QuestionnaireResult.QuestionItem questionItem =
                                new QuestionnaireResult.QuestionItem();
                        questionItem.setId(selectedItem.getId());
                        questionItem.setOptions(ops);
                        items.add(questionItem);
                        newQuestion.setQuestions(items);
                        listener.onOptionSelected(questionId, newQuestion);
                    }

                }
                break;
            }
        }
    }

    public static interface OnOptionSelectedListener {
        void onOptionSelected(String questionId, QuestionnaireResult.Questionnaire question);
    }
}

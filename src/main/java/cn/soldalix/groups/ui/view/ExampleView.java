/*
 * Renders one questionnaire question's options as a vertical list of rows in one of two modes. In
 * answering mode the rows are clickable, the option matching selectedId gets a full progress bar,
 * and a click reports the question id and option id to the ItemClickListener. In result mode the
 * rows do not respond, chosen options show a full bar, and an icon marks right or wrong answers.
 * bind reuses rows detached from earlier bindings before inflating new ones, and skips options
 * with blank content.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResult;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public class ExampleView extends LinearLayout implements View.OnClickListener {

    public interface ItemClickListener {
        void onItemClick(long data, long selected);
    }

    /**
     * Id of the bound question, passed along with each click.
     */
    private long dataId;
    /**
     * Must be set before bind to affect the highlighting; setSelectedId alone does not rebuild the
     * rows.
     */
    private long selectedId;

    private ItemClickListener itemClickListener;

    /**
     * Rows detached by recycleChildren, reused from the front by bind; unused ones stay here for
     * later bindings.
     */
    private ArrayList<View> recycledViews;

    private QuestionnaireResult.QuestionItem data;

    private Context context;

    public ExampleView(Context context) {
        super(context);
    }

    public ExampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExampleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExampleView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    private void recycleChildren() {
        while (getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<View>();
            }
            recycledViews.add(child);
        }
    }

    public final void setSelectedId(long slectedId) {
        this.selectedId = slectedId;
    }
    public final void bind(Context context, QuestionnaireResult.QuestionItem item, boolean isResultPage) {
        data = item;
        dataId = data.getId();
        this.context = context;
        // Set here because no constructor sets an orientation.
        setOrientation(VERTICAL);
        if (recycledViews == null) {
            recycledViews = new ArrayList<View>();
        }
        recycleChildren();
        List<QuestionnaireResult.QuestionOption> list = item.getOptions();
        if (list == null || list.isEmpty()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        int index = 0;
        // Blank options are removed before the loop so that index matches list positions and
        // list.get(index + 1) is the next row actually shown.
        List<QuestionnaireResult.QuestionOption> shown = new ArrayList<QuestionnaireResult.QuestionOption>();
        for (QuestionnaireResult.QuestionOption o : list) {
            if (!StringUtils.isBlank(o.getContent())) {
                shown.add(o);
            }
        }
        list = shown;
        int count = list.size();
        for (QuestionnaireResult.QuestionOption option : list) {
            if (StringUtils.isBlank(option.getContent())) {
                continue;
            }
            View item_view;
            if (recycledViews != null && !recycledViews.isEmpty()) {
                item_view = recycledViews.remove(0);
            } else {
                item_view = inflater.inflate(R.layout.example_item, this, false);
            }
            View item_content = item_view.findViewById(R.id.item);
            // The option is stored on the clickable view's tag so onClick can read its id
            // directly.
            item_content.setTag(option);

            ProgressBar progressBar = (ProgressBar) item_view.findViewById(R.id.progress_bar);
            TextView keyView = (TextView) item_view.findViewById(R.id.key);
            ImageView imgView = (ImageView) item_view.findViewById(R.id.icon);
            // Recycled rows carry the previous binding's icon, progress drawable and text color,
            // so each is reset here.
            imgView.setImageResource(R.drawable.ico_right);
            // Every row but the last gets a divider; below, the divider is also dropped on a
            // highlighted row and on the row just above one. Example: with four rows and row 1
            // selected, rows 0 and 1 lose their dividers, row 2 keeps one and row 3, the last,
            // never had one.
            if (index != count - 1) {
                ViewUtil.setBackgroundWithPadding(item_content, R.drawable.bg_option_item_divider);
            } else {
                ViewUtil.setBackgroundWithPadding(item_content, R.drawable.bg_option_item_divider_none_normal);
            }
            progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.bg_question_other));
            keyView.setTextColor(context.getResources().getColor(R.color.first_text_color));

            if (!isResultPage) {
                imgView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                item_content.setOnClickListener(this);
                if (option.getId() == selectedId) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(100);
                } else {
                    progressBar.setProgress(0);
                }
                if (option.getId() == selectedId || (index + 1 < count && list.get(index + 1).getId() == selectedId)) {
                    ViewUtil.setBackgroundWithPadding(item_content, R.drawable.bg_option_item_divider_none_normal);
                }
            } else {
                item_content.setOnClickListener(null);
                item_content.setClickable(false);
                progressBar.setVisibility(View.VISIBLE);
                // Null flags count as not chosen and not correct.
                boolean checked = option.getSelected() != null ? option.getSelected() : false;
                Integer isCorrent = option.getIsCorrent() != null ? option.getIsCorrent() : 0;
                if (checked) {
                    progressBar.setProgress(100);
                } else {
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                }
                boolean nextCheckStatus = (index + 1 < count && list.get(index + 1).getSelected() != null ) ? list.get(index + 1).getSelected() : false;
                if (checked || nextCheckStatus) {
                    ViewUtil.setBackgroundWithPadding(item_content, R.drawable.bg_option_item_divider_none_normal);
                }

                // Chosen and correct shows ico_right, chosen and wrong shows ico_wrong, not chosen
                // but correct shows ico_right, and any other row keeps an invisible icon that
                // still holds its space.
                if (checked) {
                    imgView.setVisibility(View.VISIBLE);
                    if (1 == isCorrent) {
                        imgView.setImageResource(R.drawable.ico_right);
                    } else {
                        imgView.setImageResource(R.drawable.ico_wrong);
                    }
                } else {
                    if (1 == isCorrent) {
                        imgView.setImageResource(R.drawable.ico_right);
                        imgView.setVisibility(View.VISIBLE);
                    } else {
                        imgView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            keyView.setText(StringUtils.nullToEmpty(option.getContent()));
            addView(item_view);
            index++;
        }
    }

    public final void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // The option set as tag in bind; a view with no tag is ignored.
            QuestionnaireResult.QuestionOption option = (QuestionnaireResult.QuestionOption) v.getTag();
            if (option != null) {
                itemClickListener.onItemClick(dataId, option.getId());
            }
        }
    }
}

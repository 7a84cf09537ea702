/*
 * Finds topics written as #text#, marks them with clickable colored spans and extracts them as
 * plain strings. addTopicSpans scans with topicPattern and spans each match whose inner text is
 * non-blank and has no line break. On click, TopicSpan looks up a listener stored in the clicked
 * view's tag and passes it the topic. TopicTextWatcher reapplies the spans on every edit after
 * removing the old ones, and formatTopic builds the #text# form.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TopicUtils {

    /**
     * Matches # followed by one or more non-# characters and a closing #. So ## never matches, and
     * in #a#b# only #a# matches, leaving b# over.
     */
    public static final Pattern topicPattern = Pattern.compile("(#[^#]+#)");

    public static class TopicSpan extends ClickableSpan {
        private String topic;
        private int color;

        public static interface TopicClickListener {
            void onTopicClick(String topic, View v);
        }

        public TopicSpan(String topic, int color) {
            this.topic = topic;
            this.color = color;
        }

        @Override
        public void onClick(View v) {
            // The listener is read from the view's keyed tag at click time, so views must set it
            // under R.id.tag_on_topic_click_listener. Without it the click does nothing.
            TopicClickListener listener = (TopicClickListener) v.getTag(R.id.tag_on_topic_click_listener);
            if (listener != null) {
                listener.onTopicClick(topic, v);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
        }
    }

    public static final class TopicTextWatcher implements TextWatcher {
        private Context context;

        public TopicTextWatcher(Context context) {
            this.context = context;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Old topic spans are stripped first, so text that is no longer a topic loses its
            // color. Only a SpannableStringBuilder is cleaned this way.
            if (s instanceof SpannableStringBuilder) {
                SpannableStringBuilder builder = (SpannableStringBuilder) s;
                TopicSpan[] spans = builder.getSpans(0, s.length(), TopicSpan.class);
                if (spans != null && spans.length > 0) {
                    for (TopicSpan span : spans) {
                        builder.removeSpan(span);
                    }
                }
            }
            addTopicSpans(context, s);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    public static CharSequence addTopicSpans(Context context, CharSequence content) {
        Matcher matcher = topicPattern.matcher(content);
        boolean find = matcher.find();
        if (find) {
            Spannable sp;
            // Spans are set in place on spannable input. Other input is copied into a new builder,
            // so callers must use the returned value.
            if (content instanceof Spannable) {
                sp = (Spannable) content;
                content = sp;
            } else {
                sp = new SpannableStringBuilder(content);
                content = sp;
            }
            int color = context.getResources().getColor(R.color.link_text);
            while (find) {
                String topic = matcher.group();
                String substring = topic.substring(1, topic.length() - 1);
                // Topics that cross a line break, such as #a\nb#, get no span.
                if (substring.indexOf('\n') >= 0) {
                    find = matcher.find();
                    continue;
                }
                if (!StringUtils.isBlank(substring)) {
                    int start = matcher.start();
                    sp.setSpan(new TopicSpan(substring, color), start, start + topic.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                find = matcher.find();
            }
        }
        return content;
    }

    public static String formatTopic(String topic, boolean endWithBlank) {
        // For example, ("math", true) gives "#math# ".
        return String.format("#%1$s#%2$s", topic, endWithBlank ? " " : "");
    }

    public static ArrayList<String> extractTopics(CharSequence content) {
        // Returns null, not an empty list, when nothing matches. Input with only blank topics,
        // such as "# #", gives an empty list.
        ArrayList<String> topics = null;
        Matcher matcher = topicPattern.matcher(content);
        boolean find = matcher.find();
        if (find) {
            topics = new ArrayList<String>();
        }
        String topic;
        String substring;
        while (find) {
            topic = matcher.group();
            substring = topic.substring(1, topic.length() - 1);
            if (!StringUtils.isBlank(substring)) {
                topics.add(substring);
            }
            find = matcher.find();
        }
        return topics;
    }
}

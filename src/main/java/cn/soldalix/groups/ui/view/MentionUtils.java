/*
 * Converts between mention markup of the form {\@\name\value\} and display text, where each
 * mention becomes "@name". linkifyMentions turns markup into "@name" text carrying an
 * AtMentionSpan, toMarkup turns those spans back into markup, and toDisplayText yields plain
 * "@name" text. MentionTextWatcher, attached to an editable field, removes a whole mention when
 * backspace reaches its end, drops spans that an edit breaks into, and linkifies pasted markup.
 * Valid markup needs a non-empty name and value; invalid matches are left as they are.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.jalrovo.gz.yuyan.R;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MentionUtils {
    
    /**
     * Matches "{\@\", then the shortest run of at least one character, then "\}", so it stops at
     * the first closing "\}".
     */
    public static final Pattern mentionPattern = Pattern.compile("\\{\\\\@\\\\.+?\\\\\\}");
    
    /**
     * Requires an extra backslash separator inside, so it only matches markup that holds both a
     * name and a value.
     */
    public static final Pattern mentionIdPattern = Pattern.compile("\\{\\\\@\\\\.+?\\\\.+?\\\\\\}");
    
    /**
     * Returns the input itself when nothing matches; when the input is already a
     * SpannableStringBuilder it is edited in place rather than copied.
     */
    public static CharSequence linkifyMentions(Context context, CharSequence text) {
        SpannableStringBuilder ssb = null;
        
        Matcher m = mentionPattern.matcher(text);
        boolean hasMatch = m.find();
        if (hasMatch) {
            if (text instanceof SpannableStringBuilder) {
                ssb = (SpannableStringBuilder) text;
            } else {
                ssb = new SpannableStringBuilder(text);
            }
            int offset = 0;
            while (hasMatch) {
                int start = m.start();
                if (start >= 0) {
                    String match = m.group();
                    // idSep_1 is the backslash after '@', idSep_2 the one before '}'; the loop
                    // then walks to the last backslash before idSep_2, which splits name from
                    // value, so a name may hold backslashes but a value cannot.
                    int idSep_1 = match.indexOf('\\', match.indexOf('\\') + 1);
                    int idSep_2 = match.lastIndexOf('\\');
                    
                    int index = idSep_1;
                    while (true) {
                        int nextIndex = match.indexOf('\\', index + 1);
                        if (nextIndex == idSep_2) {
                            break;
                        }
                        index = nextIndex;
                    }
                    
                    // For "{\@\Tom\42\}" idSep_1 is 3, index 7 and idSep_2 10, giving name "Tom"
                    // and value "42"; with no inner separator index stays at idSep_1, and with an
                    // empty name it is idSep_1 + 1, and both are skipped.
                    if (index != idSep_1 && index != idSep_1 + 1 && index != idSep_2) { // index 不会在匹配{\@\\的位置
                        // offset is how much earlier replacements shortened the text, so it is
                        // subtracted from the matcher's start.
                        int adjustedStart = start - offset;
                        String mentionName = match.substring(idSep_1 + 1, index);
                        String mentionValue = match.substring(index + 1, idSep_2);
                        
                        // The span covers "@" plus the name; Math.min keeps its end inside the
                        // builder.
                        ssb.replace(adjustedStart, adjustedStart + match.length(), "@" + mentionName);
                        ssb.setSpan(
                                new AtMentionSpan(mentionValue, mentionName, context.getResources().getColor(R.color.link_text)),
                                adjustedStart,
                                Math.min(ssb.length(), adjustedStart + mentionName.length() + 1),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        
                        hasMatch = m.find();
                        
                        // Replacing the 12-character "{\@\Tom\42\}" with the 4-character "@Tom"
                        // adds 8 to offset.
                        offset += match.length();
                        offset -= mentionName.length() + 1;
                    } else {
                        hasMatch = m.find();
                    }
                } else {
                    hasMatch = m.find();
                }
                
            }
        }
        return ssb != null ? ssb : text;
    }
    
    /**
     * Returns null when there are no mention spans; otherwise text between spans is copied as is
     * and each span becomes markup. Each distinct mention value is added once to atList, which may
     * be null.
     */
    public static String toMarkup(Spannable spannable, ArrayList<String> atList) {
        AtMentionSpan[] mentionSpans = spannable.getSpans(0, spannable.length(), AtMentionSpan.class);
        String mentionMarkup = null;
        if (mentionSpans != null && mentionSpans.length > 0) {
            // getSpans does not promise document order, so spans are sorted by start before the
            // text is rebuilt.
            Arrays.sort(mentionSpans, new SpanStartComparator(spannable));
            StringBuilder sb = new StringBuilder();
            int lastEnd = 0;
            for (AtMentionSpan span: mentionSpans) {
                int spanStart = spannable.getSpanStart(span);
                if (spanStart > lastEnd) {
                    sb.append(spannable.subSequence(lastEnd, spanStart));
                }
                String mentionValue = span.getMentionValue();
                sb.append(buildMarkup(span.getMentionName(), mentionValue, false));
                lastEnd = spannable.getSpanEnd(span);
                
                if (atList != null && !atList.contains(mentionValue)) {
                    atList.add(mentionValue);
                }
            }
            
            // Text after the last span is appended only when that span ends after position 0 and
            // before the end.
            if (lastEnd > 0 && lastEnd < spannable.length()) {
                sb.append(spannable.subSequence(lastEnd, spannable.length()));
            }
            mentionMarkup = sb.toString();
        }
        return mentionMarkup;
    }
    
    public static String toDisplayText(String mentionMarkup) {
        if (StringUtils.isBlank(mentionMarkup)) {
            mentionMarkup = "";
        } else {
            Matcher m = mentionPattern.matcher(mentionMarkup);
            boolean hasMatch = m.find();
            if (hasMatch) {
                StringBuilder sb = new StringBuilder();
                int offset = 0;
                while (hasMatch) {
                    int start = m.start();
                    if (start > offset) {
                        sb.append(mentionMarkup.substring(offset, start));
                    }
                    offset = m.end();
                    
                    String match = m.group();
                    int idSep_1 = match.indexOf('\\', match.indexOf('\\') + 1);
                    int idSep_2 = match.lastIndexOf('\\');
                    
                    int index = idSep_1;
                    while (true) {
                        int nextIndex = match.indexOf('\\', index + 1);
                        if (nextIndex == idSep_2) {
                            break;
                        }
                        index = nextIndex;
                    }
                    
                    // Same name and value split as in linkifyMentions; an invalid match is copied
                    // unchanged.
                    if (index != idSep_1 && index != idSep_1 + 1 && index != idSep_2) {
                        sb.append("@").append(match.substring(idSep_1 + 1, index));
                    } else {
                        sb.append(match);
                    }
                    
                    hasMatch = m.find();
                }
                
                if (offset < mentionMarkup.length()) {
                    sb.append(mentionMarkup.substring(offset));
                }
                mentionMarkup = sb.toString();
            }
        }
        return mentionMarkup;
        
    }
    
    /**
     * buildMarkup("Tom", "42", true) yields "{\@\Tom\42\} " with a trailing space.
     */
    public static String buildMarkup(String mentionName, String mentionValue, boolean withSpace) {
        return String.format("{\\@\\%1$s\\%2$s\\}%3$s", mentionName, mentionValue, withSpace ? " " : "");
    }
    
    /**
     * Raw comparator ordering AtMentionSpans by their start in the given spannable; it assumes
     * every element is an AtMentionSpan.
     */
    private static final class SpanStartComparator implements Comparator {

        private Spannable  spannable;

        public SpanStartComparator(Spannable spannable) {
            this.spannable = spannable;
        }

        @Override
        public int compare(Object spanOne, Object spanTwo) {
            int spanOneStart = spannable.getSpanStart((AtMentionSpan) spanOne);
            int spanTwoStart = spannable.getSpanStart((AtMentionSpan) spanTwo);

            return spanOneStart < spanTwoStart ? -1 : (spanOneStart > spanTwoStart ? 1 : 0);
        }
    }
    
    public static class AtMentionSpan extends ClickableSpan {
        
        private String mentionValue;
        private String mentionName;
        private int linkColor;
        
        public AtMentionSpan(String mentionValue, String mentionName, int linkColor) {
            super();
            this.mentionValue = mentionValue;
            this.mentionName = mentionName;
            this.linkColor = linkColor;
        }

        public final String getMentionValue() {
            return mentionValue;
        }

        public final String getMentionName() {
            return mentionName;
        }

        /**
         * super is not called, so only the link colour is applied and the ClickableSpan default
         * underline is not.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(linkColor);
        }

        /**
         * Clicks need an OnAtClickListener stored in the widget's tag; a ReplyListView tag makes
         * the click a reply, hiding the keyboard first.
         */
        @Override
        public void onClick(View widget) {
            OnAtClickListener listener = (OnAtClickListener) widget.getTag(R.id.tag_on_at_click_listener);
            if (listener == null) {
                return;
            }
            if (mentionValue == null) {
                return;
            }

            ReplyListView replyListView = (ReplyListView) widget.getTag(R.id.tag_on_reply_list_view);
            if (replyListView != null) {
                KeyboardUtils.hideSoftInput(replyListView);
                listener.onReplyClick(mentionValue, mentionName);
            } else {
                listener.onAtClick(mentionValue, mentionName);
            }
        }

        public static interface OnAtClickListener {
            void onAtClick(String mentionValue, String name);
            void onReplyClick(String mentionValue, String name);
        }
    }
    
    public static final class MentionTextWatcher implements TextWatcher {
        
        /**
         * While false, beforeTextChanged and onTextChanged return at once; afterTextChanged clears
         * it while it inserts linkified text so those edits are not examined again.
         */
        private boolean suppressChanges = true;
        private boolean deleteOnBackspace;
        private int deleteStart;
        private int deleteEnd;
        private boolean replaceMention;
        private CharSequence lastMention;
        private final Context context;
        
        public MentionTextWatcher(Context context) {
            this.context = context;
        }

        /**
         * A pending backspace range is removed first, then raw markup typed or pasted at
         * deleteStart is replaced by its linkified form.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (deleteOnBackspace) {
                s.delete(deleteStart, deleteEnd);
                deleteOnBackspace = false;
            }
            
            if (replaceMention) {
                suppressChanges = false;
                replaceMention = false;
                s.delete(deleteStart, deleteStart + lastMention.length());
                s.insert(deleteStart, linkifyMentions(context, lastMention));
                suppressChanges = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!suppressChanges) {
                return;
            }
            
            deleteStart = -1;
            deleteOnBackspace = false;
            // Runs when text is removed, or when text is inserted before the end of the field.
            if (count > 0 || (after > 0 && start < s.length())) {
                if (s instanceof SpannableStringBuilder) {
                    SpannableStringBuilder ssb = (SpannableStringBuilder) s;
                    AtMentionSpan[] spans = ssb.getSpans(start, start + count, AtMentionSpan.class);
                    if (spans != null && spans.length > 0) {
                        if (count > 0) {
                            int firstSpanStart = ssb.getSpanStart(spans[0]);
                            int lastSpanEnd = ssb.getSpanEnd(spans[spans.length - 1]);
                            // Backspace at the end of one mention, e.g. "@Tom" over [5, 9) with
                            // start 8 and count 1, sets deleteStart 5 and deleteEnd 8, so
                            // afterTextChanged also removes "@To".
                            if (spans.length < 2 && (start + count == lastSpanEnd)) {
                                deleteOnBackspace = true;
                                deleteStart = firstSpanStart;
                                deleteEnd = start;
                            }
                            
                            // Every span the deletion touches is removed so a partly deleted
                            // mention no longer counts as one.
                            for (AtMentionSpan atSpan: spans) {
                                ssb.removeSpan(atSpan);
                            }
                        } else {
                            // For a pure insert, only spans that the insertion point falls
                            // strictly inside are removed; inserting at a span's edge keeps it.
                            for (AtMentionSpan atSpan: spans) {
                                int spanStart = ssb.getSpanStart(atSpan);
                                int spanEnd = ssb.getSpanEnd(atSpan);
                                if (start > spanStart && start < spanEnd) {
                                    ssb.removeSpan(atSpan);
                                }
                            }
                        }
                        
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!suppressChanges) {
                return;
            }
            
            // Unless beforeTextChanged set a backspace range, deleteStart becomes the start of
            // this change, where any markup found below will be replaced.
            if (deleteStart == -1) {
                deleteStart = start;
            }
            
            replaceMention = false;
            
            if (count > 0) {
                // The inserted text is kept so afterTextChanged can delete exactly its length and
                // insert the linkified copy.
                lastMention = s.subSequence(start, start + count);
                
                Matcher m = mentionIdPattern.matcher(lastMention);
                boolean hasMatch = m.find();
                if (hasMatch) {
                    replaceMention = true;
                }
            }
        }

    }
	
}

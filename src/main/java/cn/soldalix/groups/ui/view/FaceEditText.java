/*
 * An EditText that takes face texts from a face panel and turns typed or pasted face codes into
 * rendered faces. Panel taps go through insertText and deleteBackward, which act on the cursor or
 * selection the way keyboard input does. Once addTextWatcher is called, FaceTextWatcher swaps
 * inserted text containing the face pattern for EmojiHelper's parsed version at faceSize. It also
 * removes a whole face code when backspace hits its last character, and reports single '@' or '#'
 * characters to the FaceTriggerListener. applyLengthFilter caps the text at 1000 characters
 * without cutting a face code in half.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Matcher;

/**
 * 具有表情显示能力的编辑框;<br/>
 */
public class FaceEditText extends EditText implements FacePanel.FaceSelectListener,
        FacePanel.DeleteListener {

    private int faceSize;
    private FaceTextWatcher textWatcher;
    private FaceTriggerListener faceListener;

    /**
     * The watcher is created once and reused on later calls.
     */
    public final void addTextWatcher() {
        if (textWatcher == null) {
            textWatcher = new FaceTextWatcher();
        }
        addTextChangedListener(textWatcher);
    }

    /**
     * Overrides the size taken from EmojiHelper.FaceProvider in the constructors; it applies to
     * faces parsed afterwards.
     */
    public final void setFaceSize(int size) {
        faceSize = size;
    }

    public final void setFaceListener(FaceTriggerListener l) {
        faceListener = l;
    }

    // 指定特定字符输入的监听器. 比如 "@", "#", 等等
    public interface FaceTriggerListener {
        /**
         * 输入 @ 时的回调
         */
        void onAtTyped(int position);

        /**
         * 输入 # 时的回调
         */
        void onTopicTyped(int position);
    }

    @Override
    public final void onFaceSelected(String text) {
        // 相当于输入.
        insertText(this, text);
    }

    @Override
    public final void onDeleteClick() {
        deleteBackward(this);
    }

    /**
     * 删除光标向前的一个字符或者选中的文字.
     *
     * @param editText 目标编辑框.
     */
    public static void deleteBackward(EditText editText) {
        // 相当于在软键盘上删除输入
        int length = editText.length();
        // getSelectionStart returns -1 when there is no selection, and then the collapsed branch
        // does nothing. Example: cursor at 4 deletes the character at 3; a selection of 2..6
        // deletes those four characters.
        if (length <= 0) {
            return;
        }
        int selectStart = editText.getSelectionStart();
        int selectEnd = editText.getSelectionEnd();
        if (selectStart == selectEnd) {
            // 光标在开头时没有可删除的字符
            if (selectStart > 0) {
                Editable editable = editText.getText();
                editable.delete(selectStart - 1, selectEnd);
            }
        } else {
            editText.getText().delete(selectStart, selectEnd);
        }
    }

    /**
     * 在光标位置插入文字.
     *
     * @param editText 目标编辑框.
     * @param text     被插入的文字.
     */
    public static void insertText(EditText editText, String text) {
        // A collapsed cursor inserts in place; a selection is replaced by the text, as typing over
        // it would.
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start == end) {
            editText.getText().insert(start, text);
        } else {
            editText.getText().replace(start, end, text);
        }
    }

    private void initFaceSize() {
        faceSize = EmojiHelper.FaceProvider.getInputFaceSize(getContext());
    }

    public FaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFaceSize();
    }

    public FaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFaceSize();
    }

    public FaceEditText(Context context) {
        super(context);
        initFaceSize();
    }

    public FaceEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initFaceSize();
    }

    public final void applyLengthFilter() {
        // Replaces any filters already set on the view with this length filter alone.
        setFilters(new InputFilter[]{new LengthLimitFilter(this.getContext())});
    }

    final class FaceTextWatcher implements TextWatcher {
        /**
         * 即将被删除的字符序列的起点位置
         */
        private int start;
        /**
         * 即将被删除的字符序列的结束位置
         */
        private int end;
        /**
         * 是否有等待替换的表情
         */
        private boolean replacePending;
        /**
         * 是否有等待被删除的（插的）表情
         */
        private boolean deletePending;
        /**
         * 是否处理文本变化
         */
        private boolean enabled = true;
        /**
         * 等待被表情化的文字
         */
        private CharSequence pendingText;

        @Override
        public final void afterTextChanged(Editable s) {
            // Runs after the single character is gone, so start..end still spans the rest of the
            // face code; e.g. with a code at 2..5 and ']' at 5 removed, deleting 2..5 clears what
            // is left of it.
            if (deletePending) {
                s.delete(start, end);
                deletePending = false;
            }
            // enabled is cleared so that the delete and insert below, which call this watcher
            // again, neither reset state nor queue another replacement; replacePending is cleared
            // first so the nested afterTextChanged skips this block.
            if (replacePending) {
                enabled = false;
                replacePending = false;

                // start is the first insert position saved by onTextChanged and pendingText holds
                // its plain characters; they are removed and the parsed, face-bearing text goes in
                // at the same place.
                s.delete(start, start + pendingText.length());
                EmojiHelper emojiHelper = EmojiHelper.getInstance(getContext());
                s.insert(start, emojiHelper.parse(pendingText, 0, faceSize));
                enabled = true;
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int startPos, int removeCount, int insertCount) {
            // 重置状态
            if (enabled) {
                start = -1;
                deletePending = false;
                // Only a single-character delete with nothing inserted, as backspace produces, is
                // checked for a face code.
                if (removeCount != 1 || insertCount != 0) {
                    return;
                }

                // The text up to and including the character being removed; the span from its last
                // '[' must fully match the face pattern, so only removing the final character of a
                // code marks it for deletion.
                String text = String.valueOf(s).substring(0, startPos + 1);
                int index = text.lastIndexOf('[');
                if (index >= 0) {
                    text = text.substring(index);
                    EmojiHelper emojiHelper = EmojiHelper.getInstance(getContext());
                    if (emojiHelper.getPattern().matcher(text).matches()) {
                        deletePending = true;
                        start = index;
                        end = startPos;
                    }
                }
            }
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null) {
                return;
            }

            // This check runs even while enabled is false, so characters from the watcher's own
            // inserts are also reported.
            if (count == 1 && faceListener != null) {
                // 如果是输入了一个字符
                if (s != null) {
                    // 获取输入的字符
                    char c = s.charAt(start);
                    if (c == '@') {
                        faceListener.onAtTyped(start);
                    } else if (c == '#') {
                        faceListener.onTopicTyped(start);
                    }
                }
            }

            if (!enabled) {
                return;
            }
            // 如果是第一次进入这个方法, 那么记录修改的起点
            if (this.start == -1) {
                this.start = start;
            }
            replacePending = false;
            if (count > 0) {
                pendingText = s.subSequence(start, start + count);
                EmojiHelper emojiHelper = EmojiHelper.getInstance(getContext());
                // find, not matches: a face code anywhere in the inserted text queues the whole
                // inserted run for parsing.
                if (emojiHelper.getPattern().matcher(pendingText).find()) {
                    replacePending = true;
                }
            }
        }
    }

    /**
     * 文本输入限制
     */
    final class LengthLimitFilter implements InputFilter {

        private int maxLength;

        private Context context;

        public LengthLimitFilter(Context context) {
            this.context = context;
            this.maxLength = 1000;
        }

        @Override
        public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            final int sourceLength = source.length();
            if (sourceLength <= 0) {
                return source;
            }

            int length = 0;
            // The text before dstart and after dend is counted; the replaced range is not.
            if (dstart > 0) {
                length = length + dest.subSequence(0, dstart).length();
            }
            // length counts the kept part of dest: the dstart characters before the change plus
            // those after dend; e.g. a dest of 10 with 3..5 replaced keeps 8.
            length = length + dest.length() - dend;

            int index = 0;
            int stopIndex = 0;
            int faceStartIndex = -1;
            int faceEndIndex = -1;

            // stopIndex ends as the number of source chars that fit. Example: max 1000, 998
            // kept chars, 5-char source gives 999 then 1000, so stopIndex = 2.
            for (; index < sourceLength; index++) {
                length++;
                final char currentChar = source.charAt(index);
                if ('[' == currentChar) {
                    faceStartIndex = index;
                } else if (']' == currentChar) {
                    faceEndIndex = index;
                }

                if (length < maxLength) {
                    ++stopIndex;
                    continue;
                }

                if (length == maxLength) {
                    ++stopIndex;
                }
                break;
            }

            // With no room left at all the whole input is rejected.
            if (stopIndex <= 0) {
                return "";
            }

            // 未越界、无需裁剪
            if (stopIndex == sourceLength) {
                return source;
            }

            // 插入表情，满足四条件 ：
            // 1 至少有个表情的开始符
            // 2 上条件意义下，如未找到对应表情的结尾符。
            // 3 开始符至截断点的长度小于表情的长度
            // 4 开始符至原字符串末尾的长度大于2. 即表情至少要两个字符
            if (faceStartIndex >= 0 && faceEndIndex < faceStartIndex && (stopIndex - faceStartIndex) < 10) {
                if ((sourceLength - faceStartIndex) > 2) {
                    // 在表情长度范围内查找完整的表情
                    CharSequence faceStr = source.subSequence(faceStartIndex,
                            Math.min(faceStartIndex + 10, sourceLength));
                    EmojiHelper emojiHelper = EmojiHelper.getInstance(this.context);
                    Matcher matcher = emojiHelper.getPattern().matcher(faceStr);
                    // 表情对应于原字符串的开始符
                    if (matcher.find() && matcher.start() == 0) {
                        final int faceEnd = faceStartIndex;
                        // 判断表情是否已经被截断
                        if (faceEnd <= 0) {
                            return "";
                        }
                    } else {
                        // No face code starts at this '[', so the cut falls at the plain limit.
                        faceStartIndex = stopIndex;
                    }
                } else {
                    faceStartIndex = stopIndex;
                }
            } else {
                faceStartIndex = stopIndex;
            }
            return source.subSequence(0, faceStartIndex);
        }
    }
}

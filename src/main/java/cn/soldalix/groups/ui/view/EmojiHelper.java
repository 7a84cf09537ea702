package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import cn.jalrovo.gz.yuyan.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情: turns the face texts of R.array.face_texts_zh ("[微笑]" ...) into the face images of
 * {@link #faces}, drawn at a given size in pixels.
 */
public final class EmojiHelper {

    /**
     * The face images, in the order of R.array.face_texts_zh.
     */
    public static final int[] faces = {
            R.drawable.face_01, R.drawable.face_02, R.drawable.face_03, R.drawable.face_04, R.drawable.face_05,
            R.drawable.face_06, R.drawable.face_07, R.drawable.face_08, R.drawable.face_09, R.drawable.face_10,
            R.drawable.face_11, R.drawable.face_12, R.drawable.face_13, R.drawable.face_14, R.drawable.face_15,
            R.drawable.face_16, R.drawable.face_17, R.drawable.face_18, R.drawable.face_19, R.drawable.face_20,
            R.drawable.face_21, R.drawable.face_22, R.drawable.face_23, R.drawable.face_24, R.drawable.face_25,
            R.drawable.face_26, R.drawable.face_27, R.drawable.face_28, R.drawable.face_29, R.drawable.face_30,
            R.drawable.face_31, R.drawable.face_32, R.drawable.face_33, R.drawable.face_34, R.drawable.face_35,
            R.drawable.face_36, R.drawable.face_37, R.drawable.face_38, R.drawable.face_39, R.drawable.face_40
    };

    private static EmojiHelper instance;

    private final Resources resources;
    private final HashMap<String, Integer> faceIndexes = new HashMap<String, Integer>();
    private final Pattern pattern;

    public static synchronized EmojiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new EmojiHelper(context.getApplicationContext());
        }
        return instance;
    }

    private EmojiHelper(Context context) {
        resources = context.getResources();
        String[] texts = resources.getStringArray(R.array.face_texts_zh);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < texts.length && i < faces.length; i++) {
            faceIndexes.put(texts[i], i);
            if (regex.length() > 0) {
                regex.append('|');
            }
            regex.append(Pattern.quote(texts[i]));
        }
        // With no face texts the pattern matches nothing.
        pattern = Pattern.compile(regex.length() > 0 ? regex.toString() : "(?!)");
    }

    /**
     * Matches one face text.
     */
    public Pattern getPattern() {
        return pattern;
    }

    /**
     * Puts a face image of faceSize pixels over each face text from start on. Spannable text is
     * changed in place and returned; other text is copied into a SpannableStringBuilder. Text
     * without faces comes back as it is.
     */
    public CharSequence parse(CharSequence text, int start, int faceSize) {
        if (text == null || start < 0 || start >= text.length()) {
            return text;
        }
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find(start)) {
            return text;
        }
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableStringBuilder(text);
        int size = faceSize > 0 ? faceSize : FaceProvider.getFaceSize(resources);
        do {
            Integer index = faceIndexes.get(matcher.group());
            if (index != null
                    && spannable.getSpans(matcher.start(), matcher.end(), FaceSpan.class).length == 0) {
                Drawable drawable = resources.getDrawable(faces[index]);
                drawable.setBounds(0, 0, size, size);
                spannable.setSpan(new FaceSpan(drawable), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } while (matcher.find());
        return spannable;
    }

    private static final class FaceSpan extends ImageSpan {

        FaceSpan(Drawable drawable) {
            super(drawable, ImageSpan.ALIGN_BOTTOM);
        }
    }

    /**
     * Face sizes in pixels: in lists, replies and message cards, and in input boxes.
     */
    public static final class FaceProvider {

        private FaceProvider() {
        }

        public static int getFaceSize(Context context) {
            return getFaceSize(context.getResources());
        }

        static int getFaceSize(Resources resources) {
            return resources.getDimensionPixelSize(R.dimen.face_size_for_message_card_reply);
        }

        public static int getInputFaceSize(Context context) {
            return context.getResources().getDimensionPixelSize(R.dimen.face_size_for_im_bubble_text);
        }
    }
}

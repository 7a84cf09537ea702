package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;

import cn.soldalix.groups.ui.ViewWebPage;
import cn.jalrovo.gz.yuyan.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the web addresses and phone numbers in a message text tappable: an address opens in the
 * app's web page, a phone number offers a call (PhoneCallHelper). Runs before the face, mention
 * and topic spans are added.
 */
public final class TextFormatter {

    /**
     * Mobile numbers (11 digits from 13..19) and fixed lines with an area code, not inside a
     * longer run of digits.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("(?<!\\d)(1[3-9]\\d{9}|0\\d{2,3}-?\\d{7,8})(?!\\d)");

    private TextFormatter() {
    }

    /**
     * Text without addresses or numbers comes back as it is; a SpannableStringBuilder is changed
     * in place; other text is copied.
     */
    public static CharSequence format(Context context, CharSequence text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        if (!Patterns.WEB_URL.matcher(text).find() && !PHONE_PATTERN.matcher(text).find()) {
            return text;
        }
        SpannableStringBuilder ssb = text instanceof SpannableStringBuilder
                ? (SpannableStringBuilder) text : new SpannableStringBuilder(text);
        return linkify(context, ssb, 0);
    }

    /**
     * Adds the spans to the text from start on, in place.
     */
    public static SpannableStringBuilder linkify(Context context, SpannableStringBuilder text, int start) {
        if (text == null || start < 0 || start >= text.length()) {
            return text;
        }
        int color = context.getResources().getColor(R.color.link_text);
        Matcher urls = Patterns.WEB_URL.matcher(text);
        int from = start;
        while (urls.find(from)) {
            if (text.getSpans(urls.start(), urls.end(), ClickableSpan.class).length == 0) {
                text.setSpan(new LinkSpan(urls.group(), color), urls.start(), urls.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            from = urls.end();
        }
        Matcher phones = PHONE_PATTERN.matcher(text);
        from = start;
        while (phones.find(from)) {
            // Numbers inside an address are left to the address.
            if (text.getSpans(phones.start(), phones.end(), ClickableSpan.class).length == 0) {
                text.setSpan(new PhoneCallHelper(phones.group(), color), phones.start(), phones.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            from = phones.end();
        }
        return text;
    }

    private static final class LinkSpan extends ClickableSpan {

        private final String url;
        private final int color;

        LinkSpan(String url, int color) {
            this.url = url;
            this.color = color;
        }

        /**
         * Opens the app's web page (ViewWebPage).
         */
        @Override
        public void onClick(View widget) {
            Context context = widget.getContext();
            Intent intent = ViewWebPage.createIntent(context, "", url.startsWith("http") ? url : "http://" + url);
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
        }
    }
}

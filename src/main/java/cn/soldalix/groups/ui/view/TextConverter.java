package cn.soldalix.groups.ui.view;

import java.util.regex.Matcher;

/**
 * Prepares a message text to be sent on: mention markup that names no member
 * ("{\@\name\}") becomes plain "@name"; complete mentions ("{\@\name\id\}") stay.
 */
public final class TextConverter {

    private TextConverter() {
    }

    public static String convert(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = MentionUtils.mentionPattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String token = m.group();
            String replacement = token;
            if (!MentionUtils.mentionIdPattern.matcher(token).matches()) {
                // "{\@\" is four characters and "\}" two.
                replacement = "@" + token.substring(4, token.length() - 2);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}

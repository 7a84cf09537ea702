package cn.soldalix.groups.ui.view;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Reads the mentioned members out of a text's mention markup.
 */
public final class AtUserParser {

    private AtUserParser() {
    }

    /**
     * The values (member ids) of the complete mentions "{\@\name\id\}", each once, in text order.
     */
    public static ArrayList<String> parse(String text) {
        ArrayList<String> users = new ArrayList<String>();
        if (text == null) {
            return users;
        }
        Matcher m = MentionUtils.mentionIdPattern.matcher(text);
        while (m.find()) {
            String token = m.group();
            // The value is the last field, between the last two backslashes.
            int end = token.lastIndexOf('\\');
            int start = token.lastIndexOf('\\', end - 1);
            String value = token.substring(start + 1, end);
            if (value.length() > 0 && !users.contains(value)) {
                users.add(value);
            }
        }
        return users;
    }
}

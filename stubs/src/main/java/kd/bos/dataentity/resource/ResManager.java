// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: returns the given text, filled in with the arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class ResManager {

    private static final Pattern INDEXED_PLACEHOLDER = Pattern.compile("\\{\\d+}");

    private ResManager() {
    }

    /**
     * Returns the text itself (there is one language here). With arguments, "{0}" style
     * placeholders are filled by MessageFormat and "%s" style ones by String.format; without
     * arguments the text is returned untouched, so callers can still format it themselves.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            if (INDEXED_PLACEHOLDER.matcher(text).find()) {
                // A single quote is MessageFormat's escape character; keep it literal.
                return new MessageFormat(text.replace("'", "''"), Locale.ROOT).format(args);
            }
            return String.format(Locale.ROOT, text, args);
        } catch (IllegalArgumentException e) {
            // Also covers IllegalFormatException: a placeholder mismatch leaves the text as is.
            return text;
        }
    }
}

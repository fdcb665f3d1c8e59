// Stand-in for the platform class kd.bos.exception.KDException: runtime exception carrying an error code and its arguments.
package kd.bos.exception;

import java.text.MessageFormat;
import java.util.Locale;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(buildMessage(errorCode, args), cause);
    }

    private static String buildMessage(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String pattern = errorCode.getMessage();
        String text = pattern;
        if (pattern != null && args != null && args.length > 0) {
            try {
                text = new MessageFormat(pattern.replace("'", "''"), Locale.ROOT).format(args);
            } catch (IllegalArgumentException e) {
                text = pattern;
            }
        }
        return errorCode.getCode() + ": " + text;
    }
}

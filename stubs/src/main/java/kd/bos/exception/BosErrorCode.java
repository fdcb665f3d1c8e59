// Stand-in for the platform class kd.bos.exception.BosErrorCode: the platform's error codes used here.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "Database operation failed: {0}");

    private BosErrorCode() {
    }
}

// Stand-in for the platform enum kd.bos.form.MessageBoxResult: the button a user answered a message box with.
package kd.bos.form;

public enum MessageBoxResult {
    None(0), OK(1), Cancel(2), Abort(3), Retry(4), Ignore(5), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

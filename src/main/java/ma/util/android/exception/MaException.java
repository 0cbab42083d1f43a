/*
 * Unchecked exception that carries either a plain message or a string resource id with format
 * arguments. The resource-id constructors pass a null message to the superclass, and the message
 * constructors set the id to -1, which marks that no resource is attached.
 */
package ma.util.android.exception;

public class MaException extends RuntimeException {

    private static final long serialVersionUID = -6188454817859250793L;

    private int msgResId;
    private Object[] msgParams;

    public MaException(String message) {
        this(message, null);
    }

    public MaException(String message, Throwable cause) {
        super(message, cause);
        this.msgResId = -1;
    }

    public MaException(int msgResId, Object[] msgParams, Throwable cause) {
        super(null, cause);
        this.msgResId = msgResId;
        this.msgParams = msgParams;
    }

    public MaException(int msgResId, Object[] msgParams) {
        this(msgResId, msgParams, null);
    }

    public int getMsgResId() {
        return msgResId;
    }

    public Object[] getMsgParams() {
        return msgParams;
    }
}

/*
 * Static factories build communication errors that carry a string resource id and format arguments
 * instead of message text. The constructors are protected, so instances come only from these
 * factories or subclasses. In universal, a null message becomes an empty-string argument.
 */
package ma.util.android.exception;

import ma.util.android.R;

public class MaCommunicationException extends MaException {

    private static final long serialVersionUID = -8204131207373215451L;

    protected MaCommunicationException(int msgResId, Object[] msgParams, Throwable cause) {
        super(msgResId, msgParams, cause);
    }

    protected MaCommunicationException(int msgResId, Object[] msgParams) {
        super(msgResId, msgParams);
    }

    public static MaCommunicationException communicationContentType(String url, String contentType) {
        return new MaCommunicationException(R.string.err_communication_wrong_content_type, new Object[]{url, contentType});
    }

    public static MaCommunicationException universal(String msg) {
        return new MaCommunicationException(R.string.err_communication_universal, new Object[]{(msg != null ? msg : "")});
    }
}

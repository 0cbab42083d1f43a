/*
 * Builds not-found errors for files through overloads that all end in the String variant. A File
 * is turned into text with toString, and a null File becomes an empty string. The optional
 * throwable is kept as the exception's cause, and a null String name is passed through unchanged.
 */
package ma.util.android.exception;

import java.io.File;

import ma.util.android.R;

public class MaNotFoundException extends MaException {

    protected MaNotFoundException(int msgResId, Object[] msgParams, Throwable cause) {
        super(msgResId, msgParams, cause);
    }

    protected MaNotFoundException(int msgResId, Object[] msgParams) {
        super(msgResId, msgParams);
    }

    public static MaNotFoundException fileNotFound(final String fileName, final Throwable originalException) {
        return new MaNotFoundException(R.string.err_file_not_fond, new Object[]{fileName}, originalException);
    }

    public static MaNotFoundException fileNotFound(final File file, final Throwable originalException) {
        return fileNotFound(file != null ? file.toString() : "", originalException);
    }

    public static MaNotFoundException fileNotFound(final File file) {
        return fileNotFound(file, null);
    }
}

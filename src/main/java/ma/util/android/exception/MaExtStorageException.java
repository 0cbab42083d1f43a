/*
 * Factories for storage-related errors, each picking a string resource id. notMounted and
 * createTempFileFailed attach a null argument array. mkDirFailed passes the directory's path as
 * its single argument, or an empty string when the File is null. The constructors are protected,
 * so callers go through these factories.
 */
package ma.util.android.exception;

import java.io.File;

import ma.util.android.R;

public class MaExtStorageException extends MaException {

    private static final long serialVersionUID = -8606437772601526858L;

    protected MaExtStorageException(int msgResId, Object[] msgParams, Throwable cause) {
        super(msgResId, msgParams, cause);
    }

    protected MaExtStorageException(int msgResId, Object[] msgParams) {
        super(msgResId, msgParams);
    }

    public static MaExtStorageException notMounted() {
        return new MaExtStorageException(R.string.err_ext_storage_not_mounted, null);
    }

    public static MaExtStorageException mkDirFailed(File mkDirIt) {
        return new MaExtStorageException(R.string.err_ext_storage_make_dir_failed, new Object[]{(mkDirIt != null ? mkDirIt.toString() : "")});
    }

    public static MaExtStorageException createTempFileFailed() {
        return new MaExtStorageException(R.string.err_create_temp_file_failed, null);
    }
}

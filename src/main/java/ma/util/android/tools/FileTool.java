package ma.util.android.tools;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and stream helpers.
 */
public class FileTool {

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] getFileContent(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            copy(is, content);
            return content.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * Copies the stream to its end; neither stream is closed.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

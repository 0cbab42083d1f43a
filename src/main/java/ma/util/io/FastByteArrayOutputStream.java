package ma.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A byte array output stream whose content can be read back without copying it.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * Reads what has been written so far.
     */
    public synchronized InputStream getInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }
}

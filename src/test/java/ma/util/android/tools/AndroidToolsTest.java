/*
 * Tests several small utilities. ImageTool.scaledImage shrinks the longer side to the limit while
 * keeping the aspect ratio and leaves smaller images alone. Version parses major.minor with an
 * optional tag and compares versions numerically, ignoring the tag. FileTool copies and reads
 * streams, StringTool formats text, and MicroCache returns what was put in.
 */
package ma.util.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidToolsTest {

    @Test
    public void imagesShrinkToTheSizeKeepingTheirShape() {
        // 800×400 with a limit of 200 scales by a quarter to 200×100, and 300×600 halves to
        // 100×200.
        Bitmap wide = ImageTool.scaledImage(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888), 200);
        assertEquals(200, wide.getWidth());
        assertEquals(100, wide.getHeight());
        Bitmap tall = ImageTool.scaledImage(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888), 200);
        assertEquals(100, tall.getWidth());
        assertEquals(200, tall.getHeight());
        Bitmap small = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        // Both sides are under the limit, so the very same Bitmap object comes back.
        assertSame(small, ImageTool.scaledImage(small, 200));
    }

    @Test
    public void versionsParseAndCompare() {
        Version beta = new Version("2.10-beta");
        assertEquals(2, beta.getVersionMajor());
        assertEquals(10, beta.getVersionMinor());
        assertEquals("beta", beta.getVersionTag());
        // A dash followed by nothing gives a null tag, not an empty one.
        assertNull(new Version("1.0-").getVersionTag());
        assertTrue(beta.isNewerThan(new Version("2.9")));
        // Parts are compared as numbers: 10.0 is newer than 2.10, and 2.10 is newer than 2.9.
        assertTrue(new Version("10.0").isNewerThan(beta));
        // The tag is ignored by isSameAs.
        assertTrue(beta.isSameAs(new Version("2.10")));
        // isNewerThan is strict, so equal versions give false.
        assertFalse(new Version("1.2").isNewerThan(new Version("1.2")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aVersionWithThreePartsIsRefused() {
        new Version("1.2.3");
    }

    @Test
    public void streamsAndCaches() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileTool.copy(new ByteArrayInputStream(new byte[] {1, 2, 3}), out);
        assertEquals(3, FileTool.getFileContent(new ByteArrayInputStream(out.toByteArray())).length);
        // With both names equal, this shows the layout "name, postcode name", with the third
        // argument as the postcode.
        assertEquals("Praha, 110 00 Praha", StringTool.renderAddress("Praha", "Praha", "110 00"));
        // Only the spaces after "a" and "k" become no-break spaces (U+00A0). The space after "b"
        // stays, so not every one-letter word is affected.
        assertEquals("a\u00A0b k\u00A0domu", StringTool.nonBreakAfterPrepositions("a b k domu"));
        MicroCache<String, Integer> cache = new MicroCache<String, Integer>();
        cache.put("a", 1);
        assertEquals(Integer.valueOf(1), cache.get("a"));
    }
}

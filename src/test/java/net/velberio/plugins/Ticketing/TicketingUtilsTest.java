/*
 * Tests the image helpers of TicketingUtils with native graphics. Tinting must keep each pixel's
 * alpha and replace its colour, whether it starts from a Bitmap, from PNG base64 or goes through
 * paintImageToBase64. A JPEG round trip must keep the size and roughly the colour, and null inputs
 * must throw NullPointerException. The tests also decode a generated QR code and map the four
 * flash pass indexes to drawable resources.
 */
package net.velberio.plugins.Ticketing;

import static net.velberio.plugins.Ticketing.TicketingUtils.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketingUtilsTest {
    static final int RED = 0xFFFF0000;

    @Test
    public void tintAndBase64() {
        Bitmap b = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        // Three pixels: opaque, half transparent (alpha 0x80) and fully transparent, so that each
        // alpha case is covered.
        b.setPixels(new int[] {0xFF336699, 0x80336699, 0}, 0, 3, 0, 0, 3, 1);
        for (Bitmap t : new Bitmap[] {paintImage(b, RED), decodeBitmap(paintImage(encodeBitmapToPNG(b), RED)), decodeBitmap(paintImageToBase64(b, RED))}) {
            assertEquals(RED, t.getPixel(0, 0));
            assertEquals(0x80FF0000, t.getPixel(1, 0));
            // >>> 24 keeps only the alpha byte; the colour bits of a fully transparent pixel are
            // not checked.
            assertEquals(0, t.getPixel(2, 0) >>> 24);
        }
        // paintImage must leave its input bitmap unchanged.
        assertEquals(0xFF336699, b.getPixel(0, 0));
        Bitmap j = decodeBitmap(encodeBitmapToJPEG(Bitmap.createBitmap(new int[] {0xFF336699, 0xFF336699, 0xFF336699, 0xFF336699}, 2, 2, Bitmap.Config.ARGB_8888)));
        assertEquals(2, j.getWidth());
        // The blue, green and red bytes (shifts 0, 8 and 16) must each be within 6 of the
        // original, allowing for JPEG loss.
        for (int s = 0; s < 24; s += 8) assertEquals(0x336699 >> s & 255, j.getPixel(1, 1) >> s & 255, 6);
        for (Runnable r : new Runnable[] {() -> paintImage((Bitmap) null, RED), () -> paintImage(b, null), () -> decodeBitmap(null),
                () -> decodeBitmap(""), () -> encodeBitmap(null, Bitmap.CompressFormat.PNG), () -> encodeBitmap(b, null)}) {
            // Each null argument, and the empty base64 string as well, must throw
            // NullPointerException.
            try { r.run(); fail(); } catch (NullPointerException e) { }
        }
    }

    @Test
    public void qrCodeAndFlashPass() throws Exception {
        Bitmap q = decodeBitmap(generateBase64QrCode("TICKET-0042"));
        // The generated code is read as 240 by 240 ARGB pixels and handed to the zxing decoder,
        // which must recover the text.
        int[] px = new int[240 * 240];
        q.getPixels(px, 0, 240, 0, 0, 240, 240);
        assertEquals("TICKET-0042", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, px)))).getText());
        Application app = RuntimeEnvironment.getApplication();
        String[] names = {"rectangle", "circle", "triangle", "zigzag"};
        // Indexes 0 to 3 map, in order, to the rectangle, circle, triangle and zigzag drawables.
        for (int i = 0; i < 4; i++) assertEquals("mycicero_flashpass_" + names[i], app.getResources().getResourceEntryName(FlashPassMappings.getResourceIdForFlashPass(i, app)));
        for (int bad : new int[] {-1, 4}) {
            // Indexes outside 0 to 3 throw with the message "Cannot find image with id: " followed
            // by the index.
            try { FlashPassMappings.getResourceIdForFlashPass(bad, app); fail(); } catch (Exception e) { assertEquals("Cannot find image with id: " + bad, e.getMessage()); }
        }
    }
}

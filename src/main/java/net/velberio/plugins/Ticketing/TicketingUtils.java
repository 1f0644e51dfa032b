/*
 * Converts images between Android bitmaps and Base64 strings, tints them with one color, and
 * renders text as QR code bitmaps. The string variants chain the basic steps: decodeBitmap turns
 * Base64 into a Bitmap, paintImage draws it into a fresh ARGB_8888 bitmap through a color filter,
 * and encodeBitmap compresses the result back to Base64. generateQrCode builds a fixed 240 by 240
 * black-on-white bitmap with ZXing, which generateBase64QrCode then encodes as JPEG. The nested
 * FlashPassMappings turns a numeric flash pass id into a drawable resource id looked up by name at
 * runtime.
 */
package net.velberio.plugins.Ticketing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import app.io.ResourceErrorReporter;

public class TicketingUtils {

    private static final String LOG_TAG = "TicketingUtils";

    /**
     * Private so the class is used only through its static methods.
     */
    private TicketingUtils() {
    }

    /**
     * Returns a new bitmap of the same size and leaves the input unchanged. LightingColorFilter
     * computes each RGB channel as source*color/255 + color, clamped to 255, and leaves alpha
     * alone. With a channel value of 0x80, a white source gives 255 and a black source gives 0x80;
     * a channel of 0 in color always gives 0.
     */
    public static Bitmap paintImage(Bitmap image, Integer color) {
        if (image == null) {
            throw new NullPointerException("TicketingUtils: Ever painted NULL image?");
        }
        if (color == null) {
            throw new NullPointerException("TicketingUtils: Ever painted with NULL color?");
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorFilter filter = new LightingColorFilter(color, color);
        p.setColorFilter(filter);
        // ARGB_8888 keeps an alpha channel, so transparent source pixels stay transparent after
        // tinting.
        Bitmap img = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(img);
        canvas.drawBitmap(image, new Matrix(), p);
        return img;
    }

    /**
     * An empty string is rejected with the same NullPointerException as null. Base64.decode throws
     * IllegalArgumentException on malformed input, and BitmapFactory.decodeByteArray returns null
     * when the bytes are not a decodable image, so callers can get null back.
     */
    public static Bitmap decodeBitmap(String image) {
        if (image == null || image.length() <= 0) {
            throw new NullPointerException("TicketingUtils: Can't decode NULL or EMPTY string");
        }
        byte[] resourceBytes = Base64.decode(image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(resourceBytes, 0, resourceBytes.length);
    }

    /**
     * Compresses at quality 100, which PNG ignores, then Base64-encodes with NO_WRAP so the string
     * has no line breaks.
     */
    public static String encodeBitmap(Bitmap image, Bitmap.CompressFormat format) {
        if (image == null) {
            throw new NullPointerException("TicketingUtils: Can't encode NULL image");
        }
        if (format == null) {
            throw new NullPointerException("TicketingUtils: Can't encode NULL format");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(format, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    public static String encodeBitmapToPNG(Bitmap image) {
        return encodeBitmap(image, Bitmap.CompressFormat.PNG);
    }

    public static String encodeBitmapToJPEG(Bitmap image) {
        return encodeBitmap(image, Bitmap.CompressFormat.JPEG);
    }

    /**
     * String in, string out: the Base64 input may be any format BitmapFactory reads, but the
     * output is always PNG, which keeps the alpha channel.
     */
    public static String paintImage(String image, Integer color) {
        Bitmap decodedImage = decodeBitmap(image);
        return encodeBitmapToPNG(paintImage(decodedImage, color));
    }

    public static String paintImageToBase64(Bitmap image, Integer color) {
        return encodeBitmapToPNG(paintImage(image, color));
    }

    /**
     * The matrix is requested at exactly 240x240 to match the bitmap and pixel array below, so
     * changing one size means changing all of them. Error correction level L uses the fewest
     * recovery codewords and leaves the most room for content. A WriterException from encode, for
     * example when the content is too long, propagates to the caller.
     */
    public static Bitmap generateQrCode(String codeContent) throws WriterException {
        Log.d(LOG_TAG, "Generating QRCODE");
        Writer writer = new MultiFormatWriter();
        Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L); // setting ECC to level L
        BitMatrix m = writer.encode(codeContent, BarcodeFormat.QR_CODE, 240, 240, hintMap);
        Bitmap mBitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);	//creating bitmap of code
        int[] pixels = new int[240*240];
        for(int y = 0; y < 240; y++){
            for(int x = 0; x < 240; x++){
                // Row-major indexing: pixel (x=3, y=2) lands at 2*240+3 = 483. Set modules become
                // opaque black and all others opaque white.
                pixels[y*240+x]=m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // The stride of 240 equals the row width, so the array is copied row after row with no
        // padding.
        mBitmap.setPixels(pixels, 0, 240, 0, 0, 240, 240);
        return mBitmap;
    }

    /**
     * Unlike the tinting helpers this uses JPEG, which has no alpha channel; a black-on-white code
     * uses none.
     */
    public static String generateBase64QrCode(String codeContent) throws WriterException {
        Bitmap qrBitmap = generateQrCode(codeContent);
        return encodeBitmapToJPEG(qrBitmap);
    }

    /**
     * Ids 0 to 3 are the only accepted values, and each maps to a drawable name resolved in the
     * calling app's package.
     */
    public static class FlashPassMappings {

        private static final int FLASH_PASS_RECTANGLE = 0;
        private static final int FLASH_PASS_CIRCLE = 1;
        private static final int FLASH_PASS_TRIANGLE = 2;
        private static final int FLASH_PASS_ZIG_ZAG = 3;

        public static int getResourceIdForFlashPass(int flashPassId, Context ctx) throws Exception {
            if (ctx == null) {
                throw new Exception("Param 'ctx' cannot be null");
            }
            Resources resources = ctx.getResources();
            String packageName = ctx.getPackageName();
            // getIdentifier returns 0 when no drawable has that name. The miss is reported but 0
            // is still returned, so callers must check for it. Any other id throws.
            switch (flashPassId) {
                case FLASH_PASS_RECTANGLE: {
                    int id = resources.getIdentifier("mycicero_flashpass_rectangle", "drawable", packageName);
                    if (id == 0) ResourceErrorReporter.reportMissingResource("net.velberio.plugins.Ticketing.TicketingUtils$FlashPassMappings", "mycicero_flashpass_rectangle", "drawable");
                    return id;
                }
                case FLASH_PASS_CIRCLE: {
                    int id = resources.getIdentifier("mycicero_flashpass_circle", "drawable", packageName);
                    if (id == 0) ResourceErrorReporter.reportMissingResource("net.velberio.plugins.Ticketing.TicketingUtils$FlashPassMappings", "mycicero_flashpass_circle", "drawable");
                    return id;
                }
                case FLASH_PASS_TRIANGLE: {
                    int id = resources.getIdentifier("mycicero_flashpass_triangle", "drawable", packageName);
                    if (id == 0) ResourceErrorReporter.reportMissingResource("net.velberio.plugins.Ticketing.TicketingUtils$FlashPassMappings", "mycicero_flashpass_triangle", "drawable");
                    return id;
                }
                case FLASH_PASS_ZIG_ZAG: {
                    int id = resources.getIdentifier("mycicero_flashpass_zigzag", "drawable", packageName);
                    if (id == 0) ResourceErrorReporter.reportMissingResource("net.velberio.plugins.Ticketing.TicketingUtils$FlashPassMappings", "mycicero_flashpass_zigzag", "drawable");
                    return id;
                }
                default: {
                    throw new Exception("Cannot find image with id: " + flashPassId);
                }
            }

        }
    }

}

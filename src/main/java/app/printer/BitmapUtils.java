/*
 * Prepares a bitmap for a dot printer in stages that adjustBitmap chains together. prepareBitmap
 * flattens transparency onto white, rotateBitmap gives wide landscape images a quarter turn, and
 * alignBitmap scales and places the result on a white strip exactly maxImageWidth dots wide.
 * toDeviceBitmap then passes the pixels to ImageDitherer and rebuilds a pure black-and-white
 * bitmap from its 0/1 output. The printer width is shared static state read at call time, so
 * setMaxImageWidth must run before adjustBitmap for a new width to take effect.
 */
package app.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * The steps that bring a bitmap to the printer: opaque copy, rotation along the paper, scaling and
 * placement on the printer width, and the dithered black-and-white form the printer prints.
 */
public final class BitmapUtils {

    /**
     * Shared by rotateBitmap and adjustBitmap and read on every call, so a later setMaxImageWidth
     * changes every adjustment that follows it.
     */
    private static int maxImageWidth = 384;

    private BitmapUtils() {
    }

    /** The printer width in dots, set by UsbPrinterService.setPrintWidth. */
    public static void setMaxImageWidth(int width) {
        maxImageWidth = width;
    }

    /** An opaque ARGB_8888 copy whose transparent parts are white. */
    public static Bitmap prepareBitmap(Bitmap bitmap) {
        // White is drawn before the source so that pixels with alpha below 255 blend onto paper
        // colour rather than onto transparent black.
        Bitmap opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(opaque);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return opaque;
    }

    /** Turns a landscape bitmap wider than the printer by 90 degrees, so it runs along the paper. */
    public static Bitmap rotateBitmap(Bitmap bitmap) {
        // Portrait or square bitmaps, and landscape ones that already fit, come back as the same
        // object rather than a copy. At width 384, a 500x300 bitmap is turned to 300x500, while a
        // 300x200 one is kept.
        if (bitmap.getWidth() <= bitmap.getHeight() || bitmap.getWidth() <= maxImageWidth) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A white bitmap exactly width wide holding the bitmap scaled down to fit (or up, with
     * enlarge), at the left, center or right for alignment 0, 1 or 2.
     */
    public static Bitmap alignBitmap(Bitmap bitmap, int width, int alignment, boolean enlarge) {
        int scaledWidth = bitmap.getWidth();
        if (scaledWidth > width || enlarge) {
            scaledWidth = width;
        }
        // The height keeps the aspect ratio and is at least 1. A 768x100 bitmap on width 384 gives
        // 50 rows, and a 1000x1 one gives round(0.384)=0, which is raised to 1.
        int scaledHeight = Math.max(1, Math.round((float) bitmap.getHeight() * scaledWidth / bitmap.getWidth()));
        // Any alignment other than 1 or 2 places the image at the left. For width 384 and
        // scaledWidth 100, centre puts left at 142 and right puts it at 284.
        int left = alignment == 1 ? (width - scaledWidth) / 2 : alignment == 2 ? width - scaledWidth : 0;
        Bitmap aligned = Bitmap.createBitmap(width, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(aligned);
        canvas.drawColor(Color.WHITE);
        // A null source rect takes the whole bitmap and stretches it into the destination rect.
        canvas.drawBitmap(bitmap, null, new Rect(left, 0, left + scaledWidth, scaledHeight), null);
        return aligned;
    }

    /** The bitmap as the print path lays it on the printer width. */
    public static Bitmap adjustBitmap(Bitmap bitmap) {
        // The bitmap is always left-aligned and never enlarged here, so images narrower than the
        // printer keep their own size.
        return alignBitmap(rotateBitmap(prepareBitmap(bitmap)), maxImageWidth, 0, false);
    }

    /** The black-and-white dots the printer prints for the bitmap. */
    public static Bitmap toDeviceBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Holds one int and one byte per pixel, alongside the float buffer the ditherer allocates.
        int[] pixels = new int[width * height];
        byte[] dots = new byte[pixels.length];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ImageDitherer.dither(pixels, width, height, dots);
        // The pixels array is reused for the output: a dot value of 1 becomes black and anything
        // else becomes white.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = dots[i] == 1 ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}

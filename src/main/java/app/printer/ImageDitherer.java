/*
 * Converts each ARGB pixel to a grey level, blending it toward white by its alpha. It then walks
 * the rows top to bottom and left to right, thresholding at 128 and pushing the rounding error
 * onto pixels not yet visited. out must hold at least width*height bytes; argb is only read, and
 * the grey buffer is private to the call.
 */
package app.printer;

/**
 * Turns ARGB pixels into one byte a pixel for the printer: 1 where it prints a dot (dark), 0
 * where it doesn't. Floyd-Steinberg error diffusion keeps grey areas as dot patterns; transparent
 * pixels count as white paper.
 */
public final class ImageDitherer {

    private ImageDitherer() {
    }

    public static void dither(int[] argb, int width, int height, byte[] out) {
        float[] gray = new float[width * height];
        for (int i = 0; i < gray.length; i++) {
            int pixel = argb[i];
            int alpha = pixel >>> 24;
            // This is an integer weighted luma of 299/587/114 per thousand, so pure red gives 76.
            int luma = (299 * ((pixel >> 16) & 0xFF) + 587 * ((pixel >> 8) & 0xFF) + 114 * (pixel & 0xFF)) / 1000;
            // Alpha 0 gives 255 (white) whatever the colour, and alpha 128 over black gives about
            // 127.
            gray[i] = (luma * alpha + 255 * (255 - alpha)) / 255f;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                boolean dot = gray[i] < 128;
                out[i] = (byte) (dot ? 1 : 0);
                // A grey of 100 prints a dot and carries +100; a grey of 200 prints none and
                // carries -55.
                float error = gray[i] - (dot ? 0 : 255);
                // Each neighbour is guarded at the right and bottom edges. The 7, 3, 5 and 1
                // sixteenths pass on the whole error only where all four neighbours exist.
                if (x + 1 < width) {
                    gray[i + 1] += error * 7 / 16;
                }
                if (y + 1 < height) {
                    if (x > 0) {
                        gray[i + width - 1] += error * 3 / 16;
                    }
                    gray[i + width] += error * 5 / 16;
                    if (x + 1 < width) {
                        gray[i + width + 1] += error / 16;
                    }
                }
            }
        }
    }
}

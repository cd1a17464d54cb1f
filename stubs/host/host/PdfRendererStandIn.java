/*
 * Stand-in for Android's PdfRenderer, whose native side Robolectric lacks on SDK 35. As the
 * Robolectric shadow of PdfRenderer and PdfRenderer.Page (robolectric.properties) it hands the
 * work to Apache PDFBox: page count, page size in points, rendering a page scaled to the bitmap
 * (what the page doesn't paint stays as it was), close. A password-protected file gives a
 * SecurityException, an unreadable one an IOException, as on a device.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {

    @RealObject
    private PdfRenderer realRenderer;

    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays the caller's to close.
        byte[] data = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        try {
            document = Loader.loadPDF(data);
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password", e);
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        Page shadow = Shadow.extract(page);
        shadow.document = document;
        shadow.index = index;
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {

        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        private PDRectangle box() {
            return document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        /** Renders the whole page onto the whole bitmap; clip and transform are not taken. */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            // The render mode and the bitmap config are not checked here. PdfRenderer throws
            // IllegalArgumentException for a mode other than display or print, or for a bitmap
            // that is not ARGB_8888.
            try {
                float scale = destination.getWidth() / box().getWidth();
                BufferedImage image = new PDFRenderer(document).renderImage(index, scale, ImageType.ARGB);
                int width = image.getWidth();
                int height = image.getHeight();
                int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                Bitmap page = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                new Canvas(destination).drawBitmap(page, null,
                        new Rect(0, 0, destination.getWidth(), destination.getHeight()), null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Empty here, since no page is ever marked open. In PdfRenderer, closing a page is what
         * lets the next openPage succeed.
         */
        @Implementation
        protected void close() {
        }
    }
}

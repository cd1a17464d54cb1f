/*
 * Opens a PDF file with Android's PdfRenderer and rasterizes one page at a time into bitmaps,
 * either cropped to its content or whole. The constructor validates the path and records the
 * outcome in a status code: 0 when the document opened, 1 for a null path, 2 for an empty path, 3
 * for a missing file, 4 when opening failed and 9 on a security exception. The render methods
 * dereference pdfRenderer, which is set only when opening succeeds, so callers should check
 * getStatus first. Only one page is held at a time: each render closes the previously opened page.
 * close releases the page, the renderer and the file descriptor.
 */
package app.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import log.Logger;

public class PdfPageRenderer {

        private Context context;
        /**
         * The page opened by the last render call. PdfRenderer allows only one open page at a
         * time, so it is closed before another page is opened.
         */
        private PdfRenderer.Page currentPage;
        /**
         * Result code from construction; nonzero means the renderer was never created.
         */
        private int status;
        private int pageCount;
        private int pendingPage;
        /**
         * Any value above 0 selects the fixed scale factor in renderPage. The value 1 combined
         * with cropMode 4 also turns on width snapping in trimMargins.
         */
        private int scaleMode;
        private int cropMode;

    private String filePath;

    /**
     * Held open for as long as the renderer reads from it and released in close.
     */
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer pdfRenderer;


    /**
     * Defaults are assigned before the path checks, so every early return still leaves the fields
     * in a defined state.
     */
    public PdfPageRenderer(Context context, String filePath) {

        this.status = 0;
        this.pageCount = 0;
        this.pendingPage = -1;
        this.scaleMode = 1;
        this.cropMode = 1;

        Logger.trace();
        this.context = context;

        // The null check must come first, because calling isEmpty on a null path would throw.
        if (filePath == null) {
            this.status = 1;
            return;
        }
        else if (filePath.isEmpty()) {
            status = 2;
            return;
        }

        File file = new File(filePath);

        Logger.log("PDF File : " + filePath);

        if (!file.exists()) {
            Logger.log("PDF File not exits: " + filePath);
            this.status = 3;
            return;
        }


        // The path is stored only once the file exists, and the document is opened right away.
        this.filePath = filePath;
        loadDocument();

    }

    /**
     * Scans rows from the top and bottom, then columns from the left and right, for the first line
     * that is not entirely zero pixels (fully transparent in ARGB). It then crops the bitmap to
     * that inclusive box. Returns null when nothing non-zero is found.
     */
    private static Bitmap trimMargins(Bitmap bmp, boolean wordReflow) {


            int h = bmp.getHeight();
            int w = bmp.getWidth();
            int top = 0;
            int bottom = h;
            int left = 0;
            int right = w;

            int[] blankRow = new int[w];


                int[] row = new int[w];

                java.util.Arrays.fill(blankRow, 0);

                // Top
                for (int y = 0; y < h; y++) {

                        // Each call reads row y into the same reusable array, which is compared
                        // against the all-zero row.
                        bmp.getPixels(row, 0, w, 0, y, w, 1);
                        if (!java.util.Arrays.equals(blankRow, row)) {
                             top = y;
                            break;
                        }

                }

                // Bottom
                for (int y = h - 1; y >= top; y--) {
                    bmp.getPixels(row, 0, w, 0, y, w, 1);
                    if (!java.util.Arrays.equals(blankRow, row)) {
                        bottom = y;
                        break;
                    }
                }

                int[] blankCol = new int[h];
                int[] col = new int[h];
                java.util.Arrays.fill(blankCol, 0);
                for (int x = 0; x < w; x++) {
                    // A stride of 1 with a width of 1 copies column x top to bottom into col.
                    bmp.getPixels(col, 0, 1, x, 0, 1, h);
                    if (!java.util.Arrays.equals(blankCol, col)) {
                        left = x;
                        break;
                    }
                }
                for (int x = w - 1; x >= left; x--) {
                    bmp.getPixels(col, 0, 1, x, 0, 1, h);
                    if (!java.util.Arrays.equals(blankCol, col)) {
                        right = x;
                        break;
                    }
                }


            // The bounds are inclusive indices; e.g. top 10 and bottom 489 give 480 rows.
            int newHeight = bottom - top + 1;
            int newWidth = right - left + 1;

            // On an all-zero bitmap, top stays 0 and bottom stays h, so newHeight is h + 1 and
            // null is returned; e.g. h = 500 gives 501.
            if (newHeight > h || newHeight <= 0 || newWidth > w || newWidth <= 0) {
                Logger.log("returning null h : " + newHeight + ", height : "+ h);
                Logger.log("returning null w : " + newWidth + ", width : "+ w);
                return null;
            }

               Logger.log("w : " + w + ", new w : "+ newWidth+ ", h : " + h + ", left : " + left + ", right : " + right);

               Bitmap bmpOut = Bitmap.createBitmap(bmp, left, top, newWidth, newHeight);

               // Sets the width to 832, 576 or 384 when the crop is wider than 800, 550 or 350,
               // and leaves it unchanged otherwise. The crop is drawn at the origin on a white
               // RGB_565 canvas, so any columns beyond the new width are not copied; e.g. a 600-px
               // crop becomes 576 wide.
               if (wordReflow) {

                   if (newWidth > 800) {
                       newWidth = 832;
                   } else if (newWidth > 550) {
                       newWidth = 576;
                   } else if (newWidth > 350) {
                       newWidth = 384;
                   }

                   Logger.log("w : " + w + ", new w : " + newWidth + ", h : " + h + ", left : " + left + ", right : " + right);

                   bmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
                   Canvas canvas = new Canvas(bmp);
                   bmp.eraseColor(Color.WHITE);
                   canvas.drawBitmap(bmpOut, 0, 0, null);
               }
               else {
                   bmp = bmpOut;
               }


            return bmp;
        }

        /**
         * Same row scan as trimMargins, except that a blank row is one in which every pixel is -1,
         * that is 0xFFFFFFFF or opaque white. Only rows are removed, and the full width is kept.
         */
        private static Bitmap trimVertical(Bitmap bmp) {

            Logger.trace();
            int h = bmp.getHeight();
            int w = bmp.getWidth();
            int top = 0;
            int bottom = h;

            int[] blankRow = new int[w];
            java.util.Arrays.fill(blankRow, -1); // fill with white

            // Top
            for (int y = 0; y < h; y++) {
                int[] row = new int[w];
                bmp.getPixels(row, 0, w, 0, y, w, 1);
                if (!java.util.Arrays.equals(blankRow, row)) {
                    top = y;
                    Logger.log("Breaking Top : " + top);
                    break;
                }
            }

            // Bottom
            for (int y = h - 1; y >= top; y--) {
                int[] row = new int[w];
                bmp.getPixels(row, 0, w, 0, y, w, 1);
                if (!java.util.Arrays.equals(blankRow, row)) {
                    bottom = y;
                    Logger.log("Breaking Bottom : " + bottom);
                    break;
                }
            }

            int newHeight = bottom - top + 1;

            Logger.log("w : " + w +", h : " + h + ", new height : " + newHeight + " top : " + top + ", bottom : " + bottom);

            // An all-white bitmap leaves top at 0 and bottom at h, so newHeight is h + 1 and null
            // is returned.
            if (newHeight > h || newHeight <= 0) {
                Logger.log("returning null h : " + newHeight + ", height : "+ h);
                return null;
            }

            return Bitmap.createBitmap(bmp, 0, top, w, newHeight);
        }

        /**
         * Column counterpart of trimVertical: it removes opaque-white columns at the left and
         * right and keeps the full height. Returns null when every column is white.
         */
        private static Bitmap trimHorizontal(Bitmap bmp) {

            Logger.trace();
            int h = bmp.getHeight();
            int w = bmp.getWidth();

            // Left
            int left = 0;
            // Right
            int right = w;
            int[] blankCol = new int[h];
            java.util.Arrays.fill(blankCol, -1); // fill with white

            // Left
            for (int x = 0; x < w; x++) {
                int[] col = new int[h];
                // A stride of 1 with a width of 1 reads column x top to bottom into col.
                bmp.getPixels(col, 0, 1, x, 0, 1, h);
                if (!java.util.Arrays.equals(blankCol, col)) {
                    left = x;
                    break;
                }
            }

            // Right
            for (int x = w - 1; x >= left; x--) {
                int[] col = new int[h];
                bmp.getPixels(col, 0, 1, x, 0, 1, h);
                if (!java.util.Arrays.equals(blankCol, col)) {
                    right = x;
                    break;
                }
            }

            int newWidth = right - left + 1;

            Logger.log("w : " + w + ", new w : " + newWidth +", h : " + h + ", left : " + left + ", right : " + right);

            if (newWidth > w || newWidth <= 0) {
                Logger.log("returning null w : " + newWidth + ", width : "+ w);
                return null;
            }

            return Bitmap.createBitmap(bmp, left, 0, newWidth, h);
        }

        /**
         * Runs only when the constructor's checks left status at 0. On success it caches the page
         * count; on failure it keeps the 9 set by openRenderer and otherwise records 4.
         */
        private  void loadDocument() {
            Logger.trace();
            if(this.status != 0) {
                return;
            }
            if(openRenderer()) {
                pageCount = this.pdfRenderer.getPageCount();
            }
            else {
                if (this.status != 9) { // 9 is permission file error, is set inside openRenderer();
                  this.status = 4;
                }
            }
        }

        /**
         * Opens the file read-only and wraps it in a PdfRenderer. On any exception it calls close
         * to release whatever was already opened, such as the descriptor when the renderer
         * constructor throws, and returns false.
         */
        private boolean  openRenderer() {
            Logger.log(this.filePath);
            File file = new File(this.filePath);

            try {
                this.fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

                if (this.fileDescriptor != null) {
                    this.pdfRenderer = new PdfRenderer(this.fileDescriptor);
                }
            }
            catch(SecurityException e) {
                this.status = 9;
                 e.printStackTrace();
                 Logger.log("openRenderer fails");
                 close();
                 return false;
            }
            catch(Exception e) {
                e.printStackTrace();
                Logger.log("openRenderer fails");
                close();
                return false;
            }

            Logger.log("openRenderer ok");
            return true;
        }

        /**
         * Stays 0 when the document did not open.
         */
        public int getPageCount() {
            return this.pageCount;
        }

        public int getStatus() {
            return this.status;
        }



    /**
     * Renders a page, crops its blank margins in three passes and returns null for an index past
     * the end or a page that trims to nothing. With scaleMode above 0, each point becomes
     * 2.823529412 px, truncated; otherwise one point becomes one pixel.
     */
    public Bitmap renderPage(int page) {

        double ptToPx = 1.0;
        //  ptToPx = 1 means, that 1 pt is 1 px.
        if(this.scaleMode > 0 ) {
            ptToPx = 2.823529412;
        }

        if(this.pdfRenderer.getPageCount() <= page) {
            return null; // last page passed ...
        }

        // The previous page must be closed before openPage, because the renderer refuses a second
        // open page.
        if (this.currentPage != null) {
            this.currentPage.close();
        }

        this.currentPage = this.pdfRenderer.openPage(page);

            // PDF page metrics are in "points" (1/72 inch).
            Logger.log("Page Width in pt: " + this.currentPage.getWidth());
            Logger.log("Page Height pt : " + this.currentPage.getHeight());


            // Example: a 612 x 792 pt page becomes (int)1728.0 = 1728 by (int)2236.2 = 2236 px.
            int w  = (int)(this.currentPage.getWidth() * ptToPx);
            int h = (int)(this.currentPage.getHeight() * ptToPx);

            Logger.log("Page Width in px: " + w);
            Logger.log("Page Height px : " + h);

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            // With a null clip and a null transform, the page is scaled to fill the whole bitmap.
            this.currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

            Logger.log("0 page image W : " + bitmap.getWidth() +  " ; h : " + bitmap.getHeight() );

            Logger.log("0 page image W : " + bitmap.getWidth() +  " ; h : " + bitmap.getHeight() );

            // TRIM OFF THE PAGE MARGINS
            Bitmap bitmapOut = trimMargins(bitmap,  ( this.scaleMode == 1 && this.cropMode == 4 ) );


            // Width snapping in trimMargins applies only when scaleMode is 1 and cropMode is 4. A
            // transparent-only page gives null there, and the white-row pass is then skipped.
            if(bitmapOut != null) {

                Logger.log("1 page image W : " + bitmapOut.getWidth() + " ; h : " + bitmapOut.getHeight());

                bitmapOut = trimVertical(bitmapOut);
            }

            // Nothing left after trimming, e.g. a blank page
            if (bitmapOut == null) {
                return null;
            }

            Logger.log("2 page image W : " + bitmapOut.getWidth() +  " ; h : " + bitmapOut.getHeight() );

            // A null result from this pass goes straight to the caller, like the other trims.
            bitmapOut = trimHorizontal(bitmapOut);

            return bitmapOut;

    }

    /**
     * Renders a page with the fixed scale factor whatever scaleMode is set to, using display mode
     * and no trimming. Returns null for an index at or past the page count.
     */
    public Bitmap renderPageUncropped(int page) {

        Logger.trace();

        double ptToPx = 2.823529412;

        if(this.pdfRenderer.getPageCount() <= page) {
            return null;
        }

        if (this.currentPage != null) {
            this.currentPage.close();
        }

        this.currentPage = this.pdfRenderer.openPage(page);

        // PDF page metrics are in "points" (1/72 inch).
        Logger.log("Page Width in pt: " + this.currentPage.getWidth());
        Logger.log("Page Height pt : " + this.currentPage.getHeight());


        int w  = (int)(this.currentPage.getWidth() * ptToPx);
        int h = (int)(this.currentPage.getHeight() * ptToPx);

        Logger.log("Page Width in px: " + w);
        Logger.log("Page Height px : " + h);

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        this.currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        Logger.log("0 page image W : " + bitmap.getWidth() +  " ; h : " + bitmap.getHeight() );

        return bitmap;

    }

    /**
     * Releases the open page, the renderer and the file. Render methods can't be used afterwards.
     */
    public void close() {
        // Each reference is set to null after release, so a second close, or a close after a
        // failed open, does nothing more. The page is closed before its renderer, and the renderer
        // before its descriptor.
        if (this.currentPage != null) {
            this.currentPage.close();
            this.currentPage = null;
        }
        if (this.pdfRenderer != null) {
            this.pdfRenderer.close();
            this.pdfRenderer = null;
        }
        if (this.fileDescriptor != null) {
            try {
                this.fileDescriptor.close();
            } catch (IOException e) {
                Logger.logException(e);
            }
            this.fileDescriptor = null;
        }
    }

    /**
     * Read by renderPage on each call, so a change applies from the next render;
     * renderPageUncropped ignores it.
     */
    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    /**
     * In the shown code only the value 4, together with scaleMode 1, changes rendering.
     */
    public void setCropMode(int cropMode) {
        this.cropMode = cropMode;
    }

}

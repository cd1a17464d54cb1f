/*
 * Tests the PdfFiles signature check and PdfPageRenderer. It covers the status reported for
 * documents that can't be opened, page counting, trimming rendered pages to their drawn content,
 * blank pages giving null, and untrimmed rendering for the screen.
 */
package com.selneno.usbprintservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;

import app.pdf.PdfFiles;
import app.pdf.PdfPageRenderer;

public class PdfTest extends PrinterTestBase {

    private static boolean signed(String text) {
        return PdfFiles.hasPdfSignature(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void pdfSignatureNeedsTheHeaderAndAnEndMarkerAtMostTwoBytesFromTheEnd() {
        // The header must be exactly %PDF-, and %%EOF may be followed by at most two bytes, so
        // "\n" and "\r\n" pass but "\r\n\n" fails. A string too short to hold both parts fails as
        // well.
        assertTrue(signed("%PDF-1.4 x %%EOF"));
        assertTrue(signed("%PDF-1.4 x %%EOF\n"));
        assertTrue(signed("%PDF-1.4 x %%EOF\r\n"));
        assertFalse(signed("%PDF-1.4 x %%EOF\r\n\n"));
        assertFalse(signed("%PDX-1.4 x %%EOF"));
        assertFalse(signed("%PDF-1"));
        // A missing file gives false rather than an exception.
        assertFalse(PdfFiles.isPdfFile(new File(app.getCacheDir(), "missing.pdf").getPath()));
    }

    private PdfPageRenderer open(File file) {
        return new PdfPageRenderer(app, file.getPath());
    }

    @Test
    public void rendererStatusTellsWhyADocumentDidNotOpen() throws IOException {
        // A null path, an empty path, a missing file and a file that isn't a PDF each give their
        // own status, so callers can tell the cases apart.
        assertEquals(1, new PdfPageRenderer(app, null).getStatus());
        assertEquals(2, new PdfPageRenderer(app, "").getStatus());
        assertEquals(3, open(new File(app.getCacheDir(), "missing.pdf")).getStatus());
        File garbage = new File(app.getCacheDir(), "garbage.pdf");
        Files.write(garbage.toPath(), "not a pdf".getBytes(StandardCharsets.US_ASCII));
        assertEquals(4, open(garbage).getStatus());

        File locked = pdf(new File(app.getCacheDir(), "locked.pdf"), 50);
        try (PDDocument document = Loader.loadPDF(locked)) {
            // Protecting the document with owner and user passwords encrypts it on save, so
            // opening it needs the user password; the renderer reports this as 9.
            document.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
            document.save(locked);
        }
        assertEquals(9, open(locked).getStatus());
        assertEquals(0, open(pdf(new File(app.getCacheDir(), "fine.pdf"), 50)).getStatus());
    }

    @Test
    public void printedPagesAreTrimmedToTheirContent() throws IOException {
        PdfPageRenderer renderer = open(pdf(new File(app.getCacheDir(), "pages.pdf"), 50, 0));
        assertEquals(2, renderer.getPageCount());
        // Scale mode 0 maps one point to one pixel here, as the 100 x 50 point box coming out 100
        // x 50 shows.
        renderer.setScaleMode(0);
        Bitmap page = renderer.renderPage(0);
        assertArrayEquals(new int[]{100, 50}, new int[]{page.getWidth(), page.getHeight()});
        // the whole page for the screen, at 2.82 px a point
        Bitmap whole = renderer.renderPageUncropped(0);
        // 564 is 200 points times 2.82; the page itself is square and larger than the box.
        assertArrayEquals(new int[]{564, 564}, new int[]{whole.getWidth(), whole.getHeight()});
        // a blank page leaves nothing to print
        assertNull(renderer.renderPage(1));
        // An index past the last page also gives null rather than throwing.
        assertNull(renderer.renderPage(2));
    }

    /** The size of the printed page whose only content is a box of the given size. */
    private int[] trimmedBox(float width, int height) throws IOException {
        PdfPageRenderer renderer = open(pdf(new File(app.getCacheDir(), "box.pdf"), width, height));
        renderer.setScaleMode(0);
        Bitmap page = renderer.renderPage(0);
        return new int[]{page.getWidth(), page.getHeight()};
    }

    @Test
    public void contentOfOneRowOrOneColumnIsKept() throws IOException {
        // Trimming keeps a box that is one row high or one column wide instead of treating it as
        // empty.
        assertArrayEquals(new int[]{100, 1}, trimmedBox(100, 1));
        assertArrayEquals(new int[]{1, 100}, trimmedBox(1, 100));
    }
}

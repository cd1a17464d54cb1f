/*
 * Shares text, an image and PDFs with the app's intent handler activities, then checks their
 * screens and the ESC/POS bytes that reach the USB printer. share builds the intent a sending app
 * would. Each test clicks through the handler and reads the printer's bytes back through
 * rasterImages. inkedColumns and tail turn those bytes into the checked facts: where the dots lie
 * across the 384-dot line and how the data ends. openPdf opens a three-page PDF and waits for its
 * first page, and openCacheFiles counts the cache files the process still holds open.
 */
package com.selneno.usbprintservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SharedContentTest extends PrinterTestBase {

    private <T extends Activity> T share(Class<T> handler, String action, String type, Uri uri, String text) {
        // Intent.setData clears the type, so when there is a URI the two are set together through
        // setDataAndType.
        Intent intent = new Intent(action).setClass(app, handler).setType(type).putExtra(Intent.EXTRA_TEXT, text);
        if (uri != null) {
            intent.setDataAndType(uri, type);
        }
        // setup takes the activity from create through resume and makes it visible.
        return Robolectric.buildActivity(handler, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The lowest and highest byte column of the GS v 0 images that hold a dot. */
    private static int[] inkedColumns(byte[] data) {
        // With no inked byte at all, the result stays {Integer.MAX_VALUE, -1}.
        int first = Integer.MAX_VALUE;
        int last = -1;
        for (int[] image : rasterImages(data)) {
            // i % width is the byte column of data byte i, so column 0 holds the leftmost 8 dots.
            for (int i = 0; i < image[0] * image[1]; i++) {
                // image[2] is the offset of the GS byte, and the data follows the 8-byte header.
                if (data[image[2] + 8 + i] != 0) {
                    first = Math.min(first, i % image[0]);
                    last = Math.max(last, i % image[0]);
                }
            }
        }
        return new int[]{first, last};
    }

    private static byte[] tail(byte[] data, int length) {
        // With fewer bytes than length, the start index is negative and copyOfRange throws.
        return Arrays.copyOfRange(data, data.length - length, data.length);
    }

    @Test
    public void sharedTextIsPastedAlignedRenderedAndPrinted() {
        IntentTextHandler activity = share(IntentTextHandler.class, Intent.ACTION_SEND, "text/plain", null, "Hello");
        // The shared EXTRA_TEXT fills the edit box; pasting then replaces it with the clipboard's
        // text.
        assertEquals("Hello", ((EditText) activity.findViewById(R.id.tvReceivedText)).getText().toString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("receipt", "Hi"));
        activity.findViewById(R.id.btnPasteText).performClick();
        assertEquals("Hi", ((EditText) activity.findViewById(R.id.tvReceivedText)).getText().toString());
        activity.findViewById(R.id.ivRightAlign).performClick();
        // The chosen alignment shows as the selected icon, whose resource id is read through the
        // drawable's shadow.
        assertEquals(R.drawable.ic_right_align_sel,
                shadowOf(((ImageView) activity.findViewById(R.id.ivRightAlign)).getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.btnPrintText).performClick();
        // finishAfterPrint reads a boolean under the hidden key "", where the print count is an int
        assertThrows(ClassCastException.class, () -> await(() -> false));
        byte[] data = received();
        assertArrayEquals(new byte[]{0x1B, 0x40}, Arrays.copyOf(data, 2));
        for (int[] image : rasterImages(data)) {
            // Every strip spans the full 48-byte, 384-dot width.
            assertEquals(48, image[0]);
        }
        // right-aligned text inks only the right half of the 384 dots
        int[] columns = inkedColumns(data);
        // Byte 24 starts dot 192, the middle of the line; the first inked byte must lie past it
        // and the last no further than byte 47, the right edge.
        assertTrue(columns[0] > 24 && columns[1] <= 47);
        // The print ends with two line feeds.
        assertArrayEquals(new byte[]{0x0A, 0x0A}, tail(data, 2));
    }

    @Test
    public void textOnlyPrinterGetsTheTextItselfAndIsAskedAboutOtherCharacters() {
        // Printer type 0 gets plain characters instead of raster images, as the checks below show.
        app.setPrinterType(0);
        IntentTextHandler activity = share(IntentTextHandler.class, Intent.ACTION_SEND, "text/plain", null, "Grüße");
        activity.findViewById(R.id.btnPrintText).performClick();
        // A dialog about non-printable characters stops the print, and nothing reaches the
        // printer.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("non-printable"));
        assertEquals(0, received().length);

        ((EditText) activity.findViewById(R.id.tvReceivedText)).setText("Total 5");
        activity.findViewById(R.id.btnPrintText).performClick();
        assertThrows(ClassCastException.class, () -> await(() -> false));
        // ESC @ comes first, then the text itself, then five line feeds.
        assertEquals("\u001B@Total 5\n\n\n\n\n", new String(received()));
    }

    @Test
    public void sharedImageIsPreviewedAsPrintedAndPrintedCentred() throws IOException {
        File file = png(new File(app.getCacheDir(), "shared.png"), 100, 50);
        IntentImageHandler activity = share(IntentImageHandler.class, Intent.ACTION_VIEW, "image/png", Uri.fromFile(file), null);
        // The as-is size is the PNG's own 100 x 50; the print size widens to the 384-dot line and
        // keeps the 50 rows.
        assertEquals("100 x 50", text(activity, R.id.tvAsIsSize));
        assertEquals("384 x 50", text(activity, R.id.tvPrintSize));
        assertNotNull(((ImageView) activity.findViewById(R.id.imgPreviewGrayScale)).getDrawable());

        activity.findViewById(R.id.btnPrintImage).performClick();
        // finishIfPrinted reads a boolean under the hidden key "", where the print count is an int
        assertThrows(ClassCastException.class, () -> await(() -> false));
        byte[] data = received();
        List<int[]> images = rasterImages(data);
        assertEquals(1, images.size());
        // One image 48 bytes wide and 50 rows high, starting at offset 2, straight after ESC @.
        assertArrayEquals(new int[]{48, 50, 2}, images.get(0));
        // 100 dots centred on 384: dot 142 to 241, byte columns 17 to 30
        assertArrayEquals(new int[]{17, 30}, inkedColumns(data));
        assertArrayEquals(new byte[]{0x0A, 0x0A}, tail(data, 2));
    }

    private IntentPdfHandler openPdf() throws IOException {
        // Three pages with boxes 50, 60 and 70 pt high.
        File file = pdf(new File(app.getCacheDir(), "shared.pdf"), 50, 60, 70);
        IntentPdfHandler activity = share(IntentPdfHandler.class, Intent.ACTION_VIEW, "application/pdf", Uri.fromFile(file), null);
        // Waits until the first page shows in the viewer, before a test reads the page info or
        // navigates.
        await(() -> ((ImageView) activity.findViewById(R.id.ivPdfView)).getDrawable() != null);
        return activity;
    }

    @Test
    public void sharedPdfShowsPagesNavigatesAndPrintsThePage() throws IOException {
        IntentPdfHandler activity = openPdf();
        assertEquals("1 / 3", text(activity, R.id.tvPageInfo));
        // On the first page Prev is disabled; Next, Last and Prev then step to pages 2, 3 and back
        // to 2.
        assertFalse(activity.findViewById(R.id.ibGoPrev).isEnabled());
        activity.findViewById(R.id.ibGoNext).performClick();
        assertEquals("2 / 3", text(activity, R.id.tvPageInfo));
        activity.findViewById(R.id.ibGoLast).performClick();
        assertEquals("3 / 3", text(activity, R.id.tvPageInfo));
        // On the last page Next is disabled.
        assertFalse(activity.findViewById(R.id.ibGoNext).isEnabled());
        activity.findViewById(R.id.ibGoPrev).performClick();
        assertEquals("2 / 3", text(activity, R.id.tvPageInfo));

        shadowOf(activity).clickMenuItem(R.id.action_print_page);
        // At least one 8-byte header, 48 x 60 = 2880 data bytes and the two feeds: 2890 bytes.
        byte[] data = awaitReceived(8 + 48 * 60 + 2);
        // the second page's 100 x 60 pt box, trimmed of its margins, at one dot a point
        assertEquals(1, rasterImages(data).size());
        assertEquals(60, rasterImages(data).get(0)[1]);
        assertArrayEquals(new byte[]{0x0A, 0x0A}, tail(data, 2));
    }

    @Test
    public void emptyPdfHasNoPageToGoToOrToPrint() throws IOException {
        // With no box heights the PDF has no pages.
        File file = pdf(new File(app.getCacheDir(), "empty.pdf"));
        IntentPdfHandler activity = share(IntentPdfHandler.class, Intent.ACTION_VIEW, "application/pdf", Uri.fromFile(file), null);
        assertEquals("0 / 0", text(activity, R.id.tvPageInfo));
        assertFalse(activity.findViewById(R.id.ibGoFirst).isEnabled());
        // Clicking the disabled buttons leaves the info at 0 / 0.
        activity.findViewById(R.id.ibGoFirst).performClick();
        activity.findViewById(R.id.ibGoLast).performClick();
        assertEquals("0 / 0", text(activity, R.id.tvPageInfo));
        shadowOf(activity).clickMenuItem(R.id.action_print_page);
        // No progress dialog appears, which the test takes as no print having started.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** How many files of this test's cache folder the process holds open. */
    private long openCacheFiles() throws IOException {
        // The trailing slash keeps a sibling folder whose name begins the same way from matching.
        String cache = app.getCacheDir().getCanonicalPath() + "/";
        // Each entry of /proc/self/fd links to what the descriptor is open on, so this count needs
        // a host with a Linux-style /proc.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.map(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).toString();
                } catch (IOException e) {
                    return "";
                }
            }).filter(target -> target.startsWith(cache)).count();
        }
    }

    @Test
    public void closingThePdfScreenReleasesTheDocument() throws IOException {
        File file = pdf(new File(app.getCacheDir(), "shared.pdf"), 50);
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app, IntentPdfHandler.class)
                .setDataAndType(Uri.fromFile(file), "application/pdf");
        ActivityController<IntentPdfHandler> screen = Robolectric.buildActivity(IntentPdfHandler.class, intent).setup();
        // After setup the screen holds the PDF in the cache open.
        assertTrue(openCacheFiles() > 0);
        screen.destroy();
        // Destroying the screen must close every cache file it held, down to zero.
        assertEquals(0, openCacheFiles());
    }

    @Test
    public void printAllPagesPrintsEachPageThenOneFeed() throws IOException {
        IntentPdfHandler activity = openPdf();
        shadowOf(activity).clickMenuItem(R.id.action_print_all);
        // Four 8-byte headers, 48 x (50 + 60 + 70) = 8640 data bytes and two feeds: 8674 bytes.
        byte[] data = awaitReceived(4 * 8 + 48 * (50 + 60 + 70) + 2);
        // the third page's 70 rows go out as a 64-row strip and a 6-row strip
        assertArrayEquals(new int[]{50, 60, 64, 6}, rasterRows(data));
        assertArrayEquals(new byte[]{0x0A, 0x0A}, tail(data, 2));
        // Exactly that length, so there is no ESC @ and no feed between pages, only the one pair
        // of feeds at the end.
        assertEquals(4 * 8 + 48 * 180 + 2, data.length);
    }
}

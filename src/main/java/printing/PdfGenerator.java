/*
 * Drives a PrintDocumentAdapter without a print service. generate asks the adapter to lay out with
 * the stored attributes, and only when that layout finishes does it open the target file and ask
 * for every page to be written into it. Both steps report back through callbacks, so the file is
 * complete only after onWriteFinished runs, not when generate returns. Layout, open and write
 * failures are logged and nothing is returned to the caller.
 */
package printing;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.IOException;

import log.Logger;

/**
 * Writes what a PrintDocumentAdapter prints (e.g. a WebView's) to a PDF file, laid out with the
 * given print attributes.
 */
public class PdfGenerator {

    private final PrintAttributes attributes;

    public PdfGenerator(PrintAttributes attributes) {
        this.attributes = attributes;
    }

    /** Lays the adapter out, then writes all its pages to dir/fileName. */
    public void generate(final PrintDocumentAdapter adapter, final File dir, final String fileName) {
        // No previous attributes, cancellation signal or extras are passed, and the adapter may
        // call back later on its own schedule.
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                // onWrite is started from this callback because writing has to follow a finished
                // layout.
                write(adapter, new File(dir, fileName));
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                Logger.log("Layout failed : " + error);
            }
        }, null);
    }

    private static void write(PrintDocumentAdapter adapter, File file) {
        final ParcelFileDescriptor output;
        try {
            // MODE_TRUNCATE empties an existing file of the same name, so a shorter document
            // leaves no old bytes behind.
            output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            Logger.logException(e);
            return;
        }
        // The signal is new and nothing ever cancels it; ALL_PAGES asks for every page the layout
        // produced.
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        // The descriptor opened in write is closed in both callbacks, whether the
                        // write succeeded or failed.
                        close(output);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        Logger.log("Write failed : " + error);
                        close(output);
                    }
                });
    }

    private static void close(ParcelFileDescriptor output) {
        try {
            output.close();
        } catch (IOException e) {
            Logger.logException(e);
        }
    }
}

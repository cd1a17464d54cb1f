/*
 * Copies the content behind an Android content Uri into a cache file and checks whether a file's
 * bytes look like a PDF. getFilePathFromUri produces a local path, which isPdfFile can then check.
 * isPdfFile reads the whole file into memory and passes the bytes to hasPdfSignature. Every copy
 * goes to the same cache file name, so each call overwrites the previous copy. I/O errors are
 * printed and become a null path or false rather than being thrown.
 */
package app.pdf;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import log.Logger;

public abstract class PdfFiles {

    /**
     * Returns the absolute path of the cache copy. Returns null when the resolver yields no stream
     * or when opening, reading or writing throws.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {

           Logger.trace();

           String filePath = null;
           String fileName = null;
           Logger.log("File Name : " + fileName);


            // try-with-resources closes the input stream on every exit, including the early
            // returns through the catch blocks.
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                if (inputStream != null) {

                    // Prepare a temp file in the cache
                    File tempFile = new File(context.getCacheDir(), "attachment.pdf");

                    // FileOutputStream truncates an existing file, so a copy left by an earlier
                    // call is replaced, not appended to.
                    try (OutputStream out = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[4 * 1024];
                        int read;
                        // read returns -1 at end of stream, and only the first `read` bytes are
                        // written because the last chunk may be partial; e.g. 10000 bytes arrive
                        // as 4096, 4096 and 1808.
                        while ((read = inputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        out.flush();

                        // Set your path:
                        filePath = tempFile.getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        // Still null if the copy failed partway, because the path is assigned only after the whole
        // stream was written and flushed.
        return filePath;
    }



        /**
         * Loads the entire file into one array sized from its length and delegates to
         * hasPdfSignature. A missing or unreadable file yields false.
         */
        public static boolean isPdfFile(String filePath) {

            File file = new File(filePath);

            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                byte[] data = new byte[(int) raf.length()];
                raf.readFully(data);

                if (hasPdfSignature(data)) {
                    return true;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        return false;
    }


    /**
     * True only when the bytes begin with "%PDF-" and "%%EOF" ends at one of the last three
     * positions, so zero, one or two bytes such as line endings may follow the marker.
     */
    public static boolean hasPdfSignature(byte[] data) {

        // Too short to hold both the header and the end marker
        if (data.length < 7) {
            return false;
        }

        // The seven-byte minimum checked above guarantees every index logged here, from 0 up to
        // length - 1, exists.
        Logger.log("data[0] : " + Logger.formatByte(data[0]));
        Logger.log("data[1] : " + Logger.formatByte(data[1]));
        Logger.log("data[2] : " + Logger.formatByte(data[2]));
        Logger.log("data[3] : " + Logger.formatByte(data[3]));
        Logger.log("data[4] : " + Logger.formatByte(data[4]));
        Logger.log("data[5] : " + Logger.formatByte(data[5]));
        Logger.log("data[l - 7] : " + Logger.formatByte(data[data.length - 7]));
        Logger.log("data[l - 6] : " + Logger.formatByte(data[data.length - 6]));
        Logger.log("data[l - 5] : " + Logger.formatByte(data[data.length - 5]));
        Logger.log("data[l - 4] : " + Logger.formatByte(data[data.length - 4]));
        Logger.log("data[l - 3] : " + Logger.formatByte(data[data.length - 3]));
        Logger.log("data[l - 2] : " + Logger.formatByte(data[data.length - 2]));
        Logger.log("data[l - 1] : " + Logger.formatByte(data[data.length - 1]));

        if (data.length > 4 && data[0] == (byte) '%' && data[1] == (byte) 'P' && data[2] == (byte) 'D' && data[3] == (byte) 'F' && data[4] == (byte) '-') {


            // Marker followed by two bytes; e.g. a 1000-byte file ending "%%EOF\r\n" has its '%'
            // at index 993, which is length - 7.
            if (data[data.length - 7] == (byte) '%' && data[data.length - 6] == (byte) '%' && data[data.length - 5] == (byte) 'E' && data[data.length - 4] == (byte) 'O' && data[data.length - 3] == (byte) 'F') {
                return true;
            }
            // Marker followed by exactly one trailing byte, such as a single newline.
            if (data[data.length - 6] == (byte) '%' && data[data.length - 5] == (byte) '%' && data[data.length - 4] == (byte) 'E' && data[data.length - 3] == (byte) 'O' && data[data.length - 2] == (byte) 'F') {
                return true;
            }
            // Marker at the very end of the data, with nothing after it.
            if (data[data.length - 5] == (byte) '%' && data[data.length - 4] == (byte) '%' && data[data.length - 3] == (byte) 'E' && data[data.length - 2] == (byte) 'O' && data[data.length - 1] == (byte) 'F') {
                return true;
            }
        }
        return false; // Not a PDF
    }
}

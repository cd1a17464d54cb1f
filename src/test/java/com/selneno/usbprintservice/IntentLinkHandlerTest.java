/*
 * Tests the print-link activity end to end against a local HTTP server that serves a generated
 * 100x50 PNG or a one-page PDF. Each test opens the activity with a VIEW intent, waits for it to
 * finish, then checks the bytes sent to the printer and the app's print count. Invalid links must
 * be refused with a toast or dialog before any byte goes out, while a bad cash drawer value only
 * raises a toast and printing continues.
 */
package com.selneno.usbprintservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class IntentLinkHandlerTest extends PrinterTestBase {

    private static final String LINK = "https://print-link.example/escpos/usb/print?";

    private HttpServer server;
    private String base;

    @Before
    public void serveFiles() throws IOException {
        byte[] image = Files.readAllBytes(png(new File(app.getCacheDir(), "box.png"), 100, 50).toPath());
        byte[] document = Files.readAllBytes(pdf(new File(app.getCacheDir(), "box.pdf"), 50).toPath());
        // Port 0 lets the system choose a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .pdf get the PDF and every other path gets the PNG.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".pdf") ? document : image;
            // A plain type: the JVM's URL.getContent() turns image types into AWT image producers.
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private IntentLinkHandler open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, IntentLinkHandler.class);
        return Robolectric.buildActivity(IntentLinkHandler.class, intent).setup().get();
    }

    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void imageLinkPrintsEachCopy() {
        IntentLinkHandler activity = open(LINK + "srcObj=img&srcTp=uri&src=" + base + "box.png&numCopies=2&openCashDrawer=0");
        await(activity::isFinishing);
        byte[] data = received();
        assertEquals(2, rasterImages(data).size());
        // Each raster image is an 8-byte header plus 48 bytes per row for 50 rows: the default
        // width of 384 dots at 8 dots per byte gives 48.
        int imageLength = 8 + 48 * 50;
        // Two copies, each followed by two line feeds, give 2*(2408+2) = 4820 bytes.
        assertEquals(2 * (imageLength + 2), data.length);
        // The line feeds sit right after the first image, at offsets 2408 and 2409.
        assertArrayEquals(new byte[]{0x0A, 0x0A}, new byte[]{data[imageLength], data[imageLength + 1]});
        // Two copies of one link still count as a single print.
        assertEquals(1, app.getPrintCount());
    }

    @Test
    public void jsonListPrintsEachJobInTurn() {
        // numCopies is given as a JSON number, and the PDF job leaves out srcTp. The encoded list
        // is the link's only parameter value.
        String jobs = "[{\"srcObj\":\"png\",\"srcTp\":\"uri\",\"src\":\"" + base + "box.png\",\"numCopies\":1},"
                + "{\"srcObj\":\"pdf\",\"src\":\"" + base + "box.pdf\"}]";
        IntentLinkHandler activity = open(LINK + "=" + Uri.encode(jobs));
        await(activity::isFinishing);
        // the image's 50 rows, then the PDF page's 100 x 50 pt box at 2.82 dots a point: 141 rows
        assertArrayEquals(new int[]{50, 64, 64, 13}, rasterRows(received()));
        // The count rises once per job in the list, unlike copies.
        assertEquals(2, app.getPrintCount());
    }

    @Test
    public void invalidLinksAreRefusedBeforeAnythingIsPrinted() {
        String image = "srcTp=uri&src=" + base + "box.png";
        // A copy count of 11 is over the limit: it raises a toast and the activity finishes at
        // once.
        IntentLinkHandler activity = open(LINK + "srcObj=img&numCopies=11&" + image);
        assertEquals(app.getString(R.string.invalid_num_copies), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Each refusal has its own dialog: an unknown srcObj, a srcTp other than uri, a non-HTTP
        // scheme, a missing src, and a link to another host.
        open(LINK + "srcObj=doc&" + image);
        assertEquals(app.getString(R.string.unknown_print_object), dialog());
        open(LINK + "srcObj=img&srcTp=file&src=" + base + "box.png");
        assertEquals(app.getString(R.string.unknown_print_data), dialog());
        open(LINK + "srcObj=img&srcTp=uri&src=ftp://127.0.0.1/box.png");
        assertEquals(app.getString(R.string.unreachable_url), dialog());
        open(LINK + "srcObj=img&srcTp=uri");
        assertEquals(app.getString(R.string.unknown_print_url), dialog());
        open("https://other.example/escpos/usb/print?srcObj=img&" + image);
        assertEquals(app.getString(R.string.unknown_print_url), dialog());
        // None of the refused links sent a single byte.
        assertEquals(0, received().length);

        // a bad cash drawer command falls back to the setting and the job goes on
        activity = open(LINK + "srcObj=img&openCashDrawer=5&" + image);
        assertEquals(app.getString(R.string.invalid_cash_drawer_cmd), ShadowToast.getTextOfLatestToast());
        await(activity::isFinishing);
        assertEquals(1, rasterImages(received()).size());
    }
}

/*
 * Drives the PrinterDiscovery plugin through PageBridge as the page would, then checks the JSON
 * answer that the bridge sends back. Discovery tests announce services and move the main looper's
 * clock through the discovery window. Print tests stand up loopback peers, either a raw
 * ServerSocket or an HttpServer that answers as the fields below say, and check both what reached
 * the peer and the answer. JUnit builds a new instance for each test, so no field carries over
 * between tests.
 */
package eu.jalvatec.admin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrinterDiscoveryPluginTest {

    /**
     * Each test instance starts its own MainActivity here.
     */
    private final PageBridge page = new PageBridge();
    // What the loopback HTTP server of the IPP tests answers, and what it was sent.
    private int documentStatus = 200;
    private byte[] document = "%PDF-1.4 Etikett".getBytes(ISO_8859_1);
    private int printerStatus = 200;
    private final ByteArrayOutputStream job = new ByteArrayOutputStream();
    private String jobType;

    @Test
    public void startRegistersThePluginWithTheBridge() {
        assertNotNull(page.activity.getBridge().getPlugin("PrinterDiscovery"));
    }

    @Test
    public void discoverListsEachServiceOnceByTypeAfterTheWindow() throws Exception {
        String id = page.send("discover", "{}");
        // The same name later under _ipps._tcp must not add a second entry.
        page.announce("Buero", "_ipp._tcp", "127.0.0.2", 8631);
        page.announce("Lager", "_pdl-datastream._tcp", null, 0);
        page.announce("Keller", "_printer._tcp", "127.0.0.3", 0);
        page.announce("Router", "_http._tcp", "127.0.0.4", 8080);
        page.announce("Buero", "_ipps._tcp", "127.0.0.5", 443);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        // After 9990 ms the window must still be open, so no answer has been sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9990));
        assertNull(page.answered(id));
        // Traced: Lager failed to resolve, so it keeps an empty host and gets 9100. Keller came
        // with port 0 and gets 515. _http._tcp maps to Netzwerk with its own port.
        assertTrue(page.answer(id).contains("\"printers\":["
                + "{\"name\":\"Buero\",\"type\":\"IPP\",\"host\":\"127.0.0.2\",\"port\":8631},"
                + "{\"name\":\"Lager\",\"type\":\"RAW\",\"host\":\"\",\"port\":9100},"
                + "{\"name\":\"Keller\",\"type\":\"LPD\",\"host\":\"127.0.0.3\",\"port\":515},"
                + "{\"name\":\"Router\",\"type\":\"Netzwerk\",\"host\":\"127.0.0.4\",\"port\":8080}]"));
    }

    @Test
    public void overlappingDiscoversEachReleaseTheirMulticastLock() throws Exception {
        page.send("discover", "{}");
        // The second window ends after the first.
        assertNotNull(page.answer(page.send("discover", "{}")));
        WifiManager wifi = (WifiManager) page.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A count of zero shows that both overlapping discovers released their multicast lock.
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void silentPrintRawSendsTheDecodedBytes() throws Exception {
        // Port 0 picks a free port. The timeout makes accept fail instead of hanging if the plugin
        // never connects.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            printer.setSoTimeout(20000);
            String id = page.send("silentPrint", "{host: '127.0.0.1', port: " + printer.getLocalPort()
                    + ", data: 'SGFsbG8gRHJ1Y2tlcg=='}");
            try (Socket connection = printer.accept()) {
                // readAllBytes returns only once the plugin closes its connection.
                assertEquals("Hallo Drucker", new String(connection.getInputStream().readAllBytes(), ISO_8859_1));
            }
            assertTrue(page.answer(id).contains("\"success\":true,\"message\":\"Druckauftrag gesendet (13 bytes)\""));
        }
    }

    @Test
    public void silentPrintIppPostsAPrintJobWithTheDownloadedPdf() throws Exception {
        HttpServer server = startServer();
        int port = server.getAddress().getPort();
        // The 16 bytes are the downloaded PDF's length, not the IPP body's.
        assertAnswer(ipp(port), "Druckauftrag gesendet (16 bytes)");
        // The server thread fills jobType and job, so it is stopped before they are read.
        server.stop(0);
        String uri = "ipp://127.0.0.1:" + port + "/ipp/print";
        assertEquals("application/ipp", jobType);
        // Version 1.1, operation 2, request id 1, then the operation-attributes group (tag 1).
        // Each attribute is a value tag, a two-byte name length, the name, a two-byte value length
        // and the value. The end tag 3 follows, then the PDF. The URI's length fits in one byte
        // after its leading zero.
        assertEquals("\1\1\0\2\0\0\0\1\1"
                + "G\0\22attributes-charset\0\5utf-8"
                + "H\0\33attributes-natural-language\0\2de"
                + "E\0\13printer-uri\0" + (char) uri.length() + uri
                + "I\0\17document-format\0\17application/pdf"
                + "B\0\10job-name\0\13DHL-Etikett"
                + "\3%PDF-1.4 Etikett", job.toString(ISO_8859_1));
    }

    @Test
    public void silentPrintIppRejectsAFailedPrintOrDownload() throws Exception {
        HttpServer server = startServer();
        int port = server.getAddress().getPort();
        // Each check reuses one server. The 500 stays set, so the later checks prove the download
        // fails before anything is posted.
        printerStatus = 500;
        assertAnswer(ipp(port), "Druckfehler: IPP Fehler: HTTP 500");
        documentStatus = 404;
        assertAnswer(ipp(port), "Druckfehler: HTTP 404 beim PDF-Download");
        documentStatus = 200;
        document = new byte[0];
        assertAnswer(ipp(port), "PDF konnte nicht geladen werden");
        server.stop(0);
    }

    @Test
    public void silentPrintRejectsAMissingHostOrDocument() throws Exception {
        // The host is checked before the document.
        assertAnswer("{data: 'SGFsbG8='}", "Keine Drucker-IP angegeben");
        assertAnswer("{host: '127.0.0.1'}", "Weder data noch url angegeben");
    }

    /**
     * Points both the document URL and the printer at the same loopback server.
     */
    private static String ipp(int port) {
        return "{host: '127.0.0.1', port: " + port + ", url: 'http://127.0.0.1:" + port + "/etikett.pdf', protocol: 'IPP'}";
    }

    private void assertAnswer(String options, String message) throws Exception {
        String answer = page.answer(page.send("silentPrint", options));
        // The answer serves as the failure message, so a mismatch shows what came back.
        assertTrue(answer, answer.contains("\"message\":\"" + message + "\""));
    }

    /** Serves the document and takes POST /ipp/print on loopback, answering as the fields say. */
    private HttpServer startServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/etikett.pdf", exchange -> {
            // -1 declares no body, since 0 would mean chunked. Writing the empty array then sends
            // nothing.
            exchange.sendResponseHeaders(documentStatus, document.length > 0 ? document.length : -1);
            exchange.getResponseBody().write(document);
            exchange.close();
        });
        server.createContext("/ipp/print", exchange -> {
            // Kept for the IPP test to assert.
            jobType = exchange.getRequestHeaders().getFirst("Content-Type");
            exchange.getRequestBody().transferTo(job);
            exchange.sendResponseHeaders(printerStatus, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}

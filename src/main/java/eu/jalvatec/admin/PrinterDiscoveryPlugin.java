/*
 * Gives the web layer two calls: discover, which browses the local network via mDNS/DNS-SD for
 * printer-related services for ten seconds, and silentPrint, which sends a document to a printer
 * without a dialog. Discovery starts one NSD listener per service type; each found service is
 * resolved and added to a shared list, kept to one entry per service name. A main-thread timer
 * later stops every listener, releases the multicast lock and turns the list into the call's
 * result. silentPrint gets its bytes from base64 or by downloading a URL on a background thread,
 * then writes them straight to a TCP socket or wraps them in a minimal IPP Print-Job sent by HTTP
 * POST, answering the call on the UI thread.
 */
package eu.jalvatec.admin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Capacitor Plugin for:
 * 1. Discovering network printers via mDNS/DNS-SD
 * 2. Silent printing via raw TCP socket or IPP
 */
@CapacitorPlugin(
    name = "PrinterDiscovery",
    permissions = {
        @Permission(alias = "location", strings = {Manifest.permission.ACCESS_FINE_LOCATION}),
        @Permission(alias = "wifi", strings = {Manifest.permission.ACCESS_WIFI_STATE})
    }
)
public class PrinterDiscoveryPlugin extends Plugin {

    private static final String TAG = "PrinterDiscovery";
    // Wi-Fi may drop multicast packets unless this lock is held; each discover call replaces the
    // field with a newly created lock.
    private WifiManager.MulticastLock multicastLock;

    // ─── Discovery ───────────────────────────────────────────────

    @PluginMethod
    public void discover(PluginCall call) {
        // Discovery goes on right away whatever the permission state; the request with code 9999
        // only shows the system prompt.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 9999);
        }
        doDiscover(call);
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
    }

    // Result is delivered only by the delayed task below, so the call stays pending for about ten
    // seconds even if nothing is found.
    private void doDiscover(PluginCall call) {
        Context ctx = getContext();
        final List<NsdServiceInfo> found = new ArrayList<>();
        final Set<String> seenNames = new HashSet<>();

        WifiManager wifi = (WifiManager) ctx.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            multicastLock = wifi.createMulticastLock("printerDiscovery");
            // With reference counting on, each acquire needs its own release; the timer releases
            // this lock once.
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        }
        // Copied to a local so the timer releases this call's lock even if a later discover call
        // has reassigned the field.
        final WifiManager.MulticastLock lock = multicastLock;

        NsdManager nsdManager = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
        final List<NsdManager.DiscoveryListener> listeners = new ArrayList<>();

        // "_http._tcp" matches none of the type rules below, so such services are reported with
        // type "Netzwerk" and their resolved port.
        String[] serviceTypes = {
            "_ipp._tcp",
            "_ipps._tcp",
            "_pdl-datastream._tcp",
            "_printer._tcp",
            "_http._tcp"
        };

        // Each discoverServices call gets its own listener, since NsdManager does not accept a
        // listener that is already running; a failure for one type is swallowed so the other types
        // still run.
        for (String type : serviceTypes) {
            NsdManager.DiscoveryListener listener = createListener(found, seenNames);
            listeners.add(listener);
            try {
                nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
            } catch (Exception ignored) {}
        }

        // Runs on the main looper after 10000 ms; stop errors are ignored so every listener gets a
        // stop attempt and the lock is still released.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            for (NsdManager.DiscoveryListener l : listeners) {
                try { nsdManager.stopServiceDiscovery(l); } catch (Exception ignored) {}
            }
            if (lock != null && lock.isHeld()) {
                try { lock.release(); } catch (Exception ignored) {}
            }

            JSArray printers = new JSArray();
            // Resolve callbacks may still be adding entries while this runs, so the list is read
            // under its monitor.
            synchronized (found) {
                for (NsdServiceInfo info : found) {
                    JSObject p = new JSObject();
                    String name = info.getServiceName();
                    String svcType = info.getServiceType();
                    String type = "Netzwerk";
                    int port = info.getPort();
                    // Entries stored after a failed resolve have no host and report an empty
                    // string here.
                    String host = info.getHost() != null ? info.getHost().getHostAddress() : "";
                    // Checks run in order: "_ipp._tcp" and "_ipps._tcp" both contain "ipp" and
                    // become IPP; an unresolved entry with port 0 then gets 631. "_pdl-datastream"
                    // gives RAW/9100 and "_printer" gives LPD/515.
                    if (svcType != null) {
                        if (svcType.contains("ipp")) {
                            type = "IPP"; if (port <= 0) port = 631;
                        } else if (svcType.contains("pdl")) {
                            type = "RAW"; if (port <= 0) port = 9100;
                        } else if (svcType.contains("printer")) {
                            type = "LPD"; if (port <= 0) port = 515;
                        }
                    }
                    p.put("name", name != null ? name : "Unbekannt");
                    p.put("type", type);
                    p.put("host", host);
                    p.put("port", port);
                    printers.put(p);
                }
            }
            JSObject result = new JSObject();
            result.put("printers", printers);
            call.resolve(result);
        }, 10000);
    }

    // Both collections are shared by all listeners of one discover call, so a name seen under
    // several service types yields one entry, from whichever callback comes first.
    private NsdManager.DiscoveryListener createListener(List<NsdServiceInfo> found, Set<String> seen) {
        return new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String t) {}
            @Override public void onServiceLost(NsdServiceInfo i) {}
            @Override public void onDiscoveryStopped(String t) {}
            @Override public void onStartDiscoveryFailed(String t, int e) {}
            @Override public void onStopDiscoveryFailed(String t, int e) {}

            @Override
            public void onServiceFound(NsdServiceInfo info) {
                String key = info.getServiceName();
                // Services without a name cannot be deduplicated and are skipped.
                if (key == null) return;
                NsdManager nsd = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
                nsd.resolveService(info, new NsdManager.ResolveListener() {
                    // A failed resolve still records the unresolved info, so the printer appears
                    // with an empty host and a default port.
                    @Override public void onResolveFailed(NsdServiceInfo i, int e) {
                        synchronized (seen) {
                            // Locks are always taken seen first, then found; the timer only takes
                            // found, so the two cannot deadlock.
                            if (!seen.contains(key)) { seen.add(key); synchronized (found) { found.add(info); } }
                        }
                    }
                    @Override public void onServiceResolved(NsdServiceInfo r) {
                        synchronized (seen) {
                            if (!seen.contains(key)) { seen.add(key); synchronized (found) { found.add(r); } }
                        }
                    }
                });
            }
        };
    }

    // ─── Silent Print ────────────────────────────────────────────

    /**
     * Send base64 data or a PDF downloaded from a URL directly to a printer,
     * via raw TCP socket or IPP, without a print dialog.
     *
     * Usage from TypeScript:
     *   const result = await PrinterDiscovery.silentPrint({
     *     host: printerHost,
     *     port: 9100,
     *     data: base64EncodedData,   // or url: pdfUrl
     *     protocol: 'RAW',           // 'RAW' or 'IPP'
     *   });
     */
    @PluginMethod
    public void silentPrint(PluginCall call) {
        // Defaults: port 9100 and protocol RAW when the caller omits them.
        String printerIp = call.getString("host", "");
        int port = call.getInt("port", 9100);
        String base64Data = call.getString("data", "");
        String pdfUrl = call.getString("url", "");
        String protocol = call.getString("protocol", "RAW"); // RAW or IPP

        // Checked on the calling thread so a missing host is rejected before any thread is
        // started.
        if (printerIp.isEmpty()) {
            call.reject("Keine Drucker-IP angegeben");
            return;
        }

        // Do network I/O on background thread
        new Thread(() -> {
            try {
                byte[] printData;

                // Base64 data takes precedence; url is only used when data is empty.
                if (!base64Data.isEmpty()) {
                    printData = Base64.decode(base64Data, Base64.DEFAULT);
                } else if (!pdfUrl.isEmpty()) {
                    // Download PDF from URL
                    printData = downloadPdf(pdfUrl);
                } else {
                    getActivity().runOnUiThread(() -> call.reject("Weder data noch url angegeben"));
                    return;
                }

                // An empty download or an empty decode result is rejected here rather than sending
                // an empty job.
                if (printData == null || printData.length == 0) {
                    getActivity().runOnUiThread(() -> call.reject("PDF konnte nicht geladen werden"));
                    return;
                }

                Log.d(TAG, "Silent print: " + printData.length + " bytes an " + printerIp + ":" + port);

                // Case-insensitive; any other value, including "LPD" from discovery, goes to the
                // raw socket.
                if ("IPP".equalsIgnoreCase(protocol)) {
                    sendViaIpp(printerIp, port, printData);
                } else {
                    sendViaRawSocket(printerIp, port, printData);
                }

                final byte[] sentData = printData;
                // Results are posted to the UI thread, matching how the rejections above are
                // delivered.
                getActivity().runOnUiThread(() -> {
                    JSObject result = new JSObject();
                    result.put("success", true);
                    result.put("message", "Druckauftrag gesendet (" + sentData.length + " bytes)");
                    call.resolve(result);
                });

            } catch (Exception e) {
                // Any failure, such as malformed base64, an HTTP error or a refused connection,
                // ends here and rejects with the exception message.
                Log.e(TAG, "Silent print error", e);
                getActivity().runOnUiThread(() ->
                    call.reject("Druckfehler: " + e.getMessage())
                );
            }
        }).start();
    }

    // Accepts only status 200; connect waits at most 10 s and each read 15 s, and the whole body
    // is buffered in memory.
    private byte[] downloadPdf(String pdfUrl) throws Exception {
        URL url = new URL(pdfUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("GET");
        try {
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new Exception("HTTP " + code + " beim PDF-Download");
            }
            // Reading stops once read returns zero or less.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            in.close();
            return buf.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Send raw bytes via TCP socket to the given port.
     */
    private void sendViaRawSocket(String host, int port, byte[] data) throws Exception {
        // The printer receives exactly the given bytes with no framing; closing the socket ends
        // the job.
        Socket socket = new Socket(host, port);
        try {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            out.close();
        } finally {
            socket.close();
        }
        Log.d(TAG, "RAW print: " + data.length + " bytes an " + host + ":" + port + " gesendet");
    }

    /**
     * Send PDF via IPP (Internet Printing Protocol).
     */
    private void sendViaIpp(String host, int port, byte[] pdfData) throws Exception {
        // Both the HTTP target and the printer-uri attribute use the fixed path /ipp/print on the
        // given port.
        String ippUrl = "http://" + host + ":" + port + "/ipp/print";
        // Minimal IPP Print-Job request
        ByteArrayOutputStream ipp = new ByteArrayOutputStream();
        // IPP version 1.1
        ipp.write(new byte[]{0x01, 0x01});
        // operation-id: Print-Job (0x0002)
        ipp.write(new byte[]{0x00, 0x02});
        // request-id
        ipp.write(new byte[]{0x00, 0x00, 0x00, 0x01});
        // operation attributes tag
        ipp.write(0x01);
        // attributes-charset
        writeIppAttribute(ipp, 0x47, "attributes-charset", "utf-8");
        // attributes-natural-language
        writeIppAttribute(ipp, 0x48, "attributes-natural-language", "de");
        // printer-uri
        writeIppAttribute(ipp, 0x45, "printer-uri", "ipp://" + host + ":" + port + "/ipp/print");
        // document-format
        writeIppAttribute(ipp, 0x49, "document-format", "application/pdf");
        // job-name
        writeIppAttribute(ipp, 0x42, "job-name", "DHL-Etikett");
        // end-of-attributes
        ipp.write(0x03);

        // The document bytes follow the end-of-attributes tag directly, forming one request body:
        // header first, then the PDF.
        byte[] ippHeader = ipp.toByteArray();
        byte[] fullRequest = new byte[ippHeader.length + pdfData.length];
        System.arraycopy(ippHeader, 0, fullRequest, 0, ippHeader.length);
        System.arraycopy(pdfData, 0, fullRequest, ippHeader.length, pdfData.length);

        URL url = new URL(ippUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("Content-Type", "application/ipp");
        // The full length is known in advance because the whole request is built in memory first.
        conn.setRequestProperty("Content-Length", String.valueOf(fullRequest.length));

        int code;
        try {
            OutputStream out = conn.getOutputStream();
            out.write(fullRequest);
            out.flush();
            out.close();

            // Only the HTTP status is read; any 2xx code counts as success.
            code = conn.getResponseCode();
        } finally {
            conn.disconnect();
        }

        if (code < 200 || code >= 300) {
            throw new Exception("IPP Fehler: HTTP " + code);
        }

        Log.d(TAG, "IPP print: " + pdfData.length + " bytes an " + host + ":" + port + " gesendet (HTTP " + code + ")");
    }

    // Writes one attribute as a tag byte, a two-byte big-endian name length, the name, a two-byte
    // value length and the value. For "job-name" with "DHL-Etikett" that is 0x42, 0x00 0x08, eight
    // name bytes, 0x00 0x0B, eleven value bytes. Only the low 16 bits of each length are written.
    private void writeIppAttribute(ByteArrayOutputStream out, int tag, String name, String value) throws Exception {
        byte[] nameBytes = name.getBytes("UTF-8");
        byte[] valueBytes = value.getBytes("UTF-8");
        out.write(tag);
        out.write((nameBytes.length >> 8) & 0xFF);
        out.write(nameBytes.length & 0xFF);
        out.write(nameBytes);
        out.write((valueBytes.length >> 8) & 0xFF);
        out.write(valueBytes.length & 0xFF);
        out.write(valueBytes);
    }
}

// A stand-in network printer, for trying silentPrint on a machine that has none. It listens on
// loopback with a raw port (9100 unless given) and an IPP endpoint, POST /ipp/print over HTTP (8631
// unless given), keeps each job that it receives in a file job-N.bin in the working folder, reports
// it, and answers HTTP 200 as a printer does. It does no more: it neither reads IPP nor prints.
// Run: java stubs/StandInPrinter.java [rawPort] [ippPort]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandInPrinter {

    private static int jobs;

    public static void main(String[] args) throws Exception {
        int rawPort = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        int ippPort = args.length > 1 ? Integer.parseInt(args[1]) : 8631;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer ipp = HttpServer.create(new InetSocketAddress(loopback, ippPort), 0);
        ipp.createContext("/ipp/print", exchange -> {
            keep("IPP", exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        ipp.start();
        try (ServerSocket raw = new ServerSocket(rawPort, 50, loopback)) {
            System.out.println("Stand-in printer: RAW on 127.0.0.1:" + rawPort
                    + ", IPP on http://127.0.0.1:" + ippPort + "/ipp/print");
            while (true) {
                try (Socket job = raw.accept()) {
                    keep("RAW", job.getInputStream().readAllBytes());
                }
            }
        }
    }

    private static synchronized void keep(String protocol, byte[] data) throws IOException {
        Path file = Paths.get("job-" + ++jobs + ".bin");
        Files.write(file, data);
        System.out.println(protocol + ": " + data.length + " bytes, kept in " + file);
    }
}

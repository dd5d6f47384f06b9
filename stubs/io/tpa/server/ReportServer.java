// Stand-in for the crash-report library's report server: takes its posts on this machine's loopback and keeps them.
package io.tpa.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ReportServer {
    /** One post: its path after the server's address ("crash", "log", "feedback?to=...") and its body */
    public static class Report {
        public final String path;
        public final byte[] body;

        Report(String path, byte[] body) {
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Report> reports = new ArrayList<>();

    /**
     * Starts listening; port 0 takes a free one
     */
    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                Report report = new Report(exchange.getRequestURI().toString().substring(1), body.toByteArray());
                System.out.println("report server: " + report.path + ", " + report.body.length + " bytes");
                synchronized (reports) {
                    reports.add(report);
                    reports.notifyAll();
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * @return The address to give AppConfig.setServer
     */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + address.getPort() + "/";
    }

    /**
     * Takes the first report whose path starts with path, waiting for it up to millis
     * @return The report, or null if none came or the wait was interrupted
     */
    public Report take(String path, long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (reports) {
            while (true) {
                for (Report report : reports) {
                    if (report.path.startsWith(path)) {
                        reports.remove(report);
                        return report;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    reports.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    public void stop() {
        server.stop(0);
    }
}

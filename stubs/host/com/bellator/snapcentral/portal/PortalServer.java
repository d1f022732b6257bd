/*
 * Replacement for the lender's portal web server, which can't be had here: a small HTTP server on
 * loopback that does the portal's work for the calls the app makes itself (the WebView's pages are
 * not served). A session is the ASP.NET_SessionId cookie, an open application the ApplicationId
 * cookie.
 *
 *   GET  /pdf417_demo_key.aspx      the demo licence key: a licence server that always refuses (403)
 *   GET  /quicksend_available.aspx  "true" with a session, else "false"
 *   GET  /voice_token.aspx          a new voice access token with a session, else 401
 *   POST /cheque_upload.aspx        bad_session, bad_application, error (no JPEG) or success; a
 *                                   success stores the image as cheques/<ApplicationId>.jpg
 *   GET  /public/<file>             files of the folder's public/ directory
 *   GET  /private/<file>            files of the folder's private/ directory, with a session only
 *
 * Run alone: java -cp target/test-classes com.bellator.snapcentral.portal.PortalServer [folder [port]]
 */
package com.bellator.snapcentral.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PortalServer {
    public static final String SESSION_COOKIE = "ASP.NET_SessionId";
    public static final String APPLICATION_COOKIE = "ApplicationId";

    private final HttpServer server;
    private final File folder;
    /**
     * "METHOD path User-Agent" of each request, oldest first.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public PortalServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        String session = cookie(exchange, SESSION_COOKIE);
        if (path.equals("/pdf417_demo_key.aspx")) {
            answer(exchange, 403, "");
        } else if (path.equals("/quicksend_available.aspx")) {
            answer(exchange, 200, String.valueOf(session != null));
        } else if (path.equals("/voice_token.aspx")) {
            answer(exchange, session != null ? 200 : 401, session != null ? UUID.randomUUID().toString() : "");
        } else if (path.equals("/cheque_upload.aspx") && exchange.getRequestMethod().equals("POST")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String application = cookie(exchange, APPLICATION_COOKIE);
            if (session == null) {
                answer(exchange, 200, "bad_session");
            } else if (application == null) {
                answer(exchange, 200, "bad_application");
            } else if (body.length < 3 || (body[0] & 0xff) != 0xFF || (body[1] & 0xff) != 0xD8 || (body[2] & 0xff) != 0xFF) {
                answer(exchange, 200, "error");
            } else {
                File cheques = new File(folder, "cheques");
                cheques.mkdirs();
                Files.write(new File(cheques, new File(application).getName() + ".jpg").toPath(), body);
                answer(exchange, 200, "success");
            }
        } else if (path.matches("/(public|private)/[^/]+") && (path.startsWith("/public/") || session != null)) {
            File file = new File(folder, path.substring(1));
            if (file.isFile())
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            else
                answer(exchange, 404, "");
        } else {
            answer(exchange, path.startsWith("/private/") ? 403 : 404, "");
        }
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(name) && !parts[1].isEmpty())
                    return parts[1];
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        answer(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("portal").toFile();
        PortalServer portal = new PortalServer(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Portal replacement at " + portal.url() + " serving " + folder);
    }
}

// Stand-in for the app's backend at service.example, which can't be had here. It serves the three
// calls the app makes (register.php, gps.php, upload.php) on 127.0.0.1 only and keeps what they
// send in one folder: registrations.txt, coords.txt and the uploaded photos as .jpg files.
// Start: java stubs/server/ServiceStub.java 8080 uploads/
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ServiceStub {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    // A part's Content-Disposition line: form-data and its parameters, quoted values closed.
    private static final Pattern DISPOSITION = Pattern.compile(
            "Content-Disposition: form-data(\\s*;\\s*[\\w-]+=(\"[^\"]*\"|[^\\s;\"]+))*", Pattern.CASE_INSENSITIVE);

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
        System.out.println("backend stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) and keeps what arrives in dir. */
    public static HttpServer start(int port, final File dir) throws IOException {
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/register.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                if (!EMAIL.matcher(query.getOrDefault("mail", "")).matches()) {
                    reply(exchange, 400, "error: mail is not an email address");
                    return;
                }
                append(new File(dir, "registrations.txt"), query.get("mail") + " " + query.get("uuid")
                        + " " + query.get("lang") + " " + query.get("model"));
                reply(exchange, 200, "ok");
            }
        });
        server.createContext("/gps.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                String lat = query.getOrDefault("lat", "");
                String lng = query.getOrDefault("lng", "");
                if (!NUMBER.matcher(lat).matches() || !NUMBER.matcher(lng).matches()) {
                    reply(exchange, 400, "error: lat and lng must be numbers");
                    return;
                }
                append(new File(dir, "coords.txt"), query.get("mail") + " " + lat + " " + lng + " " + query.get("uuid"));
                reply(exchange, 200, "ok");
            }
        });
        server.createContext("/upload.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                int at = type == null ? -1 : type.indexOf("boundary=");
                byte[] image = at < 0 || !"POST".equals(exchange.getRequestMethod()) ? null
                        : imagePart(exchange.getRequestBody().readAllBytes(), type.substring(at + 9));
                if (image == null) {
                    reply(exchange, 400, "error: no image part");
                    return;
                }
                synchronized (dir) {
                    File photo = new File(dir, "photo-" + (dir.list((d, name) -> name.endsWith(".jpg")).length + 1) + ".jpg");
                    Files.write(photo.toPath(), image);
                    append(new File(dir, "uploads.txt"), photo.getName() + " " + query(exchange).get("mail")
                            + " " + query(exchange).get("ts"));
                }
                reply(exchange, 200, "ok");
            }
        });
        server.start();
        return server;
    }

    /**
     * The bytes of the part named "image" in a multipart body, or null when there is none or its
     * Content-Disposition header is malformed.
     */
    static byte[] imagePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (headersEnd < 0 || next < 0) return null;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"image\"")) {
                for (String line : headers.split("\r\n")) {
                    if (line.regionMatches(true, 0, "Content-Disposition:", 0, 20)
                            && !DISPOSITION.matcher(line).matches()) return null;
                }
                ByteArrayOutputStream part = new ByteArrayOutputStream();
                // The part ends with the CRLF that comes before the next delimiter.
                part.write(body, headersEnd + 4, Math.max(0, next - 2 - (headersEnd + 4)));
                return part.toByteArray();
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static synchronized void append(File file, String line) throws IOException {
        Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

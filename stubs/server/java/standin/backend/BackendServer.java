// Stand-in for the app's backend and the chat server's relay (in memory): the HTTP server and its start.
package standin.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's backend and for the chat server's relay, in memory (JDK only).
 *
 * <p>The app's backend and the EaseMob chat server can't be had here, so this small server does
 * their work: users and tokens, talks, cheers, follows, rankings, uploads and the default home
 * covers, matching into 7-day groups, group membership, and the chat relay with its events
 * (action_cmd_create_group, action_group_end, action_cmd_praise) that the chat SDK stand-in polls.
 * Requests are routed by the last two segments of the path, whatever host or prefix the app's URL
 * names. Bodies are form-urlencoded (uploads multipart, field "pic"); replies are
 * {"status":1|0,"message":"...","data":{...}} as UTF-8 JSON. Nothing is kept after it stops.
 *
 * <p>Start: {@code java -cp <classes> standin.backend.BackendServer [port]} (default 8080), or
 * {@link #start(int)} from a test.
 */
public final class BackendServer {

    private static final Pattern COVER = Pattern.compile("defaultHomebg/cover_0([1-8])\\.png$");
    private static final Pattern UPLOAD = Pattern.compile("/upload/([0-9a-f]{32})\\.png$");
    /**
     * One plain colour per default cover 1..8, the same as the app's thumbnails: dark, for the header's
     * white and orange text, and exact in RGB_565, so a decoded cover keeps its very colour.
     */
    private static final int[] COVER_COLORS = {
        0x102C4A, 0x183C18, 0x423400, 0x39185A, 0x5A1021, 0x003C42, 0x4A2410, 0x313031};

    private final Store store = new Store();
    private final Api api = new Api(store);
    private final HttpServer http;
    private final ExecutorService executor;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Moves the server clock forward (e.g. so that groups reach their release_time). */
    public void advanceClock(long millis) {
        synchronized (store) {
            store.clockOffset += millis;
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend listening on " + server.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher cover = COVER.matcher(path);
            Matcher upload = UPLOAD.matcher(path);
            if (cover.find()) {
                send(ex, 200, "image/png", coverPng(Integer.parseInt(cover.group(1))));
                return;
            }
            if (upload.find()) {
                byte[] bytes;
                synchronized (store) {
                    bytes = store.uploads.get(upload.group(1));
                }
                if (bytes == null) {
                    sendJson(ex, 404, Api.fail("文件不存在"));
                } else {
                    send(ex, 200, imageType(bytes), bytes);
                }
                return;
            }
            Api.Req req = parse(ex);
            String[] segments = path.replaceAll("/+$", "").split("/");
            String route = segments.length < 2 ? ""
                    : segments[segments.length - 2] + "/" + segments[segments.length - 1];
            Object reply;
            synchronized (store) {
                reply = api.dispatch(route, req);
            }
            if (reply == null) {
                sendJson(ex, 404, Api.fail("没有这个接口：" + route));
            } else {
                sendJson(ex, 200, reply);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, Api.fail("服务器出错了"));
        } finally {
            ex.close();
        }
    }

    // ---- requests

    private Api.Req parse(HttpExchange ex) throws IOException {
        Api.Req req = new Api.Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        req.host = host == null || host.isEmpty() ? url().substring("http://".length()) : host;
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type != null && type.toLowerCase().startsWith("multipart/") && boundary.find()) {
            parseMultipart(body, boundary.group(1), req);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    /** application/x-www-form-urlencoded; names are trimmed (the app sends "groupId "). */
    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8).trim(),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: parts with a filename go to files, the others to params. */
    private static void parseMultipart(byte[] body, String boundary, Api.Req req) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, headEnd, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + headEnd.length);
            if (next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int contentStart = headersEnd + headEnd.length;
            byte[] content = Arrays.copyOfRange(body, contentStart, Math.max(contentStart, next - 2));
            Matcher m = name.matcher(headers);
            if (m.find()) {
                if (headers.contains("filename=")) {
                    req.files.put(m.group(1).trim(), content);
                } else {
                    req.params.put(m.group(1).trim(), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- replies

    private static void sendJson(HttpExchange ex, int code, Object reply) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The stored upload's type by its first bytes (the URL always ends ".png"). */
    private static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
            return "image/jpeg";
        } else if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        }
        return "image/png";
    }

    /** Default home cover n: a plain PNG of its own colour. */
    private static byte[] coverPng(int n) throws IOException {
        int width = 320, height = 180;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, COVER_COLORS[n - 1]);
        img.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

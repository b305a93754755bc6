/*
 * Serves one connection at a time on a daemon thread: each request's path and decoded query go to
 * the handler, a null answer becomes a 404, and the connection closes after every reply.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in support, not part of the app: a small HTTP server on this machine's loopback that the
 * stand-in services answer through. It reads the query string as sent, because the app sends
 * characters such as "|" without encoding them.
 */
public final class StubHttpServer {

    public interface Handler {
        Response handle(String path, Map<String, String> query) throws IOException;
    }

    public static final class Response {
        final String contentType;
        final byte[] body;

        public Response(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response("application/json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private StubHttpServer() {
    }

    /**
     * Serves on a free port until the JVM ends; returns "http://127.0.0.1:port".
     */
    public static String start(final Handler handler) throws IOException {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try (Socket socket = server.accept()) {
                        answer(socket, handler);
                    } catch (IOException e) {
                        // the client went away; serve the next one
                    }
                }
            }
        }, "stub-http-" + server.getLocalPort());
        thread.setDaemon(true);
        thread.start();
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    private static void answer(Socket socket, Handler handler) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            // headers are not needed
        }
        String target = requestLine == null ? "/" : requestLine.split(" ")[1];
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new HashMap<String, String>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        Response response = handler.handle(path, query);
        OutputStream out = socket.getOutputStream();
        String status = response == null ? "404 Not Found" : "200 OK";
        byte[] body = response == null ? new byte[0] : response.body;
        String type = response == null ? "text/plain" : response.contentType;
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}

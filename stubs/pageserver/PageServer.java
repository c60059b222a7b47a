package pageserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the page server the client talks to, which is not part of this project. It serves
 * the files of a folder on 127.0.0.1: a POST to an existing file gets that file, any other POST
 * gets its own body back; a folder's path without its closing / is redirected (302) to it, and a
 * folder serves its index.xml. It sets a JSESSIONID cookie on a request that has none and prints
 * each request with its Cookie and Midc-Profile headers.
 * Usage: java -cp target/classes pageserver.PageServer FOLDER PORT
 */
public class PageServer implements HttpHandler {
    private final File root;
    private int sessions;

    public PageServer(File root) {
        this.root = root;
    }

    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new PageServer(root));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + args[1] + "/");
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " Cookie: " + cookie
                + " Midc-Profile: " + ex.getRequestHeaders().getFirst("Midc-Profile"));
        if (cookie == null || cookie.indexOf("JSESSIONID=") == -1) {
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s" + (++sessions) + "; Path=/");
        }
        byte[] body = readAll(ex.getRequestBody());
        File file = new File(root, path);
        if (file.isDirectory() && !path.endsWith("/")) {
            ex.getResponseHeaders().add("Location", "http://127.0.0.1:" + ex.getLocalAddress().getPort() + path + "/");
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        if (file.isDirectory()) {
            file = new File(file, "index.xml");
        }
        byte[] reply;
        if (file.isFile()) {
            reply = Files.readAllBytes(file.toPath());
        } else if ("POST".equals(ex.getRequestMethod())) {
            reply = body;
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

// Stand-in for the servers the app calls (https://files.example, https://repo.example and the
// WebDAV server https://dav.jianguoyun.com): one HTTPS server on 127.0.0.1:443 serving a folder
// with one subfolder per host name. GET and HEAD read files; PUT, MKCOL and PROPFIND are WebDAV,
// and when credentials are given they must come as Basic authorization.
// Start: java stubs/server/standin/Server.java <folder> [user:password]
// (with -Dstandin.keystore=target/server/keystore.p12, made by the build).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a folder over HTTPS by mapping each request's Host name to a subfolder and its path to a
 * file below it; GET and HEAD read files without credentials, while the WebDAV methods are checked
 * against the Basic credentials first.
 */
public class Server {
    private final File root;
    private final String authorization;
    private final HttpsServer server;

    public Server(File root, String credentials) throws Exception {
        this.root = root;
        this.authorization = credentials == null ? null
                : "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/server/keystore.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public Server start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private File fileFor(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        File file = new File(root, host);
        for (String part : exchange.getRequestURI().getPath().split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) return null;
            file = new File(file, part);
        }
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            File file = fileFor(exchange);
            boolean dav = !method.equals("GET") && !method.equals("HEAD");
            if (file == null) {
                reply(exchange, 400, null);
            } else if (dav && authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
                reply(exchange, 401, null);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                if (!file.isFile()) reply(exchange, 404, null);
                else if (method.equals("HEAD")) {
                    exchange.getResponseHeaders().add("Content-Length", String.valueOf(file.length()));
                    exchange.sendResponseHeaders(200, -1);
                } else reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else if (method.equals("PUT")) {
                if (!file.getParentFile().isDirectory()) reply(exchange, 409, null);
                else {
                    Files.write(file.toPath(), exchange.getRequestBody().readAllBytes());
                    reply(exchange, 201, null);
                }
            } else if (method.equals("MKCOL")) {
                reply(exchange, file.exists() ? 405 : file.mkdir() ? 201 : 409, null);
            } else if (method.equals("PROPFIND")) {
                // PROPFIND ignores the Depth header and the request body and describes only the
                // resource itself, whereas a WebDAV server asked with Depth 1 also lists the
                // members of a collection.
                if (!file.exists()) reply(exchange, 404, null);
                else reply(exchange, 207, ("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\"><d:response><d:href>"
                        + exchange.getRequestURI().getPath() + "</d:href><d:propstat><d:prop>"
                        + (file.isDirectory() ? "<d:resourcetype><d:collection/></d:resourcetype>" : "<d:getcontentlength>" + file.length() + "</d:getcontentlength>")
                        + "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response></d:multistatus>").getBytes(StandardCharsets.UTF_8));
            } else reply(exchange, 405, null);
        } finally {
            exchange.close();
        }
    }

    private void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        new Server(new File(args[0]), args.length > 1 ? args[1] : null).start();
        System.out.println("serving " + args[0] + " on https://127.0.0.1:443");
    }
}

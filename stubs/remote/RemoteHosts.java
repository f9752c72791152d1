/*
 * Stand-in for the remote hosts that the app names and that cannot be had here: the site
 * (site.example, www.site.example), the media host (media.site.example), the buckets on
 * s3.twcstorage.ru (site bucket, page mirror, packs catalog, audio bucket), storage.example (pack
 * assets, app-file updates) and the tilda CDN hosts. One static HTTP file host on loopback, built
 * on the JDK's com.sun.net.httpserver: the file HOST/PATH under root() answers https://HOST/PATH
 * (query string ignored, 404 when absent). A URLStreamHandlerFactory sends every https URL to it,
 * so the app's hosts and URLs stay exactly as written. Tests write their own files into the tree.
 */
package remote;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class RemoteHosts {
    // Kept in system properties: Robolectric may load this class once per sandbox, while the
    // server and the URL handler factory can exist only once per JVM.
    private static final String ROOT = "remote.hosts.root";

    /** Starts the host once per JVM; returns the folder tree it serves. */
    public static synchronized File root() throws IOException {
        String dir = System.getProperty(ROOT);
        if (dir != null) return new File(dir);
        File root = Files.createTempDirectory("remote-hosts").toFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "remote-hosts");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", ex -> {
            File f = new File(root, ex.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            ex.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http", loopback, port, "/" + u.getHost() + u.getFile()).openConnection();
            }
        });
        System.setProperty(ROOT, root.getPath());
        return root;
    }

    /** Puts a file on a host: afterwards the URL answers these bytes. */
    public static void put(String url, byte[] data) throws IOException {
        URI u = URI.create(url);
        File f = new File(root(), u.getHost() + u.getPath());
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** Empties every host. */
    public static void clear() throws IOException {
        wipe(root());
        root().mkdirs();
    }

    private static void wipe(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) wipe(k);
        f.delete();
    }

    private RemoteHosts() {}
}

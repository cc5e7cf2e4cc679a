// Stand-in for the outside video-link sites (the "9x", "9xorg", "off" and "fbdown" hosts): a small
// in-process HTTPS server that computes every page from a folder of media files. A link's name is
// its last path segment, and the files of a name are <name>.<ext> in the folder. Its certificate
// is the keystore named by javax.net.ssl.trustStore (stubs/sites.p12), which the app's JVM trusts.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTML pages and files over HTTPS on a free loopback port, using the keystore named by
 * javax.net.ssl.trustStore as its own key. Each page is rebuilt from the folder on every request.
 * /process lists each <name>.<ext> file; video extensions link straight to /files/, and every
 * other file links to a /convert/ page. That page gives the file's name and size and a /files/
 * link. /down.php reads a form body of URLz=<link> and links only <name>.mp4. /files/ streams the
 * file, or answers 404. Links carry host(), so they are valid only while this server runs.
 */
public class SitesServer {
    private static final List<String> VIDEO = List.of("mp4", "webm", "3gp", "mkv", "mov");
    private final File folder;
    private final HttpsServer server;

    public SitesServer(File folder) throws Exception {
        this.folder = folder;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/process", exchange -> answer(exchange, processPage(query(exchange, "url"))));
        server.createContext("/convert/", exchange -> answer(exchange, conversionPage(lastSegment(exchange.getRequestURI().getPath()))));
        server.createContext("/down.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(exchange, storyPage(URLDecoder.decode(body.replaceFirst("^URLz=", ""), StandardCharsets.UTF_8)));
        });
        server.createContext("/files/", exchange -> {
            File file = new File(folder, lastSegment(exchange.getRequestURI().getPath()));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
    }

    /** The host the config gives as "9x", "9xorg", "off" and "fbdown": 127.0.0.1:port. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String link(String path) {
        return "https://" + host() + path;
    }

    private static String lastSegment(String link) {
        String path = link.replaceAll("[?#].*", "").replaceAll("/+$", "");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String query(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getRawQuery();
        int start = query == null ? -1 : query.indexOf(key + "=");
        return start < 0 ? "" : query.substring(start + key.length() + 1);
    }

    private File[] filesOf(String name) {
        File[] files = folder.listFiles((dir, file) -> file.startsWith(name + ".") && file.indexOf('.', name.length() + 1) < 0);
        Arrays.sort(files);
        return files;
    }

    private static String extension(File file) {
        return file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static String size(File file) {
        return String.format(Locale.ROOT, "%.1f KB", file.length() / 1024.0);
    }

    private String processPage(String url) {
        String name = lastSegment(url);
        StringBuilder page = new StringBuilder("<html><head><title>" + name + "</title></head><body>\n");
        for (File file : filesOf(name)) {
            String ext = extension(file);
            boolean video = VIDEO.contains(ext);
            String quality = video ? "Video" : ext.equals("mp3") ? "Audio" : "File";
            page.append("<div class=\"row\"><div class=\"format\">").append(ext).append("</div>")
                    .append("<div class=\"quality\">").append(quality).append("</div>")
                    .append("<span>").append(video ? "(Show Size)" : size(file)).append("</span>")
                    .append("<a href=\"").append(link((video ? "/files/" : "/convert/") + file.getName()))
                    .append("\" rel=\"nofollow\">Download Now</a></div>\n");
        }
        return page.append("</body></html>").toString();
    }

    private String conversionPage(String fileName) {
        File file = new File(folder, fileName);
        if (!file.isFile()) return "<html><body>Please try later</body></html>";
        String name = fileName.substring(0, fileName.lastIndexOf('.'));
        return "<html><body><p><b>Name :</b> <span>" + name + "</span></p>"
                + "<p><b>size :</b> <span>" + size(file) + "</span></p>"
                + "<a href=\"" + link("/files/" + fileName) + "\" class=\"btn\">Download "
                + extension(file).toUpperCase(Locale.ROOT) + "</a></body></html>";
    }

    private String storyPage(String url) {
        String name = lastSegment(url);
        File file = new File(folder, name + ".mp4");
        if (!file.isFile()) return "<html><body>No video found</body></html>";
        return "<html><body><a href=\"" + link("/files/" + file.getName()) + "\" download=\"" + name
                + "-normal.mp4\" class=\"btn\">Download Video in Normal Quality</a></body></html>";
    }

    private static void answer(HttpExchange exchange, String page) throws IOException {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

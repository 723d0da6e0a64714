package stubs.mivitia;

import com.sun.net.httpserver.HttpExchange;
import stubs.LocalServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the genre dictionary server (not the real service), on 127.0.0.1, for the calls the
 * app makes without a licence check. "latest" answers {"version","path"} of the genre list it holds;
 * any other path is served from the data folder: a file as it lies (the genre list file, the
 * recommend file), and "NAME.zip" for a folder NAME zipped from that folder's files (a genre's
 * main.json and dictionaries). The genre list file is served as given; this server encodes nothing.
 */
public final class GenreServer extends LocalServer {
    private final File root;
    private final String version;
    private final String genreListPath;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public GenreServer(File root, String version, String genreListPath) {
        this.root = root;
        this.version = version;
        this.genreListPath = genreListPath;
    }

    /** "http://127.0.0.1:PORT/", the value for the app's genre server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The paths asked for, in order. */
    public List<String> getRequests() {
        return requests;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        requests.add(path);
        byte[] body = null;
        if (!"android".equals(ex.getRequestHeaders().getFirst("X-AP-Platform"))) {
            send(ex, 400, new byte[0]);
            return;
        }
        if (path.equals("latest")) {
            body = ("{\"version\":\"" + version + "\",\"path\":\"" + genreListPath + "\"}").getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(root, path);
            File dir = new File(root, path.replaceFirst("\\.zip$", ""));
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else if (path.endsWith(".zip") && dir.isDirectory()) {
                body = zip(dir);
            }
        }
        send(ex, body == null ? 404 : 200, body == null ? new byte[0] : body);
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (File f : dir.listFiles()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}

/*
 * Serves sign-in, a server clock and a file store kept as real folders below the root, with
 * sessions held in memory by session id; storage calls send that session id as the Basic password
 * and may touch only the folder of the user it was issued for, and a user's first sign-in creates
 * their folder and seeds it with one list.
 */
package stubs.syncstorage;

import com.sun.net.httpserver.HttpExchange;
import stubs.LocalServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sync storage server (not the real service): answers the calls of
 * dictionary.update.SyncClient on 127.0.0.1. Sign-in accepts the account it is given and hands out
 * a session (a new account starts with one empty list); everything under the data root "/dav/USER/" is kept as real files below the root
 * folder, with GET (file or member listing), PUT, MKCOL, COPY, MOVE and DELETE.
 */
public final class SyncStorageServer extends LocalServer {
    private static final String DAV = "/dav/";
    private final File root;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public SyncStorageServer(File root) {
        this.root = root;
    }

    /** "http://127.0.0.1:PORT", the value for the app's sync server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The folder holding the data root of the given account. */
    public File getUserRoot(String user) {
        return new File(root, user);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.equals("/authhandle/login")) {
                login(ex);
            } else if (path.equals("/authhandle/serverclock")) {
                send(ex, 200, Long.toString(System.currentTimeMillis()).getBytes());
            } else if (path.startsWith(DAV)) {
                storage(ex, URLDecoder.decode(path, "UTF-8"));
            } else {
                send(ex, 404, new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    /** "?days=N" with Basic user:password signs in; "?token=SID&days=N" checks a session and hands it back. */
    private void login(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String[] auth = basicAuth(ex);
        String user;
        String sid;
        if (query != null && query.startsWith("token=")) {
            sid = query.substring(6, query.indexOf('&') < 0 ? query.length() : query.indexOf('&'));
            user = sessions.get(sid);
            if (user == null) {
                send(ex, 401, new byte[0]);
                return;
            }
        } else {
            if (auth == null || auth[0].isEmpty() || auth[1].isEmpty()) {
                send(ex, 401, new byte[0]);
                return;
            }
            user = auth[0];
            sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, user);
        }
        if (getUserRoot(user).mkdirs()) {
            createAccount(user);
        }
        ex.getResponseHeaders().add("X-JS-IdiskUsername", user);
        ex.getResponseHeaders().add("Set-Cookie", "idisk_session=" + sid + "; path=/");
        ex.getResponseHeaders().add("Location", DAV + user + "/");
        send(ex, 301, "moved".getBytes());
    }

    /**
     * A new account holds one list, empty, in the mobile folder of group 1: the client restores its
     * tango folder from the newest list there and creates neither the folders nor a first list.
     * The node is named "time-size+sha1-parent-parent" in base 32, with no parents.
     */
    private void createAccount(String user) throws IOException {
        byte[] list = "!!ATOK Sync for Mobile\r\n!!FORMAT: 1\r\n!!DATA: U1.DIC\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        String sha1;
        try {
            sha1 = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(list)).toString(32);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        String zero = String.format("%038d", 0);
        String name = pad(Long.toString(System.currentTimeMillis() / 1000, 32), 8) + "-"
                + pad(Long.toString(list.length, 32), 6) + pad(sha1, 32) + "-" + zero + "-" + zero;
        File node = new File(getUserRoot(user), ".AppData/WelraLin/ATOK/Sync/group1/mobile/" + name);
        node.mkdirs();
        Files.write(new File(node, "content").toPath(), list);
        Files.write(new File(node, "lockfile").toPath(), "lockfile".getBytes(StandardCharsets.US_ASCII));
    }

    private static String pad(String digits, int width) {
        return "0".repeat(width - digits.length()) + digits;
    }

    private void storage(HttpExchange ex, String path) throws IOException {
        String rest = path.substring(DAV.length());
        int slash = rest.indexOf('/');
        String user = slash < 0 ? rest : rest.substring(0, slash);
        String[] auth = basicAuth(ex);
        if (auth == null || !user.equals(sessions.get(auth[1]))) {
            send(ex, 401, new byte[0]);
            return;
        }
        File file = toFile(path);
        String method = ex.getRequestMethod();
        if (method.equals("GET")) {
            if (file.isDirectory()) {
                send(ex, 200, listing(path, file).getBytes(StandardCharsets.UTF_8));
            } else if (file.isFile()) {
                send(ex, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(ex, 404, new byte[0]);
            }
        } else if (method.equals("PUT")) {
            if (!file.getParentFile().isDirectory()) {
                send(ex, 409, new byte[0]);
                return;
            }
            boolean existed = file.exists();
            try (InputStream in = ex.getRequestBody()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            send(ex, existed ? 204 : 201, new byte[0]);
        } else if (method.equals("MKCOL")) {
            // MKCOL ignores any request body, whereas a WebDAV server answers 415 to a MKCOL body
            // it does not understand.
            send(ex, file.exists() ? 405 : !file.getParentFile().isDirectory() ? 409 : file.mkdir() ? 201 : 500, new byte[0]);
        } else if (method.equals("DELETE")) {
            send(ex, file.exists() && delete(file) ? 204 : 404, new byte[0]);
        } else if (method.equals("COPY") || method.equals("MOVE")) {
            String destination = ex.getRequestHeaders().getFirst("Destination");
            File target = destination == null ? null : toFile(URLDecoder.decode(destination, "UTF-8"));
            if (!file.exists()) {
                send(ex, 404, new byte[0]);
                return;
            }
            if (target == null || !target.getParentFile().isDirectory()) {
                send(ex, 409, new byte[0]);
                return;
            }
            // COPY and MOVE ignore the WebDAV Overwrite and Depth headers: an existing target is
            // always deleted and replaced, whereas RFC 4918 answers 412 when Overwrite is F.
            boolean existed = target.exists();
            if (existed) {
                delete(target);
            }
            if (method.equals("MOVE")) {
                Files.move(file.toPath(), target.toPath());
            } else {
                copy(file, target);
            }
            send(ex, existed ? 204 : 201, new byte[0]);
        } else {
            // PROPFIND, PROPPATCH, LOCK and UNLOCK fall through to 405 here, though a WebDAV
            // server supports them; members are listed by GET instead.
            send(ex, 405, new byte[0]);
        }
    }

    /** One line holding every member, as the client reads only the first "vfs:member" line. */
    private static String listing(String path, File dir) {
        String base = path.endsWith("/") ? path : path + "/";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<vfs:members xmlns:vfs=\"urn:vfs\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">");
        String[] names = dir.list();
        java.util.Arrays.sort(names);
        for (String name : names) {
            sb.append("<vfs:member xlink:href=\"").append(base).append(name)
                    .append(new File(dir, name).isDirectory() ? "/" : "").append("\"/>");
        }
        return sb.append("</vfs:members>\n").toString();
    }

    private File toFile(String davPath) {
        String rel = davPath.startsWith(DAV) ? davPath.substring(DAV.length()) : davPath;
        File file = new File(root, rel);
        if (!file.toPath().normalize().startsWith(root.toPath().normalize())) {
            throw new IllegalArgumentException(davPath);
        }
        return file;
    }

    private static String[] basicAuth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdir();
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}

// Stand-in for the back-end server used by runs and tests: an HTTP server on 127.0.0.1 serving the paths
// the app calls under /scmapp (BA calls, grid queries, Excel downloads) and plain files under /files, over
// an in-memory H2 database loaded from the SQL files of a folder.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final String LOGIN_CLASS = "com.ebig.ba.bainterface.PhoneAppBAInterface";
    private static final String EXPIRED = "会话已过期,请重新登录";
    private static final String JAVA_NAME = "[A-Za-z_$][A-Za-z0-9_$]*";

    private final File sqlDir;
    private final File filesDir;
    private final Connection db;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Requests that touch the database run one at a time (handlers may read, then write). */
    private final Object lock = new Object();
    private HttpServer http;
    private ExecutorService pool;

    private StubServer(File sqlDir, File filesDir) throws SQLException {
        this.sqlDir = sqlDir;
        this.filesDir = filesDir;
        String url = "jdbc:h2:mem:stub" + SEQ.incrementAndGet() + "_" + UUID.randomUUID().toString().replace("-", "")
                + ";DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH";
        this.db = org.h2.Driver.load().connect(url, new Properties());
    }

    /** Loads the SQL files and serves on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port, File sqlDir, File filesDir) {
        StubServer s = null;
        try {
            s = new StubServer(sqlDir, filesDir);
            s.load();
            s.pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
            s.http.setExecutor(s.pool);
            s.http.createContext("/", s::handle);
            s.http.start();
            return s;
        } catch (SQLException | IOException e) {
            if (s != null) s.stop();
            throw new IllegalStateException("stub server did not start: " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port() + "/scmapp";
    }

    public String filesUrl() {
        return "http://127.0.0.1:" + port() + "/files";
    }

    public Connection db() {
        return db;
    }

    /** Drops every database object, runs the SQL files again and forgets all sessions. */
    public void reset() {
        synchronized (lock) {
            try (Statement st = db.createStatement()) {
                st.execute("drop all objects");
                load();
            } catch (SQLException e) {
                throw new IllegalStateException("stub server reset failed: " + e.getMessage(), e);
            }
            sessions.clear();
        }
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        try {
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Registers a signed-in user and returns the cookie text "JSESSIONID=<uuid>" the client sends back. */
    public String newSession(Map<String, String> user) {
        String cookie = "JSESSIONID=" + UUID.randomUUID();
        sessions.put(cookie, new Session(user));
        return cookie;
    }

    /** Runs every *.sql file of sqlDir in file-name order. */
    private void load() throws SQLException {
        File[] files = sqlDir.listFiles((d, n) -> n.endsWith(".sql"));
        if (files == null) throw new SQLException("no SQL folder " + sqlDir.getAbsolutePath());
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File f : files) {
            try (PreparedStatement ps = db.prepareStatement("runscript from ? charset 'UTF-8'")) {
                ps.setString(1, f.getAbsolutePath());
                ps.execute();
            } catch (SQLException e) {
                throw new SQLException(f.getName() + ": " + e.getMessage(), e);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/scmapp/bacreatorServlet")) {
                json(ex, 200, ba(ex));
            } else if (path.equals("/scmapp/extjsgridQueryServlet/query")) {
                json(ex, 200, grid(ex));
            } else if (path.equals("/scmapp/downloadservlet")) {
                download(ex);
            } else if (path.matches("/scmapp/+downloaddocumentpdfservlet") && session(ex) != null) {
                file(ex, stub.ba.OfficeBA.pdf(db, Form.parse(ex.getRequestURI().getRawQuery()).get("oddocid")));
            } else if (path.startsWith("/files/")) {
                file(ex, path.substring("/files/".length()));
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                json(ex, 500, error(String.valueOf(t)));
            } catch (IOException | RuntimeException ignored) {
                // the answer was already started
            }
        } finally {
            ex.close();
        }
    }

    /** Query-string fields, then the form body's fields (the body wins). */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = Form.parse(ex.getRequestURI().getRawQuery());
        try (InputStream in = ex.getRequestBody()) {
            f.putAll(Form.parse(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)));
        }
        return f;
    }

    /** The session named by the Cookie header (the whole text, or one of its ';' parts), or null. */
    private Session session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        Session s = sessions.get(cookie.trim());
        if (s != null) return s;
        for (String part : cookie.split(";")) {
            s = sessions.get(part.trim());
            if (s != null) return s;
        }
        return null;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", message);
        return m;
    }

    private static Map<String, Object> failure(Throwable t) {
        if (t instanceof Fail) return error(t.getMessage());
        t.printStackTrace();
        return error(t.getMessage() != null ? t.getMessage() : t.toString());
    }

    private Map<String, Object> ba(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        String cls = f.getOrDefault("className", "");
        String method = f.getOrDefault("methodName", "");
        boolean login = LOGIN_CLASS.equals(cls) && "login".equals(method);
        Session s = session(ex);
        if (s == null && !login) return error(EXPIRED);
        try {
            List<Object> params = Form.baParams(f);
            Method m = handler(cls, method);
            if (m == null) return error("未知的方法: " + cls + "." + method);
            Call call = new Call(db, cls, f.getOrDefault("moduleid", ""), method, params, login ? null : s, filesDir, this);
            Object data;
            synchronized (lock) {
                data = m.invoke(null, call);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("data", data);
            return out;
        } catch (InvocationTargetException e) {
            return failure(e.getCause());
        } catch (Exception e) {
            return failure(e);
        }
    }

    /** public static Object <methodName>(Call) of stub.ba.<simple class name>, or null. */
    private static Method handler(String cls, String method) {
        String simple = cls.substring(cls.lastIndexOf('.') + 1);
        if (!simple.matches(JAVA_NAME) || !method.matches(JAVA_NAME)) return null;
        try {
            Class<?> k = Class.forName("stub.ba." + simple, true, StubServer.class.getClassLoader());
            Method m = k.getMethod(method, Call.class);
            return Modifier.isStatic(m.getModifiers()) ? m : null;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return null;
        }
    }

    private Map<String, Object> grid(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        Session s = session(ex);
        if (s == null) return error(EXPIRED);
        try {
            synchronized (lock) {
                return Grid.query(db, f, s);
            }
        } catch (Exception e) {
            return failure(e);
        }
    }

    private void download(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        Session s = session(ex);
        if (s == null) {
            json(ex, 403, error(EXPIRED));
            return;
        }
        byte[] xls;
        try {
            synchronized (lock) {
                xls = Grid.download(db, f, s);
            }
        } catch (Fail e) {
            json(ex, 400, failure(e));
            return;
        } catch (Exception e) {
            json(ex, 500, failure(e));
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + Grid.fileName(f));
        send(ex, 200, "application/vnd.ms-excel", xls);
    }

    private void file(HttpExchange ex, String name) throws IOException {
        File f = new File(filesDir, name);
        String dir = filesDir.getCanonicalPath() + File.separator;
        if (name.isEmpty() || name.contains("..") || !f.getCanonicalPath().startsWith(dir) || !f.isFile()) {
            send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        if (f.getName().endsWith(".apk")) type = "application/vnd.android.package-archive";
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Args: [port] [filesDir], defaults 8080 and stubs/files; SQL from stubs/sql of the working directory. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File files = new File(args.length > 1 ? args[1] : "stubs/files");
        StubServer s = start(port, new File("stubs/sql"), files);
        System.out.println("stub server: " + s.base() + "  files: " + s.filesUrl() + " (" + files.getAbsolutePath() + ")");
    }
}

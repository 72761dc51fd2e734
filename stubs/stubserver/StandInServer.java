// Stand-in server (JDK HttpServer on 127.0.0.1) for the servers the app talks to and that
// cannot be reached here: remote-config values (stubs/server/remoteconfig.properties), the data
// update ZIP (stubs/server/update.zip), a privacy page, arrival times computed from the request,
// and the licence server, which always refuses. Plain-http hosts named in the code reach it as
// the JVM's http proxy; the hidden arrival-time base is replaced by the "businfo.atf.base"
// setting.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StandInServer {
    /** Buses pass each stop every this many minutes. */
    static final int HEADWAY = 12;
    private static HttpServer sServer;
    private static final Map<String, String> sOverrides = new HashMap<>();

    /** Starts the server once and points the app's settings at it; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sServer.createContext("/remoteconfig", e -> reply(e, "text/plain", remoteConfig()));
            sServer.createContext("/update.zip", e -> reply(e, "application/zip",
                    Files.readAllBytes(Paths.get("stubs/server/update.zip"))));
            sServer.createContext("/privacy", e -> reply(e, "text/html", ("<html><body><h1>Privacy policy ("
                    + e.getRequestURI().getQuery() + ")</h1><p>The app keeps its data on the device.</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8)));
            sServer.createContext("/nextbus/", e -> reply(e, "application/json", arrivals(e.getRequestURI().getPath())));
            // licence server: no device is registered here
            sServer.createContext("/tools/devcheck.php", e -> reply(e, "text/plain", "E".getBytes()));
            // purchase preparation: hands out a purchase hash, never a licence key
            sServer.createContext("/tools/devprep.php", e -> reply(e, "text/plain",
                    ("P" + Long.toHexString(System.nanoTime())).getBytes()));
            sServer.start();
        }
        String base = "http://127.0.0.1:" + sServer.getAddress().getPort();
        System.setProperty("businfo.stub.server", base);
        System.setProperty("businfo.atf.base", base + "/nextbus/");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(sServer.getAddress().getPort()));
        return base;
    }

    public static synchronized void stop() {
        if (sServer != null) sServer.stop(0);
        sServer = null;
    }

    /** Replaces one remote-config value until reset() (null removes the value). */
    public static synchronized void setConfig(String key, String value) {
        sOverrides.put(key, value);
    }

    public static synchronized void reset() {
        sOverrides.clear();
    }

    private static synchronized byte[] remoteConfig() throws IOException {
        String base = "http://127.0.0.1:" + sServer.getAddress().getPort();
        Properties p = new Properties();
        p.load(Files.newBufferedReader(Paths.get("stubs/server/remoteconfig.properties")));
        for (Map.Entry<String, String> o : sOverrides.entrySet()) {
            if (o.getValue() == null) p.remove(o.getKey()); else p.setProperty(o.getKey(), o.getValue());
        }
        StringBuilder sb = new StringBuilder();
        for (String key : p.stringPropertyNames()) {
            sb.append(key).append('=').append(p.getProperty(key).replace("{server}", base)).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Path /nextbus/{date}/{company}/{route}/{direction}/{stop}/{minute}: the next three buses at
     * that stop. Each stop of a route sees a bus every HEADWAY minutes, shifted by route, direction
     * and stop; the first two times are live, the third a scheduled one.
     */
    static byte[] arrivals(String path) {
        String[] p = path.substring("/nextbus/".length()).split("/");
        int route = Integer.parseInt(p[2]), direction = Integer.parseInt(p[3]), stop = Integer.parseInt(p[4]);
        long minute = Long.parseLong(p[5]) + 24990000L;
        int shift = (route * 5 + direction * 3 + stop * 2) % HEADWAY;
        long next = minute + 1 + Math.floorMod(shift - (minute + 1), HEADWAY);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        StringBuilder sb = new StringBuilder("{\"responseCode\":\"SUCCESS\",\"result\":[");
        for (int i = 0; i < 3; i++) {
            String time = format.format(new Date((next + i * HEADWAY) * 60000L));
            sb.append(i > 0 ? "," : "").append(i < 2 ? "\"{\\\"t\\\":\\\"" + time + "\\\",\\\"e\\\":false}\"" : "\"" + time + "\"");
        }
        return sb.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange e, String type, byte[] body) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(200, body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }
}

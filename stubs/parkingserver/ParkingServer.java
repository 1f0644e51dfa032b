/*
 * Stand-in for the parking server that SostaService calls (string resource sosta_service_url) and
 * for the time source of time sync (time_sync_url, read from the HTTP Date header of any answer).
 * It keeps parking sessions in memory, loaded from stubs/parkingserver/soste.json (paths relative
 * to the working directory, the repo root): flat JSON objects; DataInizio and DataFine there are
 * minutes from the moment of loading, sent as "/Date(millis+0000)/". Tessera names the card.
 *   GET  /sosta/SosteAttive/{tessera}   -> {"Data":[active sessions of the card]}
 *   POST /sosta/ProlungaSosta {Tessera, RifVendita, DataFine (ISO-8601)} -> {"Data":{"SosteAttive":[...]}}
 *   POST /sosta/TerminaSosta  {Tessera, RifVendita}                      -> {"Data":{"SosteAttive":[...]}}
 *   GET  /time -> 200, empty body
 * An active session is one whose end is ahead and that was not stopped. An unknown or inactive
 * RifVendita gives 404, a DataFine that isn't ISO-8601 400, a request without the X-Master-Key header 401.
 * Run: java stubs/parkingserver/ParkingServer.java
 */
package parkingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParkingServer {

    public static final int PORT = 8765;
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");
    private static ParkingServer instance;

    private final HttpServer server;
    private final List<Map<String, String>> soste = new ArrayList<>();

    private ParkingServer() throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized ParkingServer start() {
        if (instance == null) {
            try {
                instance = new ParkingServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public static void main(String[] args) {
        start();
        System.out.println("Parking server on http://127.0.0.1:" + PORT);
    }

    /** Reloads the sessions from soste.json. */
    public synchronized void reset() {
        try {
            String text = new String(Files.readAllBytes(Paths.get("stubs/parkingserver/soste.json")), StandardCharsets.UTF_8);
            long now = System.currentTimeMillis();
            soste.clear();
            for (Matcher m = OBJECT.matcher(text); m.find(); ) {
                Map<String, String> sosta = parse(m.group());
                for (String key : new String[] {"DataInizio", "DataFine"}) {
                    sosta.put(key, date(now + Long.parseLong(sosta.get(key)) * 60000));
                }
                soste.add(sosta);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
        Map<String, String> body = parse(in.hasNext() ? in.next() : "");
        int status = 200;
        String answer = "";
        if (path.equals("/time")) {
            answer = "";
        } else if (ex.getRequestHeaders().getFirst("X-Master-Key") == null) {
            status = 401;
            answer = "{\"Error\":\"no master key\"}";
        } else if (path.startsWith("/sosta/SosteAttive/")) {
            answer = "{\"Data\":" + attive(path.substring("/sosta/SosteAttive/".length())) + "}";
        } else if (path.equals("/sosta/ProlungaSosta") || path.equals("/sosta/TerminaSosta")) {
            String tessera = text(body.get("Tessera"));
            Map<String, String> sosta = null;
            for (Map<String, String> s : soste) {
                if (active(s, tessera) && text(s.get("RifVendita")).equals(text(body.get("RifVendita")))) {
                    sosta = s;
                }
            }
            if (sosta == null) {
                status = 404;
                answer = "{\"Error\":\"unknown RifVendita\"}";
            } else {
                if (path.endsWith("TerminaSosta")) {
                    sosta.put("Terminata", "true");
                } else try {
                    long fine = OffsetDateTime.parse(text(body.get("DataFine"))).toInstant().toEpochMilli();
                    sosta.put("DataFine", date(fine));
                    sosta.put("Minuti", String.valueOf((fine - millis(sosta.get("DataInizio"))) / 60000));
                } catch (RuntimeException e) {
                    ex.sendResponseHeaders(400, -1);
                    return;
                }
                answer = "{\"Data\":{\"SosteAttive\":" + attive(tessera) + "}}";
            }
        } else {
            status = 404;
            answer = "{\"Error\":\"not found\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String attive(String tessera) {
        StringJoiner list = new StringJoiner(",", "[", "]");
        for (Map<String, String> s : soste) {
            if (active(s, tessera)) {
                StringJoiner json = new StringJoiner(",", "{", "}");
                s.forEach((k, v) -> json.add("\"" + k + "\":" + v));
                list.add(json.toString());
            }
        }
        return list.toString();
    }

    private static boolean active(Map<String, String> s, String tessera) {
        return text(s.get("Tessera")).equals(tessera) && !s.containsKey("Terminata")
                && millis(s.get("DataFine")) > System.currentTimeMillis();
    }

    private static Map<String, String> parse(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Matcher m = PAIR.matcher(json); m.find(); ) {
            map.put(m.group(1), m.group(2));
        }
        return map;
    }

    private static String text(String raw) {
        return raw == null ? "" : raw.replaceAll("^\"|\"$", "");
    }

    private static String date(long millis) {
        return "\"/Date(" + millis + "+0000)/\"";
    }

    private static long millis(String date) {
        return Long.parseLong(date.replaceAll("[^0-9]*\\(([0-9]+).*", "$1"));
    }
}

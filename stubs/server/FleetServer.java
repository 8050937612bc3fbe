// Stand-in for the app's three servers, which can't be had: the fleet server (ServerProxy), the
// version server (UpdateManager) and the POI decode server (MapUtil). Plain JDK, one file:
//     java stubs/server/FleetServer.java [port] [seed file]
// (defaults 18341 and stubs/server/fleet-seed.tsv, run from the project's root). Every answer is
// computed from the seed data: sessions, vehicle states, fixes, mileage, runtime, overspeed runs,
// inspections, the nearest place, the version and the APK.
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FleetServer {
    public static final int DEFAULT_PORT = 18341;
    public static final String DEFAULT_SEED = "stubs/server/fleet-seed.tsv";

    public static class User {
        public String password, name, company;
    }

    static class Vehicle {
        String plate, company, property, driver, phone;
        int state, speedLimit;
        final List<Fix> fixes = new ArrayList<>();
    }

    static class Fix {
        long time;
        double latitude, longitude, speed, direction;
        int state;
    }

    static class Inspection {
        int id;
        String content, reply;
        long time, ackTime;
    }

    static class Place {
        String name, address;
        double latitude, longitude;
    }

    /** Logins by user name; a test may change or remove one. */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    final List<Inspection> inspections = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    /** The newest version the version server announces; a test may raise it. */
    public volatile String version;
    String versionDesc;
    byte[] apk;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final long startTime = System.currentTimeMillis();
    private final HttpServer server;

    public FleetServer(int port, Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                load(line.split("\t"), seed);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/fleet", exchange -> reply(exchange, "application/json", json(fleet(query(exchange)))));
        server.createContext("/poi", exchange -> reply(exchange, "application/json", json(poi(query(exchange)))));
        server.createContext("/version", exchange -> reply(exchange, "text/xml", versionXml(exchange)));
        server.createContext("/apk", exchange -> reply(exchange, "application/vnd.android.package-archive", apk));
        server.start();
    }

    /** Starts the server on the given port with the default seed, as the tests do. */
    public static FleetServer start(int port) throws IOException {
        return new FleetServer(port, Paths.get(DEFAULT_SEED));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new FleetServer(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_SEED));
        System.out.println("fleet server stand-in on http://127.0.0.1:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    private void load(String[] f, Path seed) throws IOException {
        switch (f[0]) {
        case "user":
            User user = new User();
            user.password = f[2];
            user.name = f[3];
            user.company = f[4];
            users.put(f[1], user);
            break;
        case "vehicle":
            Vehicle v = new Vehicle();
            v.plate = f[1];
            v.state = Integer.parseInt(f[2]);
            v.company = f[3];
            v.property = f[4];
            v.driver = f[5];
            v.phone = f[6];
            v.speedLimit = Integer.parseInt(f[7]);
            vehicles.put(v.plate, v);
            break;
        case "fix":
            Fix fix = new Fix();
            fix.time = startTime - Long.parseLong(f[2]) * 60000;
            fix.latitude = Double.parseDouble(f[3]);
            fix.longitude = Double.parseDouble(f[4]);
            fix.speed = Double.parseDouble(f[5]);
            fix.direction = Double.parseDouble(f[6]);
            fix.state = Integer.parseInt(f[7]);
            List<Fix> fixes = vehicles.get(f[1]).fixes;
            fixes.add(fix);
            fixes.sort((a, b) -> Long.compare(a.time, b.time));
            break;
        case "inspect":
            Inspection inspection = new Inspection();
            inspection.id = Integer.parseInt(f[1]);
            inspection.content = f[2];
            inspection.time = startTime - Long.parseLong(f[3]) * 60000;
            inspections.add(inspection);
            break;
        case "place":
            Place place = new Place();
            place.name = f[1];
            place.address = f[2];
            place.latitude = Double.parseDouble(f[3]);
            place.longitude = Double.parseDouble(f[4]);
            places.add(place);
            break;
        case "version":
            version = f[1];
            versionDesc = f[2];
            apk = Files.readAllBytes(seed.resolveSibling(f[3]));
            break;
        default:
            throw new IOException("unknown seed line: " + String.join("\t", f));
        }
    }

    // ---- HTTP ----

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + (body instanceof String ? "; charset=utf-8" : ""));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String versionXml(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update><version>" + version + "</version><apk_url>http://"
                + host + "/apk</apk_url><desc>" + versionDesc + "</desc></update>";
    }

    private static Map<String, Object> ok(Object param) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", 1);
        answer.put("param", param);
        return answer;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", 0);
        answer.put("param", object("errorCode", code, "errorMessage", message));
        return answer;
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    // ---- the fleet protocol ----

    private synchronized Map<String, Object> fleet(Map<String, String> q) {
        try {
            int action = Integer.parseInt(q.getOrDefault("action", "0"));
            if (action == 1) {
                return login(q.get("username"), q.get("password"));
            }
            if (!sessions.contains(q.getOrDefault("sessionId", ""))) {
                return error(1, "session unknown or expired");
            }
            int subaction = Integer.parseInt(q.getOrDefault("subaction", "0"));
            int type = Integer.parseInt(q.getOrDefault("type", "0"));
            if (action == 2) {
                return ok(stateList(6));
            } else if (action == 4) {
                return inspections(subaction, q);
            } else if (action == 5) {
                return ok(subaction == 1 ? overview() : stateList(type));
            } else if (action == 6 && type == 1) {
                return ok(totals(subaction));
            }
            Vehicle v = vehicles.get(q.get("vehicle"));
            if (v == null) {
                return error(2, "no such vehicle");
            }
            if (action == 3) {
                return vehicle(v, subaction, q);
            }
            if (action == 6 && subaction == 1) {
                return overspeed(v, type, q.get("record_id"));
            }
            if (action == 6) {
                return ok(dailyRecords(v, subaction == 2 ? "mileage" : "runtime"));
            }
        } catch (NumberFormatException e) {
            return error(3, "bad number: " + e.getMessage());
        }
        return error(3, "unknown request");
    }

    private Map<String, Object> login(String name, String password) {
        User user = name == null ? null : users.get(name);
        if (user == null) {
            return error(1, "no such user");
        }
        if (!user.password.equals(password)) {
            return error(2, "wrong password");
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        return ok(object("sessionId", session, "name", user.name, "company", user.company));
    }

    /** Types 1-5: vehicles in that state; 6: all; 7: connected (state not 0); 8: not connected. */
    private List<Object> stateList(int type) {
        List<Object> list = new ArrayList<>();
        for (Vehicle v : vehicles.values()) {
            if (type == 6 || (type == 7 && v.state != 0) || (type == 8 && v.state == 0) || type == v.state) {
                list.add(object("vehicle", v.plate, "state", v.state));
            }
        }
        return list;
    }

    private Map<String, Object> overview() {
        int[] counts = new int[6];
        int overspeed = 0;
        long mileage = 0, runtime = 0;
        for (Vehicle v : vehicles.values()) {
            counts[v.state]++;
            overspeed += overspeedRuns(v).size();
            mileage += mileage(v.fixes);
            runtime += runtime(v.fixes);
        }
        return object("total_num", vehicles.size(), "connect_num", vehicles.size() - counts[0],
                "normal_num", counts[1], "flameout_num", counts[2], "offline_num", counts[3],
                "outage_num", counts[4], "not_locate_num", counts[5], "overspeed_num", overspeed,
                "mileage", mileage, "runtime", runtime);
    }

    private Map<String, Object> vehicle(Vehicle v, int subaction, Map<String, String> q) {
        Fix last = v.fixes.isEmpty() ? null : v.fixes.get(v.fixes.size() - 1);
        if (subaction == 1) {
            YearMonth month = YearMonth.from(day(startTime));
            List<Fix> thisMonth = inMonth(v, month), lastMonth = inMonth(v, month.minusMonths(1));
            return ok(object("state", v.state, "speed", last == null ? 0 : last.speed,
                    "location", last == null ? "-" : nearest(last.latitude, last.longitude).address,
                    "company", v.company, "property", v.property, "driver", v.driver, "driverphone", v.phone,
                    "speed_limit", v.speedLimit, "mileage", mileage(thisMonth), "runtime", runtime(thisMonth),
                    "lastmileage", mileage(lastMonth), "lastruntime", runtime(lastMonth),
                    "time", last == null ? 0 : last.time));
        } else if (subaction == 2) {
            return last == null ? error(3, "该车辆没有定位数据") : ok(point(last));
        } else if (subaction == 3) {
            long start = Long.parseLong(q.get("start_time")), end = Long.parseLong(q.get("end_time"));
            List<Object> track = new ArrayList<>();
            for (Fix fix : v.fixes) {
                if (fix.time >= start && fix.time <= end) {
                    track.add(point(fix));
                }
            }
            return ok(track);
        }
        return error(3, "unknown subaction");
    }

    private static Map<String, Object> point(Fix fix) {
        return object("latitude", fix.latitude, "longitude", fix.longitude, "direction", fix.direction,
                "speed", fix.speed, "time", fix.time, "state", fix.state);
    }

    private Map<String, Object> inspections(int subaction, Map<String, String> q) {
        List<Object> list = new ArrayList<>();
        for (Inspection inspection : inspections) {
            if (subaction == 2 && String.valueOf(inspection.id).equals(q.get("msgId"))) {
                inspection.reply = q.get("reply");
                inspection.ackTime = System.currentTimeMillis();
                return ok(object("msgId", inspection.id));
            } else if (subaction == 1 && inspection.reply == null) {
                list.add(object("msgId", inspection.id, "content", inspection.content, "time", inspection.time));
            } else if (subaction == 3) {
                list.add(object("msgId", inspection.id, "content", inspection.content, "time", inspection.time,
                        "acked", inspection.reply == null ? 0 : 1, "ack_time", inspection.ackTime));
            }
        }
        return subaction == 2 ? error(2, "no such message") : ok(list);
    }

    /** Statistic type 1: every vehicle's overspeed count (subaction 1), mileage (2) or runtime (3). */
    private List<Object> totals(int subaction) {
        List<Object> list = new ArrayList<>();
        for (Vehicle v : vehicles.values()) {
            if (subaction == 1) {
                list.add(object("vehicle", v.plate, "count", overspeedRuns(v).size()));
            } else if (subaction == 2) {
                list.add(object("vehicle", v.plate, "mileage", mileage(v.fixes)));
            } else {
                list.add(object("vehicle", v.plate, "runtime", runtime(v.fixes)));
            }
        }
        return list;
    }

    /** One record a day: that day's mileage (m) or runtime (s), the time being the day's start. */
    private List<Object> dailyRecords(Vehicle v, String key) {
        TreeMap<LocalDate, List<Fix>> days = new TreeMap<>();
        for (Fix fix : v.fixes) {
            days.computeIfAbsent(day(fix.time), d -> new ArrayList<>()).add(fix);
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<LocalDate, List<Fix>> day : days.entrySet()) {
            long time = day.getKey().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            list.add(object("record_id", String.valueOf(list.size() + 1), "time", time, key,
                    key.equals("mileage") ? mileage(day.getValue()) : runtime(day.getValue())));
        }
        return list;
    }

    private Map<String, Object> overspeed(Vehicle v, int type, String recordId) {
        List<List<Fix>> runs = overspeedRuns(v);
        if (type == 2) {
            List<Object> list = new ArrayList<>();
            for (List<Fix> run : runs) {
                list.add(object("record_id", String.valueOf(list.size() + 1), "start_time", run.get(0).time,
                        "duration", duration(run)));
            }
            return ok(list);
        }
        int index = recordId == null ? -1 : Integer.parseInt(recordId) - 1;
        if (index < 0 || index >= runs.size()) {
            return error(3, "no such record");
        }
        List<Fix> run = runs.get(index);
        if (type == 4) {
            List<Object> track = new ArrayList<>();
            for (Fix fix : run) {
                track.add(point(fix));
            }
            return ok(track);
        }
        double max = 0, sum = 0;
        int count = 0;
        for (Fix fix : run) {
            if (fix.speed > v.speedLimit) {
                max = Math.max(max, fix.speed);
                sum += fix.speed;
                count++;
            }
        }
        Fix first = run.get(0);
        return ok(object("start_time", first.time, "duration", duration(run), "mileage", mileage(run),
                "max_speed", (int) max, "average_speed", (int) Math.round(sum / count),
                "speed_limit", v.speedLimit, "location", nearest(first.latitude, first.longitude).address));
    }

    /** Each run of fixes above the vehicle's limit, with the fix that ends it when there is one. */
    private List<List<Fix>> overspeedRuns(Vehicle v) {
        List<List<Fix>> runs = new ArrayList<>();
        List<Fix> run = null;
        for (Fix fix : v.fixes) {
            if (fix.speed > v.speedLimit) {
                if (run == null) {
                    run = new ArrayList<>();
                    runs.add(run);
                }
                run.add(fix);
            } else if (run != null) {
                run.add(fix);
                run = null;
            }
        }
        return runs;
    }

    private static int duration(List<Fix> run) {
        return (int) ((run.get(run.size() - 1).time - run.get(0).time) / 1000);
    }

    private List<Fix> inMonth(Vehicle v, YearMonth month) {
        List<Fix> fixes = new ArrayList<>();
        for (Fix fix : v.fixes) {
            if (YearMonth.from(day(fix.time)).equals(month)) {
                fixes.add(fix);
            }
        }
        return fixes;
    }

    private static LocalDate day(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Metres along the fixes, between fixes less than an hour apart (one trip). */
    static long mileage(List<Fix> fixes) {
        double metres = 0;
        for (int i = 1; i < fixes.size(); i++) {
            Fix a = fixes.get(i - 1), b = fixes.get(i);
            if (b.time - a.time < 3600000) {
                metres += distance(a.latitude, a.longitude, b.latitude, b.longitude);
            }
        }
        return Math.round(metres);
    }

    /** Seconds spent moving: the time from each moving fix to the next, within a trip. */
    static long runtime(List<Fix> fixes) {
        long millis = 0;
        for (int i = 1; i < fixes.size(); i++) {
            Fix a = fixes.get(i - 1), b = fixes.get(i);
            if (a.speed > 0 && b.time - a.time < 3600000) {
                millis += b.time - a.time;
            }
        }
        return millis / 1000;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private Place nearest(double latitude, double longitude) {
        Place best = null;
        for (Place place : places) {
            if (best == null || distance(latitude, longitude, place.latitude, place.longitude)
                    < distance(latitude, longitude, best.latitude, best.longitude)) {
                best = place;
            }
        }
        return best;
    }

    private Map<String, Object> poi(Map<String, String> q) {
        Place place = nearest(Double.parseDouble(q.get("y")), Double.parseDouble(q.get("x")));
        List<Object> list = new ArrayList<>();
        list.add(object("name", place.name, "address", place.address));
        return object("SpatialBean", object("poiList", list));
    }

    // ---- JSON ----

    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        } else if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }
}

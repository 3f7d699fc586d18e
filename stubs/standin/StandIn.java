/*
 * Stand-in for the tracking service's servers, which can't be had here: the account server that
 * GpsHome talks to (HTTP, XML answers) and the report receiver that TrackerService sends its
 * reports to (TCP ports 20100 and 20130). Everything is kept in memory.
 *
 * Run alone:  java stubs/standin/StandIn.java   (the account server's address is the setting
 * gpshome.url, by default http://localhost:8480/gh/api.php). Tests and the start run it in-process.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class StandIn {
    public static final String DEFAULT_URL = "http://localhost:8480/gh/api.php";
    private static StandIn sInstance;

    public final AccountServer accounts;
    public final ReportReceiver reports = new ReportReceiver(20100);
    public final ReportReceiver debugReports = new ReportReceiver(20130);

    private StandIn() throws IOException {
        accounts = new AccountServer(URI.create(System.getProperty("gpshome.url", DEFAULT_URL)), reports);
        reports.start();
        debugReports.start();
    }

    /** Starts the servers once in this process. */
    public static synchronized StandIn start() throws IOException {
        if (sInstance == null) {
            sInstance = new StandIn();
        }
        return sInstance;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in: accounts at " + System.getProperty("gpshome.url", DEFAULT_URL)
                + ", reports on ports 20100 and 20130");
    }

    /** Receives TrackerService's reports, checks their checksums and acknowledges them. */
    public static class ReportReceiver {
        private static final String KEY = "wAd0cPkme088auc4ctCZ2MPVSDRB0tdesdMZ8lWMTWeIwdlJWyUP9e50HfVVDoVp";

        private final int port;
        private final List<String> received = Collections.synchronizedList(new ArrayList<>());
        private final Map<String, String[]> lastByImei = Collections.synchronizedMap(new HashMap<>());
        private final Map<String, Long> lastTimeByImei = Collections.synchronizedMap(new HashMap<>());
        private final List<Socket> connections = Collections.synchronizedList(new ArrayList<>());
        private ServerSocket server;

        ReportReceiver(int port) {
            this.port = port;
        }

        static String checksum(String body) {
            int result = 0;
            for (int i = 0; i < body.length(); i++) {
                result ^= KEY.charAt(body.charAt(i) % 64);
            }
            return String.format("%02X", result);
        }

        /** Every report received with a right checksum, as sent. */
        public List<String> received() {
            synchronized (received) {
                return new ArrayList<>(received);
            }
        }

        /** The fields of the last location report of that device, or null. */
        public String[] lastReport(String imei) {
            return lastByImei.get(imei);
        }

        Long lastReportMillis(String imei) {
            return lastTimeByImei.get(imei);
        }

        public synchronized void start() throws IOException {
            if (server != null) {
                return;
            }
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            ServerSocket listening = server;
            Thread accept = new Thread(() -> {
                while (!listening.isClosed()) {
                    try {
                        Socket socket = listening.accept();
                        connections.add(socket);
                        Thread reader = new Thread(() -> serve(socket), "report-receiver-" + port);
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException closed) {
                        return;
                    }
                }
            }, "report-receiver-accept-" + port);
            accept.setDaemon(true);
            accept.start();
        }

        /** Goes down: closes the port and every connection. */
        public synchronized void stop() throws IOException {
            if (server != null) {
                server.close();
                server = null;
            }
            synchronized (connections) {
                for (Socket socket : connections) {
                    socket.close();
                }
                connections.clear();
            }
        }

        private void serve(Socket socket) {
            try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
                // the tracker sends UTF-8; '!' never occurs inside a multi-byte character
                ByteArrayOutputStream report = new ByteArrayOutputStream();
                for (int c; (c = in.read()) != -1; ) {
                    if (c != '!') {
                        report.write(c);
                        continue;
                    }
                    String ack = receive(report.toString(StandardCharsets.UTF_8));
                    report.reset();
                    if (ack != null) {
                        out.write(ack.getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                }
            } catch (IOException ignored) {
                // the tracker went away, or the receiver went down
            }
        }

        /** The ack for one report (without its closing '!'), or null if its checksum is wrong. */
        String receive(String report) {
            int star = report.lastIndexOf('*');
            if (star < 0 || !checksum(report.substring(0, star)).equals(report.substring(star + 1))) {
                return null;
            }
            received.add(report + "!");
            String[] fields = report.substring(0, star).split(",", -1);
            // full reports carry their id in field 28; the short clock request in its last field
            String id = fields.length > 28 ? fields[28] : fields[fields.length - 1];
            if (fields.length > 28) {
                lastByImei.put(fields[1], fields);
                lastTimeByImei.put(fields[1], System.currentTimeMillis());
            }
            return id + " " + System.currentTimeMillis() / 1000 + "\n";
        }
    }

    /** The account server: accounts, sessions, groups, objects and their pricing plans. */
    public static class AccountServer {
        static final int OBJECT_LIMIT = 5;
        static final long PLAN_DAYS_MILLIS = 30L * 24 * 3600 * 1000;
        /** id, name, price, colour, short and full description */
        static final Object[][] PLANS = {
                {1L, "Free", 0L, "#E8F5E9", "Positions every 5 minutes", "<p>Positions every 5 minutes, history of 7 days.</p>"},
                {2L, "Standard", 300L, "#E3F2FD", "300 a month", "<p>Positions every 30 seconds, history of 90 days.</p>"},
                {3L, "Premium", 900L, "#FFF8E1", "900 a month", "<p>Positions every 10 seconds, history of a year, alerts.</p>"},
        };
        static final String[][] TIME_ZONES = {
                {"Europe/Moscow", "Moscow (UTC+03:00)"}, {"Europe/London", "London (UTC+00:00)"},
                {"Asia/Yekaterinburg", "Yekaterinburg (UTC+05:00)"}, {"UTC", "UTC"},
        };
        static final String[] MODELS = {"No tracker", "Phone tracker app", "Vehicle tracker"};

        static class Account {
            String password;
            long balance;
            final Map<Long, String> groups = new LinkedHashMap<>();
        }

        static class Obj {
            long id;
            String owner;
            String imei = "";
            String name = "";
            long groupId;
            long modelId = 1;
            long icon = 1;
            String tz = "Europe/Moscow";
            long planId = 1;
            long validUntil;
            long nextPlanId;
        }

        /** A refusal: the client throws the exception of its code with this text. */
        static class Refusal extends Exception {
            final String code;

            Refusal(String code, String message) {
                super(message);
                this.code = code;
            }
        }

        private final Map<String, Account> accounts = new HashMap<>();
        private final Map<String, String> sessions = new HashMap<>();
        private final Map<Long, Obj> objects = new LinkedHashMap<>();
        private final ReportReceiver reports;
        private long nextId = 1;

        AccountServer(URI url, ReportReceiver reports) throws IOException {
            this.reports = reports;
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
            server.createContext(url.getPath(), this::handle);
            server.start();
        }

        /** For tests: the account's money. */
        public synchronized void setBalance(String login, long balance) {
            accounts.get(login).balance = balance;
        }

        /** For tests: whether the account has a session open. */
        public synchronized boolean hasSession(String login) {
            return sessions.containsValue(login);
        }

        /** For tests: forgets every session, as a restarted server does. */
        public synchronized void endSessions() {
            sessions.clear();
        }

        private void handle(HttpExchange exchange) throws IOException {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String answer;
            try {
                answer = "<response status=\"ok\"" + answer(form) + "</response>";
            } catch (Refusal r) {
                answer = "<response status=\"error\" code=\"" + r.code + "\">" + xml(r.getMessage()) + "</response>";
            }
            byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        static String xml(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        static long number(Map<String, String> form, String key, long otherwise) throws Refusal {
            try {
                return form.containsKey(key) ? Long.parseLong(form.get(key)) : otherwise;
            } catch (NumberFormatException e) {
                throw new Refusal("internal", "Bad number: " + key);
            }
        }

        static Object[] plan(long id) throws Refusal {
            for (Object[] plan : PLANS) {
                if ((long) plan[0] == id) {
                    return plan;
                }
            }
            throw new Refusal("internal", "There is no pricing plan " + id + ".");
        }

        static void checkLoginFormat(String login) throws Refusal {
            if (login == null || !login.matches("[a-zA-Z0-9_\\-.@]{3,}")) {
                throw new Refusal("invalid_login", "A login has at least 3 letters, digits or . _ - @.");
            }
        }

        /** The attributes (after the status) and children of an ok answer. */
        synchronized String answer(Map<String, String> form) throws Refusal {
            String action = form.getOrDefault("action", "");
            switch (action) {
                case "check_login":
                    checkLoginFormat(form.get("login"));
                    if (accounts.containsKey(form.get("login"))) {
                        throw new Refusal("login_exists", "The login " + form.get("login") + " is taken.");
                    }
                    return ">";
                case "register":
                    checkLoginFormat(form.get("login"));
                    if (accounts.containsKey(form.get("login"))) {
                        throw new Refusal("login_exists", "The login " + form.get("login") + " is taken.");
                    }
                    if (form.getOrDefault("password", "").length() < 6) {
                        throw new Refusal("invalid_password", "A password has at least 6 characters.");
                    }
                    if (!form.getOrDefault("email", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                        throw new Refusal("invalid_email", "This e-mail address is not valid.");
                    }
                    Account created = new Account();
                    created.password = form.get("password");
                    accounts.put(form.get("login"), created);
                    return ">";
                case "login":
                    Account account = accounts.get(form.get("login"));
                    if (account == null) {
                        throw new Refusal("login_not_found", "There is no account " + form.get("login") + ".");
                    }
                    if (!account.password.equals(form.get("password"))) {
                        throw new Refusal("wrong_password", "Wrong password.");
                    }
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, form.get("login"));
                    return " session=\"" + session + "\">";
                default:
                    String login = sessions.get(form.getOrDefault("session", ""));
                    if (login == null) {
                        throw new Refusal("not_logged_in", "Please sign in.");
                    }
                    return loggedIn(action, login, accounts.get(login), form);
            }
        }

        private String loggedIn(String action, String login, Account account, Map<String, String> form) throws Refusal {
            StringBuilder out = new StringBuilder(">");
            switch (action) {
                case "logout":
                    sessions.remove(form.get("session"));
                    return ">";
                case "user_data":
                    account.groups.forEach((id, name) ->
                            out.append("<group id=\"").append(id).append("\" name=\"").append(xml(name)).append("\"/>"));
                    for (int i = 0; i < TIME_ZONES.length; i++) {
                        out.append("<tz id=\"").append(TIME_ZONES[i][0]).append("\" name=\"").append(TIME_ZONES[i][1])
                                .append("\" order=\"").append(i).append("\"/>");
                    }
                    for (int i = 0; i < MODELS.length; i++) {
                        out.append("<model id=\"").append(i).append("\" name=\"").append(MODELS[i])
                                .append("\" order=\"").append(i).append("\"/>");
                    }
                    for (int i = 1; i <= 4; i++) {
                        out.append("<icon id=\"").append(i).append("\"/>");
                    }
                    return out.toString();
                case "objects":
                    for (Obj o : objects.values()) {
                        if (!o.owner.equals(login)) {
                            continue;
                        }
                        out.append(String.format(Locale.US, "<object id=\"%d\" name=\"%s\" imei=\"%s\" group_id=\"%d\" "
                                        + "group_name=\"%s\" model_id=\"%d\" icon=\"%d\" tz=\"%s\" plan_id=\"%d\" plan=\"%s\" "
                                        + "plan_valid_until=\"%d\" next_plan=\"%s\"/>",
                                o.id, xml(o.name), xml(o.imei), o.groupId, xml(account.groups.getOrDefault(o.groupId, "")),
                                o.modelId, o.icon, xml(o.tz), o.planId, plan(o.planId)[1], o.validUntil / 1000,
                                o.nextPlanId != 0 ? plan(o.nextPlanId)[1] : ""));
                    }
                    return out.append(plans()).toString();
                case "grid":
                    for (Obj o : objects.values()) {
                        if (o.owner.equals(login)) {
                            out.append(gridEntry(o));
                        }
                    }
                    return out.toString();
                case "verify_object":
                    checkImei(login, form.get("imei"), 0);
                    return out.append(plans()).toString();
                case "edit_object":
                    return " id=\"" + edit(login, account, form) + "\">";
                case "delete_object":
                    objects.remove(owned(login, number(form, "id", 0)).id);
                    return ">";
                default:
                    throw new Refusal("internal", "Unknown action " + action + ".");
            }
        }

        private static String plans() {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < PLANS.length; i++) {
                Object[] p = PLANS[i];
                out.append("<plan id=\"").append(p[0]).append("\" name=\"").append(p[1]).append("\" order=\"").append(i)
                        .append("\" bgcolor=\"").append(p[3]).append("\" short=\"").append(xml((String) p[4]))
                        .append("\" full=\"").append(xml((String) p[5])).append("\"/>");
            }
            return out.toString();
        }

        /** The state of an object from the last report of its device: 0 no data, 1 recent, 2 older. */
        private String gridEntry(Obj o) {
            String[] report = reports.lastReport(o.imei);
            if (report == null) {
                return "<obj id=\"" + o.id + "\" state=\"0\" text=\"no data\"/>";
            }
            boolean recent = System.currentTimeMillis() - reports.lastReportMillis(o.imei) < 10 * 60 * 1000;
            return "<obj id=\"" + o.id + "\" state=\"" + (recent ? 1 : 2) + "\" text=\""
                    + String.format(Locale.US, "%.5f, %.5f (%s)", degrees(report[10]), degrees(report[9]),
                    report[report.length - 1]) + "\"/>";
        }

        /** A report's N05545.0000 (hemisphere, degrees, minutes) as signed degrees. */
        static double degrees(String field) {
            double value = Integer.parseInt(field.substring(1, 4)) + Double.parseDouble(field.substring(4)) / 60;
            return field.charAt(0) == 'S' || field.charAt(0) == 'W' ? -value : value;
        }

        private Obj owned(String login, long id) throws Refusal {
            Obj o = objects.get(id);
            if (o == null || !o.owner.equals(login)) {
                throw new Refusal("permission", "This object is not in your account.");
            }
            return o;
        }

        private void checkImei(String login, String imei, long exceptId) throws Refusal {
            if (imei == null || !imei.matches("\\d{15}")) {
                throw new Refusal("object_not_activated", "The device " + imei + " is not activated: a device id has 15 digits.");
            }
            for (Obj o : objects.values()) {
                if (o.imei.equals(imei) && o.id != exceptId) {
                    throw o.owner.equals(login)
                            ? new Refusal("imei_exists_same_account", "The device " + imei + " is already in your account.")
                            : new Refusal("imei_exists", "The device " + imei + " is already in another account.");
                }
            }
        }

        private static void charge(Account account, long planId) throws Refusal {
            long price = (long) plan(planId)[2];
            if (price > account.balance) {
                throw new Refusal("not_enough_money", "Not enough money: the plan " + plan(planId)[1] + " costs "
                        + price + ", the balance is " + account.balance + ".");
            }
            account.balance -= price;
        }

        private long edit(String login, Account account, Map<String, String> form) throws Refusal {
            Obj o;
            if (form.containsKey("id")) {
                o = owned(login, number(form, "id", 0));
            } else {
                if (objects.values().stream().filter(x -> x.owner.equals(login)).count() >= OBJECT_LIMIT) {
                    throw new Refusal("obj_limit", "An account holds at most " + OBJECT_LIMIT + " objects.");
                }
                o = new Obj();
                o.owner = login;
            }
            long modelId = number(form, "model_id", o.modelId);
            String imei = form.getOrDefault("imei", o.imei);
            if (modelId != 0 && (o.id == 0 || !imei.equals(o.imei))) {
                checkImei(login, imei, o.id);
            }
            long planId = number(form, "plan_id", o.id == 0 ? 1 : o.planId);
            boolean planNow = o.id == 0 || "1".equals(form.get("switch_now")) || (long) plan(o.planId)[2] == 0;
            if (o.id == 0 || planId != o.planId) {
                if (planNow) {
                    charge(account, planId);
                    o.planId = planId;
                    o.validUntil = (long) plan(planId)[2] > 0 ? System.currentTimeMillis() + PLAN_DAYS_MILLIS : 0;
                    o.nextPlanId = 0;
                } else {
                    // a paid plan runs to its end; the new one follows
                    plan(planId);
                    o.nextPlanId = planId;
                }
            }
            o.modelId = modelId;
            o.imei = modelId != 0 ? imei : "";
            o.name = form.getOrDefault("name", o.name);
            o.icon = number(form, "icon", o.icon);
            o.tz = form.getOrDefault("tz", o.tz);
            if (form.containsKey("group_name")) {
                Long groupId = null;
                for (Map.Entry<Long, String> group : account.groups.entrySet()) {
                    if (group.getValue().equals(form.get("group_name"))) {
                        groupId = group.getKey();
                    }
                }
                if (groupId == null) {
                    groupId = nextId++;
                    account.groups.put(groupId, form.get("group_name"));
                }
                o.groupId = groupId;
            } else if (form.containsKey("group_id")) {
                long groupId = number(form, "group_id", 0);
                o.groupId = account.groups.containsKey(groupId) ? groupId : 0;
            }
            if (o.id == 0) {
                o.id = nextId++;
                objects.put(o.id, o);
            }
            return o.id;
        }
    }
}

/*
 * Talks to the account server and keeps its answers in memory for the screens. Each request goes
 * through call(), which posts a form with the app version and session token, parses the XML answer
 * and turns a refusal into a Refused. Each public method then rethrows that refusal as one of the
 * exception kinds it declares. login() must succeed first, because it stores the session token
 * that later calls send. Fetched lists are kept in one CachedData snapshot, which is swapped whole
 * so readers always see one complete set.
 */
package com.wellaria.trackerpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the account server: login, registration, the account's objects, groups, pricing plans
 * and the grid of object states. The server answers POSTed forms with XML:
 * {@code <response status="ok">…</response>}, or {@code <response status="error" code="…">text</response>}
 * for a refusal, which is thrown as the exception of that code with the server's text.
 */
public class GpsHome {
    private static final Logger log = LoggerFactory.getLogger(GpsHome.class);

    /** The server's address: the setting gpshome.url, by default the service's own. */
    static final String SERVER_URL = System.getProperty("gpshome.url", "https://map.gpshome.ru/gh/api.php");

    /**
     * Sent as the version field of every request; empty until setAppVersion() is called.
     */
    private static String sAppVersion = "";
    /**
     * Read by login() and by the failing-login prompt as the name to offer again; changed only
     * through updateCredentials().
     */
    private static String sUsername = "";
    private static String sPassword = "";
    /**
     * Null means not logged in: call() then sends no session field. It is cleared on logout,
     * before each login, and when the server answers not_logged_in.
     */
    private static String sSession = null;
    /**
     * Replaced, never changed in place, by login, the update methods and logout; volatile so a
     * reader on another thread sees the newest snapshot.
     */
    private static volatile CachedData sCachedData = new CachedData();

    /**
     * Common base of every failure this client reports, so callbacks such as FailureCallback can
     * take any of them.
     */
    public static class GpsHomeException extends Exception {
        GpsHomeException(String message) {
            super(message);
        }
    }

    /**
     * Also stands for a server refusal whose code the calling method does not expect, and for
     * malformed XML in the methods that do not declare MalformedXml.
     */
    public static class InternalFailure extends GpsHomeException { InternalFailure(String m) { super(m); } }
    public static class NetworkOrServerFailure extends GpsHomeException { NetworkOrServerFailure(String m) { super(m); } }
    public static class MalformedXml extends GpsHomeException { MalformedXml(String m) { super(m); } }
    public static class NotLoggedIn extends GpsHomeException { NotLoggedIn(String m) { super(m); } }
    public static class PermissionError extends GpsHomeException { PermissionError(String m) { super(m); } }
    public static class LoginUsernameNotFound extends GpsHomeException { LoginUsernameNotFound(String m) { super(m); } }
    public static class LoginPasswordFailure extends GpsHomeException { LoginPasswordFailure(String m) { super(m); } }
    public static class LoginAlreadyExists extends GpsHomeException { LoginAlreadyExists(String m) { super(m); } }
    public static class InvalidLogin extends GpsHomeException { InvalidLogin(String m) { super(m); } }
    public static class InvalidPassword extends GpsHomeException { InvalidPassword(String m) { super(m); } }
    public static class InvalidEmail extends GpsHomeException { InvalidEmail(String m) { super(m); } }
    public static class ImeiAlreadyExists extends GpsHomeException { ImeiAlreadyExists(String m) { super(m); } }
    public static class ImeiAlreadyExistsInTheSameAccount extends GpsHomeException { ImeiAlreadyExistsInTheSameAccount(String m) { super(m); } }
    public static class ImeiAlreadyActivated extends GpsHomeException { ImeiAlreadyActivated(String m) { super(m); } }
    public static class ObjectNotActivated extends GpsHomeException { ObjectNotActivated(String m) { super(m); } }
    public static class ObjLimitReached extends GpsHomeException { ObjLimitReached(String m) { super(m); } }
    public static class NotEnoughMoney extends GpsHomeException { NotEnoughMoney(String m) { super(m); } }

    /**
     * asyncLogin() calls it from onPostExecute, so it runs on the UI thread, and only when the
     * activity is not finishing.
     */
    public interface FailureCallback {
        void onFailure(GpsHomeException reason);
    }

    /** A refusal by the server, to be thrown as the exception its caller declares. */
    private static class Refused extends Exception {
        /**
         * The typed exception chosen from the server's error code, carrying the server's text as
         * its message.
         */
        final GpsHomeException exception;

        Refused(String code, String message) {
            super(message);
            // Maps the response's code attribute to its exception; an unknown or missing code
            // becomes InternalFailure.
            switch (code) {
                case "not_logged_in": exception = new NotLoggedIn(message); break;
                case "permission": exception = new PermissionError(message); break;
                case "login_not_found": exception = new LoginUsernameNotFound(message); break;
                case "wrong_password": exception = new LoginPasswordFailure(message); break;
                case "login_exists": exception = new LoginAlreadyExists(message); break;
                case "invalid_login": exception = new InvalidLogin(message); break;
                case "invalid_password": exception = new InvalidPassword(message); break;
                case "invalid_email": exception = new InvalidEmail(message); break;
                case "imei_exists": exception = new ImeiAlreadyExists(message); break;
                case "imei_exists_same_account": exception = new ImeiAlreadyExistsInTheSameAccount(message); break;
                case "imei_activated": exception = new ImeiAlreadyActivated(message); break;
                case "object_not_activated": exception = new ObjectNotActivated(message); break;
                case "obj_limit": exception = new ObjLimitReached(message); break;
                case "not_enough_money": exception = new NotEnoughMoney(message); break;
                default: exception = new InternalFailure(message); break;
            }
        }

        /** The refusal if it is one of the expected kinds, else an InternalFailure. */
        RuntimeException as(Class<?>... expected) {
            // This method never returns normally: each path throws through sneakyThrow. Callers
            // write "throw r.as(...)" only so the compiler sees that branch end. If the mapped
            // exception is one of the listed kinds, it is thrown as it is.
            for (Class<?> kind : expected) {
                if (kind.isInstance(exception)) {
                    return GpsHome.<RuntimeException>sneakyThrow(exception);
                }
            }
            // An unexpected kind, for example a "permission" refusal during login(), is rethrown
            // as InternalFailure with the same server text.
            return sneakyThrow(new InternalFailure(getMessage()));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        // The cast to T is unchecked and erased, so t is thrown unchanged, even a checked
        // GpsHomeException, from a method that declares none.
        throw (T) t;
    }

    /** An entry of the server's lists: equal by id, shown by its name. */
    abstract static class Entry {
        public final long id;
        public String name;

        Entry(long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            // Requires the exact same class as well as the id, so an ObjGroup and a PricingPlan
            // that share id 3 are not equal.
            return o != null && o.getClass() == getClass() && ((Entry) o).id == id;
        }

        @Override
        public int hashCode() {
            // Consistent with equals(): entries equal by id hash alike.
            return Long.hashCode(id);
        }

        @Override
        public String toString() {
            // The name is what list and spinner adapters display.
            return name;
        }
    }

    public static class TrackerModel extends Entry {
        /** The model of this phone app. */
        static final long PHONE_APP = 1;

        /**
         * Sort position from the model's order attribute; it is 0 when the server sends none.
         */
        public long order;

        public TrackerModel() {
            // A model made without an id is the phone app's own model, id 1.
            this(PHONE_APP);
        }

        public TrackerModel(long id) {
            super(id, "");
        }
    }

    public static class ObjGroup extends Entry {
        public ObjGroup(long id) {
            super(id, "");
        }

        public ObjGroup(long id, String name) {
            super(id, name);
        }
    }

    /**
     * Inside this file this name hides java.util.TimeZone, which is why getSystem() spells the
     * system class out in full.
     */
    public static class TimeZone {
        public final String id;
        public String name = "";
        public long order;

        public TimeZone(String id) {
            this.id = id;
        }

        /** The system's zone of that id, named with its offset. */
        public static TimeZone getSystem(String id) {
            java.util.TimeZone zone = java.util.TimeZone.getTimeZone(id);
            TimeZone result = new TimeZone(id);
            // getOffset includes daylight saving at the current moment. For example, -12600000 ms
            // gives -210 minutes, formatted as "-03:30" with the zone id in front.
            int minutes = zone.getOffset(System.currentTimeMillis()) / 60000;
            result.name = String.format(Locale.US, "%s (UTC%s%02d:%02d)", zone.getID(),
                    minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
            return result;
        }

        @Override
        public boolean equals(Object o) {
            // Compares the id only, so a zone built by getSystem() equals the server's zone with
            // the same id, whatever their names.
            return o instanceof TimeZone && ((TimeZone) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class PricingPlan extends Entry {
        public String shortDescription = "";
        public String fullDescription = "";
        /**
         * Null when the server gave no bgcolor; otherwise a packed color int from
         * Color.parseColor.
         */
        public Integer bgcolor;
        public long order;

        public PricingPlan(long id) {
            super(id, "");
        }
    }

    public static class UserObj {
        public long id;
        public String name = "";
        public String imei = "";
        public long groupId;
        public String groupName = "";
        public long modelId;
        public long icon;
        public String tz = "";
        public long currentPricingPlanId;
        public String currentPricingPlan = "";
        /**
         * Null when the server sent no plan_valid_until or sent 0.
         */
        public Date currentPricingPlanValidUntil;
        public String nextPricingPlan = "";

        public int getIconResourceId(Context context) {
            return UserData.getIconResourceId(context, icon);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class UserData {
        /**
         * Linked maps keep the order in which the server listed the entries.
         */
        public final Map<Long, ObjGroup> groups = new LinkedHashMap<>();
        public final Map<String, TimeZone> timeZones = new LinkedHashMap<>();
        public final Map<Long, TrackerModel> trackerModels = new LinkedHashMap<>();
        public final List<Long> icons = new ArrayList<>();

        /** An icon number as one of the app's object icons. */
        public static int getIconResourceId(Context context, long icon) {
            // Looks up a drawable named after the number, e.g. icon 7 gives "object_icon_7";
            // getIdentifier returns 0 when there is none, and then object_icon_1 is used.
            int id = context.getResources().getIdentifier("object_icon_" + icon, "drawable", context.getPackageName());
            return id != 0 ? id : R.drawable.object_icon_1;
        }

        public ObjGroup findGroup(String name) {
            // Linear search by exact, case-sensitive name; the first match wins, and null means no
            // group has that name.
            for (ObjGroup group : groups.values()) {
                if (group.name.equals(name)) {
                    return group;
                }
            }
            return null;
        }
    }

    public static class UserObjects {
        public final Map<Long, UserObj> objects = new LinkedHashMap<>();
        public final Map<Long, PricingPlan> pricingPlans = new LinkedHashMap<>();
    }

    public static class GridObj {
        /** A drawable id. */
        public int mapiconstate;
        /**
         * The server's text for the state, shown beside the icon.
         */
        public String mapiconstatetext;
    }

    public static class Grid {
        public final Map<Long, GridObj> objects = new LinkedHashMap<>();
    }

    /**
     * Groups the three fetched parts so the cache can be swapped as one reference; the fields are
     * final and replaced only by building a new CachedData.
     */
    public static class CachedData {
        public final UserData userData;
        public final UserObjects userObjects;
        public final Grid grid;

        CachedData() {
            this(new UserData(), new UserObjects(), new Grid());
        }

        CachedData(UserData userData, UserObjects userObjects, Grid grid) {
            this.userData = userData;
            this.userObjects = userObjects;
            this.grid = grid;
        }
    }

    public static void setAppVersion(String appVersion) {
        sAppVersion = appVersion;
    }

    /**
     * Synchronized on the class, like login(), so a login never reads a new username paired with
     * the old password.
     */
    public static synchronized void updateCredentials(String username, String password) {
        sUsername = username;
        sPassword = password;
    }

    public static String getCurrentUsername() {
        return sUsername;
    }

    public static String getCurrentPassword() {
        return sPassword;
    }

    public static boolean isLoggedIn() {
        // True from a successful login call until logout, a new login, or a not_logged_in answer
        // from the server.
        return sSession != null;
    }

    public static CachedData getCachedData() {
        return sCachedData;
    }

    public static void notifyClients(Context context) {
        // The package is set so only this app's receivers get the data-updated broadcast.
        context.sendBroadcast(new Intent("com.wellaria.trackerpro.GPSHOME_DATA_UPDATED").setPackage(context.getPackageName()));
    }

    /**
     * Sends one action and returns the root element of an "ok" answer. Transport and HTTP errors
     * become NetworkOrServerFailure, unparsable XML becomes MalformedXml, and any other status
     * becomes Refused.
     */
    private static Element call(String action, String... params) throws NetworkOrServerFailure, MalformedXml, Refused {
        byte[] answer;
        try {
            // The action and parameter names go in as written; only the values are URL-encoded.
            StringBuilder form = new StringBuilder("action=").append(action)
                    .append("&version=").append(URLEncoder.encode(sAppVersion, "UTF-8"));
            if (sSession != null) {
                form.append("&session=").append(URLEncoder.encode(sSession, "UTF-8"));
            }
            // params are name/value pairs. A pair with a null value is left out, so ("id", null,
            // "name", "x") sends only name=x, and an odd trailing name is ignored.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] != null) {
                    form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL).openConnection();
            // Connect timeout of 15 s and read timeout of 30 s, so a silent server ends in an
            // IOException rather than a hang.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Writing the body sends the request as a POST, because doOutput is set.
            try (OutputStream os = connection.getOutputStream()) {
                os.write(form.toString().getBytes(TrackerUtils.UTF_8));
            }
            // Any status but 200 counts as a server failure, even if the body holds XML.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new NetworkOrServerFailure("HTTP " + connection.getResponseCode());
            }
            try (InputStream is = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read() returns -1 at end of stream, which ends the loop; the whole answer is
                // buffered before parsing.
                for (int n; (n = is.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                answer = bytes.toByteArray();
            }
        } catch (IOException e) {
            log.debug("call(" + action + ")", e);
            throw new NetworkOrServerFailure(e.toString());
        }
        Element response;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(answer));
            response = document.getDocumentElement();
        } catch (Exception e) {
            throw new MalformedXml(e.toString());
        }
        if (!"response".equals(response.getTagName())) {
            throw new MalformedXml("unexpected answer: " + response.getTagName());
        }
        if (!"ok".equals(response.getAttribute("status"))) {
            if ("not_logged_in".equals(response.getAttribute("code"))) {
                // Forget the token so isLoggedIn() turns false and the next login() starts clean.
                sSession = null; // the server ended it: login() signs in again
            }
            // The trimmed text of the response element becomes the exception message.
            throw new Refused(response.getAttribute("code"), response.getTextContent().trim());
        }
        return response;
    }

    /**
     * getElementsByTagName matches descendants at any depth in document order, not only direct
     * children, so a tag nested inside another element is collected too.
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    /**
     * A missing attribute reads as "", which gives 0; a value that is not a whole number is
     * reported as MalformedXml naming the attribute.
     */
    private static long number(Element element, String attribute) throws MalformedXml {
        String value = element.getAttribute(attribute);
        try {
            return value.isEmpty() ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new MalformedXml(attribute + ": " + value);
        }
    }

    public static synchronized void login() throws InternalFailure, NetworkOrServerFailure, LoginUsernameNotFound, LoginPasswordFailure {
        // Cleared first so the login request carries no old session, and a failed login leaves the
        // client logged out.
        sSession = null;
        try {
            sSession = call("login", "login", sUsername, "password", sPassword).getAttribute("session");
            // The three fetches run in order after the token is stored. The cache is replaced only
            // if all three succeed; a refusal during them, e.g. not_logged_in, is not a listed
            // kind and becomes InternalFailure.
            sCachedData = new CachedData(fetchUserData(), fetchUserObjects(), fetchGrid());
        } catch (Refused r) {
            throw r.as(LoginUsernameNotFound.class, LoginPasswordFailure.class);
        } catch (MalformedXml e) {
            // login() does not declare MalformedXml, so a bad answer is reported as
            // InternalFailure.
            throw new InternalFailure(e.getMessage());
        }
    }

    private static UserData fetchUserData() throws NetworkOrServerFailure, MalformedXml, Refused {
        Element response = call("user_data");
        UserData data = new UserData();
        for (Element e : children(response, "group")) {
            // Groups are keyed by id, so a repeated id keeps the last name but the first position.
            data.groups.put(number(e, "id"), new ObjGroup(number(e, "id"), e.getAttribute("name")));
        }
        for (Element e : children(response, "tz")) {
            TimeZone zone = new TimeZone(e.getAttribute("id"));
            zone.name = e.getAttribute("name");
            zone.order = number(e, "order");
            data.timeZones.put(zone.id, zone);
        }
        for (Element e : children(response, "model")) {
            TrackerModel model = new TrackerModel(number(e, "id"));
            model.name = e.getAttribute("name");
            model.order = number(e, "order");
            data.trackerModels.put(model.id, model);
        }
        for (Element e : children(response, "icon")) {
            data.icons.add(number(e, "id"));
        }
        return data;
    }

    /**
     * Reads every plan element of an answer; both the objects and verify_object answers carry
     * plans in this form.
     */
    private static ArrayList<PricingPlan> parsePlans(Element response) throws MalformedXml {
        ArrayList<PricingPlan> plans = new ArrayList<>();
        for (Element e : children(response, "plan")) {
            PricingPlan plan = new PricingPlan(number(e, "id"));
            plan.name = e.getAttribute("name");
            plan.order = number(e, "order");
            plan.shortDescription = e.getAttribute("short");
            plan.fullDescription = e.getAttribute("full");
            if (!e.getAttribute("bgcolor").isEmpty()) {
                try {
                    // Accepts Android color strings such as "#RRGGBB" or "#AARRGGBB"; anything
                    // else is reported as MalformedXml.
                    plan.bgcolor = Color.parseColor(e.getAttribute("bgcolor"));
                } catch (IllegalArgumentException ex) {
                    throw new MalformedXml("bgcolor: " + e.getAttribute("bgcolor"));
                }
            }
            plans.add(plan);
        }
        return plans;
    }

    private static UserObjects fetchUserObjects() throws NetworkOrServerFailure, MalformedXml, Refused {
        Element response = call("objects");
        UserObjects data = new UserObjects();
        for (Element e : children(response, "object")) {
            UserObj object = new UserObj();
            object.id = number(e, "id");
            object.name = e.getAttribute("name");
            object.imei = e.getAttribute("imei");
            object.groupId = number(e, "group_id");
            object.groupName = e.getAttribute("group_name");
            object.modelId = number(e, "model_id");
            object.icon = number(e, "icon");
            object.tz = e.getAttribute("tz");
            object.currentPricingPlanId = number(e, "plan_id");
            object.currentPricingPlan = e.getAttribute("plan");
            long validUntil = number(e, "plan_valid_until");
            // The server sends seconds, so 90 becomes a Date 90000 ms after the epoch.
            object.currentPricingPlanValidUntil = validUntil != 0 ? new Date(validUntil * 1000) : null;
            object.nextPricingPlan = e.getAttribute("next_plan");
            data.objects.put(object.id, object);
        }
        // The plans come from the same objects answer as the objects themselves.
        for (PricingPlan plan : parsePlans(response)) {
            data.pricingPlans.put(plan.id, plan);
        }
        return data;
    }

    private static Grid fetchGrid() throws NetworkOrServerFailure, MalformedXml, Refused {
        Grid grid = new Grid();
        for (Element e : children(call("grid"), "obj")) {
            GridObj obj = new GridObj();
            long state = number(e, "state");
            // State 0 shows the GPS-off icon, 1 the fixed icon, and any other value the no-fix
            // icon.
            obj.mapiconstate = state == 0 ? R.drawable.gps_off_48dp
                    : state == 1 ? R.drawable.gps_fixed_48dp : R.drawable.gps_nofix_48dp;
            obj.mapiconstatetext = e.getAttribute("text");
            grid.objects.put(number(e, "id"), obj);
        }
        return grid;
    }

    /** Refreshes the objects with the groups they may have added. */
    public static void updateUserObjects() throws InternalFailure, NetworkOrServerFailure, NotLoggedIn, MalformedXml {
        try {
            // Refetches groups as well as objects, and keeps the grid of the current snapshot.
            sCachedData = new CachedData(fetchUserData(), fetchUserObjects(), sCachedData.grid);
        } catch (Refused r) {
            throw r.as(NotLoggedIn.class);
        }
    }

    public static Grid updateGrid() throws InternalFailure, NetworkOrServerFailure, NotLoggedIn, MalformedXml {
        try {
            // Read once, so the new snapshot reuses user data and objects from a single earlier
            // snapshot, even if another thread swaps the cache meanwhile.
            CachedData cached = sCachedData;
            Grid grid = fetchGrid();
            sCachedData = new CachedData(cached.userData, cached.userObjects, grid);
            return grid;
        } catch (Refused r) {
            throw r.as(NotLoggedIn.class);
        }
    }

    /**
     * Returns normally when the name is free; a taken or invalid name arrives as a refusal and is
     * thrown as its kind.
     */
    public static void checkIfLoginIsAvailable(String login) throws InternalFailure, NetworkOrServerFailure, LoginAlreadyExists, InvalidLogin {
        try {
            call("check_login", "login", login);
        } catch (Refused r) {
            throw r.as(LoginAlreadyExists.class, InvalidLogin.class);
        } catch (MalformedXml e) {
            throw new InternalFailure(e.getMessage());
        }
    }

    public static void register(String countryCode, String login, String password, String email)
            throws InternalFailure, NetworkOrServerFailure, InvalidPassword, InvalidLogin, InvalidEmail, LoginAlreadyExists {
        try {
            // Registration does not log in; login() still has to be called with the new
            // credentials.
            call("register", "country", countryCode, "login", login, "password", password, "email", email);
        } catch (Refused r) {
            throw r.as(InvalidPassword.class, InvalidLogin.class, InvalidEmail.class, LoginAlreadyExists.class);
        } catch (MalformedXml e) {
            throw new InternalFailure(e.getMessage());
        }
    }

    public static long addObject(String imei, String name, Long modelId, Long groupId, String groupName,
                                 Long icon, String tzId, Long pricingPlanId)
            throws InternalFailure, NetworkOrServerFailure, NotLoggedIn, MalformedXml, PermissionError,
            ImeiAlreadyExists, ImeiAlreadyExistsInTheSameAccount, ImeiAlreadyActivated, ObjectNotActivated,
            ObjLimitReached, NotEnoughMoney {
        // A null id makes the server create the object, and switchNow is false for a new object.
        return editObject(null, imei, name, modelId, groupId, groupName, icon, tzId, pricingPlanId, false);
    }

    /**
     * Adds (objectId null) or changes an object; null values are left as they are. A group is given
     * by id or, for a new one, by name. Returns the object's id, 0 when it was not saved.
     */
    public static long editObject(Long objectId, String imei, String name, Long modelId, Long groupId, String groupName,
                                  Long icon, String tzId, Long pricingPlanId, boolean switchNow)
            throws InternalFailure, NetworkOrServerFailure, NotLoggedIn, MalformedXml, PermissionError,
            ImeiAlreadyExists, ImeiAlreadyExistsInTheSameAccount, ImeiAlreadyActivated, ObjectNotActivated,
            ObjLimitReached, NotEnoughMoney {
        try {
            // Null arguments are left out of the form by call(), which is how editObject leaves
            // those values unchanged; switch_now is always sent as "1" or "0".
            Element response = call("edit_object",
                    "id", objectId != null ? objectId.toString() : null,
                    "imei", imei, "name", name,
                    "model_id", modelId != null ? modelId.toString() : null,
                    "group_id", groupId != null ? groupId.toString() : null,
                    "group_name", groupName,
                    "icon", icon != null ? icon.toString() : null,
                    "tz", tzId,
                    "plan_id", pricingPlanId != null ? pricingPlanId.toString() : null,
                    "switch_now", switchNow ? "1" : "0");
            // The id attribute of the answer; 0 when the server omits it.
            return number(response, "id");
        } catch (Refused r) {
            throw r.as(NotLoggedIn.class, PermissionError.class, ImeiAlreadyExists.class,
                    ImeiAlreadyExistsInTheSameAccount.class, ImeiAlreadyActivated.class, ObjectNotActivated.class,
                    ObjLimitReached.class, NotEnoughMoney.class);
        }
    }

    /** The pricing plans open to that IMEI. */
    public static ArrayList<PricingPlan> verifyObject(String imei)
            throws InternalFailure, NetworkOrServerFailure, NotLoggedIn, MalformedXml, ImeiAlreadyExists,
            ImeiAlreadyExistsInTheSameAccount, ImeiAlreadyActivated, ObjectNotActivated {
        try {
            ArrayList<PricingPlan> plans = parsePlans(call("verify_object", "imei", imei));
            // Sorted by ascending order; the sort is stable, so plans with equal order keep the
            // server's order.
            Collections.sort(plans, (a, b) -> Long.compare(a.order, b.order));
            return plans;
        } catch (Refused r) {
            throw r.as(NotLoggedIn.class, ImeiAlreadyExists.class, ImeiAlreadyExistsInTheSameAccount.class,
                    ImeiAlreadyActivated.class, ObjectNotActivated.class);
        }
    }

    public static void deleteObject(long objectId) throws PermissionError, InternalFailure, NetworkOrServerFailure, NotLoggedIn, MalformedXml {
        try {
            // The cache is not touched; callers refresh it with updateUserObjects() if needed.
            call("delete_object", "id", Long.toString(objectId));
        } catch (Refused r) {
            throw r.as(PermissionError.class, NotLoggedIn.class);
        }
    }

    /** Logs in off the UI thread; on failure asks for the password again, saying why. */
    public static void asyncLogin(Activity activity, Runnable onSuccess) {
        // On failure it reopens the prompt with the last username and a reason, and OK there
        // starts another asyncLogin, so the cycle repeats until a login succeeds or the user
        // cancels.
        asyncLogin(activity, onSuccess, reason ->
                showLoginPrompt(activity, sUsername, failureMessage(activity, reason), onSuccess));
    }

    @SuppressLint("StaticFieldLeak")
    public static void asyncLogin(Activity activity, Runnable onSuccess, FailureCallback onFailure) {
        // login() runs in doInBackground off the UI thread; its failure is returned, not thrown,
        // so onPostExecute can hand it to the callback on the UI thread.
        new AsyncTask<Void, Void, GpsHomeException>() {
            @Override
            protected GpsHomeException doInBackground(Void... voids) {
                try {
                    login();
                    return null;
                } catch (GpsHomeException e) {
                    log.debug("asyncLogin(): " + e);
                    return e;
                }
            }

            @Override
            protected void onPostExecute(GpsHomeException failure) {
                // A finishing activity gets neither callback, so no dialog is shown on a closing
                // screen.
                if (activity.isFinishing()) {
                    return;
                }
                if (failure == null) {
                    onSuccess.run();
                } else {
                    onFailure.onFailure(failure);
                }
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    public static void asyncLogout(Activity activity, Runnable onSuccess) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The server is told only when a session exists; an error there is logged and
                    // ignored.
                    if (sSession != null) {
                        call("logout");
                    }
                } catch (Exception e) {
                    log.debug("asyncLogout(): " + e);
                }
                // Local state is cleared even when the logout request failed, leaving an empty
                // cache for later readers.
                sSession = null;
                sCachedData = new CachedData();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs even if the activity is finishing, unlike asyncLogin.
                onSuccess.run();
            }
        }.execute();
    }

    private static String failureMessage(Context context, GpsHomeException reason) {
        // Only the two login refusals get their own text; every other failure, network or server,
        // shows the connection-problem message.
        if (reason instanceof LoginUsernameNotFound) {
            return context.getString(R.string.login_unknown_username);
        } else if (reason instanceof LoginPasswordFailure) {
            return context.getString(R.string.login_wrong_password);
        }
        return context.getString(R.string.server_connection_problem);
    }

    public static void showLoginPrompt(Activity activity, Runnable onSuccess) {
        showLoginPrompt(activity, "", onSuccess);
    }

    public static void showLoginPrompt(Activity activity, String username, Runnable onSuccess) {
        showLoginPrompt(activity, username, null, onSuccess);
    }

    private static void showLoginPrompt(Activity activity, String username, String message, Runnable onSuccess) {
        // No dialog is built for an activity that is finishing.
        if (activity.isFinishing()) {
            return;
        }
        EditText usernameEdit = new EditText(activity);
        usernameEdit.setHint(R.string.login_prompt_username);
        usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        usernameEdit.setText(username);
        EditText passwordEdit = new EditText(activity);
        passwordEdit.setHint(R.string.login_prompt_password);
        // The password field masks its text; the username field is plain text.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(usernameEdit);
        fields.addView(passwordEdit);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.login_prompt_title)
                .setMessage(message)
                .setView(fields)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The username is trimmed and the password is kept exactly as typed; the new
                    // pair replaces the stored credentials before the retry.
                    updateCredentials(usernameEdit.getText().toString().trim(), passwordEdit.getText().toString());
                    asyncLogin(activity, onSuccess);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                })
                .show();
    }
}

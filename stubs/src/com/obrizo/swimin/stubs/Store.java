// Stand-in for the portal's servers: the in-memory state (accounts, sessions, swim lists, push
// settings) and the content, all seeded from the data file and rendered in the app's JSON shapes.
package com.obrizo.swimin.stubs;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
final class Store {
    /** An answer other than 200: the status and the text put under "message". */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** Keys of the user JSON, in the order PreferenceHelper.putAll reads them (push_* added apart). */
    private static final List<String> USER_KEYS = List.of("id", "email", "firstName", "lastName", "birthDate",
            "address", "city", "country", "telephone", "level", "targets", "bio", "avatar", "isCoach",
            "privacy", "advertising", "newsletter", "active", "profile");
    private static final List<String> EDITABLE = List.of("firstName", "lastName", "birthDate", "address", "city",
            "country", "telephone", "bio", "privacy", "advertising");
    private static final Pattern IMAGE = Pattern.compile("[A-Za-z0-9_.-]+\\.(?:png|jpe?g|gif)");

    private final Map<String, Object> data;
    private final Map<Long, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, boolean[]> push = new HashMap<>();          // id_user -> {news, trainings}
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private final Set<String> imageNames = new LinkedHashSet<>();
    private final Map<String, byte[]> uploads = new HashMap<>();         // avatars sent through EditAPI
    private final SecureRandom random = new SecureRandom();
    private long nextUserId;

    Store(String dataText) {
        data = (Map<String, Object>) Json.parse(dataText);
        for (Object o : list("users")) {
            Map<String, Object> u = new LinkedHashMap<>((Map<String, Object>) o);
            long id = num(u.get("id"));
            u.put("wishlist", new ArrayList<>(list(u, "wishlist")));
            users.put(id, u);
            push.put(String.valueOf(id), new boolean[]{!Boolean.FALSE.equals(u.get("push_news")),
                    !Boolean.FALSE.equals(u.get("push_trainings"))});
            nextUserId = Math.max(nextUserId, id + 1);
        }
        Matcher m = IMAGE.matcher(dataText);
        while (m.find()) imageNames.add(m.group());
        for (Object t : list("trainings")) training((Map<String, Object>) t, "en"); // fail early on bad references
    }

    // ---- accounts and sessions ----

    synchronized Map<String, Object> login(String email, String password) {
        Map<String, Object> u = byEmail(email);
        if (u == null || password == null || password.isEmpty() || !password.equals(u.get("password")))
            throw new Fail(401, "Invalid e-mail or password");
        return u;
    }

    synchronized void recover(String email) {
        if (byEmail(email) == null) throw new Fail(404, "No account with this e-mail");
    }

    synchronized Map<String, Object> register(Map<String, Object> b) {
        String email = str(b.get("email")).trim(), password = str(b.get("password"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Invalid e-mail");
        if (password.length() < 6) throw new Fail(400, "Password too short");
        if (byEmail(email) != null) throw new Fail(409, "E-mail already registered");
        Map<String, Object> u = newUser(email, str(b.get("firstName")), str(b.get("lastName")));
        u.put("password", password);
        u.put("country", str(b.get("country")));
        u.put("privacy", Boolean.TRUE.equals(b.get("privacy")));
        u.put("advertising", Boolean.TRUE.equals(b.get("advertising")));
        u.put("newsletter", Boolean.TRUE.equals(b.get("advertising")));
        return u;
    }

    /** The user bound to a social-login token; RegisterFb creates it when missing, LoginFb does not. */
    synchronized Map<String, Object> social(String token, boolean create) {
        if (token == null || token.isBlank()) throw new Fail(400, "Missing token");
        for (Map<String, Object> u : users.values()) if (token.equals(u.get("socialToken"))) return u;
        if (!create) throw new Fail(401, "No account bound to this token");
        String tag = token.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        tag = tag.isEmpty() ? String.valueOf(nextUserId) : tag.substring(0, Math.min(24, tag.length()));
        Map<String, Object> u = newUser("social-" + tag + "@example.com", "Swimmer", tag);
        u.put("socialToken", token);
        u.put("privacy", true);
        return u;
    }

    private Map<String, Object> newUser(String email, String first, String last) {
        long id = nextUserId++;
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", id);
        u.put("email", email);
        u.put("password", "");
        u.put("firstName", first);
        u.put("lastName", last);
        for (String k : List.of("birthDate", "address", "city", "country", "telephone", "bio", "avatar")) u.put(k, "");
        u.put("level", 0L);
        u.put("targets", new ArrayList<>());
        for (String k : List.of("isCoach", "privacy", "advertising", "newsletter")) u.put(k, false);
        u.put("active", true);
        u.put("profile", 1L);
        u.put("wishlist", new ArrayList<>());
        users.put(id, u);
        push.put(String.valueOf(id), new boolean[]{true, true});
        return u;
    }

    synchronized String newSession(Map<String, Object> user) {
        byte[] b = new byte[18];
        random.nextBytes(b);
        String sid = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        sessions.put(sid, num(user.get("id")));
        return sid;
    }

    /** The user of the session named in a Cookie header; 401 without one. */
    synchronized Map<String, Object> sessionUser(String cookieHeader) {
        if (cookieHeader != null) {
            for (String part : cookieHeader.split("[;,]")) {
                String p = part.trim();
                if (p.startsWith(PortalStub.SESSION_COOKIE + "=")) {
                    Long id = sessions.get(p.substring(PortalStub.SESSION_COOKIE.length() + 1));
                    if (id != null && users.containsKey(id)) return users.get(id);
                }
            }
        }
        throw new Fail(401, "Not signed in");
    }

    private static void requireActive(Map<String, Object> u) {
        if (!Boolean.TRUE.equals(u.get("active"))) throw new Fail(403, "active");
    }

    /** EditAPI: applies the fields of User.convertToJson() that a user may change. */
    synchronized Map<String, Object> edit(Map<String, Object> u, Map<String, Object> b) {
        requireActive(u);
        String email = b.get("email") == null ? null : str(b.get("email")).trim();
        if (email != null && !email.equalsIgnoreCase(str(u.get("email")))) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Invalid e-mail");
            if (byEmail(email) != null) throw new Fail(409, "E-mail already registered");
        }
        String birth = b.get("birthDate") == null ? null : str(b.get("birthDate"));
        if (birth != null && !birth.isEmpty() && !birth.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}"))
            throw new Fail(400, "Invalid birth date");
        byte[] avatar = null;
        String avatarB64 = b.get("avatarBase64") == null ? "" : str(b.get("avatarBase64")).trim();
        if (!avatarB64.isEmpty()) {
            try { avatar = Base64.getMimeDecoder().decode(avatarB64.replaceFirst("^data:[^,]*,", "")); }
            catch (IllegalArgumentException e) { throw new Fail(400, "Invalid avatar"); }
        }
        if (email != null) u.put("email", email);
        for (String k : EDITABLE) if (b.get(k) != null) u.put(k, b.get(k) instanceof Boolean ? b.get(k) : str(b.get(k)));
        String password = b.get("password") == null ? "" : str(b.get("password"));
        if (!password.isEmpty()) u.put("password", password);
        if (b.get("level") instanceof Number n) u.put("level", n.longValue());
        if (b.get("targets") instanceof List<?> t) {
            List<Object> ids = new ArrayList<>();
            for (Object o : t) ids.add(num(o));
            u.put("targets", ids);
        }
        if (avatar != null) {
            String name = "avatar-" + u.get("id") + "-" + (uploads.size() + 1) + ".jpg";
            uploads.put(name, avatar);
            u.put("avatar", name);
        }
        return u;
    }

    synchronized Map<String, Object> userJson(Map<String, Object> u) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : USER_KEYS) out.put(k, u.get(k));
        boolean[] p = pushOf(String.valueOf(u.get("id")));
        out.put("push_news", p[0]);
        out.put("push_trainings", p[1]);
        return out;
    }

    private Map<String, Object> byEmail(String email) {
        if (email == null) return null;
        for (Map<String, Object> u : users.values()) if (email.trim().equalsIgnoreCase(str(u.get("email")))) return u;
        return null;
    }

    // ---- swim list ----

    synchronized List<Object> wishlist(Map<String, Object> u) { return new ArrayList<>(list(u, "wishlist")); }

    /** Adds the training if absent, removes it if present (the app's heart button relies on this). */
    synchronized List<Object> toggle(Map<String, Object> u, long id) {
        requireActive(u);
        byId("trainings", id);
        List<Object> w = list(u, "wishlist");
        if (!w.remove((Object) id)) w.add(id);
        return new ArrayList<>(w);
    }

    synchronized List<Object> remove(Map<String, Object> u, long id) {
        requireActive(u);
        List<Object> w = list(u, "wishlist");
        w.remove((Object) id);
        return new ArrayList<>(w);
    }

    // ---- content ----

    static String kindKey(String kind) {
        return switch (kind) {
            case "target" -> "targets";
            case "level" -> "levels";
            case "coach" -> "coaches";
            case "tool" -> "tools";
            case "exercise" -> "exercises";
            case "training" -> "trainings";
            default -> null;
        };
    }

    List<Object> listOf(String key, String lang) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(key)) if (!Boolean.FALSE.equals(((Map<String, Object>) o).get("active"))) out.add(render(key, o, lang));
        return out;
    }

    Map<String, Object> one(String key, long id, String lang) { return render(key, byId(key, id), lang); }

    /** Trainings whose drills use an exercise ("exercise") or that list a tool ("tool"). */
    List<Object> trainingsUsing(String kind, long id, String lang) {
        byId(kindKey(kind), id);
        List<Object> out = new ArrayList<>();
        for (Object o : list("trainings")) {
            Map<String, Object> t = (Map<String, Object>) o;
            boolean uses = false;
            if (kind.equals("tool")) uses = list(t, "tools").contains(id);
            else for (Object s : list(t, "sets"))
                for (Object d : list((Map<String, Object>) s, "drills"))
                    uses |= Long.valueOf(id).equals(((Map<String, Object>) d).get("exercise"));
            if (uses) out.add(training(t, lang));
        }
        return out;
    }

    private Map<String, Object> render(String key, Object item, String lang) {
        Map<String, Object> m = (Map<String, Object>) item;
        if (key.equals("trainings")) return training(m, lang);
        Map<String, Object> out = localized(m, lang);
        if (key.equals("coaches")) {
            long n = list("trainings").stream().filter(t -> m.get("id").equals(((Map<String, Object>) t).get("coach"))).count();
            out.put("trainings", n);
        }
        return out;
    }

    /** A training with its references (target, level, coach, tools, drill exercises) expanded. */
    private Map<String, Object> training(Map<String, Object> t, String lang) {
        Map<String, Object> out = localized(t, lang);
        out.put("target", render("targets", byId("targets", num(t.get("target"))), lang));
        out.put("level", render("levels", byId("levels", num(t.get("level"))), lang));
        out.put("coach", render("coaches", byId("coaches", num(t.get("coach"))), lang));
        List<Object> tools = new ArrayList<>();
        for (Object id : list(t, "tools")) tools.add(render("tools", byId("tools", num(id)), lang));
        out.put("tools", tools);
        long meters = 0;
        List<Object> sets = new ArrayList<>();
        for (Object so : list(t, "sets")) {
            Map<String, Object> set = new LinkedHashMap<>((Map<String, Object>) so);
            List<Object> drills = new ArrayList<>();
            for (Object dobj : list(set, "drills")) {
                Map<String, Object> d = new LinkedHashMap<>((Map<String, Object>) dobj);
                if (d.get("exercise") != null) d.put("exercise", render("exercises", byId("exercises", num(d.get("exercise"))), lang));
                meters += num(d.getOrDefault("distance", 0L)) * num(d.getOrDefault("repetitions", 1L));
                drills.add(d);
            }
            set.put("drills", drills);
            sets.add(set);
        }
        out.put("sets", sets);
        out.put("distance", Map.of("meters", meters));
        out.put("printUrl", "api/training/print/" + t.get("id"));
        return out;
    }

    /** A copy whose "name" is the entry of "names" for lang (else English, else the first). */
    private static Map<String, Object> localized(Map<String, Object> m, String lang) {
        Map<String, Object> out = new LinkedHashMap<>(m);
        String pick = null, en = null, first = null;
        for (Object o : list(m, "names")) {
            Map<String, Object> n = (Map<String, Object>) o;
            String text = str(n.get("text"));
            if (first == null) first = text;
            if ("en".equals(n.get("code"))) en = text;
            if (lang != null && lang.equalsIgnoreCase(str(n.get("code")))) pick = text;
        }
        String name = pick != null ? pick : en != null ? en : first;
        if (name != null) out.put("name", name);
        return out;
    }

    Map<String, Object> byId(String key, long id) {
        if (key != null) for (Object o : list(key)) if (Long.valueOf(id).equals(((Map<String, Object>) o).get("id"))) return (Map<String, Object>) o;
        throw new Fail(404, "Not found");
    }

    // ---- notify server ----

    List<Object> news(String lang) {
        List<Object> out = new ArrayList<>();
        for (Object o : list("news")) {
            Map<String, Object> n = new LinkedHashMap<>((Map<String, Object>) o);
            if (!"1".equals(n.get("attivo"))) continue;
            n.put("lingua", lang);
            out.add(n);
        }
        out.sort(Comparator.comparing(n -> str(((Map<String, Object>) n).get("data")), Comparator.reverseOrder()));
        return out;
    }

    List<Object> socialWall() {
        List<Object> out = new ArrayList<>(list("social"));
        out.sort(Comparator.comparing(n -> str(((Map<String, Object>) n).get("date")), Comparator.reverseOrder()));
        return out;
    }

    /** Stores a device for push messages and answers the user's push settings. */
    synchronized Map<String, Object> registerDevice(Map<String, String> f) {
        String user = f.getOrDefault("id_user", "").trim();
        if (user.isEmpty()) throw new Fail(400, "id_user missing");
        String targets = f.getOrDefault("codice_target", "()");
        if (!targets.matches("\\(\\s*(\\d+(\\s*,\\s*\\d+)*)?\\s*\\)")) throw new Fail(400, "codice_target malformed");
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id_user", user);
        d.put("platform", f.getOrDefault("platform", ""));
        d.put("language", f.getOrDefault("language", "en"));
        d.put("level", f.getOrDefault("codice_level", ""));
        d.put("targets", targets);
        String token = f.getOrDefault("device_token", "");
        devices.put(token.isEmpty() ? "user:" + user : token, d);
        return settingsJson(user);
    }

    synchronized Map<String, Object> updateSettings(Map<String, String> f) {
        String user = f.getOrDefault("id_user", "").trim();
        if (user.isEmpty()) throw new Fail(400, "id_user missing");
        boolean[] p = pushOf(user);
        if (f.containsKey("push_news")) p[0] = flag(f.get("push_news"));
        if (f.containsKey("push_trainings")) p[1] = flag(f.get("push_trainings"));
        return settingsJson(user);
    }

    synchronized int deviceCount() { return devices.size(); }

    private Map<String, Object> settingsJson(String user) {
        boolean[] p = pushOf(user);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("push_news", p[0]);
        out.put("push_trainings", p[1]);
        return out;
    }

    private boolean[] pushOf(String user) { return push.computeIfAbsent(user, k -> new boolean[]{true, true}); }

    private static boolean flag(String v) {
        if (v.equals("1") || v.equalsIgnoreCase("true")) return true;
        if (v.equals("0") || v.equalsIgnoreCase("false")) return false;
        throw new Fail(400, "Flags are 1 or 0");
    }

    // ---- images ----

    synchronized byte[] upload(String name) { return uploads.get(name); }

    boolean knownImage(String name) { return imageNames.contains(name); }

    // ---- helpers ----

    private List<Object> list(String key) { return list(data, key); }

    private static List<Object> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    static long num(Object o) {
        if (o instanceof Number n) return n.longValue();
        try { return Long.parseLong(str(o).trim().replace("\"", "")); }
        catch (NumberFormatException e) { throw new Fail(400, "Not a number: " + o); }
    }

    static String str(Object o) { return o == null ? "" : o.toString(); }
}

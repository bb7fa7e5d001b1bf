/*
 * RouterOsStub: a stand-in for a MikroTik RouterOS router, so the app can run against 127.0.0.1.
 *
 * It speaks the RouterOS API over plain TCP as api/RouterOsApi.kt does: length-prefixed UTF-8
 * words, sentences ended by an empty word, /login with =name= and =password= (the post-6.43
 * form), replies !re / !done / !trap (a trap is always followed by !done), .tag echoed on every
 * reply sentence, =.proplist=, queries ?attr=value, ?attr (present) and ?-attr (absent), all of
 * which must hold, and =count-only= answered by !done =ret=N.
 * Every menu is an in-memory table: print/add/set/remove/unset work on all of them (add answers
 * =ret=*N; set/remove/unset take .id or numbers=, an id or a name, comma-separated). Settings
 * menus (/system/identity, /system/resource, /system/routerboard, /system/clock, /ip/proxy) hold
 * one row. Commands with their own behaviour are in special(). Booleans read back as true/false.
 * /system/reboot and /system/shutdown log "system reboot|shutdown by USER" (system,info), then drop every
 * session; a shutdown also closes the port.
 *
 * Start:  java stubs/RouterOsStub.java PORT [user=admin] [password=] [seed=stubs/router-seed.txt]
 * Only that name and password log in (it is the /user row, in group full); anything else gets a
 * !trap. In a JVM:
 * RouterOsStub.start(port, user, password, seedText) (port 0 picks a free one, see port()).
 *
 * Seed format, one row per line:  /menu/path key=value key="quoted value" ...
 * Blank lines and lines starting with # are skipped. Quoted values take \" \\ \n \r \t escapes
 * (\x gives x). A line for a settings menu sets attributes of its row; a line for a table adds a
 * row, or updates the row with the same name (e.g. the built-in "default" profiles). .id=*N keeps
 * a given id. /interface rows may carry rx-bits-per-second and tx-bits-per-second for
 * /interface/monitor-traffic. System backups are kept in this same format.
 */
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RouterOsStub {
    static final List<String> SETTINGS = List.of("/system/identity", "/system/resource", "/system/routerboard", "/system/clock", "/ip/proxy");
    /** Table menus; referenced menus come before the menus that refer to them. */
    static final List<String> TABLES = List.of("/interface", "/ip/pool", "/ip/dhcp-server", "/ip/dhcp-server/lease",
        "/queue/simple", "/ip/hotspot/profile", "/ip/hotspot", "/ip/hotspot/user/profile", "/ip/hotspot/user",
        "/ip/hotspot/active", "/ip/hotspot/host", "/ip/hotspot/ip-binding", "/ip/hotspot/cookie",
        "/ppp/profile", "/ppp/secret", "/ppp/active", "/ip/firewall/address-list", "/ip/firewall/filter",
        "/ip/firewall/nat", "/ip/firewall/mangle", "/ip/proxy/access", "/user/group", "/user", "/system/script",
        "/system/scheduler", "/file", "/log");
    /** State rather than configuration: left out of /export and of system backups. */
    static final Set<String> RUNTIME = Set.of("/user", "/system/resource", "/system/routerboard", "/system/clock",
        "/ip/hotspot/active", "/ip/hotspot/host", "/ip/hotspot/cookie", "/ppp/active", "/file", "/log");
    static final Set<String> UNIQUE = Set.of("/interface", "/ip/pool", "/ip/dhcp-server", "/queue/simple", "/ip/hotspot/profile",
        "/ip/hotspot", "/ip/hotspot/user/profile", "/ip/hotspot/user", "/ppp/profile", "/ppp/secret", "/user/group", "/user",
        "/system/script", "/system/scheduler", "/file");
    static final Set<String> BOOLS = Set.of("disabled", "running", "dynamic", "enabled", "transparent-proxy",
        "always-from-cache", "cache-on-disk", "invalid", "routerboard", "dont-require-permissions");
    /** Counters and run state that /export leaves out. */
    static final Set<String> READ_ONLY = Set.of(".id", "uptime", "bytes-in", "bytes-out", "packets-in", "packets-out",
        "run-count", "last-started", "next-run", "running", "dynamic", "invalid", "rx-bits-per-second", "tx-bits-per-second");
    static final String POLICY = "ftp,reboot,read,write,policy,test,password,sniff,sensitive,romon";
    /** Attributes the router fills in on add. */
    static final Map<String, String> DEFAULTS = Map.ofEntries(
        Map.entry("/interface", "running=true disabled=false"),
        Map.entry("/ip/hotspot/user", "profile=default server=all uptime=0s bytes-in=0 bytes-out=0 packets-in=0 packets-out=0 dynamic=false disabled=false"),
        Map.entry("/ip/hotspot/user/profile", "shared-users=1 status-autorefresh=1m transparent-proxy=false"),
        Map.entry("/file", "size=0"),
        Map.entry("/ip/hotspot/ip-binding", "type=regular disabled=false"),
        Map.entry("/ppp/secret", "service=any profile=default disabled=false"),
        Map.entry("/queue/simple", "dynamic=false disabled=false"),
        Map.entry("/ip/dhcp-server/lease", "dynamic=false disabled=false"),
        Map.entry("/ip/firewall/address-list", "dynamic=false disabled=false"),
        Map.entry("/ip/firewall/filter", "dynamic=false disabled=false"),
        Map.entry("/ip/firewall/nat", "dynamic=false disabled=false"),
        Map.entry("/ip/firewall/mangle", "dynamic=false disabled=false"),
        Map.entry("/ip/proxy/access", "disabled=false"),
        Map.entry("/system/script", "run-count=0 policy=" + POLICY + " dont-require-permissions=false"),
        Map.entry("/system/scheduler", "start-time=startup interval=0s run-count=0 policy=" + POLICY + " disabled=false"));
    /** The router as it comes, before the seed. */
    static final String BASE = """
        /system/identity name=MikroTik
        /system/resource version="7.16.2 (stable)" board-name="hAP ac^2" architecture-name=arm cpu=ARMv7 cpu-count=4 cpu-load=3 total-memory=134217728 free-memory=98566144 total-hdd-space=16777216
        /system/routerboard routerboard=true model=RBD52G-5HacD2HnD serial-number=D52G00000001 current-firmware=7.16.2
        /ip/proxy enabled=false port=8080 cache-administrator=webmaster always-from-cache=false cache-on-disk=false
        /user/group name=read policy=local,telnet,ssh,reboot,read,test,winbox,password,web,sniff,sensitive,api,romon,rest-api
        /user/group name=write policy=local,telnet,ssh,reboot,read,write,test,winbox,password,web,sniff,sensitive,api,romon,rest-api
        /user/group name=full policy=local,telnet,ssh,ftp,reboot,read,write,policy,test,winbox,password,web,sniff,sensitive,api,romon,rest-api
        /ip/hotspot/user/profile name=default
        /ppp/profile name=default
        /ppp/profile name=default-encryption
        """;
    static final String ERROR_HTML = "<html><head><title>Error</title></head><body><h1>ERROR: $(status)</h1>"
        + "<p>While trying to retrieve the URL $(url):</p><p>$(error)</p><hr>Generated by $(hostname)</body></html>\n";

    static class Trap extends RuntimeException {
        Trap(String message) { super(message, null, false, false); }
    }

    final String user, password;
    final ServerSocket server;
    final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    final Map<String, Integer> lastId = new HashMap<>();
    /** Saved system backups by file name: {password, configuration in seed format}. */
    final Map<String, String[]> backups = new HashMap<>();
    final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
    Thread acceptor;
    volatile long bootedAt = System.currentTimeMillis();

    RouterOsStub(String user, String password, ServerSocket server) {
        this.user = user; this.password = password; this.server = server;
        for (String m : SETTINGS) tables.put(m, new ArrayList<>(List.of(new LinkedHashMap<>())));
        for (String m : TABLES) tables.put(m, new ArrayList<>());
    }

    public static RouterOsStub start(int port, String user, String password, String seed) throws IOException {
        RouterOsStub r = new RouterOsStub(user, password, new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
        r.load(BASE);
        r.load("/user name=" + quote(user) + " group=full");
        if (seed != null) r.load(seed);
        r.acceptor = new Thread(r::acceptLoop, "routeros-stub");
        r.acceptor.setDaemon(true);
        r.acceptor.start();
        return r;
    }

    public int port() { return server.getLocalPort(); }

    public void stop() { restart(true); }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/RouterOsStub.java PORT [user=admin] [password=] [seed=FILE]");
            System.exit(2);
        }
        Map<String, String> o = new HashMap<>();
        for (int i = 1; i < args.length; i++) o.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        String seed = o.containsKey("seed") ? Files.readString(Path.of(o.get("seed"))) : null;
        RouterOsStub r = start(Integer.parseInt(args[0]), o.getOrDefault("user", "admin"), o.getOrDefault("password", ""), seed);
        System.out.println("listening on 127.0.0.1:" + r.port());
        r.acceptor.join();
    }

    // ── connections ──────────────────────────────────────────────────────────

    void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                sessions.add(s);
                Thread t = new Thread(() -> session(s), "routeros-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    /** Closes every session (reboot), and the listening socket too for a shutdown. */
    void restart(boolean off) {
        bootedAt = System.currentTimeMillis();
        if (off) try { server.close(); } catch (IOException ignored) {}
        for (Socket s : sessions) try { s.close(); } catch (IOException ignored) {}
    }

    void session(Socket s) {
        String who = null;
        try (s; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            for (List<String> words; (words = readSentence(in)) != null; ) {
                if (words.isEmpty()) continue;
                String cmd = words.get(0), tag = null;
                Map<String, String> args = new LinkedHashMap<>();
                List<String> query = new ArrayList<>();
                for (String w : words.subList(1, words.size())) {
                    int e = w.indexOf('=', 1);
                    if (w.startsWith("=")) args.put(e < 0 ? w.substring(1) : w.substring(1, e), e < 0 ? "" : w.substring(e + 1));
                    else if (w.startsWith("?")) query.add(w.substring(1));
                    else if (w.startsWith(".tag=")) tag = w.substring(5);
                }
                List<List<String>> reply = new ArrayList<>();
                Runnable after = null;
                try {
                    Map<String, String> done;
                    if (cmd.equals("/login")) {
                        String name = args.getOrDefault("name", ""), ip = s.getInetAddress().getHostAddress();
                        boolean ok = user.equals(name) && password.equals(args.getOrDefault("password", ""));
                        synchronized (this) {
                            log(ok ? "user " + name + " logged in from " + ip + " via api" : "login failure for user " + name + " from " + ip + " via api",
                                ok ? "system,info,account" : "system,error,critical");
                        }
                        who = ok ? name : null;
                        if (!ok) throw new Trap("invalid user name or password (6)");
                        done = Map.of();
                    } else if (who == null) {
                        throw new Trap("not logged in");
                    } else if (cmd.equals("/system/reboot") || cmd.equals("/system/shutdown")) {
                        boolean off = cmd.endsWith("shutdown");
                        synchronized (this) { log((off ? "system shutdown" : "system reboot") + " by " + who, "system,info"); }
                        after = () -> restart(off);
                        done = Map.of();
                    } else {
                        synchronized (this) { done = run(cmd, args, query, reply, who); }
                    }
                    reply.add(sentence("!done", done));
                } catch (RuntimeException t) {
                    reply.clear();
                    reply.add(sentence("!trap", Map.of("message", t instanceof Trap ? t.getMessage() : "failure: " + t)));
                    reply.add(sentence("!done", Map.of()));
                }
                for (List<String> sentence : reply) {
                    for (String w : sentence) writeWord(out, w);
                    if (tag != null) writeWord(out, ".tag=" + tag);
                    out.write(0);
                }
                out.flush();
                if (after != null) after.run();
            }
        } catch (IOException ignored) {
        } finally {
            sessions.remove(s);
        }
    }

    static List<String> sentence(String type, Map<String, String> attrs) {
        List<String> w = new ArrayList<>(List.of(type));
        attrs.forEach((k, v) -> w.add("=" + k + "=" + v));
        return w;
    }

    static List<String> readSentence(InputStream in) throws IOException {
        List<String> words = new ArrayList<>();
        while (true) {
            int b = in.read();
            if (b < 0) return null;
            int len = b < 0x80 ? b
                : b < 0xC0 ? (b & 0x3F) << 8 | next(in)
                : b < 0xE0 ? (b & 0x1F) << 16 | next(in) << 8 | next(in)
                : b < 0xF0 ? (b & 0x0F) << 24 | next(in) << 16 | next(in) << 8 | next(in)
                : next(in) << 24 | next(in) << 16 | next(in) << 8 | next(in);
            if (len == 0) return words;
            byte[] w = in.readNBytes(len);
            if (w.length < len) throw new EOFException();
            words.add(new String(w, UTF_8));
        }
    }

    static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    static void writeWord(OutputStream o, String word) throws IOException {
        byte[] b = word.getBytes(UTF_8);
        int n = b.length;
        if (n < 0x80) o.write(n);
        else if (n < 0x4000) { o.write(n >> 8 | 0x80); o.write(n); }
        else if (n < 0x200000) { o.write(n >> 16 | 0xC0); o.write(n >> 8); o.write(n); }
        else if (n < 0x10000000) { o.write(n >> 24 | 0xE0); o.write(n >> 16); o.write(n >> 8); o.write(n); }
        else { o.write(0xF0); o.write(n >> 24); o.write(n >> 16); o.write(n >> 8); o.write(n); }
        o.write(b);
    }

    // ── commands ─────────────────────────────────────────────────────────────

    /** Runs one command, adding !re sentences to reply; returns the attributes of its !done. */
    Map<String, String> run(String cmd, Map<String, String> a, List<String> query, List<List<String>> reply, String who) {
        Map<String, String> special = special(cmd, a, reply);
        if (special != null) return special;
        int cut = cmd.lastIndexOf('/');
        String menu = cmd.substring(0, Math.max(cut, 0)), verb = cmd.substring(cut + 1);
        List<Map<String, String>> t = tables.get(menu);
        if (t == null) throw new Trap("no such command prefix");
        boolean single = SETTINGS.contains(menu);
        switch (verb) {
            case "print" -> {
                List<Map<String, String>> rows = (single ? List.of(view(menu)) : t).stream().filter(r -> matches(r, query)).toList();
                if (a.containsKey("count-only")) return Map.of("ret", String.valueOf(rows.size()));
                String props = a.get(".proplist");
                for (Map<String, String> r : rows) {
                    Map<String, String> p = r;
                    if (props != null) {
                        p = new LinkedHashMap<>();
                        for (String k : props.split(",")) if (r.containsKey(k)) p.put(k, r.get(k));
                    }
                    reply.add(sentence("!re", p));
                }
                return Map.of();
            }
            case "add" -> {
                if (single) throw new Trap("no such command");
                return Map.of("ret", add(menu, a, who));
            }
            case "set" -> {
                for (Map<String, String> r : targets(menu, a)) {
                    Map<String, String> c = new LinkedHashMap<>(r);
                    a.forEach((k, v) -> { if (!k.equals(".id") && !k.equals("numbers")) c.put(k, norm(k, v)); });
                    if (menu.equals("/interface") && a.containsKey("disabled")) c.put("running", String.valueOf(!c.get("disabled").equals("true")));
                    if (menu.equals("/file") && a.containsKey("contents")) c.put("last-modified", stamp());
                    check(menu, c, r);
                    r.clear();
                    r.putAll(c);
                    fileSize(menu, r);
                }
                return Map.of();
            }
            case "remove" -> {
                if (single) throw new Trap("no such command");
                for (Map<String, String> r : targets(menu, a)) {
                    t.removeIf(x -> x == r);
                    if (menu.equals("/file")) backups.remove(r.get("name"));
                }
                return Map.of();
            }
            case "unset" -> {
                String name = a.get("value-name");
                if (name == null) throw new Trap("missing value(s) of argument(s) value-name");
                for (Map<String, String> r : targets(menu, a)) r.remove(name);
                return Map.of();
            }
            default -> throw new Trap("no such command");
        }
    }

    /** Commands with their own behaviour; null when cmd is a plain table command. */
    Map<String, String> special(String cmd, Map<String, String> a, List<List<String>> reply) {
        switch (cmd) {
            case "/interface/monitor-traffic" -> {
                for (String name : a.getOrDefault("interface", "").split(",")) {
                    Map<String, String> i = named("/interface", name);
                    if (i == null) throw new Trap("input does not match any value of interface");
                    boolean up = "true".equals(i.get("running")) && !"true".equals(i.get("disabled"));
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("name", name);
                    for (String k : List.of("rx-bits-per-second", "tx-bits-per-second")) m.put(k, up ? i.getOrDefault(k, "0") : "0");
                    reply.add(sentence("!re", m));
                }
                return Map.of();
            }
            case "/ip/hotspot/user/reset-counters" -> {
                for (Map<String, String> r : targets("/ip/hotspot/user", a)) {
                    for (String k : List.of("bytes-in", "bytes-out", "packets-in", "packets-out")) r.put(k, "0");
                    r.put("uptime", "0s");
                }
                return Map.of();
            }
            case "/ip/proxy/reset-html" -> {
                putFile("webproxy/error.html", ".html file", ERROR_HTML);
                return Map.of();
            }
            case "/system/script/run" -> {
                for (Map<String, String> r : targets("/system/script", a)) {
                    r.put("run-count", String.valueOf(Integer.parseInt(r.getOrDefault("run-count", "0")) + 1));
                    r.put("last-started", stamp());
                }
                return Map.of();
            }
            case "/export" -> {
                String text = export("yes".equals(a.get("show-sensitive")));
                if (a.containsKey("file")) putFile(a.get("file") + ".rsc", "script", text);
                else reply.add(sentence("!re", Map.of("data", text)));
                return Map.of();
            }
            case "/system/backup/save" -> {
                String name = a.get("name");
                if (name == null || name.isBlank()) throw new Trap("missing value(s) of argument(s) name");
                String dump = dump();
                putFile(name + ".backup", "backup", null).put("size", String.valueOf(dump.getBytes(UTF_8).length));
                backups.put(name + ".backup", new String[] {a.getOrDefault("password", ""), dump});
                return Map.of();
            }
            case "/system/backup/load" -> {
                String name = a.getOrDefault("name", "");
                if (!name.endsWith(".backup")) name += ".backup";
                if (named("/file", name) == null) throw new Trap("failure: no such file");
                String[] b = backups.get(name);
                if (b == null) throw new Trap("failure: file is not a backup");
                if (!b[0].equals(a.getOrDefault("password", ""))) throw new Trap("failure: wrong password");
                for (String m : tables.keySet()) {
                    if (RUNTIME.contains(m)) continue;
                    if (SETTINGS.contains(m)) tables.get(m).get(0).clear();
                    else tables.get(m).clear();
                }
                load(b[1]);
                return Map.of();
            }
            default -> { return null; }
        }
    }

    /** The single row of a settings menu, with the computed values filled in. */
    Map<String, String> view(String menu) {
        Map<String, String> r = new LinkedHashMap<>(tables.get(menu).get(0));
        if (menu.equals("/system/clock")) {
            String[] now = stamp().split(" ");
            r.put("time", now[1]);
            r.put("date", now[0]);
            r.put("time-zone-name", TimeZone.getDefault().getID());
        } else if (menu.equals("/system/resource")) {
            long s = (System.currentTimeMillis() - bootedAt) / 1000, used = 0;
            String up = (s >= 604800 ? s / 604800 + "w" : "") + (s / 86400 % 7 > 0 ? s / 86400 % 7 + "d" : "")
                + (s / 3600 % 24 > 0 ? s / 3600 % 24 + "h" : "") + (s / 60 % 60 > 0 ? s / 60 % 60 + "m" : "") + (s % 60 > 0 ? s % 60 + "s" : "");
            r.put("uptime", up.isEmpty() ? "0s" : up);
            for (Map<String, String> f : tables.get("/file")) used += Long.parseLong(f.getOrDefault("size", "0"));
            r.put("free-hdd-space", String.valueOf(Math.max(0, Long.parseLong(r.getOrDefault("total-hdd-space", "0")) - used)));
        }
        return r;
    }

    static boolean matches(Map<String, String> row, List<String> query) {
        for (String q : query) {
            int e = q.indexOf('=');
            if (e < 0) {
                boolean absent = q.startsWith("-");
                if (row.containsKey(absent ? q.substring(1) : q) == absent) return false;
            } else if (!norm(q.substring(0, e), q.substring(e + 1)).equals(row.get(q.substring(0, e)))) {
                return false;
            }
        }
        return true;
    }

    /** Rows named by .id, numbers or number: ids or names, comma-separated. */
    List<Map<String, String>> targets(String menu, Map<String, String> a) {
        List<Map<String, String>> t = tables.get(menu);
        if (SETTINGS.contains(menu)) return t;
        String sel = a.containsKey(".id") ? a.get(".id") : a.containsKey("numbers") ? a.get("numbers") : a.get("number");
        if (sel == null) throw new Trap("missing value(s) of argument(s) numbers");
        List<Map<String, String>> out = new ArrayList<>();
        for (String one : sel.split(","))
            out.add(t.stream().filter(r -> one.equals(r.get(".id")) || one.equals(r.get("name"))).findFirst()
                .orElseThrow(() -> new Trap("no such item")));
        return out;
    }

    String add(String menu, Map<String, String> a, String who) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put(".id", "");
        a.forEach((k, v) -> r.put(k, norm(k, v)));
        attrs(DEFAULTS.getOrDefault(menu, ""), 0).forEach(r::putIfAbsent);
        if (menu.equals("/system/script") || menu.equals("/system/scheduler")) r.putIfAbsent("owner", who);
        if (menu.equals("/system/scheduler")) r.putIfAbsent("start-date", stamp().split(" ")[0]);
        if (menu.equals("/file")) r.putIfAbsent("creation-time", stamp());
        if (menu.equals("/log")) r.putIfAbsent("time", stamp().split(" ")[1]);
        check(menu, r, null);
        String id = r.get(".id");
        int n = id.startsWith("*") ? Integer.parseInt(id.substring(1), 16) : lastId.getOrDefault(menu, 0) + 1;
        lastId.merge(menu, n, Math::max);
        r.put(".id", "*" + Integer.toHexString(n).toUpperCase());
        fileSize(menu, r);
        tables.get(menu).add(r);
        if (menu.equals("/log") && tables.get(menu).size() > 1000) tables.get(menu).remove(0);
        return r.get(".id");
    }

    /** What the router refuses: a second row with the same name, an unknown profile or server. */
    void check(String menu, Map<String, String> r, Map<String, String> self) {
        String name = r.get("name");
        if (name != null && UNIQUE.contains(menu))
            for (Map<String, String> o : tables.get(menu))
                if (o != self && name.equals(o.get("name"))) throw new Trap("failure: item with this name already exists");
        String profiles = menu.equals("/ip/hotspot/user") ? "/ip/hotspot/user/profile" : menu.equals("/ppp/secret") ? "/ppp/profile" : null;
        if (profiles != null && named(profiles, r.get("profile")) == null) throw new Trap("input does not match any value of profile");
        String server = r.get("server");
        if (menu.equals("/ip/hotspot/user") && server != null && !server.equals("all") && named("/ip/hotspot", server) == null)
            throw new Trap("input does not match any value of server");
    }

    Map<String, String> named(String menu, String name) {
        return tables.get(menu).stream().filter(r -> r.containsKey("name") && r.get("name").equals(name)).findFirst().orElse(null);
    }

    /** Writes a file row (new or existing); contents null leaves the contents out. */
    Map<String, String> putFile(String name, String type, String contents) {
        Map<String, String> f = named("/file", name);
        if (f == null) {
            add("/file", Map.of("name", name, "type", type), user);
            f = named("/file", name);
        }
        if (contents != null) {
            f.put("contents", contents);
            f.put("last-modified", stamp());
            fileSize("/file", f);
        }
        return f;
    }

    static void fileSize(String menu, Map<String, String> r) {
        if (menu.equals("/file") && r.containsKey("contents")) r.put("size", String.valueOf(r.get("contents").getBytes(UTF_8).length));
    }

    void log(String message, String topics) {
        add("/log", Map.of("topics", topics, "message", message), user);
    }

    static String norm(String key, String value) {
        return BOOLS.contains(key) ? String.valueOf(value.equals("yes") || value.equals("true")) : value;
    }

    /** Now as the router's clock shows it: 2025-03-05 10:15:22 on 7.x, mar/05/2025 10:15:22 on 6.x. */
    String stamp() {
        boolean v6 = tables.get("/system/resource").get(0).getOrDefault("version", "").startsWith("6");
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(v6 ? "MMM/dd/yyyy HH:mm:ss" : "yyyy-MM-dd HH:mm:ss", Locale.US)).toLowerCase(Locale.US);
    }

    // ── seed, backup and export text ─────────────────────────────────────────

    synchronized void load(String text) {
        int n = 0;
        for (String line : text.split("\n")) {
            n++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            String menu = sp < 0 ? line : line.substring(0, sp);
            try {
                Map<String, String> a = attrs(line, sp < 0 ? line.length() : sp);
                if (!tables.containsKey(menu)) throw new Trap("no such menu " + menu);
                Map<String, String> row = SETTINGS.contains(menu) ? tables.get(menu).get(0) : a.containsKey("name") ? named(menu, a.get("name")) : null;
                if (row == null) add(menu, a, user);
                else { a.forEach((k, v) -> row.put(k, norm(k, v))); fileSize(menu, row); }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("seed line " + n + ": " + e.getMessage(), e);
            }
        }
    }

    /** key=value pairs from index i of s; a value may be "quoted". */
    static Map<String, String> attrs(String s, int i) {
        Map<String, String> m = new LinkedHashMap<>();
        while (true) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) return m;
            int e = s.indexOf('=', i);
            if (e < 0 || s.substring(i, e).matches(".*\\s.*")) throw new IllegalArgumentException("expected key=value at: " + s.substring(i));
            String key = s.substring(i, e);
            StringBuilder v = new StringBuilder();
            i = e + 1;
            if (i < s.length() && s.charAt(i) == '"') {
                for (i++; s.charAt(i) != '"'; i++) {
                    char c = s.charAt(i);
                    if (c == '\\') {
                        c = s.charAt(++i);
                        c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
                    }
                    v.append(c);
                }
                i++;
            } else {
                while (i < s.length() && !Character.isWhitespace(s.charAt(i))) v.append(s.charAt(i++));
            }
            m.put(key, v.toString());
        }
    }

    static String quote(String v) {
        if (v.matches("[\\w.:/*,@+^-]+")) return v;
        return '"' + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
            .replace("\t", "\\t").replace("$", "\\$") + '"';
    }

    /** The configuration in seed format, ids kept. */
    String dump() {
        StringBuilder b = new StringBuilder();
        tables.forEach((menu, rows) -> {
            if (RUNTIME.contains(menu)) return;
            for (Map<String, String> r : rows) {
                b.append(menu);
                r.forEach((k, v) -> b.append(' ').append(k).append('=').append(quote(v)));
                b.append('\n');
            }
        });
        return b.toString();
    }

    /** The configuration as /export prints it; passwords only with show-sensitive. */
    String export(boolean sensitive) {
        StringBuilder b = new StringBuilder("# " + stamp() + " by RouterOS " + tables.get("/system/resource").get(0).get("version") + "\n");
        b.append("# model = ").append(tables.get("/system/routerboard").get(0).get("model")).append('\n');
        tables.forEach((menu, rows) -> {
            if (RUNTIME.contains(menu) || rows.isEmpty() || rows.get(0).isEmpty()) return;
            b.append('/').append(menu.substring(1).replace('/', ' ')).append('\n');
            for (Map<String, String> r : rows) {
                b.append(SETTINGS.contains(menu) ? "set" : "add");
                r.forEach((k, v) -> {
                    if (READ_ONLY.contains(k) || (k.equals("password") && !sensitive)) return;
                    b.append(' ').append(k).append('=').append(quote(BOOLS.contains(k) ? (v.equals("true") ? "yes" : "no") : v));
                });
                b.append('\n');
            }
        });
        return b.toString();
    }
}

// Stands in for the game server: JSON lines over TCP on 127.0.0.1; users, tables, chats and friends kept in memory.
package standin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GameServerStandIn {
    static final long[] BETS = {10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000};
    static final long MIN_BUY = 20, MAX_BUY = 100, START_COINS = 1000, START_POINTS = 100000;
    static final int MAX_CONNS = 64, MAX_LINE = 4 << 20, MAX_MSGS = 10000, OMAHA = 2, LIMIT = 1, POT = 2;
    static final String PAST = "2000-01-01T00:00:00";
    // shop offers: id, price in coins, quantity (points, or days of premium)
    // a price of 0 is the free row: once per FREE_EVERY ms, after the client has tried a rewarded ad
    static final Object[][] POINTS = {{"points_free", 0L, 5000L}, {"points_1", 10L, 10000L}, {"points_2", 50L, 60000L},
            {"points_3", 100L, 150000L}, {"points_4", 2000L, 4000000L}};
    static final long FREE_EVERY = 4 * 3600000L;
    // store products (coin packs) the client may buy through billing: product id, coins
    static final Object[][] COINS = {{"coins_100", 100L}, {"coins_550", 550L}, {"coins_1200", 1200L}};
    static final Object[][] PREM = {{"prem_7", 100L, 7L}, {"prem_30", 300L, 30L}};
    // asset catalog: kind, id, index, mask, price, level, English name, Russian name
    static final Object[][] ASSETS = {{"smile", "smiles_1", 0, 1, 0L, 0, "Smiles", "Смайлы"},
            {"shirt", "shirt_classic", 1, 1, 0L, 0, "Classic back", "Классическая рубашка"},
            {"shirt", "shirt_1", 1, 2, 100L, 1, "Blue back", "Синяя рубашка"},
            {"frame", "frame_1", 2, 1, 200L, 1, "Violet frame", "Фиолетовая рамка"}};
    // achievements: id, index, mask, English name, Russian name, English description, Russian description
    static final Object[][] ACHIEVES = {{"achieve_1", 0, 1, "Generous", "Щедрый", "Send a gift", "Отправьте подарок"},
            {"achieve_2", 0, 2, "First win", "Первая победа", "Win a hand", "Выиграйте раздачу"}};

    public String name = "local";
    volatile String web;
    final int wanted;
    ServerSocket socket;
    ScheduledExecutorService timer;
    final List<Conn> conns = new CopyOnWriteArrayList<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Table> tables = new LinkedHashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    final Map<String, String> captchas = new HashMap<>(), blobs = new HashMap<>();
    // presents waiting for the pin pushed to the sender, by verify code: from, to, amount, pin
    final Map<String, Object[]> presents = new HashMap<>();
    // push messages not yet delivered, by user id; and the store orders already credited
    final Map<Long, List<Map<String, String>>> pushes = new HashMap<>();
    final Set<String> orders = new HashSet<>();
    // the messages pushed to a player away, by the code their notification's reply sends back
    final Map<String, Msg> codes = new HashMap<>();
    final Random rnd = new Random();
    long ids = 100;

    public GameServerStandIn(int port) {
        wanted = port;
    }

    public synchronized void start() throws IOException {
        socket = new ServerSocket(wanted, 50, InetAddress.getLoopbackAddress());
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "standin-timer"));
        timer.scheduleAtFixedRate(() -> conns.forEach(c -> c.write("\n")), 2, 2, TimeUnit.SECONDS);
        daemon(this::accept, "standin-accept").start();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        timer.shutdownNow();
        conns.forEach(Conn::close);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    static Thread daemon(Runnable r, String n) {
        Thread t = new Thread(r, n);
        t.setDaemon(true);
        return t;
    }

    void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                if (conns.size() >= MAX_CONNS) {
                    s.close();
                    continue;
                }
                Conn c = new Conn(s);
                conns.add(c);
                daemon(c, "standin-conn").start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    // an operator's push: the app of every signed-in player opens this screen (share, rules, leaders, options, ...)
    public synchronized void showScreen(String name) {
        for (Conn c : conns) if (c.user != null) c.send("screen_change", o("name", name));
    }

    // the code of the captcha shown under key (the last part of its address), for the HTTP stand-in that draws it and for tests
    public synchronized String captcha(String key) {
        return captchas.get(key);
    }

    // the lobby filter that the named player's connection last asked with (null once stopped), for tests
    public synchronized Map<String, Object> lookup(String userName) {
        for (Conn c : conns) if (c.user != null && c.user.name.equals(userName)) return c.lookup;
        return null;
    }

    // whether the player has a connection open, for tests
    public synchronized boolean online(long userId) {
        return users.get(userId) != null && users.get(userId).conn != null;
    }

    // the push token the player's device last gave, for tests
    public synchronized String pushToken(long userId) {
        return users.get(userId).push;
    }

    synchronized String blob(String key) {
        return blobs.get(key);
    }

    // hands the user's waiting push messages to the push service (for tests: the device receiving them)
    public synchronized List<Map<String, String>> takePushes(long userId) {
        List<Map<String, String>> l = pushes.remove(userId);
        return l == null ? new ArrayList<>() : l;
    }

    class Conn implements Runnable {
        final Socket s;
        final Writer out;
        User user;
        Table table;
        Map<String, Object> lookup;
        String shown, lang = "en";
        boolean confirmed;

        Conn(Socket s) throws IOException {
            this.s = s;
            out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
        }

        public void run() {
            try (Reader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder b = new StringBuilder();
                for (int ch; (ch = in.read()) >= 0 && b.length() < MAX_LINE; ) {
                    if (ch != '\n') {
                        b.append((char) ch);
                    } else {
                        String ln = b.toString().trim();
                        b.setLength(0);
                        if (!ln.isEmpty()) line(this, ln);
                    }
                }
            } catch (IOException ignored) {
            } finally {
                close();
                synchronized (GameServerStandIn.this) {
                    gone(this);
                }
            }
        }

        synchronized void write(String text) {
            try {
                out.write(text);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void send(String cmd, Map<String, Object> p) {
            write(cmd + json(p) + "\n");
        }

        void close() {
            conns.remove(this);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    static class User {
        long id, coins = START_COINS, points = START_POINTS, score, wins, winsS, scoreS, pointsWin, pointsWinS;
        String token, idToken, name, avatar, dtdel, push, smile = "smiles_1", shirt = "shirt_classic", frame = "", achieve = "", dtp = PAST;
        long freeAt;
        long[] ach = {0}, achsel = {0};
        boolean news = true;
        long[] assets = {1, 1, 0}, assel = {1, 1, 0};
        final long[][] medals = new long[2][3]; // [score, points_win][gold, silver, bronze]
        final Map<Long, String> rel = new LinkedHashMap<>();
        Conn conn;
    }

    static class Msg {
        long id, from, to;
        String text, kind, dtc, payload;
        boolean read, deleted;
    }

    static class Seat {
        final User u;
        long stack;
        boolean pending = true, off;

        Seat(User u) {
            this.u = u;
        }
    }

    static class Table {
        long id, bet, type, limits, size, max, minRaise, pot;
        String name, password;
        boolean fast, run;
        Seat[] seats;
        final Set<Conn> watch = new LinkedHashSet<>();
        int dealer = -1, turn = -1, street, step;
        boolean[] in, allin, acted;
        long[] paid, front;
        int[][] cards;
        final List<Integer> deck = new ArrayList<>(), board = new ArrayList<>();
        Future<?> due;
    }

    // ---- messages ----

    @SuppressWarnings("unchecked")
    void line(Conn c, String ln) {
        int i = ln.indexOf('{');
        Map<String, Object> p;
        try {
            p = i < 0 ? new LinkedHashMap<>() : (Map<String, Object>) parse(ln.substring(i));
        } catch (RuntimeException e) {
            return;
        }
        synchronized (this) {
            try {
                handle(c, i < 0 ? ln : ln.substring(0, i), p);
            } catch (RuntimeException e) {
                e.printStackTrace();
                c.send("err", o("code", "unknown"));
            }
        }
    }

    void handle(Conn c, String cmd, Map<String, Object> p) {
        User u = c.user;
        Table t = c.table;
        if (!c.confirmed && !cmd.equals("c") && !cmd.equals("send_user_msg_code")) return;
        if (u == null && !Arrays.asList("c", "send_user_msg_code", "get_captcha", "google_register", "google_auth", "get_users_by_tokens",
                "auth", "remove_deletion").contains(cmd)) return;
        switch (cmd) {
            case "c":
                // No "sign" challenge: the client's hidden key pieces do not form a key in this tree.
                if (p.get("l") != null) c.lang = str(p, "l");
                c.confirmed = true;
                c.send("confirmed", o());
                c.send("server", o("time", now()));
                break;
            case "auth": {
                User a = byToken(str(p, "token"));
                if (a == null) c.send("err", o("code", "user_not_found"));
                else login(c, a);
                break;
            }
            case "google_auth": {
                // the profiles of this Google account; the client picks one and sends "auth" with its token
                if (!profiles(c, str(p, "id_token"))) {
                    c.send("google_need_registration", o("id_token", str(p, "id_token")));
                    return;
                }
                c.send("google_auth_success", o());
                break;
            }
            case "get_captcha":
                captchas.remove(c.shown);
                c.shown = null;
                if (web == null) {
                    c.send("captcha", o("url", null));
                    return;
                }
                c.shown = Long.toHexString(rnd.nextLong());
                captchas.put(c.shown, String.valueOf(1000 + rnd.nextInt(9000)));
                c.send("captcha", o("url", web + "/captcha/" + c.shown + ".png"));
                break;
            case "google_register": {
                String n = trim(str(p, "name"));
                if (n.isEmpty() || n.length() > 64) {
                    c.send("err", o("code", "name_wrong"));
                    return;
                }
                if (c.shown != null && p.get("captcha") == null) {
                    c.send("err", o("code", "captcha_missing"));
                    return;
                }
                if (c.shown != null && !trim(str(p, "captcha")).equals(captchas.get(c.shown))) {
                    c.send("err", o("code", "captcha_wrong"));
                    return;
                }
                captchas.remove(c.shown);
                c.shown = null;
                addPlayer(n, str(p, "id_token"), 0, 0);
                profiles(c, str(p, "id_token"));
                break;
            }
            case "get_users_by_tokens": {
                Map<String, Object> m = o();
                for (Object k : list(p, "tokens")) {
                    User a = byToken(String.valueOf(k));
                    if (a != null) m.put(a.token, profile(a));
                }
                c.send("users_by_tokens", o("users", m));
                break;
            }
            case "delete_account":
            case "remove_deletion": {
                User a = byToken(str(p, "token"));
                if (a == null) return;
                a.dtdel = cmd.equals("remove_deletion") ? null
                        : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + 14 * 86400000L));
                c.send(cmd, o("token", a.token));
                break;
            }
            case "get_delete_notice":
                c.send("delete_notice", o("notice", o("en", "The account will be deleted in %delete_account_delay%. Delete it?",
                        "ru", "Аккаунт будет удалён через %delete_account_delay%. Удалить?"), "delay", 14 * 86400L));
                break;
            case "token":
                u.push = str(p, "uid");
                break;
            case "get_server":
                c.send("server", o("time", now()));
                break;
            case "update_name": {
                String n = trim(str(p, "value"));
                if (n.isEmpty() || n.length() > 64) c.send("err", o("code", "name_wrong"));
                else uu(u, "name", u.name = n);
                break;
            }
            case "update_avatar":
                if (web == null || str(p, "base64") == null) return;
                blobs.put("a" + u.id, str(p, "base64"));
                uu(u, "avatar", u.avatar = web + "/img/a" + u.id + ".png?" + ++ids);
                break;
            case "news_readed":
                uu(u, "news", u.news = false);
                break;
            case "get_user_info": {
                User a = users.get(num(p, "id"));
                if (a == null) return;
                Map<String, Object> m = user(a);
                m.putAll(o("wins", a.wins, "wins_s", a.winsS, "points_win", a.pointsWin, "points_win_s", a.pointsWinS, "score_s",
                        a.scoreS, "achieves", owned(a.ach, ACHIEVES, 0), "assets", owned(a.assets, ASSETS, 1), "coll", o()));
                c.send("user_info", m);
                break;
            }
            case "users_find": {
                List<Object> l = new ArrayList<>();
                String q = trim(str(p, "name")).toLowerCase();
                for (User a : users.values())
                    if (a != u && !q.isEmpty() && a.name.toLowerCase().contains(q) && l.size() < 50) l.add(user(a));
                c.send("users_find_result", o("users", l));
                break;
            }
            case "ban2_complaint":
                c.send("ban2_complaint_success", o());
                break;
            // ---- shop ----
            case "gb":
                c.send("bets", bets());
                break;
            case "get_points_price":
                c.send("points_price", o("ids", offers(POINTS)));
                break;
            case "get_prem_price":
                c.send("prem_price", o("ids", offers(PREM)));
                break;
            case "buy_prem":
                for (Object[] x : PREM) {
                    if (!x[0].equals(str(p, "id"))) continue;
                    if (u.coins < (Long) x[1]) {
                        c.send("err", o("code", "no_coins"));
                        return;
                    }
                    uu(u, "coins", u.coins -= (Long) x[1]);
                    long from = Math.max(System.currentTimeMillis(), LocalDateTime.parse(u.dtp).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
                    uu(u, "dtp", u.dtp = time(from + (Long) x[2] * 86400000L));
                    return;
                }
                c.send("err", o("code", "buy_prem"));
                break;
            case "get_validate_rw":
                c.send("validate_rw", o("time", u.freeAt > System.currentTimeMillis() ? time(u.freeAt) : null, "count", 0));
                break;
            case "buy_points":
                for (Object[] x : POINTS) {
                    if (!x[0].equals(str(p, "id"))) continue;
                    boolean free = (Long) x[1] == 0;
                    long left = (u.freeAt - System.currentTimeMillis()) / 1000;
                    if (free && left > 0) {
                        c.send("err", o("code", "forbidden", "params", o("count", 0, "tl", left)));
                        return;
                    }
                    if (free) u.freeAt = System.currentTimeMillis() + FREE_EVERY;
                    if (u.coins < (Long) x[1]) {
                        c.send("err", o("code", "no_coins"));
                        return;
                    }
                    uu(u, "coins", u.coins -= (Long) x[1]);
                    uu(u, "points", u.points += (Long) x[2]);
                    c.send("buy_points_success", o());
                }
                break;
            case "free_points_confirm":
                c.send("err", o("code", "free_points_code_wrong"));
                break;
            case "get_android_purchase_ids": {
                List<Object> l = new ArrayList<>();
                for (Object[] x : COINS) l.add(x[0]);
                c.send("android_purchase_ids", o("shop_ids", new ArrayList<>(), "ids", l));
                break;
            }
            case "verify_purchase": {
                // the billing side reported a paid order: credit its coins once
                Object[] x = null;
                for (Object[] e : COINS) if (e[0].equals(str(p, "product_id"))) x = e;
                if (x == null || str(p, "order_id") == null || !orders.add(str(p, "order_id"))) {
                    c.send("err", o("code", "unknown"));
                    return;
                }
                uu(u, "coins", u.coins += (Long) x[1]);
                c.send("verify_purchase_success", o("order_id", str(p, "order_id")));
                break;
            }
            case "present": {
                User a = users.get(num(p, "id"));
                long amount = num(p, "amount");
                if (a == null || a == u || amount < 1 || amount > 10000 || str(p, "verify_code") == null) {
                    c.send("err", o("code", a == null || a == u ? "to_id_wrong" : "wrong_params"));
                } else if (u.coins < amount) {
                    c.send("err", o("code", "no_coins"));
                } else {
                    String pin = String.valueOf(1000 + rnd.nextInt(9000));
                    presents.put(str(p, "verify_code"), new Object[]{u.id, a.id, amount, pin});
                    pushes.computeIfAbsent(u.id, k -> new ArrayList<>()).add(new HashMap<>(Map.of("type", "present_pin", "pin", pin)));
                }
                break;
            }
            case "present_confirm": {
                Object[] x = presents.get(str(p, "verify_code"));
                if (x == null || (Long) x[0] != u.id || !x[3].equals(str(p, "pin"))) {
                    c.send("present_confirm", o("code", "pin_wrong"));
                    return;
                }
                presents.remove(str(p, "verify_code"));
                User a = users.get((Long) x[1]);
                if (u.coins < (Long) x[2]) {
                    c.send("err", o("code", "no_coins"));
                    return;
                }
                uu(u, "coins", u.coins -= (Long) x[2]);
                uu(a, "coins", a.coins += (Long) x[2]);
                c.send("present_confirm", o());
                achieve(u, "achieve_1");
                break;
            }
            case "get_assets":
                c.send("assets", assets(null));
                break;
            case "get_gift_assets": {
                User a = users.get(num(p, "id"));
                if (a != null) c.send("gift_assets", assets(a));
                break;
            }
            case "get_achieves": {
                List<Object> l = new ArrayList<>();
                for (Object[] x : ACHIEVES)
                    l.add(o("id", x[0], "index", x[1], "mask", x[2], "name", o("en", x[3], "ru", x[4]), "desc", o("en", x[5], "ru", x[6])));
                c.send("achieves", o("items", l));
                break;
            }
            case "achieve_select": {
                Object[] x = null;
                for (Object[] e : ACHIEVES) if (e[0].equals(str(p, "id"))) x = e;
                if (x == null || (u.ach[(Integer) x[1]] & (Integer) x[2]) == 0) return;
                Arrays.fill(u.achsel, 0);
                u.achsel[(Integer) x[1]] = (Integer) x[2];
                uu(u, "achsel", longs(u.achsel));
                uu(u, "achieve", u.achieve = (String) x[0]);
                break;
            }
            case "get_user_coll":
                c.send("user_coll", o());
                break;
            case "buy_asset":
            case "gift_asset": {
                Object[] x = asset(str(p, cmd.equals("buy_asset") ? "id" : "asset_id"));
                User to = cmd.equals("buy_asset") ? u : users.get(num(p, "to_id"));
                if (x == null || to == null) {
                    c.send("err", o("code", cmd));
                } else if ((to.assets[(Integer) x[2]] & (Integer) x[3]) != 0) {
                    c.send("err", o("code", "already_have"));
                } else if (u.coins < (Long) x[4]) {
                    c.send("err", o("code", "no_coins"));
                } else {
                    uu(u, "coins", u.coins -= (Long) x[4]);
                    to.assets[(Integer) x[2]] |= (Integer) x[3];
                    uu(to, "assets", longs(to.assets));
                    if (to != u) {
                        c.send("gift_asset_success", o());
                        achieve(u, "achieve_1");
                        if (to.conn != null) to.conn.send("give_asset", o("id", x[1], "name", o("en", x[6], "ru", x[7])));
                    }
                }
                break;
            }
            case "asset_select": {
                Object[] x = asset(str(p, "id"));
                int i = x == null ? 0 : (Integer) x[2];
                if (x == null || (u.assets[i] & (Integer) x[3]) == 0) return;
                u.assel[i] = (Integer) x[3];
                uu(u, "assel", longs(u.assel));
                if (i == 0) uu(u, "smile", u.smile = (String) x[1]);
                else if (i == 1) uu(u, "shirt", u.shirt = (String) x[1]);
                else uu(u, "frame", u.frame = (String) x[1]);
                break;
            }
            // ---- friends and chat ----
            case "friend_list":
                uu(u, "friends_count", friends(u));
                for (long b : u.rel.keySet()) fl(u, b);
                break;
            case "friend_request": {
                User a = users.get(num(p, "id"));
                if (a == null || a == u) {
                    c.send("err", o("code", "to_id_wrong"));
                } else if ("REQUEST".equals(a.rel.get(u.id))) {
                    relate(u, a, "FRIEND");
                    relate(a, u, "FRIEND");
                } else if (!"FRIEND".equals(u.rel.get(a.id))) {
                    relate(u, a, "REQUEST");
                    if (!"IGNORE".equals(a.rel.get(u.id))) {
                        relate(a, u, "INVITE");
                        push(a, "type", "friendship_request", "alert", u.name + " wants to be your friend");
                    }
                }
                break;
            }
            case "friend_accept":
            case "friend_decline":
            case "friend_ignore":
            case "friend_delete": {
                User a = users.get(num(p, "id"));
                if (a == null || (!cmd.equals("friend_delete") && !"INVITE".equals(u.rel.get(a.id)))) return;
                relate(u, a, cmd.equals("friend_accept") ? "FRIEND" : cmd.equals("friend_ignore") ? "IGNORE" : null);
                if (!cmd.equals("friend_ignore") && !"IGNORE".equals(a.rel.get(u.id)))
                    relate(a, u, cmd.equals("friend_accept") ? "FRIEND" : null);
                break;
            }
            case "send_user_msg":
            case "img_msg": {
                User a = users.get(num(p, cmd.equals("img_msg") ? "id" : "to"));
                String text = str(p, cmd.equals("img_msg") ? "payload" : "msg");
                if (a == null || text == null || text.isEmpty()) {
                    c.send("err", o("code", a == null ? "to_id_wrong" : "send_user_msg_failed"));
                    return;
                }
                Msg m = new Msg();
                m.id = ++ids;
                m.from = u.id;
                m.to = a.id;
                m.dtc = utc();
                if (cmd.equals("img_msg")) {
                    m.kind = "image";
                    m.text = "";
                    m.payload = "m" + m.id;
                    blobs.put(m.payload, text);
                } else {
                    m.kind = "text";
                    m.text = text;
                }
                if (msgs.size() >= MAX_MSGS) blobs.remove(msgs.remove(0).payload);
                msgs.add(m);
                deliver(m);
                uu(a, "new_msg", true);
                fl(a, u.id);
                String code = Long.toHexString(rnd.nextLong());
                if (m.kind.equals("text") && push(a, "type", "user_msg", "alert", text, "code", code, "from_id", u.id, "from_name", u.name,
                        "from_avatar", u.avatar)) codes.put(code, m);
                break;
            }
            case "send_user_msg_code": {
                // a reply typed in a message's notification, on its own short connection: the code names the message answered
                Msg q = codes.get(str(p, "code"));
                if (q == null || str(p, "msg") == null || str(p, "msg").isEmpty()) return;
                Msg m = new Msg();
                m.id = ++ids;
                m.from = q.to;
                m.to = q.from;
                m.dtc = utc();
                m.kind = "text";
                m.text = str(p, "msg");
                if (msgs.size() >= MAX_MSGS) blobs.remove(msgs.remove(0).payload);
                msgs.add(m);
                deliver(m);
                uu(users.get(m.to), "new_msg", true);
                fl(users.get(m.to), m.from);
                break;
            }
            case "get_img":
                if (blobs.containsKey(str(p, "id"))) c.send("img", o("id", str(p, "id"), "data", blobs.get(str(p, "id"))));
                break;
            case "get_conversation": {
                long f = num(p, "id"), before = p.get("msg_id") == null ? Long.MAX_VALUE : num(p, "msg_id");
                User a = users.get(f);
                if (a == null) return;
                List<Object> data = new ArrayList<>();
                for (int i = msgs.size() - 1; i >= 0 && data.size() < 30; i--) {
                    Msg m = msgs.get(i);
                    if (!m.deleted && m.id < before && (m.from == f && m.to == u.id || m.from == u.id && m.to == f)) data.add(0, msg(m));
                }
                Map<String, Object> us = o();
                for (User x : new User[]{u, a}) {
                    Map<String, Object> e = o("name", x.name);
                    if (x.avatar != null) e.put("avatar", x.avatar);
                    us.put("" + x.id, e);
                }
                c.send("conversation", o("id", f, "begin", p.get("msg_id") == null, "users", us, "data", data));
                break;
            }
            case "msg_readed":
                for (Msg m : msgs) if (m.from == num(p, "id") && m.to == u.id) m.read = true;
                uu(u, "new_msg", unread(u, -1) > 0);
                fl(u, num(p, "id"));
                break;
            case "delete_msg":
            case "delete_conversation":
                for (Msg m : msgs) {
                    boolean mine = m.from == u.id || m.to == u.id;
                    if (!m.deleted && mine && (cmd.equals("delete_msg") ? m.id == num(p, "msg_id")
                            : m.from == num(p, "friend_id") || m.to == num(p, "friend_id"))) {
                        m.deleted = true;
                        if (cmd.equals("delete_msg")) deliver(m);
                    }
                }
                if (cmd.equals("delete_conversation")) c.send("delete_conversation_success", o("friend_id", num(p, "friend_id")));
                break;
            // ---- leaderboards ----
            case "get_hall_gold":
            case "get_hall_silver":
            case "get_hall_bronze":
                hall(c, cmd.substring(9));
                break;
            case "lb_get_top":
            case "lb_get_by_user":
            case "lb_get_by_place_up":
            case "lb_get_by_place_down":
            case "s_lb_get_top":
            case "s_lb_get_by_user":
            case "s_lb_get_by_place_up":
            case "s_lb_get_by_place_down":
                leaders(c, cmd, p);
                break;
            // ---- lobby and tables ----
            case "lookup_start": {
                c.lookup = p;
                List<Object> g = new ArrayList<>();
                for (Table x : tables.values()) if (match(p, x)) g.add(row(x));
                c.send("gl", o("g", g));
                break;
            }
            case "lookup_stop":
                c.lookup = null;
                break;
            case "create": {
                long bet = num(p, "bet"), size = num(p, "table"), lim = num(p, "limits"), type = num(p, "type");
                if (Arrays.stream(BETS).noneMatch(b -> b == bet) || size < 1 || size > 2 || lim < 1 || lim > 3 || type < 1 || type > OMAHA) {
                    c.send("err", o("code", "wrong_params"));
                } else if (u.points < bet * MIN_BUY) {
                    c.send("err", o("code", "not_enough_points"));
                } else {
                    Table x = new Table();
                    x.id = ++ids;
                    x.bet = bet;
                    x.size = size;
                    x.limits = lim;
                    x.type = type;
                    x.fast = Boolean.TRUE.equals(p.get("fast"));
                    x.password = str(p, "password");
                    x.name = u.name;
                    x.seats = new Seat[size == 1 ? 5 : 9];
                    tables.put(x.id, x);
                    join(c, x);
                }
                break;
            }
            case "join":
            case "rejoin": {
                Table x = tables.get(num(p, "id"));
                if (x == null) c.send("err", o("code", "game_not_found"));
                else if (cmd.equals("join") && x.password != null && seat(x, u) < 0 && !x.password.equals(str(p, "password")))
                    c.send("err", o("code", "password_mismatch"));
                else join(c, x);
                break;
            }
            case "leave":
                leave(c);
                break;
            case "game_publish":
                if (t == null || t.password == null) return;
                t.password = null;
                all(t, "game_public", o());
                lobby(t);
                break;
            case "get_obs": {
                List<Object> l = new ArrayList<>();
                if (t != null) for (Conn w : t.watch) if (w.user != null && seat(t, w.user) < 0) l.add(user(w.user));
                c.send("obs_list", o("obs", l));
                break;
            }
            case "invite_to_game": {
                User a = users.get(num(p, "user_id"));
                if (t != null && a != null && a.conn == null) push(a, "type", "invite_to_game", "alert", u.name + " invites you to a table",
                        "server", name, "game_id", t.id, "password", t.password);
                if (t == null || a == null || a.conn == null) return;
                Map<String, Object> m = o("alert", u.name + ("ru".equals(a.conn.lang) ? " приглашает вас за стол" : " invites you to a table"),
                        "server", name, "game_id", t.id);
                if (t.password != null) m.put("password", t.password);
                a.conn.send("invite_to_game", m);
                break;
            }
            case "smile":
                if (t != null && seat(t, u) >= 0) all(t, "smile", o("p", seat(t, u), "id", num(p, "id"), "a", u.smile));
                break;
            case "player_sit": {
                int s = (int) num(p, "id");
                if (t == null || s < 0 || s >= t.seats.length) c.send("err", o("code", "wrong_params"));
                else if (seat(t, u) >= 0) c.send("err", o("code", "already_in_game"));
                else if (t.seats[s] != null) c.send("err", o("code", "game_full"));
                else if (u.points < t.bet * MIN_BUY) c.send("err", o("code", "not_enough_points"));
                else {
                    t.seats[s] = new Seat(u);
                    c.send("buyin_show", o());
                }
                break;
            }
            case "buyin": {
                int s = t == null ? -1 : seat(t, u);
                if (s < 0 || !t.seats[s].pending) return;
                if (u.points < t.bet * MIN_BUY) {
                    c.send("err", o("code", "not_enough_points"));
                    stand(t, s);
                    return;
                }
                long chips = Math.max(t.bet * MIN_BUY, Math.min(num(p, "chips"), Math.min(t.bet * MAX_BUY, u.points)));
                uu(u, "points", u.points -= chips);
                t.seats[s].stack = chips;
                t.seats[s].pending = false;
                c.send("buyin_hide", o());
                c.send("player_pos", o("p", s));
                all(t, "p", o("p", s, "user", user(u)));
                all(t, "chip", chip(t, s));
                lobby(t);
                if (!t.run && t.due == null && ready(t) >= 2) after(t, 2000, () -> deal(t));
                break;
            }
            case "surrender":
                if (t != null && seat(t, u) >= 0) stand(t, seat(t, u));
                if (t != null) tidy(t);
                break;
            case "f":
            case "ch":
            case "ca":
            case "cf":
            case "r":
                if (t != null && t.run && t.turn >= 0 && t.turn == seat(t, u)) act(t, t.turn, cmd, p.get("c") == null ? null : num(p, "c"));
                break;
            default:
                // commands with no answer: token, save_note, complaint, play_integrity, migrate_tokens, achieve_select …
        }
    }

    void login(Conn c, User u) {
        if (u.conn != null && u.conn != c) u.conn.close();
        if (c.user != null && c.user.conn == c) c.user.conn = null;
        c.user = u;
        u.conn = c;
        c.send("authorized", o("id", u.id));
        c.send("server", o("time", now()));
        Object[] kv = {"name", u.name, "coins", u.coins, "points", u.points, "score", u.score, "rid", "" + u.id, "news", u.news,
                "new_msg", unread(u, -1) > 0, "friends_count", friends(u), "dtp", u.dtp, "achc", owned(u.ach, ACHIEVES, 0).size(), "ach", longs(u.ach),
                "achsel", longs(u.achsel), "assets", longs(u.assets), "assel", longs(u.assel), "pw", 0, "achieve", u.achieve,
                "frame", u.frame, "smile", u.smile, "shirt", u.shirt, "wins", u.wins, "wins_s", u.winsS, "score_s", u.scoreS,
                "points_win", u.pointsWin, "points_win_s", u.pointsWinS, "avatar", u.avatar};
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) c.send("uu", o("k", kv[i], "v", kv[i + 1]));
        c.send("bets", bets());
        c.send("ad_nets", o("ids", Arrays.asList(o("id", "admob", "state", true), o("id", "unityads", "state", true))));
        List<Object> pl = new ArrayList<>();
        for (Table t : tables.values()) if (seat(t, u) >= 0 && !t.seats[seat(t, u)].pending) pl.add(Arrays.asList(t.id, seat(t, u)));
        c.send("games", o("pl", pl));
    }

    void gone(Conn c) {
        if (c.user != null && c.user.conn == c) c.user.conn = null;
        Table t = c.table;
        if (t == null) return;
        t.watch.remove(c);
        c.table = null;
        int s = seat(t, c.user);
        if (s >= 0 && t.run && !t.seats[s].pending) {
            t.seats[s].off = true;
            all(t, "p_off", o("p", s));
        } else if (s >= 0) {
            stand(t, s);
        }
        all(t, "obs", o("c", observers(t)));
        tidy(t);
    }

    boolean profiles(Conn c, String idToken) {
        Map<String, Object> m = o();
        for (User a : users.values()) if (a.idToken != null && a.idToken.equals(idToken)) m.put(a.token, profile(a));
        if (!m.isEmpty()) c.send("users_by_tokens", o("users", m));
        return !m.isEmpty();
    }

    Map<String, Object> profile(User a) {
        Map<String, Object> e = o("rid", "" + a.id, "name", a.name, "frame", a.frame.isEmpty() ? "frame_classic" : a.frame, "achieve", "no_achieve",
                "points", a.points, "coins", a.coins, "wins", a.wins, "dtp", a.dtp);
        if (a.avatar != null) e.put("avatar", a.avatar);
        if (a.dtdel != null) e.put("dtdel", a.dtdel);
        return e;
    }

    User byToken(String token) {
        for (User a : users.values()) if (a.token.equals(token)) return a;
        return null;
    }

    void uu(User u, String k, Object v) {
        if (u.conn != null) u.conn.send("uu", o("k", k, "v", v));
    }

    Map<String, Object> user(User a) {
        Map<String, Object> m = o("id", a.id, "name", a.name, "frame", a.frame, "achieve", a.achieve, "score", a.score, "pw", 0, "dtp", a.dtp);
        if (a.avatar != null) m.put("avatar", a.avatar);
        return m;
    }

    Map<String, Object> bets() {
        return o("v", longs(BETS), "min", MIN_BUY, "max", MAX_BUY);
    }

    static List<Object> offers(Object[][] x) {
        List<Object> l = new ArrayList<>();
        for (Object[] e : x) l.add(o("id", e[0], "price", e[1], "quantity", e[2]));
        return l;
    }

    // the catalog by kind; for a gift, only what the receiver lacks
    Map<String, Object> assets(User lacking) {
        Map<String, Object> m = o("smile", new ArrayList<>(), "shirt", new ArrayList<>(), "frame", new ArrayList<>());
        for (Object[] x : ASSETS)
            if (lacking == null || (lacking.assets[(Integer) x[2]] & (Integer) x[3]) == 0)
                list(m, (String) x[0]).add(o("id", x[1], "index", x[2], "mask", x[3], "price", x[4], "level", x[5],
                        "name", o("en", x[6], "ru", x[7]), "desc", o("en", x[6], "ru", x[7])));
        return m;
    }

    // ids of the catalog entries whose bits are set in masks; each entry holds its id, index and mask from position at on
    static List<Object> owned(long[] masks, Object[][] catalog, int at) {
        List<Object> l = new ArrayList<>();
        for (Object[] x : catalog) if ((masks[(Integer) x[at + 1]] & (Integer) x[at + 2]) != 0) l.add(x[at]);
        return l;
    }

    // gives an achievement once, and tells its owner
    void achieve(User u, String id) {
        for (Object[] x : ACHIEVES) {
            if (!x[0].equals(id) || (u.ach[(Integer) x[1]] & (Integer) x[2]) != 0) continue;
            u.ach[(Integer) x[1]] |= (Integer) x[2];
            uu(u, "ach", longs(u.ach));
            uu(u, "achc", owned(u.ach, ACHIEVES, 0).size());
            if (u.conn != null) u.conn.send("give_achieve", o("id", id, "name", o("en", x[3], "ru", x[4])));
        }
    }

    static Object[] asset(String id) {
        for (Object[] x : ASSETS) if (x[1].equals(id)) return x;
        return null;
    }

    int friends(User u) {
        return (int) u.rel.values().stream().filter(k -> !k.equals("IGNORE")).count();
    }

    // a push message (its data, all strings) to the device of a player who is away; false when it has no push token
    boolean push(User a, Object... kv) {
        if (a.conn != null || a.push == null) return false;
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], String.valueOf(kv[i + 1]));
        pushes.computeIfAbsent(a.id, k -> new ArrayList<>()).add(m);
        return true;
    }

    // sets a's view of b (null drops it) and tells a
    void relate(User a, User b, String kind) {
        if (kind == null) a.rel.remove(b.id);
        else a.rel.put(b.id, kind);
        if (a.conn == null) return;
        if (kind == null || kind.equals("IGNORE")) a.conn.send("fl_delete", o("id", b.id));
        else a.conn.send("fl_update", o("user", user(b), "kind", kind, "new", kind.equals("INVITE")));
        uu(a, "friends_count", friends(a));
    }

    // b's row in a's friend list, marked new for an invite or unread messages
    void fl(User a, long b) {
        String k = a.rel.get(b);
        if (a.conn != null && k != null && !k.equals("IGNORE"))
            a.conn.send("fl_update", o("user", user(users.get(b)), "kind", k, "new", k.equals("INVITE") || unread(a, b) > 0));
    }

    int unread(User u, long from) {
        int n = 0;
        for (Msg m : msgs) if (m.to == u.id && !m.read && !m.deleted && (from < 0 || m.from == from)) n++;
        return n;
    }

    Map<String, Object> msg(Msg m) {
        Map<String, Object> e = o("id", m.id, "from", m.from, "to", m.to, "msg", m.deleted ? "" : m.text, "kind", m.deleted ? null : m.kind,
                "dtc", m.dtc);
        if (m.payload != null) e.put("payload", m.payload);
        User f = users.get(m.from);
        if (f.avatar != null) e.put("avatar", f.avatar);
        return e;
    }

    void deliver(Msg m) {
        for (long id : new long[]{m.from, m.to}) {
            User a = users.get(id);
            if (a.conn != null) a.conn.send("user_msg", msg(m));
            if (m.from == m.to) break;
        }
    }

    void leaders(Conn c, String cmd, Map<String, Object> p) {
        boolean season = cmd.startsWith("s_"), points = "points_win".equals(str(p, "type"));
        List<User> l = new ArrayList<>(users.values());
        l.sort((a, b) -> Long.compare(metric(b, season, points), metric(a, season, points)));
        int from;
        String kind;
        if (cmd.endsWith("top")) {
            kind = "top";
            from = 1;
        } else if (cmd.endsWith("user")) {
            kind = "user";
            from = Math.max(1, l.indexOf(users.get(num(p, "user_id"))) + 1 - 10);
        } else if (cmd.endsWith("up")) {
            kind = "up";
            from = (int) Math.max(1, num(p, "place") - 20);
        } else {
            kind = "down";
            from = (int) num(p, "place") + 1;
        }
        int to = kind.equals("up") ? (int) num(p, "place") - 1 : from + 19;
        List<Object> rows = new ArrayList<>();
        for (int i = from; i <= Math.min(to, l.size()); i++) {
            User a = l.get(i - 1);
            Map<String, Object> r = user(a);
            r.remove("id");
            r.putAll(o("user_id", a.id, "count", metric(a, season, points), "place", i));
            rows.add(r);
        }
        c.send("lb", o("type", str(p, "type"), "kind", kind, "rows", rows));
    }

    // one section per board: the holders of this medal by count, then the asking player's own row last
    void hall(Conn c, String kind) {
        int m = Arrays.asList("gold", "silver", "bronze").indexOf(kind);
        Map<String, Object> desc = o(), items = o();
        for (int b = 0; b < 2; b++) {
            final int k = b;
            List<User> l = new ArrayList<>(users.values());
            l.sort((x, y) -> Long.compare(y.medals[k][m], x.medals[k][m]));
            List<Object> rows = new ArrayList<>();
            for (User a : l) if (a.medals[k][m] > 0 && rows.size() < 20) rows.add(medal(a, l.indexOf(a) + 1, a.medals[k][m]));
            rows.add(medal(c.user, l.indexOf(c.user) + 1, c.user.medals[k][m]));
            String key = b == 0 ? "score" : "points_win";
            desc.put(key, b == 0 ? o("en", "Rating", "ru", "Рейтинг") : o("en", "Wons", "ru", "Выигрыши"));
            items.put(key, rows);
        }
        c.send("hall", o("type", kind, "desc", desc, "items", items));
    }

    Map<String, Object> medal(User a, int place, long count) {
        Map<String, Object> u = user(a);
        u.put("count", count);
        return o("place", place, "user", u);
    }

    // closes the season: places 1-3 of each season board win a medal, and the season counts start again
    public synchronized void endSeason() {
        for (int b = 0; b < 2; b++) {
            boolean points = b == 1;
            List<User> l = new ArrayList<>(users.values());
            l.sort((x, y) -> Long.compare(metric(y, true, points), metric(x, true, points)));
            for (int i = 0; i < 3 && i < l.size() && metric(l.get(i), true, points) > 0; i++) l.get(i).medals[b][i]++;
        }
        for (User a : users.values()) {
            a.scoreS = a.winsS = a.pointsWinS = 0;
            for (String k : new String[]{"score_s", "wins_s", "points_win_s"}) uu(a, k, 0L);
        }
    }

    // another player known to the server, with the given score and winnings in this season and all time
    public synchronized long addPlayer(String name, String idToken, long score, long pointsWin) {
        User a = new User();
        a.id = ++ids;
        a.token = Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong());
        a.idToken = idToken;
        a.name = name;
        a.score = a.scoreS = score;
        a.pointsWin = a.pointsWinS = pointsWin;
        users.put(a.id, a);
        return a.id;
    }

    static long metric(User a, boolean season, boolean points) {
        return points ? (season ? a.pointsWinS : a.pointsWin) : (season ? a.scoreS : a.score);
    }

    // ---- tables ----

    int seat(Table t, User u) {
        for (int i = 0; u != null && i < t.seats.length; i++) if (t.seats[i] != null && t.seats[i].u == u) return i;
        return -1;
    }

    int ready(Table t) {
        int n = 0;
        for (Seat s : t.seats) if (s != null && !s.pending && !s.off && s.stack > 0) n++;
        return n;
    }

    int observers(Table t) {
        int n = 0;
        for (Conn w : t.watch) if (seat(t, w.user) < 0) n++;
        return n;
    }

    Map<String, Object> row(Table t) {
        int cp = 0;
        for (Seat s : t.seats) if (s != null && !s.pending) cp++;
        return o("id", t.id, "name", t.name, "bet", t.bet, "t", t.type, "l", t.limits, "p", t.seats.length, "pc", 0, "cp", cp,
                "o", observers(t), "fast", t.fast, "pr", t.password != null);
    }

    // a lookup filter: each list given must hold the table's value; min/max bound the least buy-in
    boolean match(Map<String, Object> f, Table t) {
        Map<String, Object> r = row(t);
        Object[] keys = {"pr", r.get("pr"), "type", t.type, "limits", t.limits, "fast", t.fast, "table", t.size, "full",
                r.get("cp").equals(r.get("p"))};
        for (int i = 0; i < keys.length; i += 2) {
            String v = String.valueOf(keys[i + 1]);
            if (f.get(keys[i]) instanceof List && list(f, (String) keys[i]).stream().noneMatch(x -> String.valueOf(x).equals(v))) return false;
        }
        return (f.get("min") == null || t.bet * MIN_BUY >= num(f, "min")) && (f.get("max") == null || t.bet * MIN_BUY <= num(f, "max"));
    }

    void lobby(Table t) {
        for (Conn c : conns) {
            if (c.lookup == null) continue;
            if (tables.get(t.id) == t && match(c.lookup, t)) c.send("g", row(t));
            else c.send("gd", o("id", t.id));
        }
    }

    void all(Table t, String cmd, Map<String, Object> p) {
        for (Conn c : t.watch) c.send(cmd, p);
    }

    Conn conn(Table t, int s) {
        Conn c = t.seats[s] == null ? null : t.seats[s].u.conn;
        return c != null && c.table == t ? c : null;
    }

    void join(Conn c, Table t) {
        if (c.table != null && c.table != t) leave(c);
        c.table = t;
        t.watch.add(c);
        int mine = seat(t, c.user);
        if (mine >= 0 && t.seats[mine].off) {
            t.seats[mine].off = false;
            all(t, "p_on", o("p", mine));
        }
        Map<String, Object> g = o("id", t.id, "position", mine >= 0 && !t.seats[mine].pending ? mine : -1, "timeout", t.fast ? 10000 : 20000,
                "type", t.type, "limits", t.limits, "bet", t.bet, "fast", t.fast, "players", t.seats.length);
        if (t.password != null) g.put("password", t.password);
        c.send("game", g);
        List<Map<String, Object>> chips = new ArrayList<>();
        List<Object> hands = new ArrayList<>();
        Map<String, Object> mode = o();
        for (int i = 0; i < t.seats.length; i++) {
            if (t.seats[i] == null || t.seats[i].pending) continue;
            c.send("p", o("p", i, "user", user(t.seats[i].u)));
            chips.add(chip(t, i));
            if (t.run && t.cards[i] != null) {
                hands.add(o("p", i, "cards", cards(t, i, i == mine)));
                mode.put("" + i, !t.in[i] ? 3 : t.turn == i ? 2 : 1);
            }
        }
        if (t.run) {
            List<Object> board = new ArrayList<>(t.board);
            c.send("restore", o("chip", chips, "hand", hands, "bank", o("c", t.pot), "d", o("p", t.dealer), "table", o("slots", board), "mode", mode));
            if (t.turn >= 0 && t.turn == mine) raise(t, mine);
        } else {
            for (Map<String, Object> x : chips) c.send("chip", x);
        }
        all(t, "obs", o("c", observers(t)));
        lobby(t);
    }

    void leave(Conn c) {
        Table t = c.table;
        if (t == null) return;
        t.watch.remove(c);
        c.table = null;
        if (seat(t, c.user) >= 0) stand(t, seat(t, c.user));
        all(t, "obs", o("c", observers(t)));
        tidy(t);
    }

    // takes a player off a seat: folds a hand in play, gives the stack back as points
    void stand(Table t, int s) {
        Seat st = t.seats[s];
        t.seats[s] = null;
        if (st.pending) {
            if (st.u.conn != null) st.u.conn.send("buyin_hide", o());
            return;
        }
        uu(st.u, "points", st.u.points += st.stack);
        all(t, "p", o("p", s, "user", null));
        if (t.run && t.in[s]) {
            t.in[s] = false;
            all(t, "clh", o("p", s));
            if (t.turn == s || count(t.in) == 1) next(t, s);
        }
        lobby(t);
    }

    void tidy(Table t) {
        boolean empty = t.watch.isEmpty();
        for (Seat s : t.seats) empty &= s == null;
        if (!empty) {
            lobby(t);
            return;
        }
        if (t.due != null) t.due.cancel(false);
        t.step++;
        tables.remove(t.id);
        lobby(t);
    }

    // runs r on the timer after ms, unless the table moved on or was removed meanwhile
    void after(Table t, long ms, Runnable r) {
        if (t.due != null) t.due.cancel(false);
        int k = ++t.step;
        t.due = timer.schedule(() -> {
            synchronized (this) {
                if (t.step != k || tables.get(t.id) != t) return;
                t.due = null;
                r.run();
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    static int count(boolean[] b) {
        int n = 0;
        for (boolean x : b) if (x) n++;
        return n;
    }

    Map<String, Object> chip(Table t, int s) {
        return o("p", s, "c", t.run && t.in[s] ? t.front[s] : 0, "b", t.seats[s].stack);
    }

    List<Object> cards(Table t, int s, boolean open) {
        List<Object> l = new ArrayList<>();
        for (int x : t.cards[s]) l.add(open ? x : -1);
        return l;
    }

    // next seat after from still in the hand
    int nextIn(Table t, int from) {
        for (int i = 1; i <= t.seats.length; i++) {
            int s = Math.floorMod(from + i, t.seats.length);
            if (t.in[s]) return s;
        }
        return -1;
    }

    // next seat after from that still has to act in this betting round
    int nextActor(Table t, int from) {
        for (int i = 1; i <= t.seats.length; i++) {
            int s = Math.floorMod(from + i, t.seats.length);
            if (t.in[s] && !t.allin[s] && (!t.acted[s] || t.front[s] < t.max)) return s;
        }
        return -1;
    }

    void deal(Table t) {
        for (int i = 0; i < t.seats.length; i++)
            if (t.seats[i] != null && !t.seats[i].pending && (t.seats[i].off || t.seats[i].stack == 0)) stand(t, i);
        if (ready(t) < 2) {
            tidy(t);
            return;
        }
        int n = t.seats.length, holes = t.type == OMAHA ? 4 : 2;
        t.run = true;
        t.street = 0;
        t.pot = 0;
        t.board.clear();
        t.in = new boolean[n];
        t.allin = new boolean[n];
        t.acted = new boolean[n];
        t.paid = new long[n];
        t.front = new long[n];
        t.cards = new int[n][];
        t.deck.clear();
        for (int i = 0; i < 52; i++) t.deck.add(i);
        Collections.shuffle(t.deck, rnd);
        for (int i = 0; i < n; i++) {
            if (t.seats[i] == null || t.seats[i].pending) continue;
            t.in[i] = true;
            t.cards[i] = new int[holes];
            for (int k = 0; k < holes; k++) t.cards[i][k] = t.deck.remove(0);
        }
        t.dealer = nextIn(t, t.dealer);
        all(t, "game_reset", o());
        all(t, "d", o("p", t.dealer));
        for (int i = 0; i < n; i++) if (t.in[i]) all(t, "chip", chip(t, i));
        int sb = count(t.in) == 2 ? t.dealer : nextIn(t, t.dealer), bb = nextIn(t, sb);
        put(t, sb, t.bet / 2);
        put(t, bb, t.bet);
        all(t, "mode", o("" + sb, 8, "" + bb, 8));
        t.max = Math.max(t.front[sb], t.front[bb]);
        t.minRaise = t.bet;
        List<Object> items = new ArrayList<>();
        for (int k = 0; k < holes; k++)
            for (int i = 0, s = sb; i < count(t.in); i++, s = nextIn(t, s)) items.add(Arrays.asList(s, -1));
        all(t, "order", o("items", items));
        for (int i = 0; i < n; i++) if (t.in[i] && conn(t, i) != null) conn(t, i).send("hand", o("p", i, "cards", cards(t, i, true)));
        int first = nextActor(t, bb);
        if (first >= 0) prompt(t, first);
        else after(t, 1000, () -> street(t));
    }

    void put(Table t, int s, long amount) {
        long a = Math.min(amount, t.seats[s].stack);
        t.seats[s].stack -= a;
        t.front[s] += a;
        t.paid[s] += a;
        if (t.seats[s].stack == 0) t.allin[s] = true;
        all(t, "chip", chip(t, s));
    }

    void prompt(Table t, int s) {
        t.turn = s;
        all(t, "mode", o("" + s, 2));
        raise(t, s);
        after(t, t.fast ? 10000 : 20000, () -> act(t, s, "cf", null));
    }

    // least and greatest raise-to amounts of seat s
    long[] range(Table t, int s) {
        long all = t.front[s] + t.seats[s].stack, pot = t.pot + Arrays.stream(t.front).sum() + t.max - t.front[s];
        long min = t.max + (t.limits == LIMIT ? (t.street < 2 ? t.bet : 2 * t.bet) : t.minRaise);
        long max = t.limits == LIMIT ? min : t.limits == POT ? t.max + pot : all;
        min = Math.min(min, all);
        return new long[]{min, Math.min(Math.max(max, min), all), pot};
    }

    void raise(Table t, int s) {
        Conn c = conn(t, s);
        if (c == null) return;
        long[] r = range(t, s);
        Map<String, Object> b = o();
        if (t.limits != LIMIT)
            for (Object[] x : new Object[][]{{"1/2", t.max + r[2] / 2}, {"Pot", t.max + r[2]}, {"All-in", r[1]}})
                if ((Long) x[1] >= r[0] && (Long) x[1] <= r[1] && !b.containsValue(x[1])) b.put((String) x[0], x[1]);
        c.send("rs", o("min", r[0], "max", r[1], "bet", t.max == 0, "b", b));
    }

    void act(Table t, int s, String cmd, Long to) {
        long call = t.max - t.front[s];
        if (cmd.equals("cf")) cmd = call == 0 ? "ch" : "f";
        if (cmd.equals("ca") && call == 0) cmd = "ch";
        if (cmd.equals("ch") && call > 0) {
            if (conn(t, s) != null) conn(t, s).send("mode", o("" + s, 2));
            return;
        }
        int code;
        if (cmd.equals("f")) {
            t.in[s] = false;
            all(t, "clh", o("p", s));
            code = 3;
        } else if (cmd.equals("ch")) {
            code = 4;
        } else {
            long[] r = range(t, s);
            long target = cmd.equals("r") ? Math.max(r[0], Math.min(to == null ? r[0] : to, r[1])) : 0;
            if (target <= t.max) {
                put(t, s, call);
                code = t.allin[s] ? 7 : 5;
            } else {
                code = t.max == 0 ? 13 : 6;
                t.minRaise = Math.max(t.minRaise, target - t.max);
                t.max = target;
                put(t, s, target - t.front[s]);
                Arrays.fill(t.acted, false);
                if (t.allin[s]) code = 7;
            }
        }
        t.acted[s] = true;
        t.turn = -1;
        all(t, "mode", o("" + s, code));
        next(t, s);
    }

    void next(Table t, int from) {
        t.turn = -1;
        if (count(t.in) == 1) {
            after(t, 800, () -> {
                collect(t);
                long[] won = new long[t.seats.length];
                won[nextIn(t, -1)] = t.pot;
                win(t, won, new int[t.seats.length][]);
            });
            return;
        }
        int s = nextActor(t, from);
        if (s >= 0) prompt(t, s);
        else after(t, 800, () -> street(t));
    }

    void collect(Table t) {
        all(t, "deal", o());
        t.pot += Arrays.stream(t.front).sum();
        Arrays.fill(t.front, 0);
        Arrays.fill(t.acted, false);
        t.max = 0;
        t.minRaise = t.bet;
    }

    void street(Table t) {
        collect(t);
        if (t.street == 3) {
            showdown(t);
            return;
        }
        t.street++;
        for (int k = t.street == 1 ? 3 : 1; k > 0; k--) {
            t.board.add(t.deck.remove(0));
            all(t, "t", o("slot", t.board.size() - 1, "card", t.board.get(t.board.size() - 1)));
        }
        Map<String, Object> mode = o();
        for (int i = 0; i < t.seats.length; i++) {
            if (!t.in[i]) continue;
            if (!t.allin[i]) mode.put("" + i, 1);
            int[] best = best(t, i);
            if (conn(t, i) != null) conn(t, i).send("combo", o("c", split(best)[0], "k", split(best)[1]));
        }
        int actors = 0;
        for (int i = 0; i < t.seats.length; i++) if (t.in[i] && !t.allin[i]) actors++;
        if (actors < 2) {
            after(t, 1500, () -> street(t));
            return;
        }
        all(t, "mode", mode);
        prompt(t, nextActor(t, t.dealer));
    }

    void showdown(Table t) {
        int n = t.seats.length;
        int[][] best = new int[n][];
        for (int i = 0; i < n; i++) {
            if (!t.in[i]) continue;
            all(t, "hand", o("p", i, "cards", cards(t, i, true)));
            best[i] = best(t, i);
        }
        long[] won = new long[n];
        long prev = 0;
        for (long level : Arrays.stream(t.paid).filter(x -> x > 0).distinct().sorted().toArray()) {
            long slice = 0, top = -1;
            for (long x : t.paid) slice += Math.min(x, level) - Math.min(x, prev);
            List<Integer> w = new ArrayList<>();
            for (int k = 0; k < 2 && w.isEmpty(); k++)
                for (int i = nextIn(t, t.dealer), j = 0; j < count(t.in); j++, i = nextIn(t, i)) {
                    if (k == 0 && t.paid[i] < level) continue;
                    long sc = score(best[i]);
                    if (sc > top) {
                        top = sc;
                        w.clear();
                    }
                    if (sc == top) w.add(i);
                }
            for (int i = 0; i < w.size(); i++) won[w.get(i)] += slice / w.size() + (i == 0 ? slice % w.size() : 0);
            prev = level;
        }
        win(t, won, best);
    }

    void win(Table t, long[] won, int[][] best) {
        List<Object> w = new ArrayList<>();
        for (int i = 0; i < won.length; i++) {
            if (won[i] == 0) continue;
            Map<String, Object> e = o("p", i, "c", won[i]);
            if (best[i] != null) {
                List<Object>[] cs = split(best[i]);
                e.putAll(o("combo", cs[0], "k", cs[1], "t", score(best[i]) >> 20));
            }
            w.add(e);
            t.seats[i].stack += won[i];
            User u = t.seats[i].u;
            achieve(u, "achieve_2");
            Object[] kv = {"wins", ++u.wins, "wins_s", ++u.winsS, "score", ++u.score, "score_s", ++u.scoreS,
                    "points_win", u.pointsWin += won[i], "points_win_s", u.pointsWinS += won[i]};
            for (int k = 0; k < kv.length; k += 2) uu(u, (String) kv[k], kv[k + 1]);
        }
        all(t, "win", o("i", 1500, "w", w));
        t.run = false;
        t.turn = -1;
        after(t, 3000 + 1500L * w.size(), () -> deal(t));
    }

    // ---- hands: card = rank * 4 + suit, rank 0 is a two, 12 an ace ----

    int[] best(Table t, int s) {
        int[] pool = new int[t.cards[s].length + t.board.size()];
        int nh = t.cards[s].length;
        for (int i = 0; i < pool.length; i++) pool[i] = i < nh ? t.cards[s][i] : t.board.get(i - nh);
        int[] best = null;
        for (int m = 0; m < 1 << pool.length; m++) {
            if (Integer.bitCount(m) != 5 || (t.type == OMAHA && Integer.bitCount(m & ((1 << nh) - 1)) != 2)) continue;
            int[] h = new int[5];
            for (int i = 0, k = 0; i < pool.length; i++) if ((m >> i & 1) != 0) h[k++] = pool[i];
            if (best == null || score(h) > score(best)) best = h;
        }
        return best;
    }

    // category (1 high card … 10 royal flush) << 20, then the ranks that break ties
    static long score(int[] h) {
        int[] cnt = new int[13];
        boolean flush = true;
        for (int c : h) {
            cnt[c / 4]++;
            flush &= c % 4 == h[0] % 4;
        }
        int st = -1;
        for (int hi = 12; hi >= 3 && st < 0; hi--) {
            boolean ok = true;
            for (int k = 0; k < 5; k++) ok &= cnt[(hi - k + 13) % 13] == 1;
            if (ok) st = hi;
        }
        List<Integer> rs = new ArrayList<>();
        for (int r = 12; r >= 0; r--) if (cnt[r] > 0) rs.add(r);
        rs.sort((a, b) -> cnt[b] != cnt[a] ? cnt[b] - cnt[a] : b - a);
        int c0 = cnt[rs.get(0)], c1 = rs.size() > 1 ? cnt[rs.get(1)] : 0;
        int cat = st >= 0 && flush ? (st == 12 ? 10 : 9) : c0 == 4 ? 8 : c0 == 3 && c1 == 2 ? 7 : flush ? 6 : st >= 0 ? 5
                : c0 == 3 ? 4 : c0 == 2 && c1 == 2 ? 3 : c0 == 2 ? 2 : 1;
        long tb = 0;
        for (int i = 0; i < 5; i++) tb = tb << 4 | (st >= 0 && (cat == 5 || cat >= 9) ? (i == 0 ? st : 0) : i < rs.size() ? rs.get(i) : 0);
        return (long) cat << 20 | tb;
    }

    // the cards that make the combination, and the kickers
    @SuppressWarnings("unchecked")
    static List<Object>[] split(int[] h) {
        List<Object>[] r = new List[]{new ArrayList<>(), new ArrayList<>()};
        if (h == null) return r;
        int cat = (int) (score(h) >> 20), hi = 0;
        int[] cnt = new int[13];
        for (int c : h) {
            cnt[c / 4]++;
            hi = Math.max(hi, c / 4);
        }
        for (int c : h) r[cat == 5 || cat == 6 || cat >= 9 || (cat > 1 ? cnt[c / 4] >= 2 : c / 4 == hi) ? 0 : 1].add(c);
        return r;
    }

    // ---- JSON ----

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Map<String, Object> m, String k) {
        return m.get(k) == null ? null : String.valueOf(m.get(k));
    }

    static long num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : v instanceof String && ((String) v).matches("-?\\d+") ? Long.parseLong((String) v) : -1;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String k) {
        return m.get(k) instanceof List ? (List<Object>) m.get(k) : new ArrayList<>();
    }

    static List<Object> longs(long[] a) {
        List<Object> l = new ArrayList<>();
        for (long x : a) l.add(x);
        return l;
    }

    static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    static String now() {
        return time(System.currentTimeMillis());
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(ms));
    }

    static String utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            for (Object x : (List<?>) v) {
                if (b.charAt(b.length() - 1) != '[') b.append(',');
                write(b, x);
            }
            b.append(']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }

    static Object parse(String s) {
        int[] i = {0};
        return value(s, i);
    }

    static void space(String s, int[] i) {
        while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++;
    }

    static Object value(String s, int[] i) {
        space(s, i);
        char c = s.charAt(i[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            i[0]++;
            space(s, i);
            if (s.charAt(i[0]) == (c == '{' ? '}' : ']')) {
                i[0]++;
            } else {
                do {
                    if (c == '{') {
                        String k = (String) value(s, i);
                        space(s, i);
                        i[0]++;
                        m.put(k, value(s, i));
                    } else {
                        l.add(value(s, i));
                    }
                    space(s, i);
                } while (s.charAt(i[0]++) == ',');
            }
            return c == '{' ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (char ch; (ch = s.charAt(++i[0])) != '"'; ) {
                if (ch == '\\') {
                    ch = s.charAt(++i[0]);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(i[0] + 1, i[0] + 5), 16);
                        i[0] += 4;
                    } else if ("bfnrt".indexOf(ch) >= 0) {
                        ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                    }
                }
                b.append(ch);
            }
            i[0]++;
            return b.toString();
        }
        int st = i[0];
        while (i[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(i[0])) < 0) i[0]++;
        String t = s.substring(st, i[0]);
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        if (t.equals("null")) return null;
        return t.matches("-?\\d+") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
    }
}

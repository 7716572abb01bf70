// Stands in for the server-list host: servers.json naming the stand-in game server, captcha and avatar images, and the help, news, terms and share pages.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Serves HTTP on a loopback port picked when start runs: a servers.json list pointing at the game
 * object's port, English and Russian text pages, a blank server image, captcha digits drawn as
 * PNG, and image blobs the game object holds, decoded from base64. Any other path, or an unknown
 * captcha or blob key, gets a 404. start must run before getUrl or base, since both read the bound
 * port. start sets the game object's web address and stop clears it.
 */
public class ServerListStandIn {
    static final String[][] PAGES = {{"help", "Rules", "Правила", "Texas hold'em and Omaha: two or four cards in hand, five on the table; the best five win.",
            "Техасский холдем и омаха: две или четыре карты в руке, пять на столе; побеждают лучшие пять."},
            {"news", "News", "Новости", "No news yet.", "Новостей пока нет."},
            {"tos", "Terms of use", "Пользовательское соглашение", "Play fair and be polite.", "Играйте честно и будьте вежливы."},
            {"index", "Card tables", "Карточные столы", "Join the tables.", "Присоединяйтесь к столам."}};
    // digits 0-9 as 3x5 pixels, rows from the top, three bits each
    static final int[] DIGITS = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf};
    // other games listed under "More games": name, Android package; none unless a test adds them before the list is read
    public static final List<String[]> GAMES = new ArrayList<>();
    final GameServerStandIn game;
    HttpServer http;

    public ServerListStandIn(GameServerStandIn game) {
        this.game = game;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
        game.web = base();
    }

    public void stop() {
        game.web = null;
        http.stop(0);
    }

    // the address of servers.json, for the setting that points the app here
    public String getUrl() {
        return base() + "/servers.json";
    }

    String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), key = path.replaceAll(".*/|\\.png$", "");
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        if (path.equals("/servers.json")) {
            type = "application/json";
            Map<String, Object> list = GameServerStandIn.o("user", GameServerStandIn.o(game.name, GameServerStandIn.o("host", "127.0.0.1",
                    "port", game.getPort(), "weight", 1, "name", GameServerStandIn.o("en", "Local", "ru", "Локальный"),
                    "image", GameServerStandIn.o("en", base() + "/img/server.png", "ru", base() + "/img/server.png"))),
                    "help", urls("help"), "tos", urls("tos"), "news", urls("news"), "share", urls("index"), "reconnect_interval", 20000,
                    "achieves_count", GameServerStandIn.ACHIEVES.length), apps = GameServerStandIn.o();
            for (String[] g : GAMES) apps.put("g" + apps.size(), GameServerStandIn.o("sort", apps.size() + 1, "name", GameServerStandIn.o("en", g[0]),
                    "app", GameServerStandIn.o("android", g[1]), "icon", GameServerStandIn.o("android", base() + "/img/server.png")));
            if (!apps.isEmpty()) list.put("games", GameServerStandIn.o("status_android", true, "shuffle_android", apps.size(), "apps", apps));
            body = GameServerStandIn.json(list).getBytes(StandardCharsets.UTF_8);
        } else if (path.matches("/(en|ru)/(help|news|tos|index)\\.html")) {
            for (String[] p : PAGES) {
                if (!key.equals(p[0] + ".html")) continue;
                int l = path.startsWith("/ru/") ? 1 : 0;
                String more = p[0].equals("help") ? (l == 0 ? "<h2 id=\"premium\">Premium</h2><p>Days of premium are bought with coins in the premium shop.</p>" : "<h2 id=\"premium\">Премиум</h2><p>Дни премиума покупаются за монеты в магазине премиума.</p>") : "";
                body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + p[1 + l] + "</title></head><body><h1>" + p[1 + l]
                        + "</h1><p>" + p[3 + l] + "</p>" + more + "</body></html>").getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.equals("/img/server.png")) {
            body = png("");
        } else if (path.startsWith("/captcha/") && game.captcha(key) != null) {
            body = png(game.captcha(key));
        } else if (path.startsWith("/img/") && game.blob(key) != null) {
            body = Base64.getMimeDecoder().decode(game.blob(key));
        }
        if (body != null && (path.startsWith("/img/") || path.startsWith("/captcha/"))) type = body.length > 0 && body[0] == (byte) 0xff ? "image/jpeg" : "image/png";
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) x.getResponseBody().write(body);
        x.close();
    }

    Map<String, Object> urls(String page) {
        return GameServerStandIn.o("android", GameServerStandIn.o("en", base() + "/en/" + page + ".html", "ru", base() + "/ru/" + page + ".html"));
    }

    // the digits drawn dark on light, eight pixels a dot
    static byte[] png(String digits) throws IOException {
        BufferedImage img = new BufferedImage(Math.max(1, digits.length()) * 32 + 8, 56, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, 0xeeeeee);
        for (int d = 0; d < digits.length(); d++)
            for (int bit = 0; bit < 15; bit++)
                if ((DIGITS[digits.charAt(d) - '0'] >> (14 - bit) & 1) != 0)
                    for (int y = 0; y < 8; y++)
                        for (int x = 0; x < 8; x++) img.setRGB(8 + d * 32 + bit % 3 * 8 + x, 8 + bit / 3 * 8 + y, 0x333333);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

package com.pelmelin.poker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import standin.GameServerStandIn;

/** Another player on the stand-in game server, speaking the wire protocol over its own socket. */
final class Peer {
    final Socket socket;
    final Writer out;
    final BlockingQueue<String> in = new LinkedBlockingQueue<>();

    /** Connects and registers a new player under this name. */
    Peer(GameServerStandIn server, String name) throws Exception {
        socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String ln; (ln = r.readLine()) != null; ) if (!ln.isEmpty()) in.add(ln);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("c", new JSONObject().put("l", "en"));
        await("confirmed");
        send("get_captcha", new JSONObject());
        String url = await("captcha").optString("url");
        String key = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
        send("google_register", new JSONObject().put("name", name).put("captcha", server.captcha(key)).put("id_token", "peer-" + name));
        await("authorized");
    }

    void send(String cmd, JSONObject p) throws Exception {
        out.write(cmd + p + "\n");
        out.flush();
    }

    /** The parameters of the next message of this name; the ones before it are passed over. */
    JSONObject await(String cmd) throws Exception {
        for (String ln; (ln = in.poll(5, TimeUnit.SECONDS)) != null; ) {
            int i = ln.indexOf('{');
            if ((i < 0 ? ln : ln.substring(0, i)).equals(cmd)) return i < 0 ? new JSONObject() : new JSONObject(ln.substring(i));
        }
        throw new AssertionError("no " + cmd);
    }

    /** Opens a table (a password makes it private) and sits at it as an observer; its id. */
    long create(long bet, int table, int limits, int type, boolean fast, String password) throws Exception {
        JSONObject p = new JSONObject().put("bet", bet).put("table", table).put("limits", limits).put("type", type).put("fast", fast);
        send("create", password == null ? p : p.put("password", password));
        return await("game").getLong("id");
    }

    void close() throws Exception {
        socket.close();
    }
}

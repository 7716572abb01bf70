package com.pelmelin.poker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import standin.GameServerStandIn;

/** Another player on the stand-in game server, speaking the wire protocol over its own socket. */
final class Peer {
    final Socket socket;
    final Writer out;
    final LinkedBlockingQueue<String> in = new LinkedBlockingQueue<>();
    long id;

    /** Connects, signs in with a new Google account and registers under this name. */
    Peer(GameServerStandIn server, String name) throws Exception {
        socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                // Blank lines are skipped. The reader stops silently at end of stream or on any
                // socket error.
                for (String l; (l = r.readLine()) != null; ) if (!l.isEmpty()) in.add(l);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a peer left open does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        send("c", "{\"pl\":\"android\",\"l\":\"en\"}");
        await("confirmed");
        send("google_auth", "{\"id_token\":\"" + name + "\"}");
        await("google_need_registration");
        send("get_captcha", (String) null);
        String url = await("captcha").optString("url");
        // The captcha's key is the URL part between the last '/' and the last '.', e.g.
        // ".../abc.png" gives "abc".
        String code = server.captcha(url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.')));
        send("google_register", new JSONObject().put("name", name).put("captcha", code).put("id_token", name));
        // The sign-in token is the first key of the "users" object.
        send("auth", new JSONObject().put("token", await("users_by_tokens").getJSONObject("users").keys().next()));
        id = await("authorized").getLong("id");
    }

    void send(String cmd, JSONObject p) throws Exception {
        send(cmd, p.toString());
    }

    void send(String cmd, String json) throws Exception {
        // A command is its name followed directly by its JSON and a newline, e.g.
        // c{"pl":"android"}; with null JSON the bare name is sent.
        out.write(cmd + (json == null ? "" : json) + "\n");
        out.flush();
    }

    JSONObject await(String cmd) throws Exception {
        return await(cmd, "");
    }

    /** The next message of this name whose line holds part (others before it are dropped); fails after 5 s. */
    JSONObject await(String cmd, String part) throws Exception {
        // Each poll waits up to 5 s for the next line; lines of other commands are consumed and
        // lost.
        for (String l; (l = in.poll(5, TimeUnit.SECONDS)) != null; ) {
            int i = l.indexOf('{');
            // The name is everything before the first '{'; a message with no body parses as {}.
            if ((i < 0 ? l : l.substring(0, i)).equals(cmd) && l.contains(part)) return new JSONObject(i < 0 ? "{}" : l.substring(i));
        }
        throw new AssertionError("no " + cmd + " with " + part);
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

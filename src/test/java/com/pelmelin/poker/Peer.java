package com.pelmelin.poker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** A second player: a raw JSON-lines client of the stand-in game server that registers and signs in. */
final class Peer {
    final Socket socket;
    final Writer out;
    final LinkedBlockingQueue<String> in = new LinkedBlockingQueue<>();
    long id;

    Peer(GameRun run, String name) throws Exception {
        socket = new Socket("127.0.0.1", run.server.getPort());
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) if (!l.isEmpty()) in.add(l);
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        send("c", "{\"pl\":\"android\",\"l\":\"en\"}");
        await("confirmed");
        send("google_auth", "{\"id_token\":\"" + name + "\"}");
        await("google_need_registration");
        send("get_captcha", null);
        String url = await("captcha").optString("url");
        String code = run.server.captcha(url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.')));
        send("google_register", new JSONObject().put("name", name).put("captcha", code).put("id_token", name).toString());
        id = await("authorized").getLong("id");
    }

    void send(String cmd, String json) throws Exception {
        out.write(cmd + (json == null ? "" : json) + "\n");
        out.flush();
    }

    JSONObject await(String cmd) throws Exception {
        return await(cmd, "");
    }

    /** The next message of this name whose line holds part (others before it are dropped); fails after 5 s. */
    JSONObject await(String cmd, String part) throws Exception {
        for (String l; (l = in.poll(5, TimeUnit.SECONDS)) != null; ) {
            int i = l.indexOf('{');
            if ((i < 0 ? l : l.substring(0, i)).equals(cmd) && l.contains(part)) return new JSONObject(i < 0 ? "{}" : l.substring(i));
        }
        throw new AssertionError("no " + cmd + " with " + part);
    }

    void close() throws Exception {
        socket.close();
    }
}

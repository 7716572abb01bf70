package app.net;

import org.json.JSONObject;

/**
 * Receives one server command and its params object (may be null).
 */
public interface MessageHandler {

    /**
     * params may be null, so implementations must check it before reading.
     */
    void handle(String cmd, JSONObject params);
}

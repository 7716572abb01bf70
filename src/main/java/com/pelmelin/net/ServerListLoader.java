/*
 * Loads the client's server list and related links as JSON over HTTP, then picks a game server and
 * starts the connection. Loading tries three source URLs in turn, then falls back to a cached or
 * built-in configuration. startLoad or reloadServers sends the first request. Each HTTP callback
 * either parses the response into a ClientConfig, caches it in preferences and calls
 * connectToServer, or moves to the next source through loadNextSource. connectToServer chooses a
 * host by name, by the stored rejoin address or by a weighted random draw, writes it into the
 * app's connection and saves it. When more than one server exists it also turns on a server picker
 * on the current screen.
 */
package com.pelmelin.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.TimeUtils;

import com.pelmelin.MainGame;
import app.net.AppInfo;

import java.util.LinkedHashMap;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is its own HTTP listener, so every request it sends reports back here, and the
 * fields below carry one request chain's state between callbacks.
 */
public class ServerListLoader implements Net.HttpResponseListener {

    MainGame app;
    JSONObject config;
    /**
     * Replaced with a new object on each parseConfig, so code that kept the old reference goes on
     * seeing the old server map.
     */
    public ClientConfig servers;

    String responseText;
    Preferences prefs;

    /**
     * The first of three sources tried in this order by loadNextSource; the constructor can
     * replace it with a value stored under "url".
     */
    String primaryUrl = "https://static.cardgame.example/poker/servers.json";
    String secondaryUrl = "https://s3-eu-west-1.amazonaws.com/cardgame-servers/public/servers.json";
    String tertiaryUrl = "https://storage.yandexcloud.net/cardgame-servers/servers.json";
    /**
     * The source whose request is in flight; loadNextSource compares it against the three URLs to
     * pick the next one, and failure log entries report it.
     */
    String currentUrl;
    /**
     * The preferences key that holds the cached response text; saveServersCache records it under
     * "last" so the next constructor reads the same key.
     */
    String storageKey;
    /**
     * Used when every remote source has failed: either the last cached response or the built-in
     * single-server configuration.
     */
    JSONObject defaultConfig;

    /**
     * True from the first request until a chain ends in success or in the fallback config;
     * reloadServers does nothing while it is set.
     */
    boolean retryPending = false;
    boolean loadedFromRemote = false;
    /**
     * Allows one extra pass over all three sources after the tertiary one fails, before falling
     * back to defaultConfig.
     */
    boolean firstAttempt = true;

    Net.HttpRequest request;

    public String currentServerName = "";
    /**
     * The shuffle value from the cached config, read once at construction; stays -1 when nothing
     * valid was cached.
     */
    long configShuffle = -1;
    public long gameShuffle = -1;

    public String controller = "";
    public String rstga = "";
    public String card = "";
    public String rstgam = "";
    public String atlas = "";
    public String pelmelin = "";

    /**
     * Must be constructed once the application listener is the MainGame, since the cast below
     * fails otherwise.
     */
    public ServerListLoader() {
        app = (MainGame)Gdx.app.getApplicationListener();
        prefs = Gdx.app.getPreferences("SERVERS_POKER");
        primaryUrl = prefs.getString("url", primaryUrl);
        storageKey = prefs.getString("last", "servers");

        servers = new ClientConfig();
        //read from local
        try {
            // When nothing is cached or the cached text is not valid JSON, parsing throws and the
            // catch below builds a built-in config instead.
            defaultConfig = new JSONObject(prefs.getString(storageKey));
            configShuffle = defaultConfig.optLong("shuffle_android", -1);
        } catch (JSONException e) {
            defaultConfig = null;
            try {
                // The built-in config has the same shape parseConfig reads: servers under "user",
                // each with host, port, weight and per-locale name and image, plus android links
                // for help, tos, news and share. Because it has no "games" section, parsing it
                // gives work false and no apps.
                defaultConfig = new JSONObject();
                JSONObject usersObject = new JSONObject();
                JSONObject u1Object = new JSONObject();
                u1Object.put("port", 10771);
                u1Object.put("host", "default.cardgame.example");
                u1Object.put("weight", 1.0);
                JSONObject nameObject = new JSONObject();
                nameObject.put("en", "Topaz");
                nameObject.put("ru", "Топаз");
                u1Object.put("name", nameObject);
                JSONObject imageObject = new JSONObject();
                imageObject.put("en", "http://static.cardgame.example/poker/public/serverimages/s_u3en.png?2");
                imageObject.put("ru", "http://static.cardgame.example/poker/public/serverimages/s_u3ru.png?2");
                u1Object.put("image", imageObject);
                usersObject.put("u1", u1Object);
                defaultConfig.put("user", usersObject);
                JSONObject helpObject = new JSONObject();
                JSONObject helpAndroidObject = new JSONObject();
                helpAndroidObject.put("en", "http://static.cardgame.example/poker/public/android/en/help.html");
                helpAndroidObject.put("ru", "http://static.cardgame.example/poker/public/android/ru/help.html");
                helpObject.put("android", helpAndroidObject);
                defaultConfig.put("help", helpObject);
                JSONObject tosObject = new JSONObject();
                JSONObject tosAndroidObject = new JSONObject();
                tosAndroidObject.put("en", "http://static.cardgame.example/poker/public/android/en/tos.html");
                tosAndroidObject.put("ru", "http://static.cardgame.example/poker/public/android/ru/tos.html");
                tosObject.put("android", tosAndroidObject);
                defaultConfig.put("tos", tosObject);
                JSONObject newsObject = new JSONObject();
                JSONObject newsAndroidObject = new JSONObject();
                newsAndroidObject.put("en", "http://static.cardgame.example/poker/public/android/en/news.html");
                newsAndroidObject.put("ru", "http://static.cardgame.example/poker/public/android/ru/news.html");
                newsObject.put("android", newsAndroidObject);
                defaultConfig.put("news", newsObject);
                JSONObject shareObject = new JSONObject();
                JSONObject shareAndroidObject = new JSONObject();
                shareAndroidObject.put("en", "http://www.cardgame.example/android/en/index.html");
                shareAndroidObject.put("ru", "http://www.cardgame.example/android/ru/index.html");
                shareObject.put("android", shareAndroidObject);
                defaultConfig.put("share", shareObject);

            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Picks the server to use and starts the connection. A name of "rejoin" reuses the last saved
     * host and port, another name is looked up in the parsed sessions, and null draws a server at
     * random. The common tail then saves the choice and sets up the picker. Each fallback path
     * calls this method again with null, and the outer call's tail then runs a second time,
     * rewriting the same saved values.
     */
    public void connectToServer(String name, boolean isLive) {
        if (name != null) {
            if (name.equals("rejoin")) {
                app.getConnection().host = prefs.getString("lastHost", "");
                app.getConnection().port = prefs.getInteger("lastPort", 0);
                // The rejoin address is added to the dialogs before checking it, and added again
                // once the connection is made.
                app.getDialogs().addItem(app.getConnection().host, app.getConnection().port);

                if (!app.getConnection().host.isEmpty() && app.getConnection().port != 0) {
                    boolean ok = false;
                    // The loop does not stop at a match, so if several entries share the host and
                    // port, the last one in map order becomes currentServerName.
                    for (String key : servers.sessions.keySet()) {
                        if (app.getConnection().host.equals(servers.sessions.get(key).host) && app.getConnection().port == servers.sessions.get(key).port) {
                            currentServerName = key;
                            ok = true;
                        }
                    }
                    if (ok) {
                        app.getConnection().connect();
                        app.getAppController().getPreferences().putString("lastServName", currentServerName);
                        app.getAppController().getPreferences().flush();
                        prefs.putString("lastHost", app.getConnection().host);
                        prefs.putInteger("lastPort", app.getConnection().port);
                        prefs.flush();
                        app.getDialogs().addItem(app.getConnection().host, app.getConnection().port);
                    } else {
                        app.getAppController().getPreferences().putLong("currentGame", -1);
                        app.getAppController().getPreferences().putInteger("currentPosition", -1);
                        app.getAppController().getPreferences().flush();
                        if (app.pendingAction == 4) {
                            app.pendingAction = -1;
                        }

                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (app.getScreen().equals(app.gameScreen)) {
                                        // Sending BACK to the overlay stage is how the game screen
                                        // is left here; the exception guard keeps a failing screen
                                        // check from ending the posted runnable with an uncaught
                                        // error.
                                        app.overlayStage.keyDown(Input.Keys.BACK);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        connectToServer(null, false);
                    }
                } else {
                    app.getAppController().getPreferences().putLong("currentGame", -1);
                    app.getAppController().getPreferences().putInteger("currentPosition", -1);
                    app.getAppController().getPreferences().flush();
                    if (app.pendingAction == 4) {
                        app.pendingAction = -1;
                    }

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (app.getScreen().equals(app.gameScreen)) {
                                    app.overlayStage.keyDown(Input.Keys.BACK);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    connectToServer(null, false);
                }
            } else {
                // When not live, a mismatch between the loaded config's itemLimit and the cached
                // shuffle value drops the stored game and picks a random server, ignoring the
                // requested name.
                if (servers.itemLimit != configShuffle && !isLive) {
                    app.getAppController().getPreferences().putLong("currentGame", -1);
                    app.getAppController().getPreferences().putInteger("currentPosition", -1);
                    app.getAppController().getPreferences().flush();
                    connectToServer(null, false);
                } else {
                    if (servers.sessions.containsKey(name)) {
                        currentServerName = name;
                        // Only put here; the flush happens in the common tail, because
                        // currentServerName is now non-empty.
                        app.getAppController().getPreferences().putString("lastServName", currentServerName);
                        app.getConnection().host = servers.sessions.get(name).host;
                        app.getConnection().port = servers.sessions.get(name).port;
                        app.getConnection().connect();
                    } else {
                        if (!isLive) {
                            // An unknown name outside a live session falls back first to a host
                            // saved under "myHost", with port 10771 when no port is stored, and
                            // otherwise to a random pick.
                            if (prefs.getString("myHost").isEmpty()) {
                                connectToServer(null, false);
                            } else {
                                app.getConnection().host = prefs.getString("myHost");
                                app.getConnection().port = prefs.getInteger("myPort", 10771);
                                app.getConnection().connect();
                            }
                        } else {
                            // In a live session an unknown name shows an error toast and
                            // reconnects to whatever host and port the connection already holds.
                            app.pendingAction = -1;
                            app.getDialogs().showToast(app.getLocalizer().translate("Error system"), false);
                            app.getConnection().connect();
                        }
                    }
                }
            }
        } else {
            // pick a server at random, weighted by each server's scale
            int numOfElements = servers.sessions.size();
            if (numOfElements > 0) {
                Set<String> sessions_keys = servers.sessions.keySet();
                float[] elements = new float[numOfElements];
                int k = 0;
                float sumAll = 0;
                // Builds running totals of each server's scale in map iteration order, so each
                // slot holds the upper edge of that server's share.
                for (String key : sessions_keys) {
                    sumAll += servers.sessions.get(key).scale;
                    elements[k] = sumAll;
                    k++;
                }
                // Divides the totals so the last slot becomes 1. Example: scales 1 and 3 give
                // totals 1 and 4, which become 0.25 and 1.0. If every scale is 0 the slots stay 0
                // and the search below leaves num at 0, so the first server is chosen.
                if (sumAll != 0) {
                    for (int i = 0; i < numOfElements; i++) {
                        elements[i] = elements[i]/sumAll;
                    }
                }

                // A value in [0, 1) falls in the first slot when it is at most elements[0];
                // otherwise the loop finds the slot whose range (previous edge, edge] contains it.
                // Example: 0.6 against 0.25 and 1.0 selects index 1.
                float rand = new Random().nextFloat();
                int num = 0;
                if (rand > elements[num]) {
                    for (int i = 1; i < numOfElements; i++) {
                        if ((rand > elements[i-1]) && (rand <= elements[i])) {
                            num = i;
                        }
                    }
                }
                k = 0;
                // Iterates the same key set again, so index num maps to the same key the totals
                // were built from.
                for (String key : servers.sessions.keySet()) {
                    if (k == num) {
                        currentServerName = key;
                        app.getConnection().host = servers.sessions.get(key).host;
                        app.getConnection().port = servers.sessions.get(key).port;
                    }
                    k++;
                }
            }
            app.getConnection().connect();
        }

        if (!currentServerName.isEmpty()) {
            app.getAppController().getPreferences().putString("lastServName", currentServerName);
            app.getAppController().getPreferences().flush();
        }
        // The chosen address is always saved, whatever branch ran, so a later "rejoin" call reads
        // it back from lastHost and lastPort.
        prefs.putString("lastHost", app.getConnection().host);
        prefs.putInteger("lastPort", app.getConnection().port);
        prefs.flush();
        app.getDialogs().addItem(app.getConnection().host, app.getConnection().port);

        // The picker and the server background are only set up when there is more than one server
        // to choose from; connectOnStart records which case applied.
        if (servers.sessions.size() > 1) {
            BackgroundLoader avatarLoader = new BackgroundLoader(app);
            if (!currentServerName.isEmpty()) {
                // The localized description is both loaded as an image and kept in
                // serverBackgroundUrl.
                avatarLoader.loadImage(servers.sessions.get(currentServerName).getLocalizedDescription(app.getLocalizer().getLanguage()));
                app.serverBackgroundUrl = servers.sessions.get(currentServerName).getLocalizedDescription(app.getLocalizer().getLanguage());
            }
            // The UI changes run on the render thread. clearListeners comes before addListener so
            // repeated calls leave exactly one click handler on the arrow. Only the screen shown
            // at run time is changed.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
            if (app.getScreen().equals(app.gameListScreen)) {
                app.gameListScreen.openedGamesLabel.arrowIcon.setVisible(true);
                app.gameListScreen.openedGamesLabel.arrowIcon.clearListeners();
                app.gameListScreen.openedGamesLabel.arrowIcon.addListener(new ClickListener() {
                   @Override
                   public void clicked(InputEvent event, float x, float y) {
                       app.getDialogs().updatePlayerList(servers.sessions, app.gameListScreen.openedGamesLabel.arrowIcon);
                   }
               });
            } else if (app.getScreen().equals(app.serverListScreen)) {
                app.serverListScreen.privatePanel.arrowIcon.setVisible(true);
                app.serverListScreen.privatePanel.arrowIcon.clearListeners();
                app.serverListScreen.privatePanel.arrowIcon.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        app.getDialogs().updatePlayerList(servers.sessions, app.serverListScreen.privatePanel.arrowIcon);
                    }
                });
            } else if (app.getScreen().equals(app.gameCreateScreen)) {
                app.gameCreateScreen.createButton.arrowIcon.setVisible(true);
                app.gameCreateScreen.createButton.arrowIcon.clearListeners();
                app.gameCreateScreen.createButton.arrowIcon.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        app.getDialogs().updatePlayerList(servers.sessions, app.gameCreateScreen.createButton.arrowIcon);
                    }
                });
            }
                }
            });
            app.connectOnStart = true;
        } else {
            app.connectOnStart = false;
        }
    }

    /**
     * Builds a GET request for the given source and sends it with this object as the listener, so
     * the response arrives in handleHttpResponse, failed or cancelled.
     */
    void sendRequest(String url) {
        request = new Net.HttpRequest(Net.HttpMethods.GET);
        // Appending the current time in milliseconds makes each request URL distinct, so a
        // response cached for an earlier URL is not reused.
        request.setUrl(url + "?" + TimeUtils.millis());
        request.setContent(null);
        // The timeout is in milliseconds, 10 seconds here.
        request.setTimeOut(10000);
        Gdx.net.sendHttpRequest(request, this);
    }

    /**
     * Advances the chain primary, secondary, tertiary. After the tertiary source fails it restarts
     * once from primary while firstAttempt is set, so a chain can make up to six requests. After
     * that it falls back to defaultConfig and clears retryPending.
     */
    void loadNextSource() {
        if (currentUrl.equals(primaryUrl)) {
            currentUrl = secondaryUrl;
            sendRequest(currentUrl);
        } else if (currentUrl.equals(secondaryUrl)) {
            currentUrl = tertiaryUrl;
            sendRequest(currentUrl);
        } else if (firstAttempt) {
            firstAttempt = false;
            currentUrl = primaryUrl;
            sendRequest(currentUrl);
        } else {
            // The config field must be set before parseConfig runs, because parseConfig reads the
            // field rather than its argument.
            config = defaultConfig;
            parseConfig(config);
            // loadedFromRemote becomes false, which marks that the servers came from the cache or
            // the built-in config.
            connectToServer(app.serverName, false);
            retryPending = false;
            loadedFromRemote = false;
        }
    }

    /**
     * Turns the config field into a new ClientConfig. The field must already hold the config to
     * parse, which every caller here arranges. The LinkedHashMaps keep the JSON key order, and
     * connectToServer's weighted draw and index lookup depend on that order. After this it updates
     * the achievement total.
     */
    void parseConfig(JSONObject configFile) {
        LinkedHashMap<String, ServerConfig> sessions = new LinkedHashMap<String, ServerConfig>();
        LinkedHashMap<Integer, AppInfo> apps = new LinkedHashMap<Integer, AppInfo>();
        LinkedHashMap<String, String> help = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> tos = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> news = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> share = new LinkedHashMap<String, String>();

        JSONObject userObject = config.optJSONObject("user");
        JSONArray userNames = userObject.names();
        for (int i = 0; i < userObject.length(); i++) {
            // Each key under "user" becomes a session name. Image URLs are read under the locales
            // listed in the name object, so an image locale that has no name is never read.
            JSONObject sessionSection = userObject.optJSONObject(userNames.optString(i));
            JSONObject nameObj = sessionSection.optJSONObject("name");
            JSONObject imageObj = sessionSection.optJSONObject("image");
            JSONArray imgLocale = nameObj.names();
            LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
            LinkedHashMap<String, String> images = new LinkedHashMap<String, String>();
            for (int k = 0; k < imgLocale.length(); k++) {
                names.put(imgLocale.optString(k), nameObj.optString(imgLocale.optString(k)));
                images.put(imgLocale.optString(k), imageObj.optString(imgLocale.optString(k)));
            }
            ServerConfig server = new ServerConfig(names,
                    images,
                    sessionSection.optString("host"),
                    sessionSection.optInt("port"),
                    (float) sessionSection.optDouble("weight"));
            sessions.put(userNames.optString(i), server);
        }

        boolean work = false;
        try {
            // The "games" section is optional. Without it, work stays false and apps stays empty.
            if (config.has("games")) {
                JSONObject gamesObject = config.optJSONObject("games");
                if (gamesObject.has("status_android")) {
                    work = gamesObject.optBoolean("status_android");
                }
                try {
                    // Stored in the public gameShuffle field rather than in ClientConfig; a
                    // missing key gives optInt's default of 0.
                    gameShuffle = gamesObject.optInt("shuffle_android");
                    JSONObject appsObject = gamesObject.optJSONObject("apps");
                    JSONArray appsNames = appsObject.names();
                    if (appsNames != null) {
                        for (int l = 0; l < appsObject.length(); l++) {
                            JSONObject appsSessionSection = appsObject.optJSONObject(appsNames.optString(l));
                            JSONObject appsNameObj = appsSessionSection.optJSONObject("name");
                            JSONArray appsImgLocale = appsNameObj.names();
                            LinkedHashMap<String, String> appsNames2 = new LinkedHashMap<String, String>();
                            for (int m = 0; m < appsImgLocale.length(); m++) {
                                appsNames2.put(appsImgLocale.optString(m), appsNameObj.optString(appsImgLocale.optString(m)));
                            }
                            String link = "";
                            // The android link is optional and stays empty when absent.
                            if (appsSessionSection.optJSONObject("app").has("android")) {
                                link = appsSessionSection.optJSONObject("app").optString("android");
                            }
                            AppInfo info = new AppInfo(appsSessionSection.optInt("sort"),
                                    link,
                                    appsNames2,
                                    appsSessionSection.optJSONObject("icon").optString("android"));
                            // Apps are keyed by their sort value, so two apps with the same sort
                            // keep only the later one, in the earlier one's position.
                            apps.put(info.getSort(), info);
                        }
                    }
                } catch(Exception r) {
                    // a malformed app list stops reading the remaining apps
                }
            }
        } catch (Exception e3) {
            // An error in the games section outside the app list marks work as false.
            work = false;
        }

        // Help, tos, news and share each read their android sub-object and copy every locale key
        // into its map.
        JSONObject helpObject = config.optJSONObject("help").optJSONObject("android");
        JSONArray helpLocale = helpObject.names();
        for (int i = 0; i < helpLocale.length(); i++) {
            help.put(helpLocale.optString(i), helpObject.optString(helpLocale.optString(i)));
        }

        JSONObject tosObject = config.optJSONObject("tos").optJSONObject("android");
        JSONArray tosLocale = tosObject.names();
        for (int i = 0; i < tosLocale.length(); i++) {
            tos.put(tosLocale.optString(i), tosObject.optString(tosLocale.optString(i)));
        }

        JSONObject newsObject = config.optJSONObject("news").optJSONObject("android");
        JSONArray newsLocale = newsObject.names();
        for (int i = 0; i < newsLocale.length(); i++) {
            news.put(newsLocale.optString(i), newsObject.optString(newsLocale.optString(i)));
        }

        JSONObject shareObject = config.optJSONObject("share").optJSONObject("android");
        JSONArray shareLocale = shareObject.names();
        for (int i = 0; i < shareLocale.length(); i++) {
            share.put(shareLocale.optString(i), shareObject.optString(shareLocale.optString(i)));
        }

        // Both sizes are 0 when their keys are absent.
        int avatarSize = 0;
        if (config.has("avatar_size")) {
            avatarSize = config.optInt("avatar_size");
        } else {
            avatarSize = 0;
        }

        int chatImgSize = 0;
        if (config.has("chat_img_size")) {
            chatImgSize = config.optInt("chat_img_size");
        } else {
            chatImgSize = 0;
        }

        // Both values use optInt, so a missing key gives 0.
        int shuffle = config.optInt("shuffle_android");
        int reconnectInterval = config.optInt("reconnect_interval");

        servers = new ClientConfig(
                sessions,
                apps,
                work,
                help,
                tos,
                news,
                share,
                avatarSize,
                shuffle,
                chatImgSize,
                reconnectInterval
        );

        // Stores the achievement total on the connection and in preferences, then refreshes the
        // "count/total" label on whichever of the menu or achievements screen is showing.
        if (config.has("achieves_count")) {
            app.getConnection().achievementTotal = config.optInt("achieves_count");
            app.getAppController().getPreferences().putInteger("numOfAchs", app.getConnection().achievementTotal);
            app.getAppController().getPreferences().flush();

            if (app.getScreen().equals(app.menuScreen)) {
                app.menuScreen.achievementsLabel.setText(app.getConnection().achievementCount + "/" + app.getConnection().achievementTotal);
                app.menuScreen.achievementsLabel.setVisible(true);
            }
            if (app.getScreen().equals(app.achievementsScreen)) {
                app.achievementsScreen.progressLabel.setText(app.getConnection().achievementCount + "/" + app.getConnection().achievementTotal);
            }
        }
    }

    /**
     * Starts a new chain from the primary source unless one is already pending. Unlike startLoad,
     * it resets firstAttempt so the extra second pass is available again. With no connection it
     * only shows a message and sends no request.
     */
    public void reloadServers() {
        if (!retryPending) {
            if (app.getDialogs().isConnected()) {
                currentUrl = primaryUrl;
                sendRequest(currentUrl);
                retryPending = true;
                firstAttempt = true;
            } else { //no internet connection
                app.getDialogs().showMessage(app.getLocalizer().translate("Unable to connect"), null, false, false, "");
            }
        }
    }

    /**
     * Saves the raw response under storageKey and records that key, so the next constructor loads
     * this config as its fallback.
     */
    void saveServersCache() {
        prefs.putString(storageKey, responseText);
        prefs.putString("last", storageKey);
        prefs.flush();
    }

    /**
     * Starts the first chain from the primary source; firstAttempt keeps whatever value the last
     * chain left it with.
     */
    public void startLoad() {
        if (app.getDialogs().isConnected()) {
            currentUrl = primaryUrl;
            sendRequest(currentUrl);
            retryPending = true;
        } else {//no internet connection
            app.getDialogs().showMessage(app.getLocalizer().translate("Unable to connect"), null, false, false, "");
        }
    }

    @Override
    public void handleHttpResponse(Net.HttpResponse httpResponse) {
        int code = httpResponse.getStatus().getStatusCode();
        // Any 2xx status is taken as success. Parsing comes before caching, so the cache is
        // written only after parseConfig returns. Connecting comes after parsing, so
        // connectToServer sees the new servers.
        if (code >= 200 && code < 300) {
            try {
                responseText = httpResponse.getResultAsString();
                config = new JSONObject(responseText);
                parseConfig(config);
                saveServersCache();
                connectToServer(app.serverName, false);
                retryPending = false;
                loadedFromRemote = true;
            } catch (JSONException e) {
                // Text that is not valid JSON is logged with its source and body, and the next
                // source is tried.
                LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
                info.put("status", "failed to create json");
                info.put("by url", currentUrl);
                info.put("res", responseText);
                app.getDialogs().logEvent("FAILED_TO_LOAD_FILE", info);
                app.logger.info("failed to create json " + responseText + " " + e.getMessage());
                loadNextSource();
            }
        } else {
            // Any non-2xx status is logged with its source and moves on to the next source.
            LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
            info.put("status code", "not 200: " + code);
            info.put("by url", currentUrl);
            app.getDialogs().logEvent("FAILED_TO_LOAD_FILE", info);
            app.logger.info("status code " + code);
            loadNextSource();
        }
    }

    @Override
    public void failed(Throwable throwable) {
        // Moves to the next source only while a connection is reported. Otherwise the chain stops
        // here and retryPending keeps its current value.
        if (app.getDialogs().isConnected()) {
            LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
            info.put("status", "failed");
            info.put("by url", currentUrl);
            info.put("error", throwable.getMessage());
            app.getDialogs().logEvent("FAILED_TO_LOAD_FILE", info);
            app.logger.info("failed " + throwable.getMessage());
            loadNextSource();
        }
    }

    /**
     * A cancelled request changes no state and tries no other source.
     */
    @Override
    public void cancelled() {
    }
}

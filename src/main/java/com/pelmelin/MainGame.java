/*
 * Runs the whole client as a libGDX Game. It holds every screen, the server connection and a block
 * of MessageHandler objects, and each handler turns one server message into changes to connection
 * fields, saved preferences and whatever screen is showing. The constructor stores the platform
 * host and any pending action. create() sizes the display and shows the splash screen, pause()
 * schedules the connection to close, and resume() reconnects. pushScreen and goBack keep a
 * ten-slot back stack. Reward animations share one Timer and are spaced out by the rewardQueueSize
 * counter. Most handlers and helpers read connection, appController and localizer directly, so
 * those must be set before server messages arrive.
 */
package com.pelmelin;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Logger;
import com.pelmelin.net.BackgroundLoader;
import com.pelmelin.net.JsonIpServerConnector;
import com.pelmelin.net.PokerServerConnector;
import com.pelmelin.net.ServerConfig;
import com.pelmelin.net.ServerListLoader;
import com.pelmelin.uicontrollers.AssetsController;
import com.pelmelin.uiscreens.MainMenuScreen;
import com.pelmelin.uiscreens.NewsAndRulesScreen;
import com.pelmelin.utils.RSTUserGroup;

import app.screens.AchievementsScreen;
import app.screens.AssetsScreen;
import app.screens.GiftScreen2;
import app.screens.ChatScreen;
import app.screens.FreeCreditsScreen;
import app.screens.FriendsScreen;
import app.screens.GiftScreen;
import app.screens.LeaderboardScreen;
import app.screens.MoreGamesScreen;
import app.screens.PremiumShopScreen;
import app.screens.FriendSearchScreen;
import app.screens.GiftCollectionScreen;
import app.screens.LeaderboardScreen2;
import app.screens.SettingsScreen;
import app.screens.ShareScreen;
import app.screens.ShopScreen;
import app.screens.SplashScreen;
import app.screens.StartScreen;
import app.screens.UsersScreen;

import app.ui.AvatarCache;
import app.ui.AvatarLoader;
import app.ui.FontSet;
import app.ui.GameHost;
import app.ui.Localization;
import app.ui.TagStore;
import app.ui.TextHolder;

import app.ui2.ConfirmCallback;
import app.ui2.PromoDialog;
import app.ui2.ReconnectOverlay;
import app.ui2.StageScreen;

import app.table.CreateGameScreen;
import app.table.FilterScreen;
import app.table.GameLobbyScreen;
import app.table.LobbyScreen;
import app.table.TableScreen;

import app.net.MessageHandler;
import app.model.UserInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainGame extends Game {

    /**
     * Static so dispose() can cancel it. Each pause() creates a new one whose task closes the
     * connection after a delay; resume() cancels it if the app returns first.
     */
    static Timer pauseTimer;
    /**
     * Several handlers clear this screen's timer before acting, and errorHandler navigates to it
     * when credits run out, so it must exist before any error message arrives.
     */
    public FreeCreditsScreen pointsShopScreen;
    /**
     * Created again on every time message; its task moves connection.serverTime forward one second
     * each second, so the string stays close to server time between messages.
     */
    Timer timeTimer;
    //shops
    public ShopScreen coinsShopScreen;
    public PremiumShopScreen premiumScreen;
    //
    public FilterScreen betScreen;
    public FriendsScreen friendsScreen;
    public ChatScreen chatScreen;
    public GiftScreen2 balanceScreen;
    public FriendSearchScreen profileScreen;
    public LeaderboardScreen2 leadersScreen;
    public LeaderboardScreen secondaryScreen;
    public AchievementsScreen achievementsScreen;
    public TableScreen gameScreen;
    public SettingsScreen optionsScreen;
    public UsersScreen usersScreen;
    public AssetsScreen assetsScreen;
    public GiftScreen giftScreen;
    public GiftCollectionScreen rewardScreen;
    public MoreGamesScreen moreGamesScreen;
    /**
     * Back stack with exactly ten slots, filled from index 0 by pushScreen. Slots at stackSize and
     * above are null; goBack and pushScreen clear all ten when they rebuild the stack.
     */
    public Screen[] screenStack;
    public int stackSize;
    /**
     * authorizedHandler checks only that this is non-null before running a pending action. When it
     * is null, the action is skipped but still reset.
     */
    public Screen enterScreen;
    public Screen previousScreen;
    public Stage overlayStage;
    public Stage topStage;
    public Drawable backgroundDrawable;
    /**
     * Set through setConnection. Nearly every handler dereferences it without a null check; only
     * pause, resume, dispose and serverSelectHandler guard against null.
     */
    PokerServerConnector connection;
    public ServerListLoader networkClient;
    public TextureAtlas textureAtlas;
    /**
     * centerX, centerY, orbitStep, orbitRadius and orbitDelay configure orbitAction. They are read
     * each time an orbit step runs, not when the action is built, so setting them for a new reward
     * also changes an orbit already in motion.
     */
    float centerX;
    float centerY;
    float orbitStep;
    /**
     * When true on the captcha, options or chat screen, pause() waits 90 seconds before closing
     * the connection; the pause timer task sets it back to false.
     */
    public boolean backgroundWait;
    float orbitRadius;
    /**
     * Forces the 90-second pause delay on any screen.
     */
    public boolean extendedPause;
    float orbitDelay;
    FontSet skin;
    public ReconnectOverlay layoutListener;
    /**
     * achieveIcon, glowCw, glowCcw and achieveGroup hold the reward animation now showing. Each
     * new reward removes all four from their stages before building new ones, so only one reward
     * is ever on screen.
     */
    Image achieveIcon;
    Localization localizer;
    Image glowCw;
    SoundManager soundPlayer;
    Image glowCcw;
    AvatarCache avatarCache;
    Group achieveGroup;
    AvatarCache frameCache;
    AvatarLoader avatarLoader;
    AvatarLoader frameLoader;
    /**
     * Auth tokens sent in get_users_by_tokens. usersHandler replaces this with the key names of
     * the returned users object, and loadUsersByTokens seeds it with the current token when it is
     * null.
     */
    public JSONArray pendingTokens;
    /**
     * Null means the users for pendingTokens are not loaded; loadUsersByTokens sends a request
     * only in that state.
     */
    public JSONObject usersJson;
    public JSONObject achievementsJson;
    AssetsController assetsController;
    public String roomId;
    TagStore userStatusCache;
    /**
     * For user ids in this set, profileHandler shows the default avatar and an empty name.
     */
    public HashSet<Long> defaultAvatarIds;
    public SplashScreen loadingScreen;
    public PromoDialog noticeBanner;
    public StartScreen captchaScreen;
    private boolean unityAdsEnabled;
    public StageScreen aboutScreen;
    private boolean adMobEnabled;
    public MainMenuScreen menuScreen;
    public NewsAndRulesScreen newsScreen;
    public ShareScreen shareScreen;
    public GameLobbyScreen serverListScreen;
    public LobbyScreen gameListScreen;
    public CreateGameScreen gameCreateScreen;
    /**
     * Taken from the "server" key of the launch JSON in the constructor, when present.
     */
    public String serverName = null;
    public boolean connectOnStart = false;
    public boolean profileReady = false;
    public boolean rulesShown = false;
    /**
     * Action to run after the first authorization: -1 is none, and 1 to 4 open friends, open a
     * chat, join a table or rejoin a table. authorizedHandler resets it to -1 after acting, so it
     * runs at most once.
     */
    public int pendingAction = -1;
    public boolean multiplayerMode = false;
    /**
     * Empty means no server background is loaded. serverSelectHandler fills it and resume()
     * reloads the image from it.
     */
    public String serverBackgroundUrl = "";
    /**
     * Set by pause() and cleared by resume(). The pause timer task checks it again, so a resume
     * that comes just before the timer fires keeps the connection open.
     */
    public boolean paused = false;
    /**
     * When true, resume() does not reconnect a closed connection.
     */
    public boolean noReconnect = false;
    /**
     * When true, pause() uses the longest delay before closing the connection.
     */
    public boolean deletionPending = false;
    /**
     * Token stored by requestDeleteNotice for the account-deletion dialog. Confirming sends it
     * once and cancelling discards it; an empty value means there is nothing to send.
     */
    String deleteToken = "";
    /**
     * 31 ascending chip values. splitChips walks them from index 30 down to 0, and the same index
     * selects appController.chipDrawables in createChipStack. Values above the int range carry the
     * l suffix so they compile as long literals.
     */
    public long[] denominations = {1, 2, 5, 10, 25, 50, 100, 500, 2500, 5000, 10000
            , 50000, 100000, 500000, 1000000, 2500000, 5000000, 10000000, 50000000, 100000000, 500000000, 1000000000,
            2500000000l, 5000000000l, 10000000000l, 50000000000l, 100000000000l, 500000000000l, 1000000000000l,
            2500000000000l, 5000000000000l};

    /**
     * param and bool are joined with localizer fields to form the key string in signHandler; field
     * is set through reflection in create().
     */
    public String param = "";
    public String sound = "";
    public String field = "";
    public String stage = "";
    /**
     * Answers a "key" challenge. It XORs appController.rstgame + appController.game with the
     * Base64-decoded concatenation of param, bool and three localizer fields, MD5-hashes the
     * challenge followed by that result, Base64-encodes the digest and sends it back as "hash" in
     * a "sign" message.
     */
    public MessageHandler signHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            String signCode = json.optString("key");

            String gameKey = xorWithKey(appController.rstgame + appController.game, param + bool + localizer.lang
                    + localizer.control + localizer.settings);

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // The challenge comes first and the XOR result second; swapping them changes the
                // digest.
                byte[] keyBytes = (signCode + gameKey).getBytes();
                byte[] signed = md.digest(keyBytes);

                String reponse = Base64Coder.encodeLines(signed);
                // The 16-byte MD5 digest encodes to one 24-character line, and encodeLines puts a
                // line separator after it. Dropping the final character strips a one-character
                // separator so it is not sent.
                reponse = reponse.substring(0, reponse.length() - 1);
                JSONObject payload = new JSONObject();
                try {
                    payload.put("hash", reponse);
                    connection.send("sign", payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

        }
    };
    public String bool = "";
    /**
     * Does nothing; registering it for a message makes that message a deliberate no-op, as
     * ignoreHandler does.
     */
    public MessageHandler noopHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {

        }
    };
    /**
     * Runs when the server confirms the client. It marks the connection CONFIRMED, blocks until
     * queued assets finish loading, then either asks the host to show login (no saved token) or
     * authorizes with the saved token.
     */
    public MessageHandler confirmedHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {

            connection.userStatus = JsonIpServerConnector.USER_STATUS.CONFIRMED;
            profileReady = true;
            // finishLoading blocks the calling thread until every asset queued in the AssetManager
            // has loaded, so later screens can use them at once.
            assetManager.finishLoading();

            if (connection.authToken == null || connection.authToken.equals("")) {
                // Set before login is shown so usersHandler switches to the users screen once user
                // data arrives.
                needsUsersRefresh = true;
                dialogs.showLogin(false);
            } else {
                connection.authorize(false);
            }

        }
    };
    /**
     * Stores a newly issued auth token on the host and in the connection, then authorizes with it
     * at once.
     */
    public MessageHandler tokenHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            String token = json.optString("token");
            appController.saveToken(token);
            connection.authToken = token;
            connection.authorize(false);
        }
    };
    /**
     * Stores the server clock string and restarts the one-second ticker. A value ending in
     * 12:00:59 becomes one ending in 12:01:00 on the next tick.
     */
    public MessageHandler timeHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            connection.serverTime = json.optString("time");
            // Cancelling the previous timer keeps repeated time messages from stacking several
            // tickers that would each add a second.
            if (timeTimer != null) {
                timeTimer.cancel();
            }
            timeTimer = new Timer();
            timeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Parses and formats with the same pattern and default zone, so the offset
                    // cancels out. If the string does not parse, the tick is skipped and the value
                    // stays unchanged.
                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    try {
                        Date dateTime = sdf.parse(connection.serverTime);
                        dateTime.setTime(dateTime.getTime() + 1000);
                        connection.serverTime = sdf.format(dateTime);
                    } catch (Exception e) {
                    }
                }
            }, 1000, 1000);
        }
    };


    /**
     * Runs once the server accepts the auth token. It marks the connection AUTORIZED, leaves the
     * splash for the menu, stores the user id, uploads a deferred avatar, runs any pending launch
     * action, refreshes the current screen and re-registers a changed push token.
     */
    public MessageHandler authorizedHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            connection.userStatus = JsonIpServerConnector.USER_STATUS.AUTORIZED;
            dialogs.save();
            // Only the splash screen is replaced; if authorization repeats on another screen, that
            // screen stays and is refreshed further down.
            if (getScreen().equals(loadingScreen)) {
                setScreen(menuScreen);
            }

            connection.userId = json.optLong("id");
            // Loaded after userId is set, since the tag cache is read per user id.
            userStatusCache.load();

            // An avatar chosen before authorization waits for this message; the flag is cleared
            // after the send so the upload happens once.
            if (appController.avatarUploadPending && connection.avatarBase64 != null) {
                JSONObject data = new JSONObject();
                try {
                    data.put("base64", connection.avatarBase64);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                connection.send("update_avatar", data);
                appController.avatarUploadPending = false;
            }

            if (pendingAction > 0) {
                // Action 1 opens the friends screen, action 2 opens friends and then a chat with
                // the user described in gameJson, action 3 joins the table in gameJson, and action
                // 4 rejoins the table and seat saved in preferences.
                if (pendingAction == 1) {
                    if (enterScreen != null) {
                        setScreen(friendsScreen);
                    }
                } else if (pendingAction == 2) {
                    if (enterScreen != null) {
                        // Friends is shown before chat so the friends screen sits below the chat
                        // screen on the back stack.
                        setScreen(friendsScreen);
                        // The chat partner is built from the launch JSON and marked as a friend
                        // with unread messages; "pw" defaults to 0 when absent.
                        UserInfo userInfo = new UserInfo(gameJson.optLong("id"), gameJson.optString("name")
                                , gameJson.optString("avatar"), gameJson.optString("frame"), gameJson.optString("achieve")
                                , gameJson.optLong("score"), gameJson.optInt("pw", 0), gameJson.optString("dtp"),
                                RSTUserGroup.USER_TYPE.FRIEND, true);
                        chatScreen.setFriend(userInfo);
                        chatScreen.setHasUnread(true);
                        setScreen(chatScreen);
                    }
                } else if (pendingAction == 3) {
                    if (enterScreen != null) {
                        JSONObject payload = new JSONObject();
                        // The table id is saved as currentGame before joining so a later rejoin
                        // message can match it. The password key is copied only when the launch
                        // JSON carries one.
                        long tableId = gameJson.optLong("game_id");
                        try {
                            payload.put("id", tableId);
                            if (gameJson.has("password")) {
                                payload.put("password", gameJson.optString("password"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        appController.getPreferences().putLong("currentGame", tableId);
                        appController.getPreferences().flush();
                        // A fresh TableScreen is created for every join or rejoin so no state from
                        // a previous table carries over.
                        gameScreen = new TableScreen();
                        gameScreen.tableId = tableId;
                        showScreen(gameScreen);
                        connection.send("join", payload);
                    }
                } else if (pendingAction == 4) {
                    if (enterScreen != null) {
                        long tableId = getAppController().getPreferences().getLong("currentGame", -1);
                        int position = getAppController().getPreferences().getInteger("currentPosition", -1);
                        // Rejoin needs both a saved table and a saved seat; if either is -1,
                        // nothing is sent.
                        if (tableId != -1 && position != -1) {
                            JSONObject payload = new JSONObject();
                            try {
                                payload.put("id", tableId);
                                payload.put("p", position);
                                gameScreen = new TableScreen();
                                gameScreen.tableId = tableId;
                                showScreen(gameScreen);
                                getConnection().send("rejoin", payload);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Cleared even when enterScreen was null, so the pending action never runs twice.
                pendingAction = -1;
            }

            // Screens other than the menu and splash are rebuilt because their data came from the
            // previous session.
            if (!getScreen().equals(menuScreen) && !getScreen().equals(loadingScreen)) {
                refreshCurrentScreen();
            }

            // pendingMessage holds the latest push token. It is saved and sent to the server only
            // when it differs from the stored fcmToken, so an unchanged token is sent once.
            if (connection.pendingMessage != null) {
                if (!connection.pendingMessage.equals(connection.fcmToken)) {
                    connection.fcmToken = connection.pendingMessage;
                    getAppController().getPreferences().putString("fcmToken", connection.pendingMessage).flush();
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("uid", connection.pendingMessage);
                        payload.put("platform", "poker.android.all");
                        connection.send("token", payload);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }


    };
    /**
     * Shows a server text in the user's language and falls back to the "en" entry when that
     * language is missing.
     */
    public MessageHandler textHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            JSONObject texts = json.optJSONObject("text");
            String text = texts.has(localizer.getLanguage()) ? texts.optString(localizer.getLanguage()) :
                    texts.optString("en");
            dialogs.showMessage(text, null, false, false, "");
        }
    };

    /**
     * Same language choice as textHandler, but shown as a toast instead of a dialog.
     */
    public MessageHandler alertHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            JSONObject texts = json.optJSONObject("text");
            String text = texts.has(localizer.getLanguage()) ? texts.optString(localizer.getLanguage()) :
                    texts.optString("en");
            dialogs.showToast(text, true);
        }
    };

    public MessageHandler ignoreHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {

        }
    };
    public String serverTimeText = "";
    /**
     * Number of reward animations scheduled or running. Each new one is delayed by this count
     * times a fixed step and then increments it; each finished animation decrements it, with a
     * floor of zero.
     */
    int rewardQueueSize = 0;
    /**
     * Applies one profile field update, with "k" naming the field and "v" holding the value. Each
     * branch updates the connection copy, often saves it to preferences, and redraws the top panel
     * or current screen when it shows that field.
     */
    public MessageHandler profileUpdateHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            String field = json.optString("k");
            String data = json.optString("v");
            if (field.equals("name")) {
                connection.userName = data;
                appController.getPreferences().putString("name", data);
                appController.getPreferences().flush();
                if (appController.getTopPanel() != null && getScreen().equals(menuScreen)) {
                    appController.getTopPanel().setTitleText(data);
                }
                if (getScreen().equals(optionsScreen)) {
                    optionsScreen.nameField.setText(connection.userName);
                    appController.getTopPanel().showSettings();
                }
            } else if (field.equals("avatar")) {
                connection.avatarUrl = data;
                appController.getPreferences().putString("avatar", data);
                appController.getPreferences().flush();
                if (appController.getTopPanel() != null) {
                    appController.getTopPanel().setAvatar(data);
                }
            } else if (field.equals("score")) {
                connection.score = json.optLong("v");
                appController.getPreferences().putLong("score", connection.score);
                appController.getPreferences().flush();
                if (appController.getTopPanel() != null) {
                    appController.getTopPanel().setAvatarOverlay(createBadge(connection.score,
                            appController.getTopPanel().avatar));
                }
            } else if (field.equals("coins")) {
                if (soundPlayer.soundEnabled) {
                    if (soundPlayer.winSound != null && soundPlayer.coinsSound != null) {
                        // The new value is compared before connection.coins is overwritten: a gain
                        // plays the win sound and a loss plays one of the spend sounds.
                        if (Long.parseLong(data) > connection.coins) {
                            soundPlayer.winSound.play();
                        } else if (Long.parseLong(data) < connection.coins) {
                            // nextInt(3) + 1 yields 1, 2 or 3, so only indices 1 to 3 of
                            // spendCoinSounds are used.
                            soundPlayer.spendCoinSounds.get((new Random().nextInt(3) + 1)).play();
                        }
                    }
                }

                connection.coins = Long.parseLong(data);
                appController.getPreferences().putLong("coins", connection.coins);
                appController.getPreferences().flush();
                if (getScreen().equals(balanceScreen)) {
                    balanceScreen.setBalanceText(connection.coins);
                }
                if (appController.getTopPanel() != null) {
                    // The raw digit string is grouped for display, so "1234567" shows as "1 234
                    // 567".
                    appController.getTopPanel().setCoinsText(formatThousands(data));
                }

            } else if (field.equals("points")) {
                // Values of 100 or more are rounded down to whole hundreds, so 1234 becomes 1200;
                // smaller values such as 57 are kept as they are.
                if (json.optLong("v") >= 100) {
                    connection.points = ((long) (json.optLong("v") / 100)) * 100;
                } else {
                    connection.points = json.optLong("v");
                }
                appController.getPreferences().putLong("points", connection.points);
                appController.getPreferences().flush();
                if (appController.getTopPanel() != null) {
                    appController.getTopPanel().refreshCredits();
                }

            } else if (field.equals("rid")) {
                connection.rid = data;
                appController.getPreferences().putString("rid", data);
                appController.getPreferences().flush();
                roomId = data;
                // Clearing this flag makes the friends screen request its list again when shown;
                // if it is showing now, hide and show reload it at once.
                friendsScreen.friendListRequested = false;
                if (getScreen().equals(friendsScreen)) {
                    friendsScreen.hide();
                    friendsScreen.show();
                }
            } else if (field.equals("news")) {
                connection.hasNews = json.optBoolean("v");
                if (getScreen().equals(menuScreen)) {
                    menuScreen.setNewsBadgeVisible(json.optBoolean("v"));
                }
            } else if (field.equals("new_msg")) {
                connection.hasNewMessages = json.optBoolean("v");
                if (connection.hasNewMessages) {
                    if (soundPlayer.soundEnabled && !getScreen().equals(gameScreen) && !getScreen().equals(chatScreen)) {
                        soundPlayer.newMsgSound.play();
                    }
                }
                if (getScreen().equals(menuScreen)) {
                    menuScreen.setMailBadgeVisible(json.optBoolean("v"));
                }
                if (appController.getBottomBar() != null) {
                    appController.getBottomBar().setAlertVisible(json.optBoolean("v"));
                }
            } else if (field.equals("friends_count")) {
                connection.friendCount = json.optInt("v");
            } else if (field.equals("dtp")) {
                // "dtp" is compared with the current server time. A later dtp sets serverTimeAhead
                // and fades the background overlay out, and the top panel starts its countdown.
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    Date dateTime = sdf.parse(data);
                    // connection.serverTime must already hold a parsable time; otherwise the
                    // ParseException skips the whole update, including the saved value.
                    Date current = sdf.parse(connection.serverTime);
                    connection.serverTimeAhead = dateTime.after(current);
                    connection.serverTimeString = sdf.format(dateTime);
                    if (dateTime.after(current)) {
                        fadeOverlay(true, false);
                    }
                    if (appController.getTopPanel() != null) {
                        appController.getTopPanel().startCountdown();
                        if (getScreen().equals(menuScreen)) {
                            appController.getTopPanel().showActiveSubscription();
                        }
                    }
                    appController.getPreferences().putString("dtp", sdf.format(dateTime));
                    appController.getPreferences().flush();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (field.equals("achc")) {
                connection.achievementCount = json.optInt("v");
                appController.getPreferences().putInteger("userAchc", connection.achievementCount);
                appController.getPreferences().flush();
                if (getScreen().equals(menuScreen)) {
                    // Shown as count/total; for example 7 of 40 reads "7/40".
                    menuScreen.achievementsLabel.setText(getConnection().achievementCount + "/" + connection.achievementTotal);
                }
                if (getScreen().equals(achievementsScreen)) {
                    achievementsScreen.progressLabel.setText(getConnection().achievementCount + "/" + connection.achievementTotal);
                }
            } else if (field.equals("ach")) {
                connection.achievements = json.optJSONArray("v");
                if (getScreen().equals(achievementsScreen)) {
                    achievementsScreen.refreshAchieves();
                }
            } else if (field.equals("achsel")) {
                connection.achievementsSelected = json.optJSONArray("v");
                if (getScreen().equals(achievementsScreen)) {
                    achievementsScreen.refreshAchieves();
                }
            } else if (field.equals("assets")) {
                connection.assets = json.optJSONArray("v");
                if (getScreen().equals(assetsScreen)) {
                    assetsScreen.refreshPositions();
                }
                // Each asset entry is a bit mask; count the owned bits
                int count = 0;
                for (int i = 0; i < connection.assets.length(); i++) {
                    String elem;
                    elem = Integer.toBinaryString(connection.assets.optInt(i));
                    for (int j = 0; j < elem.length(); j++) {
                        if (elem.charAt(j) == '1') {
                            count += 1;
                        }
                    }

                    // Updated on every pass so it ends with the total. An empty array leaves the
                    // old assetCount unchanged, although the menu label shows 0.
                    connection.assetCount = count;
                }
                if (getScreen().equals(menuScreen)) {
                    menuScreen.assetsLabel.setText(count + " ");
                    menuScreen.assetsLabel.setVisible(true);
                }
            } else if (field.equals("assel")) {
                connection.assetsSelected = json.optJSONArray("v");
                if (getScreen().equals(assetsScreen)) {
                    assetsScreen.refreshPositions();
                }
            } else if (field.equals("pw")) {
                connection.level = json.optInt("v");
                if (appController.getTopPanel() != null) {
                    appController.getTopPanel().setLevelIcon(connection.level);
                }
            } else if (field.equals("achieve")) {
                connection.achieve = json.optString("v");
                if (appController.getTopPanel() != null) {
                    appController.getTopPanel().setSecondaryFrame(connection.achieve);
                }
            } else if (field.equals("frame")) {
                connection.frame = json.optString("v");
                if (appController.getTopPanel() != null) {
                    appController.getTopPanel().setPrimaryFrame(connection.frame);
                }
            } else if (field.equals("smile")) {
                connection.smile = json.optString("v");

            } else if (field.equals("shirt")) {
                connection.shirt = json.optString("v");
            } else if (field.equals("wins")) {
                connection.wins = json.optLong("v");
            } else if (field.equals("wins_s")) {
                connection.winsSeason = json.optLong("v");
            } else if (field.equals("score_s")) {
                connection.scoreSeason = json.optLong("v");
            } else if (field.equals("points_win")) {
                connection.pointsWin = json.optLong("v");
            } else if (field.equals("points_win_s")) {
                connection.pointsWinSeason = json.optLong("v");
            }
        }
    };
    /**
     * Stores retry count and reconnect delay from the server for the connection's reconnect logic.
     */
    public MessageHandler queueInfoHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            connection.retryCount = json.optInt("count");
            connection.reconnectDelay = json.optLong("delay");
        }
    };
    public MessageHandler serverEventHandler = new GameInviteHandler(this);
    /**
     * Set when login must be shown; the next users message then opens the users screen and clears
     * it.
     */
    public boolean needsUsersRefresh = false;
    /**
     * Maps server error codes to dialogs, toasts, captcha navigation or table errors. The
     * points-shop timer is cleared first so its progress indicator stops whatever the code is.
     * Codes not listed here do nothing.
     */
    public MessageHandler errorHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            pointsShopScreen.timer.clear();
            String errorCode = json.optString("code");
            if (errorCode.equals("user_not_found")) {
                dialogs.showLogin(false);
            } else if (errorCode.equals("name_wrong") ||
                    errorCode.equals("captcha_wrong") || errorCode.equals("captcha_not_queried") ||
                    errorCode.equals("captcha_missing")) {
                // Created lazily the first time a captcha or name error arrives, and then reused.
                if (captchaScreen == null) {
                    captchaScreen = new StartScreen();
                }
                setScreen(captchaScreen);
            } else if (errorCode.equals("need_new_version")) {
                // The "params" object must be present for this code; its "link" is passed to the
                // dialog.
                JSONObject params = json.optJSONObject("params");
                dialogs.showMessage(localizer.translate("App no longer supported"), null,
                        true, false, params.optString("link"));
            } else if (errorCode.equals("free_points_code_wrong")) {
                pointsShopScreen.timer.clear();
                showGameError(localizer.translate("Free points code wrong"));
            } else if (errorCode.equals("not_enough_points")) {
                getDialogs().showConfirm(new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // postRunnable runs the screen change on the render thread at the next
                        // frame, after the dialog callback returns.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // setExiting and leaving the table make goBack from the shop
                                // return to game creation, not to the table.
                                pointsShopScreen.setExiting();
                                getDialogs().setInGame(false);
                                getDialogs().onLeftTable();
                                setScreen(pointsShopScreen);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {

                    }
                }, getLocalizer().translate("Not enough credits. Go to shop?"),
                        getLocalizer().translate("Yes"), getLocalizer().translate("No"), true);
            } else if (errorCode.equals("password_mismatch")) {
                showGameError(localizer.translate("The password is incorrect"));
            } else if (errorCode.equals("game_not_found")) {
                showGameError(localizer.translate("The game was removed or finished"));
            } else if (errorCode.equals("game_full")) {
                showGameError(localizer.translate("The game is full"));
            } else if (errorCode.equals("game_not_open") || errorCode.equals("game_running")) {
                showGameError(localizer.translate("The game is running"));
            } else if (errorCode.equals("wrong_params")) {
                showGameError(localizer.translate("Wrong params"));
            } else if (errorCode.equals("already_in_game")) {

            } else if (errorCode.equals("too_much_players_for_deck")) {
                showGameError(localizer.translate("Too much players for deck"));
            } else if (errorCode.equals("not_enough_gc")) {
                showGameError(localizer.translate("Not enough gc"));
            } else if (errorCode.equals("no_coins")) {
                // The wording depends on the screen: points shop, premium shop, or a general
                // message, which on the chat screen also hides the sending overlay.
                String message;
                if (getScreen().equals(pointsShopScreen)) {
                    message = localizer.translate("Not enough coins for credits");
                } else if (getScreen().equals(premiumScreen)) {
                    message = localizer.translate("Not enough coins for premium");
                } else {
                    message = localizer.translate("Not enough coins");
                    if (getScreen().equals(chatScreen)) {
                        if (chatScreen.sendingOverlay.isVisible()) {
                            chatScreen.sendingOverlay.setVisible(false);
                        }
                    }
                }

                // Stops the balance screen's pending task and hides its overlay so the screen is
                // usable again.
                if (getScreen().equals(balanceScreen)) {
                    balanceScreen.taskTimer.clear();
                    balanceScreen.overlay.setVisible(false);
                }

                // No shop prompt is shown at the table; the error is dropped there.
                if (!getScreen().equals(gameScreen)) {
                    dialogs.showConfirm(new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // These marks tell pushScreen and goBack to return from the
                                    // coin shop to the balance or gift screen the user came from.
                                    if (getScreen().equals(balanceScreen)) {
                                        coinsShopScreen.markDismissed();
                                    }
                                    if (getScreen().equals(giftScreen)) {
                                        coinsShopScreen.markConfirmed();
                                    }
                                    setScreen(coinsShopScreen);
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            // Re-enables the gift send area, which the balance screen disables
                            // while a send is pending.
                            if (getScreen().equals(balanceScreen)) {
                                balanceScreen.giftSendArea.setTouchable(Touchable.enabled);
                            }
                        }
                    }, message, localizer.translate("Yes"), localizer.translate("No"), true);
                }
            } else if (errorCode.equals("forbidden")) {
                pointsShopScreen.timer.clear();
                // "count" is divided by 100 for display, so 250 shows as 2. "tl" is seconds until
                // the next free credits, so 3725 shows as 1 h 2 m and anything under 60 uses the
                // less-than-a-minute text.
                if (json.has("params")) {
                    // With less than 100 in count, only the waiting time is shown.
                    if (json.optJSONObject("params").optInt("count") / 100 > 0) {
                        if (json.optJSONObject("params").optLong("tl") == 0) {
                            dialogs.showMessage(localizer.format("To get free",
                                    String.valueOf(json.optJSONObject("params").optInt("count") / 100)), null,
                                    false, true, "");
                        } else {
                            long sec = json.optJSONObject("params").optLong("tl");
                            String prTime = localizer.format("To get free",
                                    String.valueOf(json.optJSONObject("params").optInt("count") / 100));
                            if (sec < 60) {
                                prTime = prTime + localizer.translate("Next free credits less minute");
                            } else {
                                int hours = (int) (sec / 3600);
                                int minutes = (int) ((sec - hours * 3600) / 60);
                                prTime = prTime + localizer.translate("Next free credits") + hours + localizer.translate("h")
                                        + minutes + localizer.translate("m");
                            }

                            dialogs.showMessage(prTime, null, false, true, "");
                        }
                    } else {
                        long sec = json.optJSONObject("params").optLong("tl");
                        String prTime;
                        if (sec < 60) {
                            prTime = localizer.translate("Next free credits less minute");
                        } else {
                            int hours = (int) (sec / 3600);
                            int minutes = (int) ((sec - hours * 3600) / 60);
                            prTime = localizer.translate("Next free credits") + hours + localizer.translate("h")
                                    + minutes + localizer.translate("m");
                        }
                        dialogs.showMessage(prTime, null, false, true, "");
                    }

                }
            } else if (errorCode.equals("already_have")) {
                dialogs.showToast(localizer.translate("Already have"), false);
            } else if (errorCode.equals("unknown") || errorCode.equals("gift_asset") || errorCode.equals("buy_asset") ||
                    errorCode.equals("delete_conversation") || errorCode.equals("img_msg") ||
                    errorCode.equals("from_id_wrong") || errorCode.equals("to_id_wrong")) {
                dialogs.showToast(localizer.translate("Error system"), false);
            } else if (errorCode.equals("send_user_msg_failed")) {
                dialogs.showToast(localizer.translate("Send msg failed"), true);
                if (getScreen().equals(chatScreen)) {
                    chatScreen.sendingOverlay.setVisible(false);
                }
            } else if (errorCode.equals("google_auth")) {
                dialogs.showToast(getLocalizer().translate("Authorization error"), true);
            } else if (errorCode.equals("google_register")) {
                dialogs.showToast(getLocalizer().translate("Registration error"), true);
            } else if (errorCode.equals("chats_disabled")) {
                dialogs.showToast(getLocalizer().translate("Chats disabled"), true);
            } else if (errorCode.equals("buy_prem")) {
                dialogs.showToast(getLocalizer().translate("Buy prem error"), true);
            } else if (errorCode.equals("get_conversation")) {
                dialogs.showToast(getLocalizer().translate("Get conversation error"), true);
            } else if (errorCode.equals("delete_msg")) {
                dialogs.showToast(getLocalizer().translate("Delete msg error"), true);
            } else if (errorCode.equals("get_friends_list")) {
                dialogs.showToast(getLocalizer().translate("Get friends list error"), true);
            } else if (errorCode.equals("upload_avatar")) {
                dialogs.showToast(getLocalizer().translate("Upload avatar error"), true);
            } else if (errorCode.equals("hall_disabled")) {
                dialogs.showToast(getLocalizer().translate("Hall disabled error"), true);
            } else if (errorCode.equals("lb_disabled")) {
                dialogs.showToast(getLocalizer().translate("Lb disabled error"), true);
            } else if (errorCode.equals("auth_db_error")) {
                dialogs.showToast(getLocalizer().translate("Authorization error db"), true);

            } else if (errorCode.equals("validate_rw")) {
                dialogs.showToast(getLocalizer().translate("Error system"), true);
            }

        }
    };
    public MessageHandler clearProgressHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            pointsShopScreen.timer.clear();
        }
    };
    /**
     * Adds or updates one user in the friends map, with "kind" mapped to INVITE, REQUEST or FRIEND
     * and anything else to NOT_FRIEND. It then recounts every entry that is not NOT_FRIEND and
     * queues the avatar when it is not cached.
     */
    public MessageHandler friendAddedHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            long id = json.optJSONObject("user").optLong("id");
            String name = json.optJSONObject("user").optString("name");
            String avatar = json.optJSONObject("user").optString("avatar");
            String frame = json.optJSONObject("user").optString("frame");
            String achieve = json.optJSONObject("user").optString("achieve");
            long score = json.optJSONObject("user").optLong("score");
            int pw = json.optJSONObject("user").optInt("pw", 0);
            String dtp = json.optJSONObject("user").optString("dtp");
            String kind = json.optString("kind");
            RSTUserGroup.USER_TYPE type = RSTUserGroup.USER_TYPE.NOT_FRIEND;
            if (kind.equals("INVITE")) {
                type = RSTUserGroup.USER_TYPE.INVITE;
            } else if (kind.equals("REQUEST")) {
                type = RSTUserGroup.USER_TYPE.REQUEST;
            } else if (kind.equals("FRIEND")) {
                type = RSTUserGroup.USER_TYPE.FRIEND;
            }
            boolean isNew = json.optBoolean("new");
            friendsScreen.players.put(id, new UserInfo(id, name, avatar, frame, achieve, score, pw, dtp, type, isNew));
            friendsScreen.friendCount = 0;
            // Recounted from scratch so duplicates and changes of kind cannot push the count out
            // of step with the map.
            for (UserInfo p : friendsScreen.players.values()) if (p.userType != RSTUserGroup.USER_TYPE.NOT_FRIEND) friendsScreen.friendCount++;
            if (!json.optJSONObject("user").isNull("avatar")) {
                if (!avatarCache.contains(avatar, true)) {
                    getAvatarLoader().enqueue(avatar, true);
                }
            }
            // Avatar loading starts only once the local count reaches the server's friends_count,
            // so a batch of friend messages is fetched together.
            if (friendsScreen.friendCount >= connection.friendCount) {
                getAvatarLoader().processNext();
            }
            if (getScreen().equals(friendsScreen)) {
                friendsScreen.updateFriend(id);
            } else if (getScreen().equals(profileScreen)) {
                profileScreen.updateUserState(id, type, isNew);
            } else if (getScreen().equals(gameScreen)) {
                gameScreen.addFriend(json);
            }

        }
    };
    /**
     * Keeps the entry but marks it NOT_FRIEND, and decrements the count only when the id is known.
     * Then the friends, profile or game screen is updated, whichever is showing.
     */
    public MessageHandler friendRemovedHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            if (friendsScreen.players.containsKey(json.optLong("id"))) {
                friendsScreen.players.get(json.optLong("id")).userType = RSTUserGroup.USER_TYPE.NOT_FRIEND;
                friendsScreen.friendCount--;
            }
            if (getScreen().equals(friendsScreen)) {
                friendsScreen.removeFriend(json.optLong("id"));
            } else if (getScreen().equals(profileScreen)) {
                profileScreen.updateUserState(json.optLong("id"), RSTUserGroup.USER_TYPE.NOT_FRIEND, false);
            } else if (getScreen().equals(gameScreen)) {
                gameScreen.refreshFriends(json.optLong("id"));
            }
        }
    };
    /**
     * Applies bet limits. "v" gives the allowed bets, with the first taken as the minimum and the
     * last as the maximum, and "min" and "max" are multipliers. For v=[10,…,500], min=2 and max=4,
     * betLeft is raised to at least 20, and betRight is capped at 2000.
     */
    public MessageHandler betLimitsHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            connection.betValues = json.optJSONArray("v");
            appController.getOptions().setMin(json.optLong("min"));
            appController.getOptions().setMax(json.optLong("max"));
            appController.getOptions().setBetMin(connection.betValues.optLong(0));
            // betMin is updated first, so the lower bound uses the new smallest bet.
            if (appController.getOptions().getBetLeft() < appController.getOptions().getBetMin() * json.optLong("min")) {
                appController.getOptions().setBetLeft(appController.getOptions().getBetMin() * json.optLong("min"));
            }
            // Checked before betMax changes: a right bound that sat exactly at the old maximum
            // follows the new maximum instead of being capped.
            if (appController.getOptions().getBetRight() == appController.getOptions().getBetMax() * json.optLong("max")) {
                appController.getOptions().setBetRight(connection.betValues.optLong(connection.betValues.length() - 1)
                        * json.optLong("max"));
            }
            appController.getOptions().setBetMax(connection.betValues.optLong(connection.betValues.length() - 1));

            if (appController.getOptions().getBetRight() > appController.getOptions().getBetMax() * json.optLong("max")) {
                appController.getOptions().setBetRight(appController.getOptions().getBetMax() * json.optLong("max"));
            }
            // All six values are saved together so the filter and create screens start from the
            // same limits.
            appController.getPreferences().putLong("betMin", appController.getOptions().getBetMin());
            appController.getPreferences().putLong("betMax", appController.getOptions().getBetMax());
            appController.getPreferences().putLong("betLeft", appController.getOptions().getBetLeft());
            appController.getPreferences().putLong("betRight", appController.getOptions().getBetRight());
            appController.getPreferences().putLong("min", appController.getOptions().getMin());
            appController.getPreferences().putLong("max", appController.getOptions().getMax());
            appController.getPreferences().flush();

            if (getScreen().equals(betScreen)) {
                betScreen.refreshBottom();
            } else if (getScreen().equals(gameCreateScreen)) {
                gameCreateScreen.updateSliderPositions();
            }
        }
    };
    /**
     * Updates the captcha image, but only while the captcha screen with its input group is
     * showing. A missing URL, a JSON null or the text "null" clears the captcha and hides the
     * input group.
     */
    public MessageHandler captchaHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            if (!getScreen().equals(captchaScreen) || captchaScreen.captchaInputGroup == null)
                return;
            if (json.opt("url").equals(null) || json.isNull("url") || json.optString("url").equals("null")) {
                //Clearing captcha url
                connection.captcha = null;
                appController.setCaptchaUrl(null);
                if (captchaScreen.captchaInputGroup != null) {
                    captchaScreen.captchaInputGroup.setVisible(false);
                }
                return;
            }
            // An empty string, unlike null, marks that a captcha answer is now expected.
            connection.captcha = "";
            appController.setCaptchaUrl(json.optString("url"));
            app.ui2.AvatarLoader loader = new app.ui2.AvatarLoader(captchaScreen.captchaInputGroup.captchaImage, false, false);
            captchaScreen.captchaInputGroup.captchaImage.setName(json.optString("url"));
            loader.load(json.optString("url"));
            if (captchaScreen.captchaInputGroup != null) {
                captchaScreen.captchaInputGroup.setVisible(true);
            }
        }
    };
    /**
     * Starts registration through the captcha screen. It registers captchaHandler before sending
     * get_captcha so the reply has a handler, then pre-fills the name and loads the picture when
     * the message provides them.
     */
    public MessageHandler captchaStartHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {

            dialogs.save();
            if (captchaScreen == null) {
                captchaScreen = new StartScreen();
            }
            setScreen(captchaScreen);
            connection.setGdxHandler("captcha", captchaHandler);
            connection.sendCommand("get_captcha");
            connection.idTokenRegistration = json.optString("id_token");

            if (json.has("name")) {
                captchaScreen.nameField.setText(json.optString("name"));
                // The same name goes to nameHelper so both copies agree.
                nameHelper.setText(json.optString("name"));
            }

            if (json.has("picture")) {
                app.ui2.AvatarLoader loader = new app.ui2.AvatarLoader(captchaScreen.avatarImage, false, true);

                String pictureUrl = json.optString("picture");
                captchaScreen.avatarImage.setName(pictureUrl);
                loader.load(pictureUrl);
            }
        }
    };
    /**
     * Saves host dialog state and leaves the splash for the menu; other screens stay.
     */
    public MessageHandler loginOkHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            dialogs.save();
            if (getScreen().equals(loadingScreen)) {
                setScreen(menuScreen);
            }
        }
    };
    /**
     * Fills the profile dialog with another user's data, but only when it is visible; a reply that
     * comes after the dialog closes is dropped. Avatar, name, tag, frames, stats, achievements and
     * a crown are set from the message.
     */
    public MessageHandler profileHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            if (appController.getProfileDialog().isVisible()) {
                appController.getProfileDialog().openedUserId = json.optLong("id");
                appController.getProfileDialog().progressImage.clearActions();
                appController.getProfileDialog().progressImage.setVisible(false);
                // A null avatar, or an id in defaultAvatarIds, resets to the default avatar image.
                if (!json.isNull("avatar") && !defaultAvatarIds.contains(json.optLong("id"))) {
                    app.ui2.AvatarLoader loader = new app.ui2.AvatarLoader(appController.getProfileDialog().avatarImage, false, false);
                    appController.getProfileDialog().avatarImage.setName(json.optString("avatar"));
                    loader.load(json.optString("avatar"));
                } else {
                    appController.getProfileDialog().resetAvatar();
                }
                appController.getProfileDialog().setStreak(json.optInt("pw", 0));
                appController.getProfileDialog().setAvatarSlot(createBadge(json.optLong("score"),
                        appController.getProfileDialog().avatarImage));
                if (defaultAvatarIds.contains(json.optLong("id"))) {
                    appController.getProfileDialog().setUserName("");
                } else {
                    appController.getProfileDialog().setUserName(json.optString("name"));
                }
                appController.getProfileDialog().setTagColor(userStatusCache.getTagColor(json.optLong("id")));
                appController.getProfileDialog().setTag(userStatusCache.getTagText(json.optLong("id")));
                // On the gift screen with a title set, that title's frame is shown instead of the
                // user's own frame.
                if (getScreen().equals(giftScreen) && !giftScreen.title.isEmpty()) {
                    try {
                        Texture texture;
                        // The frame is read from an internal path built from the id. A missing
                        // file throws, and the empty catch leaves the previous highlight as it
                        // was.
                        texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"
                                + giftScreen.title + "/frame.png"), true);
                        texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);

                        appController.getProfileDialog().highlightAvatarA.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                        appController.getProfileDialog().highlightAvatarA.setVisible(true);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        Texture texture;
                        texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"
                                + json.optString("frame") + "/frame.png"), true);
                        texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);

                        appController.getProfileDialog().highlightAvatarA.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                        appController.getProfileDialog().highlightAvatarA.setVisible(true);
                    } catch (Exception e) {
                    }
                }

                try {
                    Texture texture;
                    texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"
                            + json.optString("achieve") + "/frame.png"), true);
                    texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);

                    appController.getProfileDialog().highlightAvatarB.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                    appController.getProfileDialog().highlightAvatarB.setVisible(true);

                } catch (Exception e) {
                }
                appController.getProfileDialog().setStats(json.optLong("wins_s"), json.optLong("points_win_s"),
                        json.optLong("score_s"), json.optLong("wins"), json.optLong("points_win"),
                        json.optLong("score"));
                appController.getProfileDialog().populateAchievements(json.optJSONArray("achieves"), json.optJSONArray("assets"),
                        json.optJSONObject("coll"));
                DateFormat dat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    // The crown shows when the user's dtp is later than the current server time,
                    // the same test as isAfterServerTime.
                    if (dat.parse(json.optString("dtp")).after(dat.parse(connection.serverTime))) {
                        appController.getProfileDialog().crownImage.setVisible(true);
                    } else {
                        appController.getProfileDialog().crownImage.setVisible(false);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }
    };
    /**
     * Stores the counter from "v" and updates the chat bar only while the chat screen is open.
     */
    public MessageHandler chatUnreadHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            unreadCount = json.optInt("v");
            if (getScreen().equals(chatScreen)) {
                chatScreen.chatBar.coinCounter.setText("" + unreadCount);
                chatScreen.chatBar.coinBar.setVisible(true);
            }
        }
    };
    //Animate achievement
    public MessageHandler rewardHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {

            if (!appController.getPreferences().getBoolean("Animate rewards", true)) {
                return;
            }

            // The animation is queued on rewardTimer, so this returns at once.
            animateReward(json);
        }
    };

    public MessageHandler bonusHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            // Same behavior as rewardHandler.
            if (!appController.getPreferences().getBoolean("Animate rewards", true)) {
                return;
            }
            animateReward(json);
        }
    };
    /**
     * One shared Timer thread for every reward animation. Each task only posts the actor work to
     * the render thread, because scene2d actors must be changed there.
     */
    Timer rewardTimer = new Timer();
    /**
     * Shows a collection item. Only the "smile" group builds an actor, and items are spaced 200 ms
     * apart per queued reward. The group pops in, grows slowly and bursts out, then decrements
     * rewardQueueSize.
     */
    public MessageHandler collectionRewardHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            if (!appController.getPreferences().getBoolean("Animate rewards", true)) {
                return;
            }

            rewardTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Actor collectionSmile;

                                String id = json.optString("coll_id");
                                int number = json.optInt("item_id");

                                if (achieveIcon != null) {
                                    achieveIcon.clearActions();
                                    achieveIcon.remove();
                                }

                                if (glowCw != null) {
                                    glowCw.clearActions();
                                    glowCw.remove();
                                }

                                if (glowCcw != null) {
                                    glowCcw.clearActions();
                                    glowCcw.remove();
                                }
                                if (achieveGroup != null) {
                                    achieveGroup.clearActions();
                                    achieveGroup.remove();
                                }
                                // A fresh group replaces the one just removed, so a second reward
                                // never draws over the first.
                                achieveGroup = new Group();
                                if (json.optString("group").equals("smile")) {
                                    collectionSmile = createSmileGroup(id, number);
                                } else {
                                    collectionSmile = null;
                                }

                                if (collectionSmile != null) {
                                    glowCw = new Image(appController.getGameAtlas().findRegion("glow"));
                                    glowCcw = new Image(appController.getGameAtlas().findRegion("glow"));

                                    // The group is centred horizontally at 20% of portrait width,
                                    // and moveBy later drops it by its own height while it fades
                                    // in.
                                    achieveGroup.setBounds((appController.getScreenWidth() - appController.getPortraitWidth() * 0.2f) * 0.5f
                                            , (appController.getPortraitWidth()) * 0.5f, appController.getPortraitWidth() * 0.2f,
                                            appController.getPortraitWidth() * 0.2f);

                                    collectionSmile.setBounds(0, 0, appController.getPortraitWidth() * 0.2f,
                                            appController.getPortraitWidth() * 0.2f);
                                    // Each glow image is twice the icon size, offset by half its
                                    // size, so it is centred behind the icon.
                                    glowCw.setBounds(collectionSmile.getX() - collectionSmile.getWidth() * 0.5f,
                                            collectionSmile.getY() - collectionSmile.getHeight() * 0.5f,
                                            collectionSmile.getWidth() * 2, collectionSmile.getHeight() * 2);
                                    glowCcw.setBounds(glowCw.getX(), glowCw.getY(), glowCw.getWidth(), glowCw.getHeight());
                                    // The two glows swing in opposite directions between +10 and
                                    // -10 degrees, one second each way, forever, until the group
                                    // is removed.
                                    glowCw.addAction(Actions.forever(Actions.sequence(Actions.rotateTo(10f, 1f), Actions.rotateTo(-10f, 1f))));
                                    glowCcw.addAction(Actions.forever(Actions.sequence(Actions.rotateTo(-10f, 1f), Actions.rotateTo(10f, 1f))));
                                    glowCw.setOrigin(Align.center);
                                    glowCcw.setOrigin(Align.center);
                                    collectionSmile.setOrigin(Align.center);
                                    achieveGroup.addActor(glowCw);
                                    achieveGroup.addActor(glowCcw);
                                    achieveGroup.addActor(collectionSmile);
                                    achieveGroup.setName("achievements");
                                    achieveGroup.setTouchable(Touchable.disabled);
                                    // At the table the group goes on topStage, above the table;
                                    // elsewhere it goes on overlayStage.
                                    if (getScreen().equals(gameScreen)) {
                                        topStage.addActor(achieveGroup);
                                    } else {
                                        overlayStage.addActor(achieveGroup);
                                    }
                                    achieveGroup.setOrigin(Align.center);
                                    // Starts at zero scale and transparent, grows to full size in
                                    // 0.2 s while fading in and sliding down, grows to 1.2 over
                                    // 1.5 s, then bursts to 1.6 while fading out in 0.15 s. The
                                    // group stays on stage until the next reward removes it.
                                    achieveGroup.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(0f, 0f),
                                            Actions.fadeOut(0f)),
                                            Actions.parallel(Actions.scaleTo(1f, 1f, 0.2f), Actions.fadeIn(0.2f),
                                                    Actions.moveBy(0f, -appController.getPortraitWidth() * 0.2f, 0.2f)),
                                            Actions.scaleTo(1.2f, 1.2f, 1.5f),
                                            Actions.parallel(Actions.scaleTo(1.6f, 1.6f, 0.15f), Actions.fadeOut(0.15f)),
                                            Actions.run(new Runnable() {
                                                @Override
                                                public void run() {
                                                    rewardQueueSize--;
                                                    if (rewardQueueSize < 0) {
                                                        rewardQueueSize = 0;
                                                    }
                                                }
                                            })));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, rewardQueueSize * 200);
            rewardQueueSize++;
        }
    };
    /**
     * Shows a rating bonus even when reward animations are turned off. It uses the "no_achieve"
     * icon with a "×k" count and a caption, then orbits with an empty name. Rewards are queued 2 s
     * apart.
     */
    public MessageHandler noAchieveRewardHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {

            rewardTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //Clearing old group
                                if (achieveIcon != null) {
                                    achieveIcon.clearActions();
                                    achieveIcon.remove();
                                }
                                if (glowCw != null) {
                                    glowCw.clearActions();
                                    glowCw.remove();
                                }
                                if (glowCcw != null) {
                                    glowCcw.clearActions();
                                    glowCcw.remove();
                                }
                                if (achieveGroup != null) {
                                    achieveGroup.clearActions();
                                    achieveGroup.remove();
                                }
                                // The old actors are removed above before this group is made, so
                                // only one reward is visible.
                                achieveGroup = new Group();

                                //Create new group
                                //New icon
                                Texture achieveIconTexture = new Texture(Gdx.files.internal(
                                        "data/general_textures/achieves_and_assets/" + "no_achieve" + "/icon.png"), true);
                                achieveIconTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                                achieveIcon = new Image(achieveIconTexture);
                                //New sparkles
                                glowCw = new Image(appController.getGameAtlas().findRegion("glow"));
                                glowCcw = new Image(appController.getGameAtlas().findRegion("glow"));


                                achieveGroup.setBounds((appController.getScreenWidth() - appController.getPortraitWidth() * 0.2f) * 0.5f,
                                        (appController.getScreenHeight() - appController.getPortraitWidth()) * 0.5f,
                                        appController.getPortraitWidth() * 0.2f, appController.getPortraitWidth() * 0.2f);

                                achieveIcon.setBounds(0, 0, appController.getPortraitWidth() * 0.2f,
                                        appController.getPortraitWidth() * 0.2f);
                                glowCw.setBounds(achieveIcon.getX() - achieveIcon.getWidth() * 0.5f,
                                        achieveIcon.getY() - achieveIcon.getHeight() * 0.5f,
                                        achieveIcon.getWidth() * 2, achieveIcon.getHeight() * 2);
                                glowCcw.setBounds(achieveIcon.getX() - achieveIcon.getWidth() * 0.5f,
                                        achieveIcon.getY() - achieveIcon.getHeight() * 0.5f,
                                        achieveIcon.getWidth() * 2, achieveIcon.getHeight() * 2);
                                glowCw.addAction(Actions.forever(Actions.sequence(Actions.rotateTo(10f, 1f),
                                        Actions.rotateTo(-10f, 1f))));
                                glowCcw.addAction(Actions.forever(Actions.sequence(Actions.rotateTo(-10f, 1f)
                                        , Actions.rotateTo(10f, 1f))));
                                glowCw.setOrigin(Align.center);
                                glowCcw.setOrigin(Align.center);
                                achieveIcon.setOrigin(Align.center);
                                achieveGroup.addActor(glowCw);
                                achieveGroup.addActor(glowCcw);
                                achieveGroup.addActor(achieveIcon);

                                //Adding count
                                int count = json.optInt("k");
                                // "k" is the bonus amount; 3 shows as "×3" over the icon.
                                Label valueLabel = new Label("×" + count, appController.getWhiteLabelAlt());
                                valueLabel.setBounds(0, 0, achieveIcon.getWidth(), achieveIcon.getHeight());
                                valueLabel.setFontScale(skin.scale * 0.3f);
                                valueLabel.setAlignment(Align.center);
                                achieveGroup.addActor(valueLabel);

                                //Adding text
                                Label comment = new Label(localizer.translate("Bonus to rating"), appController.getWhiteLabelAlt());
                                comment.setFontScale(skin.scale * 0.35f);
                                // Centred under the group at 0.8 of its height below, using the
                                // label's preferred width.
                                comment.setPosition(achieveGroup.getWidth() * 0.5f - comment.getMinWidth() * 0.5f, achieveGroup.getHeight() * -0.8f);
                                achieveGroup.addActor(comment);

                                achieveGroup.setName("achievements");
                                achieveGroup.setTouchable(Touchable.disabled);

                                //Show in game or out game
                                if (getScreen().equals(gameScreen)) {
                                    topStage.addActor(achieveGroup);
                                } else {
                                    overlayStage.addActor(achieveGroup);
                                }

                                // A high z-index keeps the reward above other actors on the same
                                // stage.
                                achieveGroup.setZIndex(1000);
                                achieveGroup.setOrigin(appController.getScreenWidth() * 0.5f, -appController.getPortraitWidth() * 0.5f);
                                // These fields are read by orbitAction while it runs: a 0.4
                                // portrait-width radius around a point at 40% of screen width and
                                // 50% of height, stepped by π/8 every 0.03 s.
                                orbitDelay = 0.03f;
                                orbitRadius = appController.getPortraitWidth() * 0.4f;
                                centerX = appController.getScreenWidth() * 0.4f;
                                centerY = appController.getScreenHeight() * 0.5f;
                                orbitStep = (float) (Math.PI / 8);
                                achieveGroup.addAction(orbitAction(achieveGroup, ""));
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            }, rewardQueueSize * 2000);

            // Counted after scheduling, so the next reward waits 2 s longer.
            rewardQueueSize++;
        }
    };
    /**
     * Fractions of the avatar frame's height and width that createBadge uses for the rank badge.
     */
    public float badgeHeightRatio = 0.46f;
    public float badgeWidthRatio = 0.18f;
    //Chat
    public int unreadCount = -1;
    //
    public MessageHandler assetsUpdateHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            assetsController = new AssetsController(json);
            if (getScreen().equals(assetsScreen)) {
                assetsScreen.assetsListener.handle(serverMessage, json);
            }
        }
    };
    /**
     * Caches the achievements payload so the achievements screen can use it, and forwards it when
     * that screen is showing.
     */
    public MessageHandler achievementsHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            achievementsJson = json;
            if (getScreen().equals(achievementsScreen)) {
                achievementsScreen.responseListener.handle(serverMessage, json);
            }
        }
    };

    /**
     * Stores the users returned for pendingTokens. An empty result shows login, with fallback
     * allowed, and marks the list stale. After a login-triggered refresh it opens the users
     * screen; otherwise it updates whichever users or options screen is showing.
     */
    public MessageHandler usersHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            JSONObject load = json.optJSONObject("users");
            usersJson = load;
            // names() returns null for an object with no keys, so both null and length zero mean
            // no users.
            pendingTokens = load.names();
            if (pendingTokens == null || pendingTokens.length() == 0) {
                if (getScreen().equals(usersScreen)) {
                    usersScreen.refreshProfiles();
                }
                needsUsersRefresh = true;
                usersJson = null;
                dialogs.showLogin(true);
            } else if (needsUsersRefresh) {
                setScreen(usersScreen);
                needsUsersRefresh = false;
            } else if (getScreen().equals(usersScreen)) {
                usersScreen.refreshProfiles();
            } else if (getScreen().equals(optionsScreen)) {
                optionsScreen.refreshEntries();
            }
        }
    };
    /**
     * Empties the stored messages of the conversation keyed "friendId_userId" and reloads the chat
     * if that friend's chat is open.
     */
    public MessageHandler friendChatClearHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            long friendId = json.optLong("friend_id");
            if (chatScreen.conversations.has(friendId + "_" + connection.userId)) {
                try {
                    chatScreen.conversations.optJSONObject(friendId + "_" + connection.userId).put("data", new JSONArray());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (getScreen().equals(chatScreen) && chatScreen.friend.id == friendId) {
                chatScreen.loadMessages(1.0f);
            }
        }
    };
    /**
     * Handles the server's list of tables the user still sits at. It runs only when the launch
     * JSON asked for no game, that is when game_id is absent and reads as -1.
     */
    public MessageHandler rejoinHandler = new MessageHandler() {
        @SneakyThrows
        @Override
        public void handle(String serverMessage, JSONObject json) {
            long pendingGameId = gameJson != null ? gameJson.optLong("game_id", -1) : -1;
            if (pendingGameId == -1) {
                if (json.has("pl")) {
                    // Each "pl" entry is [tableId, position]. The entry matching the saved
                    // currentGame and currentPosition wins; otherwise the first entry is rejoined.
                    JSONArray pl = json.optJSONArray("pl");
                    long lastTable = getAppController().getPreferences().getLong("currentGame", -1);
                    int lastPosition = getAppController().getPreferences().getInteger("currentPosition", -1);
                    boolean reconnected = false;
                    for (int i = 0; i < pl.length(); i++) {
                        JSONArray pl2 = pl.optJSONArray(i);
                        long tableId = pl2.optLong(0);
                        int tablePosition = pl2.optInt(1, -1);
                        if (tableId == lastTable && tablePosition == lastPosition) {
                            JSONObject payload = new JSONObject();
                            payload.put("id", pl2.optLong(0));
                            // The seat is sent only when the entry has one, since a missing
                            // position reads as -1.
                            if (pl2.optInt(1, -1) != -1) {
                                payload.put("p", pl2.optInt(1));
                            }
                            reconnected = true;
                            showScreen(gameScreen);
                            getConnection().send("rejoin", payload);
                            break;
                        }
                    }
                    if (!reconnected) {
                        if (pl.length() > 0) {
                            JSONArray pl2 = pl.optJSONArray(0);
                            JSONObject payload = new JSONObject();
                            payload.put("id", pl2.optLong(0));
                            if (pl2.optInt(1, -1) != -1) {
                                payload.put("p", pl2.optInt(1));
                            }
                            showScreen(gameScreen);
                            getConnection().send("rejoin", payload);
                        } else {
                            if (getScreen().equals(gameScreen)) {
                                appController.getPreferences().putLong("currentGame", -1);
                                appController.getPreferences().putInteger("currentPosition", -1);
                                appController.getPreferences().flush();

                                dialogs.setInGame(false);
                                dialogs.onLeftTable();
                                setScreen(gameListScreen);
                            }
                        }
                    }
                } else {
                    if (getScreen().equals(gameScreen)) {
                        appController.getPreferences().putLong("currentGame", -1);
                        appController.getPreferences().putInteger("currentPosition", -1);
                        appController.getPreferences().flush();
                        dialogs.setInGame(false);
                        dialogs.onLeftTable();
                        setScreen(gameListScreen);
                    }
                }
            }
        }
    };
    /**
     * Moves to a screen named by the server. It first stops lookups on list screens, clears saved
     * table data when leaving a table, and resets shop flags so goBack follows its normal path.
     */
    public MessageHandler navigateHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            String screen = json.optString("name");

            if (getScreen().equals(gameListScreen) &&
                    !screen.equals("game_list")) {
                gameListScreen.sendLookupStop();
            }

            if (getScreen().equals(serverListScreen)) {
                serverListScreen.stopLookup();
            }

            if (getScreen().equals(gameScreen)) {
                appController.getPreferences().putLong("currentGame", -1);
                appController.getPreferences().putInteger("currentPosition", -1);
                appController.getPreferences().flush();
                dialogs.setInGame(false);
                dialogs.onLeftTable();
            }

            if (getScreen().equals(pointsShopScreen) || getScreen().equals(coinsShopScreen)) {
                // A shop opened from the table leaves the table's game state reset when the server
                // navigates away.
                if (pointsShopScreen.menuDisabled) {
                    pointsShopScreen.menuDisabled = false;
                    gameScreen.resetGameState();
                }
                if (pointsShopScreen.exiting) {
                    pointsShopScreen.exiting = false;
                }
            }

            // "game_list" is skipped while already on the game list so it is not rebuilt; unknown
            // names only run the cleanup above.
            if (screen.equals("game_list") && !getScreen().equals(gameListScreen)) {
                setScreen(gameListScreen);
            } else if (screen.equals("options")) {
                setScreen(optionsScreen);
            } else if (screen.equals("game_create")) {
                setScreen(gameCreateScreen);
            } else if (screen.equals("shop_coins")) {
                setScreen(coinsShopScreen);
            } else if (screen.equals("shop_points")) {
                setScreen(pointsShopScreen);
            } else if (screen.equals("share")) {
                setScreen(shareScreen);
            } else if (screen.equals("rules")) {
                newsScreen.setType(NewsAndRulesScreen.TYPE.RULES);
                setScreen(newsScreen);
            } else if (screen.equals("leaders")) {
                setScreen(leadersScreen);
            }
        }
    };

    /**
     * Switches to another server from the list, unless at a table or already on that server. It
     * stops lookups, closes the current selector, connects to the new host and port, saves them,
     * and starts loading the server's background image.
     */
    public MessageHandler serverSelectHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            String serverId = json.optString("id");
            if (getScreen().equals(gameScreen) || serverId.equals(networkClient.currentServerName)) {
                return;
            }
            if (getScreen().equals(gameListScreen)) {
                gameListScreen.clearView();
                gameListScreen.sendLookupStop();
            }

            if (getScreen().equals(serverListScreen)) {
                serverListScreen.stopLookup();
                serverListScreen.clearList();
            }


            if (connection != null) {
                // Status drops to NOT_CONFIRMED so the new server's confirm message runs the login
                // path again.
                connection.userStatus = JsonIpServerConnector.USER_STATUS.NOT_CONFIRMED;
                connection.closeSelector();
            }
            getConnection().host = ((ServerConfig) networkClient.servers.getSessions().get(serverId)).getHost();
            getConnection().port = ((ServerConfig) networkClient.servers.getSessions().get(serverId)).getPort();
            getConnection().connect();

            // The host and port are saved in a separate "SERVERS" preferences file, while the
            // server name goes to the app preferences.
            Preferences prefs = Gdx.app.getPreferences("SERVERS");
            getAppController().getPreferences().putString("lastServName", serverId);
            getAppController().getPreferences().flush();
            prefs.putString("lastHost", getConnection().host);
            prefs.putInteger("lastPort", getConnection().port);
            prefs.flush();
            BackgroundLoader loader = new BackgroundLoader((MainGame) Gdx.app.getApplicationListener());

            // The localized description of the server entry is used as the background URL and kept
            // for resume().
            if (!serverId.isEmpty()) {
                loader.loadImage(((ServerConfig) networkClient.servers.getSessions().get(serverId))
                        .getLocalizedDescription(getLocalizer().getLanguage()));
                serverBackgroundUrl = ((ServerConfig) networkClient.servers.getSessions().get(serverId))
                        .getLocalizedDescription(getLocalizer().getLanguage());
            }
        }
    };
    /**
     * Signs out on the host, then sends the connection's auth token in a one-item "tokens" array
     * as migrate_tokens.
     */
    public MessageHandler migrateTokensHandler = new MessageHandler() {
        @SneakyThrows
        @Override
        public void handle(String serverMessage, JSONObject json) {
            //Migrate auth tokens
            dialogs.signOut();
            JSONObject js = new JSONObject();
            JSONArray array = new JSONArray();
            array.put(connection.authToken);
            js.put("tokens", array);
            connection.send("migrate_tokens", js);
        }
    };
    /**
     * Builds a promo dialog from the message. scene2d gives an actor one parent and moves it on
     * addActor, so when both stages exist the banner ends up on topStage.
     */
    public MessageHandler bannerHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            noticeBanner = new PromoDialog(json);
            if (overlayStage != null) {
                overlayStage.addActor(noticeBanner);
            }

            if (topStage != null) {
                topStage.addActor(noticeBanner);
            }
        }
    };
    /**
     * Reads ad network switches from "ids"; only the "unityads" and "admob" entries change state.
     */
    public MessageHandler adsStateHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            JSONArray js = json.optJSONArray("ids");
            for (int i = 0; i < js.length(); i++) {
                JSONObject item = js.optJSONObject(i);
                if (item.optString("id").equals("unityads")) {
                    unityAdsEnabled = item.optBoolean("state");
                } else if (item.optString("id").equals("admob")) {
                    adMobEnabled = item.optBoolean("state");
                }
            }
        }
    };
    /**
     * Parses "until" as GMT and shows it in the device's zone as "dd.MM.yyyy, HH:mm". If parsing
     * fails, the raw string is appended instead.
     */
    public MessageHandler unavailableHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            try {
                DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = inputFormat.parse(json.optString("until"));
                String strCurrentDate = new SimpleDateFormat("dd.MM.yyyy, HH:mm").format(date);
                dialogs.showMessage(localizer.translate("Functional is unavailable") + strCurrentDate, null, false, false, "");
            } catch (ParseException e) {
                dialogs.showMessage(localizer.translate("Functional is unavailable") + json.optString("until"), null, false, false, "");
                e.printStackTrace();
            }
        }
    };
    /**
     * Shows an account-deletion confirmation. "delay" is in seconds, and the localized notice's
     * placeholder is replaced with a day, hour and minute string. For example 90061 gives "1 d. 1
     * h. 1 m." and 86460 gives "1 d. 0 h. 1 m.".
     */
    public MessageHandler deleteNoticeHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            JSONObject texts = json.optJSONObject("notice");
            String strNotice = texts.optString(texts.has(localizer.getLanguage()) ? localizer.getLanguage() : "en");
            long tm_del = json.optLong("delay");
            // Turning the placeholder into %s lets String.format insert the time text below.
            String messText = strNotice.replace("%delete_account_delay%", "%s");
            long tmp;
            long days;
            long hrs;
            long mins;
            days = tm_del / 86400l;
            tmp = tm_del - 86400l * days;
            hrs = tmp / 3600l;

            tmp = tmp - 3600l * hrs;
            mins = tmp / 60l;

            String timeString = "";
            if (days > 0) {
                timeString += days + " " + localizer.translate("d.") + " ";
            }
            // Hours appear when non-zero, or as 0 when both days and minutes are shown, so the
            // units read without a gap.
            if (hrs > 0 || (days > 0 && mins > 0)) {
                timeString += hrs + " " + localizer.translate("h.") + " ";
            }

            if (mins > 0) {
                timeString += mins + " " + localizer.translate("m.");
            }

            timeString = String.format(messText, timeString);
            final String timeStr = timeString;
            // The dialog is built on the render thread.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    dialogs.showConfirm(new ConfirmCallback() {
                        @SneakyThrows
                        @Override
                        public void onConfirm() {
                            // Sends the stored token once and clears it. An empty token, meaning
                            // no requestDeleteNotice since the last answer, sends nothing.
                            if (!deleteToken.isEmpty()) {
                                JSONObject js = new JSONObject();
                                js.put("token", deleteToken);
                                connection.send("delete_account", js);
                                deleteToken = "";
                            }
                        }

                        @Override
                        public void onCancel() {
                            deleteToken = "";
                        }
                    }, localizer.translate(timeStr), localizer.translate("Yes"), localizer.translate("No"), true);
                }
            });
        }
    };
    /**
     * When the removed token is the one in use, it is cleared in memory and on the host. Either
     * way, users for pendingTokens are requested again so the account list updates.
     */
    public MessageHandler tokenRemovedHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            try {
                if (json.optString("token").equals(connection.authToken)) {
                    connection.authToken = null;
                    appController.saveToken(connection.authToken);
                    needsUsersRefresh = true;
                }
                JSONObject js = new JSONObject();
                js.put("tokens", pendingTokens);
                connection.send("get_users_by_tokens", js);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Switches to the assigned token and re-authorizes. Clearing the registration flag makes the
     * push token register again, and clearing usersJson makes the next users request go out.
     */
    public MessageHandler tokenAssignedHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            connection.authToken = json.optString("token");
            connection.authorize(false);
            appController.getPreferences().putBoolean("isGcmRegistred", false).flush();
            connection.gcmRegistered = false;
            usersJson = null;
            setScreen(menuScreen);
        }
    };
    /**
     * Passes the server's request hash to the platform host.
     */
    public MessageHandler requestHashHandler = new MessageHandler() {
        @Override
        public void handle(String serverMessage, JSONObject json) {
            String hash = json.optString("request_hash");
            dialogs.onRequestHash(hash);
        }
    };
    /**
     * Platform host used for dialogs, login, toasts, table state and device checks such as
     * isTablet.
     */
    GameHost dialogs;
    public JSONObject gameJson;
    AppController appController;
    TextHolder nameHelper;
    AssetManager assetManager;
    public Logger logger;

    /**
     * pm selects the small texture set. Logger level 0 is libGDX Logger.NONE, so logger.info calls
     * print nothing.
     */
    public MainGame(final GameHost dialogs, boolean pm, int pendingAction, JSONObject gameJson) {
        this.dialogs = dialogs;
        this.pendingAction = pendingAction;
        this.gameJson = gameJson;
        if (gameJson != null && gameJson.has("server")) {
            serverName = this.gameJson.optString("server");
        }
        appController = new AppController();
        nameHelper = new TextHolder();
        assetManager = new AssetManager();
        appController.setSmallTextures(pm);
        logger = new Logger("PELMELIN");
        logger.setLevel(0);
    }

    /**
     * Three states: tokens known but users not loaded sends the request; users loaded only
     * refreshes the options screen; no tokens yet seeds the list with the current auth token and
     * calls itself once, which then takes the first branch.
     */
    public void loadUsersByTokens() {
        if (pendingTokens != null && usersJson == null) {
            try {
                JSONObject js = new JSONObject();
                js.put("tokens", pendingTokens);
                connection.send("get_users_by_tokens", js);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (usersJson != null) {
            if (getScreen().equals(optionsScreen)) {
                optionsScreen.refreshEntries();
            }
        } else if (pendingTokens == null) {
            pendingTokens = new JSONArray();
            pendingTokens.put(connection.authToken);
            loadUsersByTokens();
        }
    }

    /**
     * True only for a known user whose type is FRIEND; invites and requests return false.
     */
    public boolean isFriend(long userId) {
        return friendsScreen.players.containsKey(userId)
                && friendsScreen.players.get(userId).userType == RSTUserGroup.USER_TYPE.FRIEND;
    }

    /**
     * Uses the same pattern and zone for both values; an unparsable value is logged and counts as
     * not after.
     */
    public boolean isAfterServerTime(String timeStrign) {
        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            return sdf.parse(timeStrign).after(sdf.parse(connection.serverTime));
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads a UTC timestamp with milliseconds and a literal Z, and formats it in the device's zone
     * as "dd.MM.yy, HH:mm".
     */
    public String formatDateTime(String prof_time) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date;
        try {
            date = inputFormat.parse(prof_time);
        } catch (ParseException e) {
            e.printStackTrace();
            date = null;
        }
        SimpleDateFormat currentDate = new SimpleDateFormat("dd.MM.yy, HH:mm");
        return currentDate.format(date);
    }

    /**
     * Rebuilds the current screen after a reconnect or re-authorization by hiding, showing and
     * resizing it. The chat screen also re-requests its conversation and avatar. Bet values and
     * last table and room ids are reset before the list and bet screens reload, so they fetch
     * fresh data.
     */
    public void refreshCurrentScreen() {
        if (appController.getProfileDialog() != null) {
            appController.getProfileDialog().remove();
        }
        if (getScreen().equals(coinsShopScreen)) {
            coinsShopScreen.hide();
            coinsShopScreen.show();
            coinsShopScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(pointsShopScreen)) {
            pointsShopScreen.hide();
            pointsShopScreen.show();
            pointsShopScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(premiumScreen)) {
            premiumScreen.hide();
            premiumScreen.show();
            premiumScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(newsScreen)) {
            newsScreen.hide();
            newsScreen.show();
            newsScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(friendsScreen)) {
            friendsScreen.hide();
            // Cleared between hide and show so show() requests the friends list again.
            friendsScreen.friendListRequested = false;
            friendsScreen.show();
            friendsScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(chatScreen)) {
            chatScreen.hide();
            chatScreen.show();
            chatScreen.requestConversation();
            chatScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
            if (!chatScreen.friend.avatar.isEmpty() && !chatScreen.friend.avatar.equals("null")) {
                getAvatarLoader().enqueue(chatScreen.friend.avatar, true);
                getAvatarLoader().processNext();
            }
        } else if (getScreen().equals(assetsScreen)) {
            assetsScreen.hide();
            assetsScreen.show();
            assetsScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(secondaryScreen)) {
            secondaryScreen.hide();
            secondaryScreen.show();
            secondaryScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(giftScreen)) {
            giftScreen.hide();
            giftScreen.show();
            giftScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(leadersScreen)) {
            leadersScreen.hide();
            leadersScreen.show();
            leadersScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(optionsScreen)) {
            optionsScreen.hide();
            optionsScreen.show();
            optionsScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(achievementsScreen)) {
            achievementsScreen.hide();
            achievementsScreen.show();
            achievementsScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(profileScreen)) {
            profileScreen.hide();
            profileScreen.show();
            profileScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(rewardScreen)) {
            rewardScreen.hide();
            rewardScreen.show();
            rewardScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(moreGamesScreen)) {
            moreGamesScreen.hide();
            moreGamesScreen.show();
            moreGamesScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        }
        // Reset after the first chain and before the list screens, which depend on these values
        // being empty.
        connection.betValues = null;
        connection.lastTableId = -1;
        connection.lastRoomId = -1;
        if (getScreen().equals(gameListScreen)) {
            gameListScreen.reset();
            gameListScreen.show();
            gameListScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(serverListScreen)) {
            serverListScreen.clearAll();
            serverListScreen.show();
            serverListScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(betScreen)) {
            betScreen.hide();
            betScreen.show();
            betScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        } else if (getScreen().equals(gameCreateScreen)) {
            gameCreateScreen.hide();
            gameCreateScreen.show();
            gameCreateScreen.resize((int) appController.getScreenWidth(), (int) appController.getScreenHeight());
        }
    }

    /**
     * Sends remove_deletion with the given token, cancelling a scheduled account deletion.
     */
    public void cancelDeletion(String token) {
        try {
            JSONObject js = new JSONObject();
            js.put("token", token);
            connection.send("remove_deletion", js);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike loadUsersByTokens, sends the request unconditionally with whatever pendingTokens
     * holds.
     */
    public void sendUsersRequest() {
        try {
            JSONObject js = new JSONObject();
            js.put("tokens", pendingTokens);
            connection.send("get_users_by_tokens", js);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new array without the given index: [a, b, c] with 1 gives [a, c]. An index out of
     * range returns a full copy.
     */
    public JSONArray removeArrayIndex(JSONArray array, int elem) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != elem) {
                result.put(array.opt(i));
            }
        }
        return result;
    }

    @SneakyThrows
    public JSONObject withoutKey(JSONObject js, String elem) {
        JSONObject result = new JSONObject();
        JSONArray array = js.names();
        for (int i = 0; i < array.length(); i++) {
            if (!array.optString(i).equals(elem)) {
                result.put(array.optString(i), js.opt(array.optString(i)));
            }
        }
        return result;
    }

    // Moves the actor along a circle step by step, then shows the caption and fades out
    Action orbitAction(Actor actor, String name) {
        return Actions.sequence(new Action() {
            @Override
            public boolean act(float delta) {
                // Each step reads the orbit fields when it runs, so the position uses the centre
                // set by the latest reward or resize.
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (-3)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (-3)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (-2)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (-2)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (-1)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (-1)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (0)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (0)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (1)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (1)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (2)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (2)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (3)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (3)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (4)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (4)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (5)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (5)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (6)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (6)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (7)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (7)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                // Angle 8·π/8 is π, the far side of the circle; the next step at -7 continues past
                // it.
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (8)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (8)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (-7)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (-7)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (-6)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (-6)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (-5)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (-5)) + centerY), orbitDelay));
                return true;
            }
        }, Actions.delay(orbitDelay), new Action() {
            @Override
            public boolean act(float delta) {
                actor.addAction(Actions.moveTo((float) (orbitRadius * Math.cos(orbitStep * (-4)) + centerX),
                        (float) (orbitRadius * Math.sin(orbitStep * (-4)) + centerY), orbitDelay));
                return true;
            }
        }, new Action() {
            // Runs right after the last move starts, with no delay, so the caption shows as the
            // orbit ends. An empty name gives an empty label.
            @Override
            public boolean act(float delta) {
                Label comment = new Label(name, appController.getWhiteLabel());
                comment.setFontScale(skin.boldFontScale * 0.3f);
                comment.setPosition(achieveGroup.getWidth() * 0.5f - comment.getMinWidth() * 0.5f, achieveGroup.getHeight() * -0.8f);
                achieveGroup.addActor(comment);
                return true;
            }
        }, Actions.delay(orbitDelay * 48), Actions.fadeOut(0.3f), new Action() {
            @Override
            public boolean act(float delta) {
                // Frees a queue slot so the next reward is scheduled with a shorter delay, with a
                // floor of zero.
                rewardQueueSize--;
                if (rewardQueueSize < 0) {
                    rewardQueueSize = 0;
                }
                return true;
            }
        }, Actions.removeActor());
    }


    /**
     * Stores the server list loader, then sets its public "rstga" field to "rst" through
     * reflection. A missing or inaccessible field is only logged.
     */
    public void setNetworkClient(ServerListLoader networkClient) {
        this.networkClient = networkClient;
        MainGame game = (MainGame) Gdx.app.getApplicationListener();
        Class<?> clazz = this.networkClient.getClass();

        // Fills a public field of the server list loader through reflection
        try {
            clazz.getField("rstga").set(this.networkClient, "rst");
        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the public "atlas" field on the loader held by the running application.
     * setNetworkClient must therefore run first, or networkClient is null here.
     */
    public void setLocalizer(Localization localization) {
        MainGame game = (MainGame) Gdx.app.getApplicationListener();
        Class<?> clazz = game.networkClient.getClass();

        // Fills a public field of the server list loader through reflection
        try {
            clazz.getField("atlas").set(game.networkClient, "e");
        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        this.localizer = localization;
    }

    /**
     * Any exception from the old screen's hide or the new screen's show is logged instead of
     * propagating.
     */
    public void showScreen(Screen screen) {
        try {
            setScreen(screen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splash, captcha and menu close the app. Shops and assets opened from another flow clear the
     * stack and go straight back to that screen, and premium goes to the menu. Otherwise the
     * previous stack entry is shown and the top is dropped, and with one entry or none the menu is
     * shown.
     */
    public void goBack(Screen screen) {
        if (getScreen().equals(loadingScreen) || getScreen().equals(captchaScreen) || getScreen().equals(menuScreen)) {
            Gdx.app.exit();
        } else if (getScreen().equals(pointsShopScreen) && pointsShopScreen.exiting) {
            for (int i = 0; i < 10; i++) {
                screenStack[i] = null;
            }
            stackSize = 0;
            setScreen(gameCreateScreen);
        } else if (getScreen().equals(pointsShopScreen) && pointsShopScreen.menuDisabled) {
            for (int i = 0; i < 10; i++) {
                screenStack[i] = null;
            }
            stackSize = 0;
            setScreen(gameScreen);
        } else if (getScreen().equals(coinsShopScreen) && coinsShopScreen.dismissed) {
            for (int i = 0; i < 10; i++) {
                screenStack[i] = null;
            }
            stackSize = 0;
            setScreen(balanceScreen);
        } else if (getScreen().equals(coinsShopScreen) && coinsShopScreen.confirmed) {
            for (int i = 0; i < 10; i++) {
                screenStack[i] = null;
            }
            stackSize = 0;
            setScreen(giftScreen);
        } else if (getScreen().equals(assetsScreen) && assetsScreen.tabOpen) {
            for (int i = 0; i < 10; i++) {
                screenStack[i] = null;
            }
            stackSize = 0;
            setScreen(chatScreen);
        } else if (getScreen().equals(premiumScreen)) {
            for (int i = 0; i < 10; i++) {
                screenStack[i] = null;
            }
            stackSize = 0;
            setScreen(menuScreen);
        } else if (stackSize > 1) {
            // For a stack [menu, friends, chat] of size 3, friends is shown, slot 2 is cleared and
            // the size becomes 2.
            setScreen(screenStack[stackSize - 2]);
            screenStack[stackSize - 1] = null;
            stackSize--;
        } else {
            setScreen(menuScreen);
        }
    }

    /**
     * Only acts at the table: it shows the message on both labels and, after 2 seconds, hides
     * them, leaves the table, opens the game list and clears the saved table and seat. The message
     * is dropped on other screens.
     */
    public void showGameError(final String message) {
        try {
            if (getScreen().equals(gameScreen)) {
                gameScreen.captionLabel.setText(message);
                gameScreen.errorLabel.setText(message);
                gameScreen.captionLabel.setVisible(true);
                gameScreen.errorLabel.setVisible(true);
                // The delay runs on topStage's root, so it continues if the table screen hides its
                // own actors.
                topStage.addAction(Actions.delay(2, Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        gameScreen.captionLabel.setVisible(false);
                        gameScreen.errorLabel.setVisible(false);
                        dialogs.setInGame(false);
                        dialogs.onLeftTable();
                        if (!getScreen().equals(gameListScreen)) {
                            setScreen(gameListScreen);
                        }
                        getAppController().getPreferences().putLong("currentGame", -1);
                        getAppController().getPreferences().putInteger("currentPosition", -1);
                        getAppController().getPreferences().flush();
                    }
                })));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds the collection icon with an item image centred on it. Numbers under 10 get a leading
     * zero in the file name, so 7 loads smile_07.png and 12 loads smile_12.png.
     */
    public Group createSmileGroup(String collectionId, int number) {
        Group group = new Group();
        Actor collectionIcon;
        Texture texture;
        texture = new Texture(
                Gdx.files.internal("data/general_textures/achieves_and_assets/" + collectionId + "/icon_coll.png"), true);
        texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
        collectionIcon = new Image(texture);
        Actor smile;
        String name;
        if (number < 10) {
            name = "smile_0";
        } else {
            name = "smile_";
        }
        texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + collectionId + "/" + name
                + number + ".png"), true);
        texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
        smile = new Image(texture);
        group.setBounds((appController.getScreenWidth() - appController.getPortraitWidth() * 0.2f) * 0.5f,
                (appController.getScreenHeight() - appController.getPortraitWidth()) * 0.5f,
                appController.getPortraitWidth() * 0.2f, appController.getPortraitWidth() * 0.2f);
        collectionIcon.setBounds(0, 0, appController.getPortraitWidth() * 0.2f, appController.getPortraitWidth() * 0.2f);
        // The item keeps its aspect ratio at 70% of the icon's height.
        smile.setSize(collectionIcon.getHeight() * 0.7f * smile.getWidth() / smile.getHeight(), collectionIcon.getHeight() * 0.7f);
        smile.setPosition((group.getWidth() - smile.getWidth()) * 0.5f, (group.getHeight() - smile.getHeight()) * 0.5f);
        group.addActor(collectionIcon);
        group.addActor(smile);
        return group;
    }

    // XORs the text bytes with the Base64-decoded key, repeating the key
    public String xorWithKey(String a, String key) {
        // Uses the text's bytes in the platform default charset. Each byte is XORed with key byte
        // i modulo the key length, so a 2-byte key alternates its two bytes over the text.
        byte[] a_bytes = a.getBytes();
        byte[] key_bytes = Base64Coder.decode(key);
        byte[] res = new byte[a.length()];
        for (int i = 0; i < a_bytes.length; i++) {
            res[i] = (byte) (a_bytes[i] ^ key_bytes[i % key_bytes.length]);
        }

        return new String(res);
    }

    /**
     * Runs once at start-up. It stores the screen size and portrait size, picks the texture set,
     * creates caches and the empty back stack, and shows the splash screen.
     */
    @Override
    public void create() {
        appController.setScreenWidth(Gdx.graphics.getWidth());
        appController.setScreenHeight(Gdx.graphics.getHeight());

        // On tablets the portrait width is always the shorter side; phones take the current size
        // as portrait.
        if (dialogs.isTablet()) {
            if (Gdx.graphics.getHeight() > Gdx.graphics.getWidth()) {
                appController.setPortraitHeight(Gdx.graphics.getHeight());
                appController.setPortraitWidth(Gdx.graphics.getWidth());
            } else {
                appController.setPortraitHeight(Gdx.graphics.getWidth());
                appController.setPortraitWidth(Gdx.graphics.getHeight());
            }
        } else {
            appController.setPortraitHeight(Gdx.graphics.getHeight());
            appController.setPortraitWidth(Gdx.graphics.getWidth());
        }

        //Reflection
        final MainGame game = (MainGame) Gdx.app.getApplicationListener();
        Class<?> clazz = game.getClass();

        try {
            // Sets this game's own public "field" string through reflection on the running
            // application listener.
            clazz.getField("field").set(game, "ar");
        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // The texture set chosen in the constructor decides both the pack and data folders.
        if (appController.isSmallTextures()) {
            appController.setPackPath("packs/small_textures/");
            appController.setDataPath("data/small_textures/");
        } else {
            appController.setPackPath("packs/big_textures/");
            appController.setDataPath("data/big_textures/");
        }
        avatarCache = new AvatarCache();
        frameCache = new AvatarCache();
        // Avatars and frames use separate caches and loaders; the last flag differs between the
        // two loaders.
        avatarLoader = new AvatarLoader(avatarCache, true, false);
        frameLoader = new AvatarLoader(frameCache, true, true);
        userStatusCache = new TagStore();


        // Ten slots, matching the fixed loops in pushScreen and goBack.
        screenStack = new Screen[10];
        stackSize = 0;
        appController.setReady(false);
        defaultAvatarIds = new HashSet<>();

        // The splash screen becomes current before any handler can run, so getScreen() is non-null
        // from here on.
        loadingScreen = new SplashScreen(this);
        setScreen(loadingScreen);
        unityAdsEnabled = false;
        adMobEnabled = false;
    }


    /**
     * Queues an achievement animation 2 s per reward already queued. The icon comes from the id,
     * and the caption is the "name" entry for the user's language. A missing name object or icon
     * throws inside the task, and the exception is swallowed, so that reward shows nothing.
     */
    void animateReward(JSONObject json) {
        rewardTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String id = json.optString("id");
                            String name = json.optJSONObject("name").optString(localizer.getLanguage());

                            //Clearing old group
                            if (achieveIcon != null) {
                                achieveIcon.clearActions();
                                achieveIcon.remove();
                            }
                            if (glowCw != null) {
                                glowCw.clearActions();
                                glowCw.remove();
                            }
                            if (glowCcw != null) {
                                glowCcw.clearActions();
                                glowCcw.remove();
                            }
                            if (achieveGroup != null) {
                                achieveGroup.clearActions();
                                achieveGroup.remove();
                            }
                            achieveGroup = new Group();

                            //Create new group
                            //New icon
                            Texture achieveIconTexture = new Texture(Gdx.files.internal(
                                    "data/general_textures/achieves_and_assets/" + id + "/icon.png"), true);
                            achieveIconTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            achieveIcon = new Image(achieveIconTexture);
                            //New sparkles
                            glowCw = new Image(appController.getGameAtlas().findRegion("glow"));
                            glowCcw = new Image(appController.getGameAtlas().findRegion("glow"));


                            achieveGroup.setBounds((appController.getScreenWidth() - appController.getPortraitWidth() * 0.2f) * 0.5f,
                                    (appController.getScreenHeight() - appController.getPortraitWidth()) * 0.5f,
                                    appController.getPortraitWidth() * 0.2f, appController.getPortraitWidth() * 0.2f);

                            achieveIcon.setBounds(0, 0, appController.getPortraitWidth() * 0.2f,
                                    appController.getPortraitWidth() * 0.2f);
                            glowCw.setBounds(achieveIcon.getX() - achieveIcon.getWidth() * 0.5f,
                                    achieveIcon.getY() - achieveIcon.getHeight() * 0.5f,
                                    achieveIcon.getWidth() * 2, achieveIcon.getHeight() * 2);
                            glowCcw.setBounds(achieveIcon.getX() - achieveIcon.getWidth() * 0.5f,
                                    achieveIcon.getY() - achieveIcon.getHeight() * 0.5f,
                                    achieveIcon.getWidth() * 2, achieveIcon.getHeight() * 2);
                            glowCw.addAction(Actions.forever(Actions.sequence(Actions.rotateTo(10f, 1f),
                                    Actions.rotateTo(-10f, 1f))));
                            glowCcw.addAction(Actions.forever(Actions.sequence(Actions.rotateTo(-10f, 1f)
                                    , Actions.rotateTo(10f, 1f))));
                            glowCw.setOrigin(Align.center);
                            glowCcw.setOrigin(Align.center);
                            achieveIcon.setOrigin(Align.center);
                            achieveGroup.addActor(glowCw);
                            achieveGroup.addActor(glowCcw);
                            achieveGroup.addActor(achieveIcon);


                            achieveGroup.setName("achievements");
                            achieveGroup.setTouchable(Touchable.disabled);

                            //Show in game or out game
                            if (getScreen().equals(gameScreen)) {
                                topStage.addActor(achieveGroup);
                            } else {
                                overlayStage.addActor(achieveGroup);
                            }

                            // The origin sits far below the group, so later scale actions would
                            // pivot around that point.
                            achieveGroup.setOrigin(appController.getScreenWidth() * 0.5f, -appController.getPortraitWidth() * 0.5f);
                            orbitDelay = 0.03f;
                            orbitRadius = appController.getPortraitWidth() * 0.4f;
                            centerX = appController.getScreenWidth() * 0.4f;
                            centerY = appController.getScreenHeight() * 0.5f;
                            orbitStep = (float) (Math.PI / 8);
                            // The localized name is passed in and shown as the caption once the
                            // orbit ends.
                            achieveGroup.addAction(orbitAction(achieveGroup, name));

                        } catch (Exception e) {

                        }
                    }
                });
            }
        }, rewardQueueSize * 2000);
        rewardQueueSize++;
    }

    /**
     * Clears loaded assets, closes the connection selector, frees fonts and avatar caches, and
     * cancels any pending pause timer before the base class disposes the current screen.
     */
    @Override
    public void dispose() {
        assetManager.clear();
        if (connection != null) {
            connection.closeSelector();
        }
        if (skin != null) {
            skin.textFont.dispose();
            skin.headerFont.dispose();
        }
        avatarCache.dispose();
        frameCache.dispose();
        if (pauseTimer != null) {
            pauseTimer.cancel();
        }
        super.dispose();
    }

    // Keeps the back stack: moves an already present screen to the top or pushes a new one
    public void pushScreen(Screen screen) {
        if (screen.equals(loadingScreen) || screen.equals(captchaScreen)) {
            return;
        }
        if (screen.equals(menuScreen)) {
            for (int i = 0; i < 10; i++) {
                screenStack[i] = null;
            }
            screenStack[0] = menuScreen;
            stackSize = 1;
            return;
        }
        if (screen.equals(pointsShopScreen) && pointsShopScreen.exiting) {
            for (int i = 0; i < 10; i++) {
                screenStack[i] = null;
            }
            screenStack[0] = menuScreen;
            screenStack[1] = gameCreateScreen;
            stackSize = 2;
        }
        if (screen.equals(coinsShopScreen) && coinsShopScreen.dismissed) {
            for (int i = 0; i < 10; i++) {
                screenStack[i] = null;
            }
            screenStack[0] = menuScreen;
            screenStack[1] = balanceScreen;
            stackSize = 2;
        }
        if (screen.equals(coinsShopScreen) && coinsShopScreen.confirmed) {
            for (int i = 0; i < 10; i++) {
                screenStack[i] = null;
            }
            screenStack[0] = menuScreen;
            screenStack[1] = giftScreen;
            stackSize = 2;
        }
        if (screen.equals(assetsScreen) && assetsScreen.tabOpen) {
            for (int i = 0; i < 10; i++) {
                screenStack[i] = null;
            }
            screenStack[0] = menuScreen;
            screenStack[1] = chatScreen;
            stackSize = 2;
        }
        // A table opened from game creation replaces that entry with the game list, so going back
        // from the table lands on the list. The stack must hold at least one screen here.
        if (screen.equals(gameScreen) && screenStack[stackSize - 1].equals(gameCreateScreen)) {
            screenStack[stackSize - 1] = gameListScreen;
        }
        int indexScreen = stackSize;
        // The last match wins, so with duplicates the later copy moves.
        for (int i = 0; i < stackSize; i++) {
            if (screenStack[i].equals(screen)) {
                indexScreen = i;
            }
        }
        if (indexScreen != stackSize) {
            for (int i = indexScreen; i < stackSize - 1; i++) {
                screenStack[i] = screenStack[i + 1];
            }
            screenStack[stackSize - 1] = screen;
        } else {
            screenStack[stackSize] = screen;
            stackSize++;
        }
    }

    /**
     * Exits only when a promo banner has been created; otherwise does nothing.
     */
    public void exitApp() {
        if (noticeBanner != null) {
            Gdx.app.exit();
        }
    }

    /**
     * Fades the background overlay to transparent (hide) or opaque over 0.4 s. With premiumCheck
     * set while serverTimeAhead is true, nothing changes.
     */
    public void fadeOverlay(boolean hide, boolean premiumCheck) {
        if ((!getConnection().serverTimeAhead || !premiumCheck) && getAppController().getBackgroundOverlay() != null) {
            if (hide) {
                getAppController().getBackgroundOverlay().addAction(Actions.alpha(0.0f, 0.4f));
            } else {
                getAppController().getBackgroundOverlay().addAction(Actions.alpha(1.0f, 0.4f));
            }
        }
    }

    /**
     * Builds a stack of up to four chip images, taller than wide by 5/12 of the size. Credits of 0
     * are drawn as 1. For 2600, splitChips gives one 2500 chip and one 100 chip: the 100 chip sits
     * at the bottom and the 2500 chip one twelfth of the width above it.
     */
    @SneakyThrows
    public Group createChipStack(long credits, float size) {
        Group group = new Group();
        float w, h;
        w = size;
        h = 0.41666666f * size + size;
        group.setSize(w, h);

        JSONArray coinsList = new JSONArray();

        long[] storage = splitChips(credits == 0 ? 1 : credits);

        // Walks from the largest denomination down and takes at most four chips per value; the
        // list stops growing at four chips in total, so the largest values win.
        for (int i = 30; i > -1; i = i - 1) {
            for (int j = 0; j < (storage[i] < 4 ? storage[i] : 4); j = j + 1) {
                Image coinIcon;
                if (coinsList.length() < 4) {
                    coinIcon = new Image(getAppController().chipDrawables[i]);
                    coinIcon.setSize(group.getWidth(), group.getWidth());
                    coinsList.put(coinIcon);
                }
            }
        }

        float yPos = 0;

        // Added from the end of the list, so the largest chip collected first is added last and
        // drawn on top.
        for (int i = coinsList.length() - 1; i > -1; i = i - 1) {
            ((Image) coinsList.get(i)).setPosition(0, yPos);
            yPos += group.getWidth() / 12;
            group.addActor(((Image) coinsList.get(i)));
        }

        return group;
    }

    // Splits an amount into counts per denomination, largest first
    public long[] splitChips(long number) {
        long[] coin = new long[31];
        for (int i = 30; i > -1; i--) {
            coin[i] = number / denominations[i];
            number = number % denominations[i];
        }
        return coin;
    }

    /**
     * Builds the rank badge at the frame's top-right corner, inset by 7% of the badge height. For
     * score 250000 the tier is 25/16 = 1 (yellow), the level is 25 % 16 = 9 (region "p1_09_") and
     * the text is (2500 % 100) = "0". Scores of 960000 or more use tier 5, level 15 and "∞".
     */
    public Group createBadge(long score, Image frame) {
        float lw = badgeWidthRatio * frame.getWidth();
        float lh = badgeHeightRatio * frame.getHeight();
        Group labelGroup = new Group();
        labelGroup.setSize(lw, lh);
        labelGroup.setPosition(frame.getX() + frame.getWidth() - lw - lh * 0.07f,
                frame.getY() + frame.getHeight() - lh - lh * 0.07f);
        int color = 5;
        // Below 960000 the tier is at most 95/16 = 5, so the tiers run from 0 to 5.
        if (score < 960000) {
            color = (int) ((score / 10000) / 16);
        }
        Color color1, color2;
        // Each tier pairs a light text colour with a dark shadow colour: grey, yellow, red, green,
        // blue, and magenta for tier 5 and above.
        if (color == 0) {
            color1 = new Color(0.8627451f, 0.8627451f, 0.8627451f, 1f);
            color2 = new Color(0.39215687f, 0.39215687f, 0.39215687f, 1f);
        } else if (color == 1) {
            color1 = new Color(1f, 0.78431374f, 0f, 1f);
            color2 = new Color(0.27450982f, 0.27450982f, 0f, 1f);
        } else if (color == 2) {
            color1 = new Color(1f, 0.19607843f, 0.3137255f, 1f);
            color2 = new Color(0.39215687f, 0f, 0f, 1f);
        } else if (color == 3) {
            color1 = new Color(0.39215687f, 1f, 0.5882353f, 1f);
            color2 = new Color(0f, 0.39215687f, 0.078431375f, 1f);
        } else if (color == 4) {
            color1 = new Color(0.19607843f, 0.627451f, 1f, 1f);
            color2 = new Color(0f, 0f, 0.39215687f, 1f);
        } else {
            color1 = new Color(0.92156863f, 0.23529412f, 1f, 1f);
            color2 = new Color(0.39215687f, 0f, 0.39215687f, 1f);
        }
        int level = 15;
        if (score < 960000) {
            level = (int) (((score / 10000) % 16));
        }
        String index;
        index = "p" + color + "_";
        if (level < 10) {
            index += "0";
        }
        index += level + "_";
        String levelString;
        if (score < 960000) {
            levelString = "" + ((score / 100) % 100);
        } else {
            levelString = "∞";
        }

        float size = appController.getPortraitWidth() * 0.28f;
        float size2 = appController.getPortraitHeight() * 0.063f;

        // The shadow offset grows from 0.5 to 1 as the frame width goes from the small avatar size
        // (6.3% of portrait height) to the large one (28% of portrait width). When those two sizes
        // are equal, it stays at 0.5 to avoid dividing by zero.
        float adding = 0.5f;
        if (size != size2) {
            adding = 0.5f + (frame.getWidth() - appController.getPortraitHeight() * 0.063f)
                    / ((appController.getPortraitWidth() * 0.28f) - (appController.getPortraitHeight() * 0.063f)) * 0.5f;
        }
        Label.LabelStyle labelStyle2 = new Label.LabelStyle(getSkin().textFont, color2);
        Label labelShadow;
        labelShadow = new Label(levelString, labelStyle2);
        labelShadow.setFontScale(((lw * 0.9f) / (appController.getPortraitHeight() * 0.15f)) * skin.scale);
        // Text and shadow share the top 27.8% of the badge and are offset in opposite directions,
        // which gives the shadow effect.
        labelShadow.setBounds(adding, lh * 0.7222222f - adding, lw, lh * 0.2777778f);
        labelShadow.setAlignment(Align.center);
        labelGroup.addActor(labelShadow);
        Label.LabelStyle labelStyle1 = new Label.LabelStyle(getSkin().textFont, color1);
        Label label;
        label = new Label(levelString, labelStyle1);
        label.setFontScale(((lw * 0.9f) / (appController.getPortraitHeight() * 0.15f)) * skin.scale);
        label.setBounds(-adding, lh * 0.7222222f + adding, lw, lh * 0.2777778f);
        label.setAlignment(Align.center);
        labelGroup.addActor(label);

        Actor badgeImage;
        badgeImage = new Image(appController.getGameAtlas().findRegion(index));
        // The badge image fills the lower 72.2%, just under the text.
        badgeImage.setSize(lw, lh * 0.7222222f);
        badgeImage.setY(-1);
        labelGroup.addActor(badgeImage);
        return labelGroup;
    }

    /**
     * The token is kept until deleteNoticeHandler's dialog is answered.
     */
    public void requestDeleteNotice(String token) {
        deleteToken = token;
        connection.sendCommand("get_delete_notice");
    }

    /**
     * Formats an amount stored in hundredths. Examples: 5000 gives "50", 5050 gives "50.50", 1234
     * gives "12.34", 12345 gives "123", 150000 gives "1.5K" and 1234567 gives "12.3K". The sign is
     * put back at the end, so -250 gives "-2.50".
     */
    public String formatCoins(long sum) {
        String sumString;
        boolean lower;
        double converted = (Math.abs(sum)) / 100d;
        String end = "";
        lower = converted < 100.0d;
        if (!lower) {
            // Each step divides by 1000 and moves the suffix along K, M, B and T; T is the last.
            if (converted >= 1000.0d) {
                converted /= 1000.0d;
                end = "K";
                if (converted >= 1000.0d) {
                    converted /= 1000.0d;
                    end = "M";
                    if (converted >= 1000.0d) {
                        converted /= 1000.0d;
                        end = "B";
                        if (converted >= 1000.0d) {
                            converted /= 1000.0d;
                            end = "T";
                        }
                    }
                }
            }
            // Values of 100 or more and whole values show no decimals; 10 to 100 keep one decimal
            // and smaller values two, always truncated, not rounded.
            if (converted >= 100.0 || converted - (long) converted == 0) {
                sumString = ((int) (double) MathUtils.floorPositive((float) converted)) + end;
            } else if (converted >= 10.0d) {
                sumString = (MathUtils.floorPositive((float) (converted * 10.0d)) / 10.0) + end;
            } else {
                sumString = (MathUtils.floorPositive((float) (converted * 100.0d)) / 100.0) + end;
            }
        } else {
            sumString = "" + converted;
            // Whole amounts drop the ".0" that the double text would show.
            if (sum % 100 == 0) {
                sumString = "" + (Math.abs(sum) / 100l);
            }
            // A trailing zero that the double text drops is added back, so 50.5 reads "50.50".
            if (Math.abs(sum) % 100 > 0 && sum % 10 == 0) {
                sumString += "0";
            }
        }

        if (sum < 0) {
            sumString = "-" + sumString;
        }
        return sumString;
    }

    /**
     * Adds a space between groups of three digits, starting from the left with the leftover 1 or 2
     * digits: "1234567" gives "1 234 567". Strings of up to three characters are returned
     * unchanged.
     */
    public String formatThousands(String coins) {
        String result;
        if (coins.length() <= 3) {
            return coins;
        }
        int digits = coins.length() % 3;
        int elements = ((coins.length() - digits) / 3);
        result = coins.substring(0, digits);
        for (int i = 0; i < elements; i++) {
            result += " " + coins.substring(i * 3 + digits, (i + 1) * 3 + digits);
        }
        return result;
    }

    /**
     * Strips leading and trailing space characters only, not tabs or newlines: "  ab " gives "ab",
     * and all-space or empty input gives "".
     */
    public String trimSpaces(String text) {
        String result;
        if (text.length() > 0) {
            result = text;
            if (result.substring(0, 1).equals(" ")) {
                result = result.substring(1, result.length());
                while (result.length() > 0 && result.substring(0, 1).equals(" ")) {
                    result = result.substring(1, result.length());
                }
            }

            if (result.length() > 0 && result.substring(result.length() - 1, result.length()).equals(" ")) {
                result = result.substring(0, result.length() - 1);
                while (result.length() > 0 && result.substring(result.length() - 1, result.length()).equals(" ")) {
                    result = result.substring(0, result.length() - 1);
                }
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Every call also sets the loader's public "rstgam" field through reflection, so
     * setNetworkClient must run before the first call.
     */
    public AssetManager getAssetManager() {
        Class<?> clazz = networkClient.getClass();
        // Fills a public field of the server list loader through reflection
        try {
            clazz.getField("rstgam").set(networkClient, "ga");
        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return assetManager;
    }

    /**
     * Stops list lookups, then schedules the connection to close. The delay is 10 s normally, 60 s
     * on the splash, shops or table, and 90 s (60000·15/10) when a deletion is pending,
     * extendedPause is set, or backgroundWait is set on captcha, options or chat.
     */
    @Override
    public void pause() {

        paused = true;
        logger.info("pause");
        if (gameListScreen != null && getScreen().equals(gameListScreen)) {
            gameListScreen.sendLookupStop();
        }

        if (serverListScreen != null && getScreen().equals(serverListScreen)) {
            serverListScreen.stopLookup();
        }

        pauseTimer = new Timer();
        try {
            long delay = 10000;
            if ((loadingScreen != null && getScreen().equals(loadingScreen)) ||
                    (coinsShopScreen != null && getScreen().equals(coinsShopScreen)) ||
                    (gameScreen != null && getScreen().equals(gameScreen)) ||
                    (pointsShopScreen != null && getScreen().equals(pointsShopScreen))
            ) {
                delay = 60000;
            }
            if (deletionPending || extendedPause || (backgroundWait &&
                    ((captchaScreen != null && getScreen().equals(captchaScreen)) ||
                            (optionsScreen != null && getScreen().equals(optionsScreen)) ||
                            (chatScreen != null && getScreen().equals(chatScreen))))) {
                delay = 60000 * 15 / 10;
            }
            pauseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Checked again when the timer fires, so a resume that happens between
                    // scheduling and firing keeps the connection.
                    if (paused) {
                        if (connection != null) {
                            connection.closeSelector();
                        }
                        if (backgroundWait) {
                            backgroundWait = false;
                        }
                    }
                }
            }, delay);
        } catch (Exception e) {
            // If scheduling fails, the connection is closed at once.
            e.printStackTrace();
            if (connection != null) {
                connection.closeSelector();
            }
        }

        super.pause();

    }

    /**
     * Clears to white while no screen is set, so the window is not left with undefined contents
     * before create() shows the splash.
     */
    @Override
    public void render() {
        if (getScreen() != null) {
            super.render();
        } else {
            Gdx.gl.glClearColor(1, 1, 1, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        }
    }

    /**
     * Acts only when the size really changes. It updates the orbit centre and stored sizes, lets
     * the base class resize the screen, and then resizes the profile dialog, background, reconnect
     * overlay and banner. Phones keep their start-up portrait size.
     */
    @Override
    public void resize(int width, int height) {
        if ((height != appController.getScreenHeight()) || (width != appController.getScreenWidth())) {
            logger.info("resize game");
            dialogs.onResize();
            // The captcha screen is resized here, before the stored size changes, as well as by
            // the base class below.
            if (getScreen().equals(captchaScreen)) {
                captchaScreen.resize(width, height);
            }
            centerX = width * 0.4f;
            centerY = height * 0.5f;
            appController.setScreenHeight((float) height);
            appController.setScreenWidth((float) width);
            if (dialogs.isTablet()) {
                if (height > width) {
                    appController.setPortraitHeight((float) height);
                    appController.setPortraitWidth((float) width);
                } else {
                    appController.setPortraitHeight((float) width);
                    appController.setPortraitWidth((float) height);
                }
            }
            super.resize(width, height);

            if (appController.getProfileDialog() != null) {
                if (appController.getProfileDialog().isVisible()) {
                    appController.getProfileDialog().resize(width, height);
                    appController.getProfileDialog().setZIndex(1000);
                }
            }

            if (appController.getBackgroundOverlay() != null && appController.getBackground() != null) {
                // In landscape the background is rotated -90 degrees about its bottom-left corner
                // and raised by its width, so the portrait image lies across the screen.
                if (width > height) {
                    appController.getBackgroundOverlay().setRotation(-90);
                    appController.getBackground().setRotation(-90);
                    appController.getBackgroundOverlay().setY(appController.getBackgroundOverlay().getWidth());
                    appController.getBackground().setY(appController.getBackground().getWidth());
                } else {
                    getAppController().getBackgroundOverlay().setRotation(0);
                    getAppController().getBackground().setRotation(0);
                    appController.getBackgroundOverlay().setPosition(0, 0);
                    appController.getBackground().setPosition(0, 0);
                }
            }

            if (layoutListener != null) {
                layoutListener.resize(width, height);
            }
            if (noticeBanner != null) {
                noticeBanner.resize(width, height);
            }
        }

    }

    /**
     * Cancels the pending close, clears avatar and drawable caches and reloads the user's avatar
     * and server background. Then it asks for the server state on an open connection, or
     * reconnects unless noReconnect is set; on the splash screen it does neither.
     */
    @Override
    public void resume() {
        logger.info("resume game");
        paused = false;
        // Without a connection there is nothing to restore, but paused is still cleared first.
        if (connection == null) {
            return;
        }
        if (pauseTimer != null) {
            pauseTimer.cancel();
        }
        if (connection.serverTimeAhead) {
            fadeOverlay(true, false);
        }
        // All cached avatars and drawables are dropped so they are rebuilt from scratch after
        // resume.
        avatarCache.roundedAvatars.clear();
        avatarCache.avatars.clear();
        frameCache.roundedAvatars.clear();
        frameCache.avatars.clear();
        appController.drawableCache.clear();
        if (appController.getTopPanel() != null) {
            if (connection.avatarUrl != null && !connection.avatarUrl.isEmpty()) {
                appController.getTopPanel().setAvatar(connection.avatarUrl);
            }
        }

        BackgroundLoader loader = new BackgroundLoader(this);
        if (!serverBackgroundUrl.isEmpty()) {
            backgroundDrawable = null;
            loader.loadImage(serverBackgroundUrl);
        }
        if (getScreen() != null && connection != null) {
            // The splash screen runs its own connection setup, so it is skipped here.
            if (!getScreen().equals(loadingScreen)) {
                if (connection.isOpen()) {
                    connection.sendCommand("get_server");
                } else {
                    if (!noReconnect) {
                        connection.connect();
                    }
                }
            }
        }
        // Requests a frame so the restored state is drawn even when continuous rendering is off.
        Gdx.graphics.requestRendering();
        super.resume();
    }

    public SoundManager getSoundPlayer() {
        return soundPlayer;
    }

    public TagStore getUserStatusCache() {
        return userStatusCache;
    }

    public PokerServerConnector getConnection() {
        return connection;
    }

    public boolean isAdMobEnabled() {
        return adMobEnabled;
    }

    public boolean isUnityAdsEnabled() {
        return unityAdsEnabled;
    }

    /**
     * createBadge, reward captions and dispose() read these fonts, so this must be set before they
     * run.
     */
    public void setSkin(FontSet fontSet) {
        this.skin = fontSet;
    }

    public void setSoundPlayer(SoundManager manager) {
        soundPlayer = manager;
    }

    /**
     * Must be called before any handler runs, since most handlers use the connection without a
     * null check.
     */
    public void setConnection(PokerServerConnector connectManager) {
        this.connection = connectManager;
    }

    public AppController getAppController() {
        return appController;
    }

    public AssetsController getAssetsController() {
        return assetsController;
    }

    public AvatarCache getAvatarCache() {
        return avatarCache;
    }

    public AvatarCache getFrameCache() {
        return frameCache;
    }

    public ServerListLoader getNetworkClient() {
        return networkClient;
    }

    public FontSet getSkin() {
        return skin;
    }

    public AvatarLoader getAvatarLoader() {
        return avatarLoader;
    }

    public AvatarLoader getFrameLoader() {
        return frameLoader;
    }

    public Localization getLocalizer() {
        return localizer;
    }

    public GameHost getDialogs() {
        return dialogs;
    }

    public TextHolder getNameHelper() {
        return nameHelper;
    }
}

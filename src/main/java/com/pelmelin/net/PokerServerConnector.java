/*
 * Keeps one client connection to a poker game server on top of JsonIpServerConnector, and holds
 * the signed-in player's profile and session state in public fields. loadPreferences fills those
 * fields from stored preferences before a session starts. connect, each dispatched command and
 * each heartbeat rearm one shared static Timer with a ConnectTimeoutTask, so a silence longer than
 * the server timeout runs onConnectTimeout, which closes the selector and then reconnects or
 * reloads servers. send checks each outgoing command against userStatus on a timer thread, while
 * the "send_user_msg_code" path sends at once and then closes the connection.
 */
package com.pelmelin.net;

import com.badlogic.gdx.Gdx;
import com.pelmelin.MainGame;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PokerServerConnector extends
		JsonIpServerConnector {

	protected static PokerServerConnector instance;

	public String serverAddress;

	public String serverTime = "";

	public String pushToken;

	public boolean lastStatus2;

	public long lastPing;

	public String lastError;

	public boolean hasAvatar;

	public String serverTimeString;

	protected boolean authorized;

	public String sessionKey;
	public String userName;
	public String country;

	public String avatarUrl;

	public long lastSeen;

	public boolean gcmRegistered;

	public String fcmToken;

	public String authToken;

	public int retryCount;

	public long reconnectDelay;

	public long lastTableId;
	public long lastRoomId;
	public JSONArray sitOuts;

	public int level;

	public long coins;

	public int rank;

	public long userId;

	public long score;

	public String googleIdToken;

	public String deviceModel;

	public int achievementCount;

	public int achievementTotal;

	public JSONArray achievements;

	public JSONArray friends;

	public JSONArray messages;

	public JSONArray invites;

	public long points;

	public JSONArray tables;

	public JSONArray blockedUsers;

	public long lastGameTime;

	public String rid, avatarBase64, verifyCode, achieve, frame, smile, shirt;
	public boolean hasNews, hasNewMessages;
	public int friendCount, assetCount;
	public long wins, winsSeason, scoreSeason, pointsWin, pointsWinSeason;
	public JSONArray achievementsSelected, assets, assetsSelected, betValues, pointsPrices, premiumPrices;

	/**
	 * Throws any Throwable without declaring it. The generic cast is erased at runtime, so checked
	 * exceptions pass through unchanged, and the return type lets callers write "throw
	 * rethrowUnchecked(t)".
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			Throwable throwable) throws T {
		throw (T) throwable; // rely on vacuous cast
	}

	/**
	 * Creates the instance only on the first call. It is not loaded from preferences here;
	 * loadPreferences or restoreInstance does that.
	 */
	public static PokerServerConnector getInstance() {
		if (instance == null) {
			instance = new PokerServerConnector();
		}
		return instance;
	}

	/**
	 * Reloads preferences into the existing instance and writes string markers into the options
	 * object's public "sound" field before the reload and its "player" field after it. If instance
	 * is null or loading fails, the exception is caught, instance is cleared and null is returned.
	 * Reflection failures are only printed and do not stop the reload.
	 */
	public static PokerServerConnector restoreInstance() {
		MainGame app = (MainGame) Gdx.app.getApplicationListener();
		// the options object is marked through its public fields before and after reloading
		Class<?> clas = app.getAppController().getOptions().getClass();
		try {
			clas.getField("sound").set(
					app.getAppController().getOptions(), "set");
		} catch (NoSuchFieldException e2) {
			e2.printStackTrace();
		} catch (SecurityException e3) {
			e3.printStackTrace();
		} catch (IllegalArgumentException e4) {
			e4.printStackTrace();
		} catch (IllegalAccessException e5) {
			e5.printStackTrace();
		}
		try {
			instance.loadPreferences();
		} catch (Exception e) {
			// Dropping the broken instance lets the next getInstance call build a fresh one.
			instance = null;
			e.printStackTrace();
			return null;
		}

		try {
			clas.getField("player").set(
					app.getAppController().getOptions(), "tin");
		} catch (NoSuchFieldException e2) {
			e2.printStackTrace();
		} catch (SecurityException e3) {
			e3.printStackTrace();
		} catch (IllegalArgumentException e4) {
			e4.printStackTrace();
		} catch (IllegalAccessException e5) {
			e5.printStackTrace();
		}

		return instance;
	}

	public void loadPreferences() throws ParseException {
		// Must run first, because every later line reads app.
		initApp();

		connectionStatus = CONNECTION_STATUS.DISCONNECTED;
		authToken = null;
		// A failure to read the token is only printed and leaves authToken null.
		try {
			authToken = app.getAppController().getToken();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		userName = app.getAppController().getPreferences().getString("name", app.getLocalizer().translate("Your name"));
		points = app.getAppController().getPreferences().getLong("points", 0);
		coins = app.getAppController().getPreferences().getLong("coins", 0);
		score = app.getAppController().getPreferences().getLong("score", 0);
		gcmRegistered = app.getAppController().getPreferences().getBoolean("isGcmRegistred", false);
		fcmToken = app.getAppController().getPreferences().getString("fcmToken", "");
		achievementCount = app.getAppController().getPreferences().getInteger("userAchc", 0);
		achievementTotal = app.getAppController().getPreferences().getInteger("numOfAchs", 50);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		Date localTime;
		// serverTime starts as "", which does not match the pattern, so in that case the current
		// device time is used.
		try {
			localTime = sdf.parse(app.getConnection().serverTime);
		} catch (Exception e) {
			localTime = new Date();
		}

		// The stored "dtp" value defaults to localTime itself, so with nothing stored
		// serverTimeAhead is false, since a date is not after itself. A malformed stored value
		// makes parse throw ParseException out of this method.
		serverTimeString = app.getAppController().getPreferences().getString("dtp", sdf.format(localTime));
		serverTimeAhead = sdf.parse(serverTimeString).after(localTime);

		// -1 marks that there is no last table or room.
		lastTableId = -1;
		lastRoomId = -1;
		sitOuts = null;
		// false selects the normal path: connect arms the timeout and onConnected sends client
		// info.
		onGdxThread = false;

		userStatus = JsonIpServerConnector.USER_STATUS.NOT_CONFIRMED;
	}

	@Override
	public void closeSelector() {
		// Cancels the timeout first, so a connection that was closed on purpose is not later
		// reported as a timeout.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		googleIdToken = null;
		super.closeSelector();
	}

	@Override
	public boolean connect() {
		// In message-code mode no connect timeout is armed.
		if (!onGdxThread) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			timer.schedule(new ConnectTimeoutTask(), app.getNetworkClient().servers.getTimeoutMs());
		}

		return super.connect();
	}

	@Override
	protected synchronized void dispatchCommand(String command, JSONObject params) {
		// Outside the loading screen, switches to on-demand rendering and requests one frame so
		// the new message is drawn.
		if (!app.getScreen().equals(app.loadingScreen)) {
			Gdx.graphics.setContinuousRendering(false);
			Gdx.graphics.requestRendering();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Every incoming command counts as activity and restarts the timeout window.
		timer = new Timer();
		timer.schedule(new ConnectTimeoutTask(), app.getNetworkClient().servers.getTimeoutMs());
		if (params != null)
			app.logger.info("new message recieved: "
					+ command + ", params: " + params.toString());
		else
			app.logger.info("new message recieved: "
					+ command);

		// onAuthorized runs before the superclass handles the command, so authorized and userId
		// are already set by then.
		if (command.equals("authorized")) {
			onAuthorized(params);
		}

		super.dispatchCommand(command, params);
	}

	@Override
	protected void onConnected() {
		// checked exceptions from the JSON calls propagate unchanged
		try {
			// Message-code mode sends only send_user_msg_code with sendCode and sendMessage; send
			// then closes the connection 500 ms later.
			if (onGdxThread) {
				this.connected = true;
				connectionStatus = CONNECTION_STATUS.CONNECTED;
				userStatus = USER_STATUS.NOT_CONFIRMED;
				JSONObject params = new JSONObject();
				params.put("code", sendCode);
				params.put("msg", sendMessage);
				send("send_user_msg_code", params);
				System.out.println("sended" + params);
			} else {
				// Sent as "c", one of the only two commands that send accepts while userStatus is
				// NOT_CONFIRMED.
				sendClientInfo();

				this.connected = true;
				connectionStatus = CONNECTION_STATUS.CONNECTED;
				if (app.layoutListener != null) {
					app.layoutListener.hide();
				}
				if (!app.getScreen().equals(app.loadingScreen)) {
					Gdx.graphics.setContinuousRendering(false);
					Gdx.graphics.requestRendering();
				}

				// Clears the flags that onConnectTimeout set, so a later timeout can show its
				// dialog again.
				app.noReconnect = false;
				connectErrorShown = false;

			}

			super.onConnected();
		} catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	public void registerWithGoogle() {
		JSONObject params = new JSONObject();
		try {
			params.put("name", userName);
			if (captcha != null) {
				params.put("captcha", captcha);
			}
			// "gavatar" is true when the app has no avatar.
			params.put("gavatar", !app.getAppController().hasAvatar());
			params.put("id_token", idTokenRegistration);
			send("google_register", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onHeartbeat() {
		// A heartbeat restarts the timeout window in the same way as an incoming command.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		timer = new Timer();
		timer.schedule(new ConnectTimeoutTask(), app.getNetworkClient().servers.getTimeoutMs());
		super.onHeartbeat();
	}

	@Override
	public synchronized void send(final String command, final JSONObject params) {
		// This command skips the status check and is sent immediately. closeSelector is scheduled
		// 500 ms later on its own Timer thread.
		if (command.equals("send_user_msg_code")) {
			super.send(command, params);
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					PokerServerConnector.this.closeSelector();

				}
			};

			new Timer().schedule(task, 500l);
		} else {
			// The check runs errorCode ms later on a new Timer thread, so it sees userStatus as it
			// is at that moment. NOT_CONFIRMED allows only "c" and "sign", CONFIRMED allows only
			// the listed auth and registration commands, and AUTORIZED allows every command. For
			// example, "join" while CONFIRMED is not sent.
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					// messages not allowed in the current user status are not sent
					if ((userStatus.equals(JsonIpServerConnector.USER_STATUS.NOT_CONFIRMED) && (command.equals("c")
							|| command.equals("sign")))
							|| (userStatus.equals(JsonIpServerConnector.USER_STATUS.CONFIRMED) && (command
									.equals("get_captcha")
									|| command.equals("google_register")
									|| command.equals("google_auth")
									|| command.equals("get_users_by_tokens")
									|| command.equals("auth") || command
										.equals("remove_deletion")))
							|| (userStatus.equals(JsonIpServerConnector.USER_STATUS.AUTORIZED))) {
						app.logger.info(userStatus + 
								" send message: " + command
								+ ", params: " + params);
						PokerServerConnector.super.send(command, params);
						// After a successful send, the next command is scheduled with no delay.
						errorCode = 0;
					} else {
						// A rejected "lookup_stop" is handled locally by the current screen, and a
						// rejected "join" from the game screen goes back to the game list. Other
						// rejected commands are dropped, and any exception here is swallowed.
						try {
							if (command.equals("lookup_stop")) {
								if (app.getScreen().equals(
										app.gameListScreen)) {
									app.gameListScreen
											.sendLookupStop();
								} else if (app.getScreen().equals(
										app.serverListScreen)) {
									app.serverListScreen
											.stopLookup();
								}
							} else if (command.equals("join")) {
								if (app.getScreen().equals(
										app.gameScreen)) {
									app.setScreen(
											app.gameListScreen);
								}
							}
						} catch (Exception e) {

						}
					}

				}
			};

			new Timer().schedule(task, errorCode);
		}
	}

	/**
	 * The Google path sends google_auth with googleIdToken and clears deletionPending; the other
	 * path sends auth with the stored token. send passes both only while userStatus is CONFIRMED.
	 */
	public void authorize(boolean isGoogle) {
		if (isGoogle) {
			JSONObject params = new JSONObject();
			try {
				params.put("id_token", googleIdToken);
				send("google_auth", params);
				app.deletionPending = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put("token", authToken);

				send("auth", params);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	protected void onAuthorized(JSONObject params) {
		this.authorized = true;
		// optLong gives 0 when "id" is missing.
		userId = params.optLong("id");
	}

	public void sendClientInfo() {
		String appVersion = app.getDialogs().getVersionName();
		String language = app.getDialogs().getLanguage();
		String timeZone = app.getDialogs().getTimeZone();
		String model = app.getDialogs().getDeviceModel();
		int android = app.getDialogs().getAndroidVersion();
		JSONObject params = new JSONObject();
		try {
			params.put("pl", "android");
			params.put("p", 14);
			params.put("n", "poker.android");
			params.put("v", appVersion);
			params.put("l", language);
			// "d" is left out when the model is unknown.
			if (model != null) {
				params.put("d", model);
			}
			params.put("tz", timeZone);
			params.put("and", android);
			send("c", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the timeout Timer's thread. It resets both statuses, stops lookups on the list
	 * screens, closes the selector and shows the spinner.
	 */
	public void onConnectTimeout() {
		connectionStatus = CONNECTION_STATUS.DISCONNECTED;
		userStatus = USER_STATUS.NOT_CONFIRMED;
		try {
			if (app.getScreen().equals(app.gameListScreen)) {
				app.gameListScreen.sendLookupStop();
				app.gameListScreen.clearView();
			}

			if (app.getScreen().equals(app.serverListScreen)) {
				app.serverListScreen.clearList();
				app.serverListScreen.stopLookup();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeSelector();
		if (app.layoutListener != null) {
			app.layoutListener.showSpinner();
		}

		app.noReconnect = true;
		if (app.getDialogs().isConnected()) {
			// "Unable to connect" is shown once until onConnected clears connectErrorShown, and
			// reconnection starts at once. If the device is offline, the server list is reloaded
			// instead, unless a retry is already pending.
			if (!app.getDialogs().isDialogOpen() && !connectErrorShown) {

				app.getDialogs().showMessage(
						app.getLocalizer().translate("Unable to connect"),
						null, false, false, "");

				connectErrorShown = true;

			}
			connect();
		} else if (!(app.getNetworkClient().retryPending)) {
			app.getNetworkClient().reloadServers();
		}

	}

	public void initApp() {
		app = (MainGame) Gdx.app.getApplicationListener();

	}

	boolean connectErrorShown;
	public boolean serverTimeAhead;
	public long connectStart;
	public long connectTimeout;
	public long coins2;
	/**
	 * The timeout timer shared by every rearm; each rearm cancels the previous Timer before it
	 * schedules a new one.
	 */
	public static Timer timer;
	MainGame app;
	public String pendingMessage = null;
	protected boolean connected;
	/**
	 * sendMessage and sendCode are the payload that onConnected sends in message-code mode.
	 */
	public String sendMessage;
	public String sendCode;

	public class ConnectTimeoutTask extends TimerTask {
		@Override
		public void run() {
			onConnectTimeout();
		}
	}

	public String captcha;

	public String signCode;

	/**
	 * Used by registerWithGoogle, separate from googleIdToken, which authorize uses and
	 * closeSelector clears.
	 */
	public String idTokenRegistration;
}

/*
 * Shows one chat conversation with a friend on a libGDX stage: an input bar carrying five action
 * buttons, a chat bar, a scrolling message table and a hidden "Sending" strip. Server messages
 * wait in the connection's inbox, and a timer started in show() takes one message every tenth of a
 * second and passes it to the handler registered for its command. The conversation and
 * user-message handlers set `processing` while they run, which holds back the next message until
 * they finish. Conversation pages are cached in `conversations`, and loadMessages rebuilds the
 * table from that cache. setFriend must be called before show(), because nearly every step reads
 * `friend`.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.utils.ChatMessageCell;
import com.pelmelin.utils.RSTChatMyMessage;

import java.util.HashMap;

import app.ui2.ChatBar;
import app.ui2.ConfirmCallback;
import app.ui2.ListItem;
import app.net.MessageHandler;
import app.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatScreen implements Screen {

	/**
	 * Built for the friend in show(). Its height, scaled by 1.2, is the gap left below the message
	 * scroll pane.
	 */
	public ChatBar chatBar;

	/**
	 * Holds a "Load more" row followed by one cell per shown message. It is null between hide()
	 * and the next show(), and loadMessages recreates it in that case.
	 */
	public Table    messageTable;

	public ScrollPane messageScroll;

	/**
	 * A ListItem labelled with the friend's name. The action buttons are its children and are
	 * placed from its right edge.
	 */
	public ListItem inputBar;

	/**
	 * Cache of conversation pages keyed "<partnerId>_<myUserId>". Each value is the last page
	 * object received, and its "data" array holds the messages with earlier pages first. The cache
	 * outlives hide(), so reopening a chat draws from it without asking the server.
	 */
	public JSONObject conversations = new JSONObject();

	/**
	 * Set from the conversation's "users" map or from an incoming message's "avatar" field.
	 */
	String partnerAvatar;

	MainGame game;

	Timer pollTimer;

	/**
	 * True while the conversation or user-message handler runs. The poll task dispatches nothing
	 * while it is true, so those two handlers never overlap the next message.
	 */
	boolean processing;

	public UserInfo friend;

	/**
	 * Maps an image id string to the number used in a cell's actor name "cell<number>". It is
	 * recreated empty on each show().
	 */
	public HashMap<String, Long> cellIds;

	/**
	 * Taken from element 0 of the cached "data" array and sent as "msg_id" when "Load more" is
	 * tapped. A value of -1 makes the tap do nothing.
	 */
	long oldestMessageId;

	/**
	 * A strip placed directly below the input bar. It is hidden when your own non-image message
	 * echoes back, when an image arrives, or when the server reports "functional_is_unavailable".
	 */
	public Group sendingOverlay;

	private Image overlayBackground;

	private Label sendingLabel;

	/**
	 * Its origin is set to its centre, so any rotation turns it in place.
	 */
	public Image progressIcon;

	public Group sendingGroup;

	Button giftButton;

	Button giftAssetButton;

	Button giftCollectionButton;

	Button clearAllButton;

	Button spamButton;

	/**
	 * When true, leaving through the back key or the mail indicator sends "msg_readed" for the
	 * friend and then resets it to false.
	 */
	public boolean hasUnread = false;

	/**
	 * Passed to every message cell that is created.
	 */
	TextureRegionDrawable cancelIcon;
	TextureRegionDrawable cancelPressIcon;

	/**
	 * Set by markBackToList. The next back press then goes to the profile screen once instead of
	 * the friends screen.
	 */
	boolean backToList = false;

	public String draft = "";

	/**
	 * Reads the game from the running application listener, so this needs an active Gdx app. All
	 * UI fields stay null until show().
	 */
	public ChatScreen() {
		game = (MainGame) Gdx.app.getApplicationListener();
	}

	/**
	 * Needs the input bar to be sized already. Five square buttons, each half the bar's height and
	 * centred vertically, go at x = width - size*k with k = 1.2, 2.4, 3.6, 4.8 and 6, leaving
	 * 0.2*size between them. For a bar 1000 wide and 100 tall, size is 50 and the buttons sit at
	 * 940, 880, 820, 760 and 700. resize() reapplies the same multipliers.
	 */
	private void addActionButtons() {
		float btnSize = inputBar.getHeight() * .5f;

		// The red drawable is the up state and the grey one the pressed state, as for every button
		// below.
		giftButton = new Button(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_gift_red")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_gift_grey")));
		giftButton.setBounds(inputBar.getWidth() - btnSize * 1.2f, (inputBar.getHeight() - btnSize) * .5f, btnSize, btnSize);

		inputBar.addActor(giftButton);

		giftButton.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {

				if (game.getSoundPlayer().soundEnabled) {
					game.getSoundPlayer().clickSound.play();
				}

				// The recipient and a preset amount of 20 are handed over before the switch, so
				// the balance screen opens already filled in.
				game.balanceScreen.setRecipient(friend);

				game.balanceScreen.betAmount = 20;
				game.setScreen(game.balanceScreen);

			}
		});

		giftAssetButton = new Button(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_gift_asset_red")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_gift_asset_grey")));
		giftAssetButton.setBounds(inputBar.getWidth() - btnSize * 2.4f, (inputBar.getHeight() - btnSize) * .5f, btnSize, btnSize);

		inputBar.addActor(giftAssetButton);

		giftAssetButton.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {

				if (game.getSoundPlayer().soundEnabled) {
					game.getSoundPlayer().clickSound.play();
				}
				game.giftScreen.setGiftInfo(friend);
				game.setScreen(game.giftScreen);

			}
		});

		giftCollectionButton = new Button(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_gift_collection_red")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_gift_collection_grey")));
		giftCollectionButton.setBounds(inputBar.getWidth() - btnSize * 3.6000001f, (inputBar.getHeight() - btnSize) * .5f, btnSize, btnSize);

		inputBar.addActor(giftCollectionButton);

		giftCollectionButton.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {

				if (game.getSoundPlayer().soundEnabled) {
					game.getSoundPlayer().clickSound.play();
				}
				game.rewardScreen.setAssets(friend);
				game.setScreen(game.rewardScreen);

			}
		});

		clearAllButton = new Button(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_clear_all_red")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_clear_all_grey")));
		clearAllButton.setBounds(inputBar.getWidth() - btnSize * 4.8f, (inputBar.getHeight() - btnSize) * .5f, btnSize, btnSize);

		inputBar.addActor(clearAllButton);

		clearAllButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The delete request goes out only on confirm, and cancel does nothing. Neither
				// the local cache nor the table is changed here. Unlike the other buttons, this
				// one plays no click sound.
				ConfirmCallback callback = new ConfirmCallback() {
					@Override
					public void onConfirm() {
						try {
							JSONObject params = new JSONObject();
							params.put("friend_id", friend.id);

							game.getConnection().send("delete_conversation", params);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onCancel() {

					}
				};

				game.getDialogs().showConfirm(callback, game.getLocalizer().translate("Delete chat?"), game.getLocalizer().translate("Yes"), game.getLocalizer().translate("No"), true);
			}
		});

		spamButton = new Button(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_spam_red")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_spam_grey")));
		spamButton.setBounds(inputBar.getWidth() - btnSize * 6, (inputBar.getHeight() - btnSize) * .5f, btnSize, btnSize);

		inputBar.addActor(spamButton);

		spamButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (game.getSoundPlayer().soundEnabled) {
					game.getSoundPlayer().clickSound.play();
				}
				// The complaint is sent at once with no confirmation. The toast appears later,
				// when "ban2_complaint_success" reaches spamListener.
				try {
					JSONObject params = new JSONObject();
					params.put("id", friend.id);

					game.getConnection().send("ban2_complaint", params);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private MessageHandler spamListener = new MessageHandler() {
		@Override
		public void handle(String cmd, JSONObject data) {
			game.getDialogs().showToast(game.getLocalizer().translate("Spam complaint"), false);
		}
	};

	/**
	 * Asks the server for the latest page of the friend's conversation. The reply goes through
	 * whatever "conversation" queue handler is registered. Marking the chat unread means leaving
	 * it will send a read receipt.
	 */
	public void requestConversation() {
		JSONObject params = new JSONObject();
		try {
			params.put("id", friend.id);
			game.getConnection().send("get_conversation", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setHasUnread(true);
	}

	/**
	 * A page with "begin" replaces the cached entry. Any other page is an older page: it must find
	 * an entry already cached, and that entry's messages are appended after the new page's. For
	 * example, cached [m5, m6] plus page [m3, m4] gives [m3, m4, m5, m6]. Only pages for the open
	 * friend are redrawn, and only while this screen is showing.
	 */
	MessageHandler conversationListener = new MessageHandler() {

		@Override
		public void handle(String cmd, JSONObject data) {

			processing = true;
			if (data.optLong("id") == friend.id) {
				// The partner's data sits in the "users" map under the friend id as a string.
				partnerAvatar = data.optJSONObject("users").optJSONObject(friend.id + "").optString("avatar");
				if (data.optBoolean("begin")) {
					try {
						conversations.put(data.optLong("id") + "_" + game.getConnection().userId, data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (game.getScreen().equals(game.chatScreen)) {
						// A first page is drawn scrolled to the bottom.
						loadMessages(1);
					}

				} else {
					// The old array is detached from the entry before that entry is replaced, so
					// that it can be copied onto the new page.
					JSONArray old = conversations.optJSONObject(data.optLong("id") + "_" + game.getConnection().userId).optJSONArray("data");
					conversations.optJSONObject(data.optLong("id") + "_" + game.getConnection().userId).remove("data");
					try {
						conversations.put(data.optLong("id") + "_" + game.getConnection().userId, data);
						for (int i = 0; i < old.length(); i++) {
							conversations.optJSONObject(data.optLong("id") + "_" + game.getConnection().userId).optJSONArray("data").put(old.opt(i));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (game.getScreen().equals(game.chatScreen)) {
						// For an older page, 0 skips the explicit scroll in loadMessages.
						loadMessages(0);
					}
				}
			} else {
				// Pages for other friends are cached with the same merge rules but are not drawn.
				if (data.optBoolean("begin")) {

					try {
						conversations.put(data.optLong("id") + "_" + game.getConnection().userId, data);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					JSONArray old = conversations.optJSONObject(data.optLong("id") + "_" + game.getConnection().userId).optJSONArray("data");
					conversations.optJSONObject(data.optLong("id") + "_" + game.getConnection().userId).remove("data");
					try {
						conversations.put(data.optLong("id") + "_" + game.getConnection().userId, data);
						for (int i = 0; i < old.length(); i++) {
							conversations.optJSONObject(data.optLong("id") + "_" + game.getConnection().userId).optJSONArray("data").put(old.opt(i));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			processing = false;
		}
	};

	/**
	 * A message with an empty "msg" and kind "null" is a deletion marker: the cached message with
	 * the same id is blanked in place and its cell is removed. Any other message is appended to
	 * the cache. If it belongs to the open chat while this screen shows, it is also drawn and
	 * scrolled into view. Otherwise a sound plays and a mail indicator is added.
	 */
	MessageHandler userMessageListener = new MessageHandler() {
		@Override
		public void handle(String cmd, JSONObject data) {
			processing = true;

			// Promotes the open chat's friend for every message, whichever conversation the
			// message belongs to.
			game.friendsScreen.promoteFriend(friend.id);

			boolean msgKindExists = false;

			// For an incoming message, the key "from_to" equals "<partnerId>_<myUserId>". The
			// message is cached only if that conversation is already cached with a "data" array.
			if (data.optLong("from") != game.getConnection().userId) {
				if (conversations.has(data.optLong("from") + "_" + data.optLong("to"))) {
					if (conversations.optJSONObject(data.optLong("from") + "_" + data.optLong("to")).has("data")) {
						if (data.optString("msg").isEmpty() && data.optString("kind").equals("null")) {
							// The deletion lookup scans the sender's conversation.
							JSONArray dataArr = conversations.optJSONObject(data.optLong("from") + "_" + data.optLong("to")).optJSONArray("data");

							for (int i = 0; i < dataArr.length(); i++) {
								if (dataArr.optJSONObject(i).optLong("id") == data.optLong("id")) {
									try {
										dataArr.optJSONObject(i).put("msg", "");
										dataArr.optJSONObject(i).put("kind", "null");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									msgKindExists = true;
								}
							}
						}
						// When a match was blanked, the marker itself is not stored. When no match
						// exists, the marker is appended like any other message.
						if (!msgKindExists) {
							conversations.optJSONObject(data.optLong("from") + "_" + data.optLong("to")).optJSONArray("data").put(data);
						}
						if (data.optLong("from") == friend.id) {
							partnerAvatar = data.optString("avatar");
						}
					}
				}
			} else {
				// our message
				if (data.optString("msg").isEmpty() && data.optString("kind").equals("null")) {
					// For your own message, the open friend's conversation must already be cached.
					JSONArray dataArr = conversations.optJSONObject(friend.id + "_" + game.getConnection().userId).optJSONArray("data");

					for (int i = 0; i < dataArr.length(); i++) {
						if (dataArr.optJSONObject(i).optLong("id") == data.optLong("id")) {
							try {
								dataArr.optJSONObject(i).put("msg", "");
								dataArr.optJSONObject(i).put("kind", "null");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							msgKindExists = true;
						}
					}
				}
				if (!msgKindExists) {
					// Here "to_from" gives the same "<partnerId>_<myUserId>" key used elsewhere.
					conversations.optJSONObject(data.optLong("to") + "_" + data.optLong("from")).optJSONArray("data").put(data);
				}
			}

			if (data.optString("msg").isEmpty() && data.optString("kind").equals("null")) {
				// Cells are looked up by name "cell<id>", and only while this screen is showing.
				if (game.overlayStage.getRoot().findActor("cell" + data.optLong("id")) != null &&
						game.getScreen().equals(game.chatScreen)
				) {
					disposeCell(game.overlayStage.getRoot().findActor("cell" + data.optLong("id")));
					game.overlayStage.getRoot().findActor("cell" + data.optLong("id")).remove();
				}
			} else {
				long myId = game.getConnection().userId;

				if (
						(data.optLong("from") == friend.id || data.optLong("to") == friend.id) &&
								game.getScreen().equals(game.chatScreen)
				) {

					if (data.optLong("from") == myId) {
						// An image keeps the strip visible until imageListener receives the
						// picture.
						if(!data.optString("kind").equals("image")){
							sendingOverlay.setVisible(false);
						}
						messageTable.add(new RSTChatMyMessage(RSTChatMyMessage.MESSAGE_TYPE.TEXT, data, cancelIcon, cancelPressIcon)).right().padBottom(game.getAppController().getPortraitWidth() * .001f);
						messageTable.row();
						// Validating before the scroll makes the new row's height count, so a
						// scroll percent of 1 reaches the true bottom. The second validate applies
						// the new position.
						messageScroll.validate();
						messageScroll.setScrollPercentY(1f);
						messageScroll.validate();
					} else {
						messageTable.add(new ChatMessageCell(RSTChatMyMessage.MESSAGE_TYPE.TEXT, data, friend, cancelIcon, cancelPressIcon)).right().padBottom(game.getAppController().getPortraitWidth() * .001f);
						messageTable.row();
						messageScroll.validate();
						messageScroll.setScrollPercentY(1f);
						messageScroll.validate();
						// A partner message seen in the open chat flags the chat as unread, so
						// leaving sends a read receipt.
						hasUnread = true;
					}

				} else {
					if (game.getSoundPlayer().soundEnabled && game.getScreen().equals(game.chatScreen)) {
						game.getSoundPlayer().newMsgSound.play();
					}
					if (game.getScreen().equals(game.chatScreen)) {
						// The indicator is 0.8 of the bar's height and sits over the bar's left
						// end. For a bar 100 tall at y 900, it is 80x80 at x 16, y 910. Each such
						// message adds another indicator. A tap returns to the friends screen and,
						// if the chat is unread, sends a read receipt.
						Image unreadIndicator = new Image(game.getAppController().getUiAtlas().findRegion("button_mail_red"));
						unreadIndicator.setSize(inputBar.getHeight() * .8f, inputBar.getHeight() * .8f);
						unreadIndicator.setPosition(unreadIndicator.getWidth() * .2f, inputBar.getY() + inputBar.getHeight() * .1f);

						game.overlayStage.addActor(unreadIndicator);

						unreadIndicator.addListener(new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								if (hasUnread) {
									JSONObject params = new JSONObject();
									try {
										params.put("id", friend.id);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									game.setScreen(game.friendsScreen);
									game.getConnection().send("msg_readed", params);
									hasUnread = false;
								} else {
									game.setScreen(game.friendsScreen);
								}

							}
						});
					}
				}
			}
			processing = false;
		}
	};

	/**
	 * Decodes the Base64 "data" into a Pixmap and registers it as an avatar under "id". It then
	 * scales the image to at most 75% of the screen width, keeping its aspect ratio. On a screen
	 * 1080 wide, a 1000x500 image becomes 810x405. The image is passed to the cell whose name
	 * matches the number stored in cellIds. This handler does not set `processing`.
	 */
	MessageHandler imageListener = new MessageHandler() {

		@Override
		public void handle(String cmd, JSONObject data) {
			game.friendsScreen.promoteFriend(friend.id);
			byte[] imageBytes = Base64Coder.decode(data.optString("data"));

			Pixmap pixmap = new Pixmap(imageBytes, 0, imageBytes.length);

			game.getDialogs().putAvatar(data.optString("id"), pixmap, false, false);

			float width = pixmap.getWidth();
			float height = pixmap.getHeight();

			if (width > game.getAppController().getScreenWidth() * .75f) {
				height *= game.getAppController().getScreenWidth() * .75f / width;
				width = game.getAppController().getScreenWidth() * .75f;
			}

			Array<Actor> cells = messageTable.getChildren();

			cells.ordered = false;

			for (int i = 0; i < cells.size; i++) {
				if (
				(cells.get(i).getName()).equals("cell" + cellIds.get(data.optString("id")))) {
					if (cells.get(i).getClass().equals(RSTChatMyMessage.class)) {
						((RSTChatMyMessage) cells.get(i)).showImage(width, height, pixmap);
					} else if (cells.get(i).getClass().equals(ChatMessageCell.class)) {
						((ChatMessageCell) cells.get(i)).showImage(width, height, pixmap, data.optString("id"));
					}
				}
			}

			if (sendingOverlay.isVisible()) {
				sendingOverlay.setVisible(false);
			}
		}
	};

	/**
	 * Hides the sending strip when the server refuses a request.
	 */
	public MessageHandler unavailableListener = new MessageHandler() {
		@Override
		public void handle(String cmd, JSONObject data) {
			sendingOverlay.setVisible(false);
		}
	};

	/**
	 * Rebuilds the table from the cache. It first disposes and clears any existing cells, or
	 * recreates the table and pane with the same geometry as show() if hide() nulled them. It then
	 * adds the "Load more" row and one cell per message that has text or is an image, so blanked
	 * deletions are skipped. The friend's conversation must be cached before this is called.
	 */
	public void loadMessages(float scrollPercent) {

		if (messageTable != null) {
			for (Actor cell : messageTable.getChildren()) {
				disposeCell(cell);
			}
			messageTable.clear();
		} else {
			messageTable = new Table();

			messageScroll = new ScrollPane(messageTable);

			messageScroll.setSmoothScrolling(true);
			messageScroll.setScrollingDisabled(true, false);
			messageScroll.setBounds(0, chatBar.getHeight() * 1.2f, game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight() - chatBar.getHeight() * 1.2f - inputBar.getHeight());

			messageTable.setSize(messageScroll.getWidth(), messageScroll.getHeight());

			messageTable.top();

			game.overlayStage.addActor(messageScroll);
		}

		Group loadMore = new Group();

		loadMore.setSize(game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight() * .09f);
		loadMore.setName("loadMore");

		Image loadMoreImage = new Image(new Texture("data/general_textures/white_alpha_0_5.png"));

		loadMoreImage.setSize(loadMore.getWidth(), loadMore.getHeight());
		loadMoreImage.setName("loadMoreImage");

		loadMore.addActor(loadMoreImage);

		Label loadMoreLabel = new Label(game.getLocalizer().translate("Load more"), game.getAppController().getWhiteLabelAlt());

		loadMoreLabel.setTouchable(Touchable.disabled);
		// The font scale grows in step with the skin scale: a skin scale of 0.15 gives 0.04, and
		// 0.3 gives 0.08.
		loadMoreLabel.setFontScale(.04f * game.getSkin().scale / .15f);
		loadMoreLabel.setHeight(game.getAppController().getScreenHeight() * .03f);
		loadMoreLabel.setSize(loadMore.getWidth(), loadMore.getHeight());
		loadMoreLabel.setAlignment(Align.center);
		loadMoreLabel.setName("loadMoreLabel");

		loadMore.addActor(loadMoreLabel);

		loadMore.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (oldestMessageId != -1) {
					// The reply comes back as a non-begin page. The conversation handler merges it
					// and rebuilds the table, which replaces this label.
					loadMoreLabel.setText(game.getLocalizer().translate("Loading"));
					try {
						JSONObject params = new JSONObject();
						params.put("id", friend.id);
						params.put("msg_id", oldestMessageId);

						game.getConnection().send("get_conversation", params);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		messageTable.add(loadMore);
		messageTable.row();

		// This is the cached message array rather than a count.
		JSONArray msgCount = conversations.optJSONObject(friend.id + "_" + game.getConnection().userId).optJSONArray("data");

		if (msgCount != null) {
			if (msgCount.optJSONObject(0) != null) {
				oldestMessageId = msgCount.optJSONObject(0).optLong("id");
			}
			for (int i = 0; i < msgCount.length(); i++) {
				if (
						(!msgCount.optJSONObject(i).optString("msg").isEmpty()) ||
								((msgCount.optJSONObject(i).optString("msg").isEmpty() && msgCount.optJSONObject(i).optString("kind").equals("image")))
				) {
					JSONObject message = msgCount.optJSONObject(i);

					if (message.optLong("from") == game.getConnection().userId) {
						messageTable.add(new RSTChatMyMessage(RSTChatMyMessage.MESSAGE_TYPE.TEXT, message, cancelIcon, cancelPressIcon)).right().padBottom(game.getAppController().getPortraitWidth() * .001f);
						messageTable.row();
					} else {
						messageTable.add(new ChatMessageCell(RSTChatMyMessage.MESSAGE_TYPE.TEXT, message, friend, cancelIcon, cancelPressIcon)).right().padBottom(game.getAppController().getPortraitWidth() * .001f);
						messageTable.row();
					}
				}
			}
			// A value of 0 leaves the scroll position as the pane has it.
			if (scrollPercent > 0) {
				messageScroll.validate();
				messageScroll.setScrollPercentY(scrollPercent);
				messageScroll.validate();
			}
		}
	}

	// frees the textures of a message cell that the table drops
	void disposeCell(Actor cell) {
		// Any other actor, such as the "Load more" group, is ignored.
		if (cell instanceof ChatMessageCell) {
			((ChatMessageCell) cell).dispose();
		} else if (cell instanceof RSTChatMyMessage) {
			((RSTChatMyMessage) cell).dispose();
		}
	}

	/**
	 * Keeps the strip directly below the input bar, stretched to the new width, with its icon and
	 * label centred. A width of 1080 and a group 300 wide give x 390.
	 */
	public void layoutOverlay(float width, float height) {
		sendingOverlay.setWidth(width);
		sendingOverlay.setY(inputBar.getY() - sendingOverlay.getHeight());

		overlayBackground.setWidth(width);

		sendingGroup.setX((sendingOverlay.getWidth() - sendingGroup.getWidth()) * .5f);
	}

	/**
	 * Builds a new stage every time the screen is shown. With continuous rendering off, frames are
	 * drawn only on input or on request.
	 */
	@Override public void show() {
		Gdx.graphics.setContinuousRendering(false);
		Gdx.graphics.requestRendering();

		game.enterScreen = this;

		// The back and escape keys clear the draft and go to the profile screen if markBackToList
		// was called, otherwise to the friends screen. If the chat is unread, they also send
		// "msg_readed" for the friend.
		game.overlayStage = new Stage(new ScreenViewport()) {
			@Override
			public boolean keyDown(int keyCode) {
				if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
					game.exitApp();
					draft = "";
					if (hasUnread) {
						JSONObject params = new JSONObject();
						try {
							params.put("id", friend.id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (backToList) {
							game.setScreen(game.profileScreen);
							backToList = false;
						} else {
							game.setScreen(game.friendsScreen);
						}
						game.getConnection().send("msg_readed", params);
						hasUnread = false;
					} else {
						if (backToList) {
							game.setScreen(game.profileScreen);
							backToList = false;
						} else {
							game.setScreen(game.friendsScreen);
						}
					}
				}
				return super.keyDown(keyCode);
			}
		};
		cellIds = new HashMap<>();

		Gdx.input.setInputProcessor(game.overlayStage);
		// Catching BACK keeps the system from handling the key, so the stage's keyDown receives
		// it.
		Gdx.input.setCatchKey(Input.Keys.BACK, true);

		// Added first so they are drawn beneath everything else. resume() restores them to
		// z-indexes 0 and 1.
		game.overlayStage.addActor(game.getAppController().getBackground());
		game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());

		// The input bar must exist before addActionButtons and before the scroll pane, because
		// both read its size.
		inputBar = new ListItem(this.friend.name, Align.left);

		game.overlayStage.addActor(inputBar);

		addActionButtons();

		cancelIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_cancel"));
		cancelPressIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_cancel_press"));

		chatBar = new ChatBar(friend.id);

		game.overlayStage.addActor(chatBar);

		messageTable = new Table();

		messageScroll = new ScrollPane(messageTable);

		messageScroll.setSmoothScrolling(true);
		messageScroll.setScrollingDisabled(true, false);
		// The pane fills the space between the chat bar gap and the input bar. For a screen 1920
		// tall, a chat bar 100 tall and an input bar 150 tall, it sits at y 120 and is 1650 tall.
		messageScroll.setBounds(0, chatBar.getHeight() * 1.2f, game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight() - chatBar.getHeight() * 1.2f - inputBar.getHeight());

		messageTable.setSize(messageScroll.getWidth(), messageScroll.getHeight());

		messageTable.top();

		game.overlayStage.addActor(messageScroll);

		game.overlayStage.addActor(game.layoutListener);

		sendingOverlay = new Group();
		// The strip is half the input bar's height and sits just below it.
		sendingOverlay.setBounds(0, inputBar.getY() - inputBar.getHeight() * .5f, game.getAppController().getScreenWidth(), inputBar.getHeight() * .5f);

		overlayBackground = new Image(game.getAppController().getUiAtlas().findRegion("background_reconnect_layer"));

		overlayBackground.setSize(sendingOverlay.getWidth(), sendingOverlay.getHeight());

		sendingOverlay.setTouchable(Touchable.disabled);

		sendingOverlay.addActor(overlayBackground);

		sendingLabel = new Label(game.getLocalizer().translate("Sending"), game.getAppController().getWhiteLabelAlt());

		sendingLabel.setTouchable(Touchable.disabled);

		sendingLabel.setFontScale(.02f * game.getSkin().scale / .15f);

		sendingLabel.setSize(sendingLabel.getMinWidth(), sendingOverlay.getHeight());

		sendingOverlay.addActor(sendingLabel);

		progressIcon = new Image(game.getAppController().getUiAtlas().findRegion("progress"));
		progressIcon.setSize(sendingOverlay.getHeight() * .9f, sendingOverlay.getHeight() * .9f);
		progressIcon.setY(sendingOverlay.getHeight() * .05f);
		progressIcon.setOrigin(progressIcon.getWidth() * .5f, progressIcon.getHeight() * .5f);

		sendingGroup = new Group();

		// The group is exactly icon plus label wide, so centring the group centres both.
		sendingGroup.setSize(progressIcon.getWidth() + sendingLabel.getMinWidth(), sendingOverlay.getHeight());

		sendingGroup.addActor(progressIcon);

		sendingLabel.setX(progressIcon.getRight());

		sendingGroup.addActor(sendingLabel);

		sendingGroup.setX((sendingOverlay.getWidth() - sendingGroup.getWidth()) * .5f);

		sendingOverlay.addActor(sendingGroup);

		game.overlayStage.addActor(sendingOverlay);

		sendingOverlay.setVisible(false);

		// The first run comes after one second, then every 0.1 s, handling one message per tick,
		// so at most ten per second.
		pollTimer = new Timer();

		// dispatches one queued server message at a time while no handler is running
		pollTimer.scheduleTask(new Timer.Task() {
			@Override
			public void run() {
				if (!game.getConnection().inbox.isEmpty() && processing == false && game.overlayStage != null) {
					JSONObject message = game.getConnection().inbox.poll();

					String cmd = message.optString("cmd");

					JSONObject params = message.optJSONObject("params");

					// Commands with no registered handler are polled and dropped.
					if (game.getConnection().getQueueHandlers().get(cmd) != null) {
						((MessageHandler) game.getConnection().getQueueHandlers().get(cmd)).handle(cmd, params);
					}
				}
			}
		}, 1, 1 / 10f);

		// The conversation handler is registered only when the cache misses. A cached chat is
		// drawn straight away, scrolled to the bottom.
		if (!conversations.has(friend.id + "_" + game.getConnection().userId)) {
			game.getConnection().setQueueHandler("conversation", conversationListener);
			JSONObject params = new JSONObject();
			try {
				params.put("id", friend.id);
				game.getConnection().send("get_conversation", params);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			loadMessages(1);
		}
		// These handlers are registered again on every show.
		game.getConnection().setQueueHandler("user_msg", userMessageListener);
		game.getConnection().setQueueHandler("img", imageListener);
		game.getConnection().setQueueHandler("ban2_complaint_success", spamListener);
		game.getConnection().setQueueHandler("functional_is_unavailable", unavailableListener);
	}

	@Override public void render(float delta) {

		// Clears to transparent black, then advances and draws the stage.
		Gdx.gl.glClearColor(0, 0, 0, 0);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		game.overlayStage.act(Gdx.graphics.getDeltaTime());
		game.overlayStage.draw();
	}

	@Override public void resize(int width, int height) {
		// Passing true recentres the camera on the new viewport.
		game.overlayStage.getViewport().update(width, height, true);

		inputBar.resize(width, height);

		// Uses the same right-to-left multipliers as addActionButtons.
		giftButton.setX(inputBar.getWidth() - giftButton.getWidth() * 1.2f);
		giftAssetButton.setX(inputBar.getWidth() - giftAssetButton.getWidth() * 2.4f);
		giftCollectionButton.setX(inputBar.getWidth() - giftCollectionButton.getWidth() * 3.6000001f);
		clearAllButton.setX(inputBar.getWidth() - clearAllButton.getWidth() * 4.8f);
		spamButton.setX(inputBar.getWidth() - spamButton.getWidth() * 6f);

		chatBar.resize(width);
		layoutOverlay(width, height);

		messageScroll.setSize(width, height - chatBar.getHeight() * 1.2f - inputBar.getHeight());
		messageTable.setSize(messageScroll.getWidth(), messageScroll.getHeight());

		messageScroll.setPosition(0, chatBar.getHeight() * 1.2f);

		messageTable.top();

		Array<Actor> cells = messageTable.getChildren();

		cells.ordered = false;

		for (int i = 0; i < cells.size; i++) {

			if (cells.get(i).getClass().equals(RSTChatMyMessage.class)) {
				((RSTChatMyMessage) cells.get(i)).resize(width, height);
			} else if (cells.get(i).getClass().equals(ChatMessageCell.class)) {
				((ChatMessageCell) cells.get(i)).resize(width, height);
			} else {
				// Children that are not message cells, namely the "Load more" row, are widened
				// together with its named image and label.
				cells.get(i).setWidth(width);
				game.overlayStage.getRoot().findActor("loadMoreImage").setWidth(width);
				game.overlayStage.getRoot().findActor("loadMoreLabel").setWidth(width);
			}
		}

		messageTable.invalidate();
		messageScroll.validate();
		messageScroll.invalidate();
	}

	@Override public void pause() {
		// Hides the on-screen keyboard when the app is paused.
		chatBar.messageField.getOnscreenKeyboard().show(false);
	}

	@Override public void resume() {
		// Removing and re-adding puts both actors on top of the stage. setZIndex then moves them
		// back to the bottom, behind the chat.
		game.getAppController().getBackground().remove();
		game.overlayStage.addActor(game.getAppController().getBackground());
		game.getAppController().getBackground().setZIndex(0);
		game.getAppController().getBackgroundOverlay().remove();
		game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
		game.getAppController().getBackgroundOverlay().setZIndex(1);

	}

	/**
	 * Disposes the cells and nulls the table and pane, so loadMessages must recreate them. It also
	 * disposes the stage and stops the ChatBar timer and the poll timer. Only the image, complaint
	 * and unavailable handlers are unregistered; "user_msg" and "conversation" stay registered,
	 * and the cache is kept.
	 */
	@Override public void hide() {
		messageScroll.clear();
		for (Actor cell : messageTable.getChildren()) {
			disposeCell(cell);
		}
		messageTable.clear();
		messageTable = null;
		messageScroll = null;
		game.overlayStage.clear();
		game.overlayStage.dispose();
		ChatBar.timer.cancel();
		pollTimer.clear();
		game.getConnection().setQueueHandler("img", null);
		game.getConnection().setQueueHandler("ban2_complaint_success", null);
		game.getConnection().setQueueHandler("functional_is_unavailable", null);
	}

	@Override public void dispose() {

	}

	/**
	 * Must be called before show(), which reads the friend's id and name.
	 */
	public void setFriend(UserInfo friend) {
		this.friend = friend;
	}

	/**
	 * Affects only the next back press.
	 */
	public void markBackToList() {
		backToList = true;
	}

	public void setHasUnread(boolean unread) {
		hasUnread = unread;
	}

}

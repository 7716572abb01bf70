package app.table;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.rotateTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.MainGame;
import com.pelmelin.poker.controllers.OptionsController;
import com.pelmelin.poker.utils.GamePlace;

import app.log.BettingPanel;
import app.log.CardActor;
import app.log.LogPanel;
import app.log.RulesPanel;
import app.model.ShirtConfig;
import ui2.AvatarLoader;
import app.ui2.ScaledLabel;
import java.util.Random;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class TableScreen implements Screen {
	MainGame app = (MainGame) Gdx.app.getApplicationListener();
	Image background;
	public Button menuButton;
	Group infoGroup;
	public BettingPanel actionPanel2;
	public RulesPanel actionPanel;
	public Group rootGroup;
	public long tableId = -1;
	Group slotGroup;
	public float scale;
	Group deckGroup;
	public LogPanel logPanel;
	public GamePlace[] places;
	Image shirtPreview;
	Image handImage;
	Image bottomCard;
	Image tableImage;
	Group actionGroup;
	float cardSize;
	Group friendsPanel;
	Table friendsTable;
	ShirtConfig gameState;
	boolean alwaysShowShirt;
	boolean dealing;
	Group bonusAnchor;
	Image sideChip;
	Image limitsIcon;
	Image fastIcon;
	ScaledLabel blindsLabel;
	ScaledLabel buyInLabel;
	Random random;
	float animDelay;
	Group lockOverlay;
	ScaledLabel lockLabel;
	Timer.Task refreshTask;
	boolean busy;
	JSONObject lastState = null;
	Group bonus50Group;
	ScaledLabel chipBankB;

	boolean gameStarted = false;
	float animDuration = 0.5f;
	float moveDuration = 0.4f;
	float cardWidthRatio = 0.5f;
	float fadeDuration = 0.15f;
	float showDuration = 0.5f;
	private static long lastTick;

	public void loadSmileys() {
		String lang = app.getConnection().smilePack;
		for (int row = 0; row < 5; row++)
			for (int col = 0; col < 5; col++) {
				int id = row * 5 + col;

				// Each grid position 0 to 24 is remapped before it is used. The actor names and
				// file names follow the mapped id, not row * 5 + col.
				id = mapSeatIndex(id);

				Image smilyPan = rootGroup.findActor("smilie_" + id + "_");
				String smileSrc = "smile_" + id;
				// File names pad ids below 10 to two digits, so id 7 loads smile_07.png.
				if (id < 10) smileSrc = "smile_0" + id;
				// A missing texture or actor for one smiley is ignored, and the loop goes on to
				// the next one.
				try {
					Texture smileTxt = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + lang + "/"
							+ smileSrc + ".png"), true);
					smileTxt.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
					smilyPan.setDrawable(new TextureRegionDrawable(new TextureRegion(smileTxt)));
				} catch (Exception e) {
				}
			}
	}
	public void updateInfoLabels() {
		if (places != null)
			for (int i = 0; i < 9; i++) places[i].updateInfoLabel();
	}
	void refreshParams() {
		// scaleX and scaleY are used as ordinals into GAME_TYPE and GAME_LIMITS, so values out of
		// range throw here.
		sideChip.setDrawable(new TextureRegionDrawable(app.getAppController().getAtlas().findRegion("icon_param_type_" + OptionsController.GAME_TYPE.values()[gameState.scaleX].ordinal() + "_")));
		// Each call adds another listener, so calling this more than once stacks up duplicate
		// hints.
		sideChip.addCaptureListener(new InputListener() {
			@Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				String name = OptionsController.GAME_TYPE.values()[gameState.scaleX].name();
				// The enum name is shown with only its first letter upper case, so LIMIT becomes
				// "Limit".
				app.getDialogs().showHint(name.substring(0, 1) + name.substring(1).toLowerCase(), false);
				return true;
			}
		});
		limitsIcon.setDrawable(new TextureRegionDrawable(app.getAppController().getAtlas().findRegion("icon_param_limits_" + OptionsController.GAME_LIMITS.values()[gameState.scaleY].ordinal() + "_")));
		limitsIcon.addCaptureListener(new InputListener() {
			@Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				String name = OptionsController.GAME_LIMITS.values()[gameState.scaleY].name();
				app.getDialogs().showHint(name.substring(0, 1) + name.substring(1).toLowerCase(), false);
				return true;
			}
		});
		fastIcon.setDrawable(new TextureRegionDrawable(app.getAppController().getAtlas().findRegion("icon_params_fast_" + gameState.enabled)));
		// The fast icon is hidden when the flag is off, but it is never shown again here when the
		// flag is on.
		if (gameState.enabled == false) fastIcon.setVisible(false);
		// The buy-in range scales with duration. For example, with duration 10 and a range of 20
		// to 200, the label reads 200 - 2000.
		buyInLabel.setText(app.formatCoins(gameState.duration * app.getAppController().getBuyInRange().getMin()) + " - " + app.formatCoins(gameState.duration * app.getAppController().getBuyInRange().getMax()));
		// Limit tables show duration / 2 * duration as their blinds. Other non-stud tables show
		// duration / 2 / duration. Stud shows no blinds at all.
		if (gameState.scaleY == OptionsController.GAME_LIMITS.LIMIT.ordinal()) blindsLabel
				.setText(app.formatCoins(gameState.duration) + " / " + app.formatCoins(gameState.duration * 2L));
		else if (gameState.scaleX != OptionsController.GAME_TYPE.STUD.ordinal())
		 blindsLabel.setText(app.formatCoins(gameState.duration / 2L) + " / " + app.formatCoins(gameState.duration));
		else blindsLabel.setVisible(false);

		buyInLabel.setTouchable(Touchable.enabled);
		buyInLabel.addCaptureListener(new InputListener() {
			@Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				app.getDialogs().showHint("Buy-In", false);
				return true;
			}
		});
		deckGroup.setVisible(true);
		// The lock overlay is only turned on here. A later call with selected false leaves it
		// visible.
		if (gameState.selected) {
			lockLabel.setText(gameState.label);
			lockOverlay.setVisible(true);
		}
	}

	public void addFriend(JSONObject data) {
		if (data != null && friendsTable != null && friendsPanel != null)
			if (data.optString("kind").equals("FRIEND")) {
				int uid = data.optJSONObject("user").optInt("id");
				Array<Actor> children = friendsTable.getChildren();
				boolean find = false;
				// A friend whose id already has a row is skipped, so repeated invites for the same
				// user add only one entry. Rows are matched by the name set on the group below.
				for (int i = 0; i < children.size; i++)
					if (children.get(i).getName().equals("" + uid)) find = true;
				if (find == false) {
					Group friendGroup = new Group();
					friendGroup.setSize(friendsPanel.getWidth() * 0.86f, friendsPanel.getHeight() * 0.15f);
					// Avatar
					Image shadow = new Image(app.getAppController().getAtlas().findRegion("ava_88x88_with_shadow"));
					shadow.setSize(friendGroup.getHeight() * 0.85f, friendGroup.getHeight() * 0.85f);
					shadow.setPosition(friendGroup.getHeight() * 0.07f, friendGroup.getHeight() * 0.08f);
					friendGroup.addActor(shadow);
					Image ava = new Image(app.getAppController().getAtlas().findRegion("ava_default_rounded"));
					ava.setSize(friendGroup.getHeight() * 0.7f, friendGroup.getHeight() * 0.7f);
					// The avatar sits centred inside the shadow. It is offset by half the size
					// difference: (0.85 - 0.7) / 2 = 0.075 of the row height on each axis.
					ava.setPosition(friendGroup.getHeight() * 0.07f + (friendGroup.getHeight() * 0.85f - friendGroup.getHeight() * 0.7f) / 2f, friendGroup
							.getHeight() * 0.08f
							+ (friendGroup.getHeight() * 0.85f - friendGroup.getHeight() * 0.7f)
							/ 2f);
					friendGroup.addActor(ava);
					String imageId = data.optJSONObject("user").optString("avatar");
					ava.setName(imageId);
					if (app.getAvatarCache().contains(imageId, true))
						ava.setDrawable(app.getAvatarCache().get(imageId, true).getDrawable());
					// An empty avatar id keeps the default image. Otherwise the image is loaded
					// only when it is not already cached.
					if (!imageId.isEmpty() && !app.getAvatarCache().contains(imageId, true))
						new AvatarLoader(ava, true, false).load(imageId);
					// Label
					Label username = new Label(data.optJSONObject("user").optString("name"), app.getAppController().getLabelStyle());
					username.setFontScale(app.getSkin().fontScale * 0.2f);
					username.setHeight(friendGroup.getHeight() * 0.65f);
					username.setPosition(ava.getRight() + friendGroup.getHeight() * 0.07f, friendGroup.getHeight() * 0.05f);
					friendGroup.addActor(username);
					// Button
					TextureRegionDrawable gameButtonAddRed = new TextureRegionDrawable(app.getAppController().getAtlas().findRegion("game_button_add_red"));
					TextureRegionDrawable pressed = new TextureRegionDrawable(app.getAppController().getAtlas().findRegion("game_button_add_red_press"));
					final Image addButton = new Image(gameButtonAddRed);
					addButton.setSize(friendGroup.getHeight() * 0.8f, friendGroup.getHeight() * 0.8f);
					addButton.setPosition(friendGroup.getWidth() - addButton.getWidth() * 1.1f, friendGroup.getHeight() * 0.1f);
					friendGroup.addActor(addButton);
					final Group finalFriendGroup = friendGroup;
					friendGroup.addCaptureListener(new InputListener() {
						@Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
							addButton.setDrawable(pressed);
							return true;
						}
						@Override public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
							addButton.setDrawable(gameButtonAddRed);
						}
					});
					final int userId = uid;
					friendGroup.addListener(new ClickListener() {
						public void clicked(InputEvent event, float x, float y) {
							TextureRegionDrawable gameButtonRedCheck = new TextureRegionDrawable(app.getAppController().getAtlas()
									.findRegion("game_button_red_check"));
							addButton.setDrawable(gameButtonRedCheck);
							// After a click the row stops taking touches, so each friend can be
							// invited only once per row.
							finalFriendGroup.setTouchable(Touchable.disabled);
							try {
								JSONObject data = new JSONObject();
								data.put("user_id", userId);
								app.getConnection().send("invite_to_game", data);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					friendGroup.setName("" + uid);
					friendsTable.add(friendGroup);
					friendsTable.row();
				}
			}
	}
	// JSON errors from dealtCards.put are rethrown unchecked
	@SneakyThrows
	public void dealCard(JSONObject data) {
		int slot = data.optInt("slot");
		int value = data.optInt("card");
		String cardName = getShirtName(value);
		// With no "from", the card is dealt from the deck. Otherwise it comes from the seat found
		// for the "from" id.
		if (data.has("from") == false) {
			CardActor card;
			// A negative card value means face down, drawn with the shirt region loaded in
			// buildLayout.
			if (value >= 0) card = new CardActor(app.getAppController().getCardRegion(cardName), value);
			else card = new CardActor(gameState.shirtRegion, value);
			// Dealt cards start at one fifth of 80% of the table width. For example, a table width
			// of 1000 gives w = 160, and h keeps the card's aspect ratio.
			float w = app.getAppController().getTableWidth() * 0.8f / 5f;
			float h = w * card.getHeight() / card.getWidth();
			Group deck = deckGroup.findActor("deck");
			// The card starts with the deck's rotation (-90 from buildLayout). rotateTo(0) turns
			// it upright while it flies.
			card.setRotation(deck.getRotation());
			card.setBounds(deckGroup.getX() + deck.getX(), deckGroup.getY() + deck.getY(), w, h);
			app.topStage.addActor(card);
			bringToFront();
			// Cards are stored under their value as a string, so a second card with the same value
			// replaces the first entry.
			dealtCards.put("" + value, card);
			if (slot < 5) {
				Image slotPan = slotGroup.findActor("slot" + slot);
				card.setName("card" + slot);
				card.addAction(sequence(parallel(moveTo(slotGroup.getX() + slotPan.getX(), slotGroup.getY() + slotPan.getY(), animDuration),
						scaleTo(slotPan.getWidth() / card.getWidth(), slotPan.getHeight() / card.getHeight(), animDuration), rotateTo(0, animDuration)),
						run(new Runnable() {
							@Override public void run() {
								// Once the move ends, the card is re-parented into slotGroup. Its
								// position is reset to slot-local coordinates because the moveTo
								// target was in stage coordinates.
								card.setPosition(slotPan.getX(), slotPan.getY());
								slotGroup.addActor(card);
								layoutSlots(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
								// The sound index is 1 to 3. Index 0 of cardSounds is never picked
								// here.
								if (app.getSoundPlayer().soundOn) app.getSoundPlayer().cardSounds.get(random.nextInt(3) + 1).play();
								busy = false;
							}
						})));
			} else {
				// Slots 5 and above have no slot actor of their own. The card flies to slot4's
				// place and the earlier cards are spread out below to make room.
				Image slotPan = slotGroup.findActor("slot" + (4));
				card.setName("card" + slot);
				card.addAction(sequence(parallel(moveTo(slotGroup.getX() + slotPan.getX(), slotGroup.getY() + slotPan.getY(), animDuration),
						scaleTo(slotPan.getWidth() / card.getWidth(), slotPan.getHeight() / card.getHeight(), animDuration), rotateTo(0, animDuration)),
						run(new Runnable() {
							@Override public void run() {
								card.setPosition(slotPan.getX(), slotPan.getY());
								slotGroup.addActor(card);
								layoutSlots(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
								if (app.getSoundPlayer().soundOn) app.getSoundPlayer().cardSounds.get(random.nextInt(3) + 1).play();
								busy = false;
							}
						})));
				for (int num = 1; num < slot; num++)
					if (slotGroup.findActor("card" + num) != null) {
						final CardActor finalSlotCard = slotGroup.findActor("card" + num);
						final int finalNum = num;
						// Cards already in slots 1..slot-1 slide left to make room, each moved to
						// num * (slot width minus one slot) / slot. For example, with a row width
						// of 500, a slot width of 100 and slot 6, card 3 moves to 3 * 400 / 6 =
						// 200.
						finalSlotCard.addAction(
								sequence(moveTo(num * (slotGroup.getWidth() - slotPan.getWidth()) / slot, finalSlotCard.getY(), animDuration), run(new Runnable() {
									@Override public void run() {
										finalSlotCard.setPosition((finalNum) * (slotGroup.getWidth() - slotPan.getWidth()) / slot,
												finalSlotCard.getY());
										layoutSlots(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
									}
								})));
					}
			}
		} else {
			int place = findSeatIndex(data.optInt("from"));
			CardActor card;
			if (value >= 0) {
				int num = places[place].indexInRaised(value);
				// If the value is already among the seat's raised cards, that same actor is
				// reused, so it travels from where it lies instead of from a new one.
				if (num != -1) card = (CardActor) places[place].raisedChips.opt("" + places[place].raisedOrder.optInt(num));
				else {
					card = new CardActor(app.getAppController().getCardRegion(cardName), value);
					card.setBounds(places[place].getGroupX() + (places[place].getGroupWidth() - places[place].getGroupWidth()
							* card.getWidth() / card.getHeight())
							* 0.5f, places[place].getContentY(), places[place].getGroupWidth() * card.getWidth() / card.getHeight(), places[place]
							.getGroupWidth());
				}
			} else {
				card = new CardActor(gameState.shirtRegion, value);
				card.setBounds(places[place].getGroupX() + (places[place].getGroupWidth() - places[place].getGroupWidth()
						* card.getWidth() / card.getHeight())
						* 0.5f, places[place].getContentY(), places[place].getGroupWidth() * card.getWidth() / card.getHeight(), places[place]
						.getGroupWidth());
				// A face-down card from a seat takes the place of that seat's last observer chip.
				// The chip is removed from the stage and from observerChips, so the chip count
				// shrinks by one per hidden card.
				CardActor chip = (CardActor) places[place].observerChips.opt(places[place].observerChips.length() - 1);
				chip.remove();
				places[place].observerChips = app.removeArrayIndex(places[place].observerChips, places[place].observerChips.length() - 1);
			}

			app.topStage.addActor(card);
			bringToFront();
			dealtCards.put("" + value, card);
			if (slot < 5) {
				Image slotPan = slotGroup.findActor("slot" + slot);
				card.setName("card" + slot);
				card.addAction(sequence(parallel(moveTo(slotGroup.getX() + slotPan.getX(), slotGroup.getY() + slotPan.getY(), animDuration),
						scaleTo(slotPan.getWidth() / card.getWidth(), slotPan.getHeight() / card.getHeight(), animDuration), rotateTo(0, animDuration)),
						run(new Runnable() {
							@Override public void run() {
								card.setPosition(slotPan.getX(), slotPan.getY());
								slotGroup.addActor(card);
								layoutSlots(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
								if (app.getSoundPlayer().soundOn) app.getSoundPlayer().cardSounds.get(random.nextInt(3) + 1).play();
								busy = false;
							}
						})));
			} else {
				Image slotPan = slotGroup.findActor("slot" + (4));
				card.setName("card" + slot);
				card.addAction(sequence(parallel(moveTo(slotGroup.getX() + slotPan.getX(), slotGroup.getY() + slotPan.getY(), animDuration),
						scaleTo(slotPan.getWidth() / card.getWidth(), slotPan.getHeight() / card.getHeight(), animDuration), rotateTo(0, animDuration)),
						run(new Runnable() {
							@Override public void run() {
								card.setPosition(slotPan.getX(), slotPan.getY());
								slotGroup.addActor(card);
								layoutSlots(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
								if (app.getSoundPlayer().soundOn) app.getSoundPlayer().cardSounds.get(random.nextInt(3) + 1).play();
								busy = false;
							}
						})));
				for (int num = 1; num < slot; num++)
					if (slotGroup.findActor("card" + num) != null) {
						final CardActor finalSlotCard = slotGroup.findActor("card" + num);
						final int finalNum = num;
						finalSlotCard.addAction(
								sequence(moveTo(num * (slotGroup.getWidth() - slotPan.getWidth()) / slot, finalSlotCard.getY(), animDuration), run(new Runnable() {
									@Override public void run() {
										finalSlotCard.setPosition((finalNum) * (slotGroup.getWidth() - slotPan.getWidth()) / slot, finalSlotCard.getY());
										layoutSlots(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
									}
								})));
					}
			}
			// This clears busy at once for cards coming from a seat, before their animation ends.
			// The run blocks clear it again when the move finishes.
			busy = false;
		}
	}
	JSONObject dealtCards = new JSONObject();
	void buildLayout() {
		// Deck
		deckGroup = new Group();
		Group deckWrapper = new Group();
		shirtPreview = new Image(app.getAppController().getCardRegion("shirt_standard"));
		handImage = new Image(app.getAppController().getCardRegion("shirt_standard"));
		bottomCard = new Image(app.getAppController().getCardRegion("shirt_standard"));
		float width = cardSize * 0.9f;
		float height = shirtPreview.getHeight() * width / shirtPreview.getWidth();
		deckWrapper.setSize(width * 1.05f, height * 1.05f);
		shirtPreview.setBounds(deckWrapper.getWidth() - width, deckWrapper.getHeight() - height, width, height);
		handImage.setBounds((deckWrapper.getWidth() - width) * 0.5f, (deckWrapper.getHeight() - height) * 0.5f, width, height);
		bottomCard.setBounds(0, 0, width, height);
		// The deck is turned -90 degrees. Setting its y to its own width puts the turned deck back
		// above its origin.
		deckWrapper.setRotation(-90);
		deckWrapper.addActor(shirtPreview);
		deckWrapper.addActor(handImage);
		deckWrapper.addActor(bottomCard);
		deckWrapper.setPosition(0, deckWrapper.getWidth());
		deckWrapper.setName("deck");
		deckGroup.addActor(deckWrapper);
		String resolution = "shirt";
		if (app.getAppController().isLowResolution()) resolution = "shirt@0_5x";
		String shirt = "shirt_classic";
		// The shirt pack from the connection is used only when alwaysShowShirt is set. Otherwise
		// the classic shirt is used.
		if (alwaysShowShirt) shirt = app.getConnection().shirtPack;
		try {
			Texture shirtTxt = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + shirt + "/"
					+ resolution + ".png"), true);
			shirtTxt.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
			shirtPreview.setDrawable(new TextureRegionDrawable(new TextureRegion(shirtTxt)));
			handImage.setDrawable(new TextureRegionDrawable(new TextureRegion(shirtTxt)));
			bottomCard.setDrawable(new TextureRegionDrawable(new TextureRegion(shirtTxt)));
			// gameState.shirtRegion stays unset if the texture fails to load, because the
			// exception is swallowed. Face-down deals depend on this region.
			gameState.shirtRegion = new TextureRegion(shirtTxt);
		} catch (Exception e) {
		}
		// Table parameters under the deck
		float h = deckWrapper.getHeight();
		bonusAnchor = new Group();
		// The parameter strip is two deck heights wide and one third of the deck's height tall. It
		// is shifted left by two thirds of h, so it is centred under the turned deck.
		bonusAnchor.setBounds(-h * 0.6666666667f, deckWrapper.getWidth(), h * 2f, deckWrapper.getHeight() / 3f);

		animDelay = bonusAnchor.getHeight();
		sideChip = new Image(app.getAppController().getAtlas().findRegion("icon_param_type_" + OptionsController.GAME_TYPE.values()[gameState.scaleX].ordinal() + "_"));
		sideChip.setBounds(0, 0, h / 3f, bonusAnchor.getHeight());
		bonusAnchor.addActor(sideChip);
		limitsIcon = new Image(app.getAppController().getAtlas().findRegion("icon_param_limits_" + OptionsController.GAME_LIMITS.values()[gameState.scaleY].ordinal() + "_"));
		limitsIcon.setBounds(sideChip.getRight(), 0, h / 3f, bonusAnchor.getHeight());
		bonusAnchor.addActor(limitsIcon);
		buyInLabel = new ScaledLabel("20 - 200", app.getAppController().getParamLabelStyle(), 0.16f, Touchable.disabled, h, bonusAnchor.getHeight() * 0.7f, 1, limitsIcon.getRight(), bonusAnchor.getHeight()
				* 0.3f);
		bonusAnchor.addActor(buyInLabel);
		blindsLabel = new ScaledLabel("0.50 / 1", app.getAppController().getParamLabelStyle(), 0.12f, Touchable.disabled, h, bonusAnchor.getHeight() * 0.3f, 1, limitsIcon.getRight(), 0);
		bonusAnchor.addActor(blindsLabel);
		fastIcon = new Image(app.getAppController().getAtlas().findRegion("icon_params_fast_" + gameState.enabled));
		fastIcon.setBounds(buyInLabel.getRight(), 0, h / 3f, bonusAnchor.getHeight());
		bonusAnchor.addActor(fastIcon);
		deckGroup.addActor(bonusAnchor);
		// The group's width is the deck's height because of the rotation. Its height is the turned
		// deck plus the strip.
		deckGroup.setSize(deckWrapper.getHeight(), bonusAnchor.getHeight() + deckWrapper.getWidth());
		// With a side panel open, the deck is centred in the remaining width and placed past the
		// panel when the panel is on the left.
		if (app.getDialogs().hasSidePanel())
			if (actionPanel2.isOnLeft()) deckGroup.setPosition(actionPanel2.getRight()
					+ (app.getAppController().getScreenWidth() - actionPanel2.getWidth() - deckGroup.getWidth()) * 0.5f, app.getAppController().getScreenHeight() - deckGroup.getHeight());
			else deckGroup.setPosition((app.getAppController().getScreenWidth() - actionPanel2.getWidth() - deckGroup.getWidth()) * 0.5f, app.getAppController().getScreenHeight() - deckGroup.getHeight());
		else deckGroup.setPosition((app.getAppController().getScreenWidth() - deckGroup.getWidth()) * 0.5f, app.getAppController().getScreenHeight() - deckGroup.getHeight());
		// The deck stays hidden until refreshParams shows it.
		deckGroup.setVisible(false);
		app.topStage.addActor(deckGroup);

		lockOverlay = new Group();
		lockOverlay.setBounds(deckGroup.getRight() + sideChip.getWidth(), deckGroup.getY() + bonusAnchor.getY(), h, bonusAnchor.getHeight());
		Image lockTxt = new Image(app.getAppController().getAtlas().findRegion("game_icon_lock"));
		lockTxt.setSize(lockOverlay.getWidth() / 3f, lockOverlay.getHeight());
		lockOverlay.addActor(lockTxt);
		lockLabel = new ScaledLabel("1234", app.getAppController().getParamLabelStyle(), 0.2f, Touchable.disabled, lockOverlay.getWidth() - lockTxt.getMinWidth(), lockOverlay.getHeight(), 8, lockTxt.getRight(), 0);
		lockOverlay.addActor(lockLabel);
		lockOverlay.setVisible(false);
		app.topStage.addActor(lockOverlay);

	}
}

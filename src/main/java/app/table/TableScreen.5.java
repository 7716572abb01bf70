package app.table;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.removeActor;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import app.log.BettingPanel;
import app.log.CardActor;
import app.log.ChipStack;
import app.log.DimOverlay;
import app.log.LogPanel;
import app.model.ShirtConfig;
import net.MessageHandler;
import app.ui2.ScaledLabel;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.MainGame;
import com.pelmelin.poker.utils.GamePlace;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableScreen implements Screen {

	private static long lastTick;
	ChipStack dealerButton;
	public float scale;
	Image highlight;
	public Button menuButton;
	public LogPanel logPanel;
	public ScaledLabel bettingPanel;
	ScaledLabel flashLabel;
	Group chatPanel;
	Table friendsTable;
	boolean shown;
	ShirtConfig gameState;
	DimOverlay chatBar;
	Image background;
	Group slotGroup;
	public BettingPanel actionPanel2;
	ScaledLabel potLabel;
	Group deckGroup;
	float animDelay;
	ScaledLabel chipBankB;
	Group infoGroup;
	Group actionGroup;
	Group overlayGroup;
	ScaledLabel infoLabel;
	Random random;
	float delay;
	boolean busy;
	Timer.Task refreshTask;
	public GamePlace[] places;
	public long tableId = -1;
	float animDuration = 0.4f;
	float moveDuration = 0.5f;
	float idleDelay = 3f;
	float duration = 3f;
	float stepDelay = 0.15f;
	float bigScale = 0.5f;
	boolean actionLocked = false;
	JSONObject dealtCards = new JSONObject();
	JSONArray cardsTop = new JSONArray();
	JSONArray cardsBottom = new JSONArray();
	public MessageHandler onPlaceTurn = new MessageHandler() {
		@Override
		public void handle(String path, JSONObject message) {
			busy = true;
			int seatIndex = findSeatIndex(message.optInt("p"));
			places[seatIndex].setDisconnectVisible(true);
			busy = false;
		}
	};
	MainGame app = (MainGame) Gdx.app.getApplicationListener();
	Timer timer = new Timer();
	MessageHandler onPotCollect = new MessageHandler() {
		@Override
		public void handle(String path, final JSONObject message) {
			busy = true;
			final int seat = findSeatIndex(message.optInt("p"));

			if (app.getSoundPlayer().soundOn) {app.getSoundPlayer().chipSounds.get(random.nextInt(3) + 1).play();}
			
			final Actor deck = deckGroup.findActor("deck");
			for (int i = 0 ; i < places[seat].observerChips.length() ; i++) {
				final CardActor card = (CardActor) places[seat].observerChips.opt(i);
				card.addAction(sequence(run(new Runnable() {
					@Override
					public void run() {
						card.setOrigin(Align.bottomLeft);
						card.setPosition(places[seat].getX() + card.getX() - (0.5f * card.getScaleX() * card.getWidth()),
								places[seat].getY() + card.getY() - card.getScaleY() * card.getHeight());
						app.topStage.addActor(card);
						places[seat].setZIndex(card.getZIndex() + 1);
						bringToFront();
					}
				}),
				parallel(
						Actions.moveTo(deckGroup.getX() + deck.getX(), deckGroup.getY() + deck.getY(), moveDuration),
						Actions.scaleTo(deck.getWidth() / card.getWidth(), deck.getHeight() / card.getHeight(), moveDuration),
						Actions.rotateTo(deck.getRotation(), moveDuration)),
				Actions.removeActor()));

			}
			places[seat].observerChips = null;
			places[seat].observerChips = new JSONArray();
			for (int i = 0 ; i < places[seat].raisedChips.length() ; i++) {
				final CardActor card = (CardActor) places[seat].raisedChips.opt("" + places[seat].raisedOrder.optInt(i));
				if (message.optInt("p") == gameState.selectedIndex) {
					Actor blankImage = new Image(card.getDrawable());
					blankImage.setBounds(places[seat].getX() + card.getX(), places[seat].getY() + card.getY(), card.getWidth(),card.getHeight());
					blankImage.setScale(card.getScaleX(), card.getScaleY());
					blankImage.addAction(alpha(0.5f));
					app.topStage.addActor(blankImage);
					cardsTop.put(blankImage);
					bringToFront();
				}
				card.addAction(sequence(run(new Runnable() {
					@Override
					public void run() {
						card.setPosition(places[seat].getX() + card.getX(), places[seat].getY() + card.getY());
						app.topStage.addActor(card);
						places[seat].setZIndex(card.getZIndex() + 1);
						bringToFront();
					}
				}),
				parallel(
						Actions.moveTo(deckGroup.getX() + deck.getX(), deckGroup.getY() + deck.getY(), moveDuration),
						Actions.scaleTo(deck.getWidth() / card.getWidth(), deck.getHeight() / card.getHeight(), moveDuration),
						Actions.rotateTo(deck.getRotation(), moveDuration)),
				Actions.removeActor()));

			}
			places[seat].raisedChips = null;
			places[seat].raisedChips = new JSONObject();
			places[seat].raisedOrder = null;
			places[seat].raisedOrder = new JSONArray();
			for (int i = 0 ; i < places[seat].foldedChips.length() ; i++) {
				final CardActor card = (CardActor) places[seat].foldedChips.opt("" + places[seat].foldedOrder.optInt(i));
				if (message.optInt("p") == gameState.selectedIndex) {
					Actor blankImage = new Image(card.getDrawable());
					blankImage.setBounds(places[seat].getX() + card.getX(), places[seat].getY() + card.getY(), card.getWidth(),card.getHeight());
					blankImage.setScale(card.getScaleX(), card.getScaleY());
					blankImage.addAction(alpha(0.5f));
					app.topStage.addActor(blankImage);
					cardsBottom.put(blankImage);
					bringToFront();
				}
				card.addAction(sequence(run(new Runnable() {
					@Override
					public void run() {
						card.setPosition(places[seat].getX() + card.getX(), places[seat].getY() + card.getY());
						app.topStage.addActor(card);
						places[seat].setZIndex(card.getZIndex() + 1);
						bringToFront();
					}
				}),
				parallel(
						Actions.moveTo(deckGroup.getX() + deck.getX(), deckGroup.getY() + deck.getY(), moveDuration),
						Actions.scaleTo(deck.getWidth() / card.getWidth(), deck.getHeight() / card.getHeight(), moveDuration),
						Actions.rotateTo(deck.getRotation(), moveDuration)),
				Actions.removeActor()));

			}

			places[seat].foldedChips = null;
			places[seat].foldedChips = new JSONObject();
			places[seat].foldedOrder = null;
			places[seat].foldedOrder = new JSONArray();
			
			timer.clear();
			timer.scheduleTask(refreshTask, moveDuration);
		}
	};
	MessageHandler onPendingFlush = new MessageHandler() {
		@Override
		public void handle(String path, final JSONObject message) {
			if (dealtCards.names() != null) {
				for (int i = 0 ; i < dealtCards.names().length() ; i++) {
					final int key = dealtCards.names().optInt(i);
					final CardActor card = (CardActor) dealtCards.opt("" + key);
					card.flip();

				}
			}
		}
	};

	MessageHandler onWinnersShown = new MessageHandler() {
		@Override
		public void handle(String path, final JSONObject message) {
			final long delay = message.optLong("i");
			potLabel.setVisible(false);
			final Random random = new Random();
			busy = true;
			actionPanel2.updateButtons(-1);
			
			final JSONArray winners = message.optJSONArray("w");
			if (dealerButton != null) {dealerButton.addAction(sequence(alpha(0f,0.7f), removeActor()));}
			dealerButton = new ChipStack(deckGroup.getWidth() , deckGroup.getWidth() * 0.8f , 0, deckGroup.getX(), deckGroup.getY() - deckGroup.getHeight() * 0.5f, 0);
			dealerButton.addAction(alpha(0));
			dealerButton.amountLabel.setVisible(false);
			dealerButton.setPosition(deckGroup.getX(), slotGroup.getTop() + app.getAppController().getScreenHeight() * 0.06f);
			app.topStage.addActor(dealerButton);
			for (int w = winners.length() - 1 ; w > -1 ; w--) {
				JSONObject jsonObject = winners.optJSONObject(w);
				final int winnerSeat = findSeatIndex(jsonObject.optInt("p"));
				Image[] winnerChips = dealerButton.addChips(app.splitChips(jsonObject.optLong("c")), jsonObject.optLong("c"), deckGroup.getX(), slotGroup.getTop() + app.getAppController().getScreenHeight() * 0.06f, 0);
				bringToFront();
				for (int r = 0 ; r < winnerChips.length ; r++) {
					final Image image = winnerChips[r];
					image.addAction(sequence(
							Actions.delay(((delay / 1000l) * w) + 1.1f + random.nextFloat() * 0.3f),
							Actions.moveTo(places[winnerSeat].getX() + places[winnerSeat].getGroupWidth() * 0.5f - dealerButton.getX() - image.getWidth() * 0.5f,
									places[winnerSeat].getY() + places[winnerSeat].getContentY() + places[winnerSeat].getGroupWidth() * 0.5f - dealerButton.getY() - image.getHeight() * 0.5f,
									1f), alpha(0, 0.3f), removeActor()
							));
				}
			}
			dealerButton.addAction(alpha(1f,0.7f));
			for (int i = 0 ; i < winners.length() ; i++) {
				final int index = i;
				TableScreen.this.app.topStage.addAction(Actions.delay(((delay / 1000l) * i) + 1.1f, run(new Runnable() {
					@Override
					public void run() {
						JSONObject jsonObject = winners.optJSONObject(index);
						final int seat = findSeatIndex(jsonObject.optInt("p"));
						
						String name = places[findSeatIndex(jsonObject.optInt("p"))].userData.optString("name");
						logPanel.addEntry("Win",jsonObject.optLong("c"), name, jsonObject.optJSONArray("combo"), jsonObject.optJSONArray("k"));
						
						if (jsonObject.has("combo")) {

							JSONObject cardMessage = new JSONObject();
							try {
								cardMessage.put("p",jsonObject.optInt("p"));
								cardMessage.put("t", jsonObject.optInt("t"));
								cardMessage.put("c", jsonObject.optJSONArray("combo"));

								applyUpdate(cardMessage);

								switch (jsonObject.optInt("t", -1)) {
								case 1:
									places[seat].showMessage("Highest card");
									break;
								case 2:
									places[seat].showMessage("One pair");
									break;
								case 3:
									places[seat].showMessage("Two pairs");
									break;
								case 4:
									places[seat].showMessage("Three of a kind");
									break;
								case 5:
									places[seat].showMessage("Straight");
									break;
								case 6:
									places[seat].showMessage("Flush");
									break;
								case 7:
									places[seat].showMessage("Full house");
									break;
								case 8:
									places[seat].showMessage("Four of a kind");
									break;
								case 9:
									places[seat].showMessage("Straight Flush");
									break;
								case 10:
									places[seat].showMessage("Royal Flush");
									break;
								}
							} catch (JSONException e) {
								throw rethrowUnchecked(e);
							}
						}

						places[seat].lastUpdate = 0l;
						places[seat].updateTimer(-jsonObject.optLong("c"));
						places[seat].startGlow(duration * 0.5f);
						if (jsonObject.optInt("p") == gameState.selectedIndex) {
							if (app.getSoundPlayer().soundOn) {app.getSoundPlayer().winSound.play();}
						}
						places[seat].lastUpdate = 0l;
					}

					// Rethrows a checked exception unchanged without declaring it.
					@SuppressWarnings("unchecked")
					private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
						throw (T) thrown;
					}
				})));
			}

			timer.clear();
			timer.scheduleTask(refreshTask, ((delay / 1000l) * (winners.length() - 1)) + 3f + (delay / 1000l * 0.5f));
		}
	};
	MessageHandler comboHandler = new MessageHandler() {
		@Override
		public void handle(String path, JSONObject message) {
			busy = true;
			if (app.getAppController().getPreferences().getBoolean("highlightCombo", true)) {
				applyUpdate(message);
			}
			busy = false;
		}
	};
	MessageHandler onOverlayShow = new MessageHandler() {
		@Override
		public void handle(String path, JSONObject message) {
			busy = true;
			chatBar = new DimOverlay(gameState.duration * app.getAppController().getViewportSize().getWidth(), gameState.duration * app.getAppController().getViewportSize().getHeight());
			app.topStage.addActor(chatBar);
			actionLocked = true;
			
			busy = false;
		}
	};
	MessageHandler onOverlayHide = new MessageHandler() {
		@Override
		public void handle(String path, JSONObject message) {
			busy = true;
			if (chatBar != null) {chatBar.remove();}
			actionLocked = false;
			busy = false;
		}
	};
	MessageHandler onSmile = new MessageHandler() {
		@Override
		public void handle(String path, JSONObject message) {
			if (app.getAppController().getPreferences().getBoolean("Show smiles", true)) {
				if (!message.isNull("p")) {
					int seat = message.optInt("p");
					int id = message.optInt("id");
					String assets = message.optString("a");
					int seatIndex = findSeatIndex(seat);
					if (places != null) {
						if (places[seatIndex].findActor("smile" + seat) != null) {
							places[seatIndex].findActor("smile" + seat).remove();
						}
						TextureRegion smileRegion = app.getAppController().getAtlas().findRegion("smilie_" + id + "_");
						String name = "smile_" + id;
						if (id < 10) {name = "smile_0" + id;}
						try {
							Texture tex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + assets + "/" + name + ".png"), true);
							tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
							smileRegion = new TextureRegion(tex);
						} catch(Exception ignored) {
						}
						if (places != null && smileRegion != null) {
							if (seatIndex > -1 && places[seatIndex].isVisible()) {
								final Actor smile = new Image(smileRegion);
								smile.setBounds(places[seatIndex].getWidth() * 0.125f, places[seatIndex].getContentY() + (places[seatIndex].getGroupWidth() - places[seatIndex].getWidth() * 0.75f * (smile.getHeight() / smile.getWidth())) * 0.5f, places[seatIndex].getWidth() * 0.75f, places[seatIndex].getWidth() * 0.75f * (smile.getHeight() / smile.getWidth()));
								smile.setName("smile" + seat);
								smile.setZIndex(3000);
								smile.addAction(sequence(
										parallel(
												scaleTo(1.6f, 1.6f, idleDelay),
												moveTo((places[seatIndex].getWidth() - smile.getWidth() * 1.6f) * 0.5f, places[seatIndex].getContentY() + (places[seatIndex].getGroupWidth() - smile.getHeight() * 1.6f) * 0.5f, idleDelay)),
										new Action(){
											@Override
											public boolean act(float delta) {
												actor.remove();
												actor = null;
												return true;
											}
										}));
								smile.setTouchable(Touchable.disabled);
								places[seatIndex].addActor(smile);
							}
						}
					}
				}
			}
		}
	};
	boolean closing = false;
}

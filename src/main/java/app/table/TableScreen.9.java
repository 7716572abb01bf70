package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.WindowedMean;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.MainGame;
import com.pelmelin.poker.utils.GamePlace;
import com.pelmelin.utils.RSTUserGroup;
import app.friends.UserInfo;
import app.log.BettingPanel;
import app.model.ShirtConfig;
import app.ui2.ActionPanel;
import app.ui2.AvatarLoader;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableScreen implements Screen {

	// Screen vars
	boolean dealing;
	float cardSize;
	boolean busy;
	ShirtConfig gameState;
	Random random;

	float[] compactX, compactY, wideX, wideY;

	Image chipImage;

	// Actors on layout
	public Group rootGroup;
	Group deckGroup, slotGroup, bonus50Group, bankGroup, infoGroup;
	
	// Actors on screen
	public GamePlace[] places;
	Image background;
	public ActionPanel actionPanel;
	ActionPanel secondPanel, thirdPanel;
	public BettingPanel actionPanel2;

	// Timing vars
	float cardWidthRatio = 0.5f, animDuration = 0.4f, fadeDuration = 0.5f, endScale = 0.4f, idleDelay = 3f, duration = 3f;
	Timer timer = new Timer(), actionTimer;

	// Common services vars
	MainGame app = (MainGame) Gdx.app.getApplicationListener();
	
	public long tableId = -1;

	boolean cardsRevealed = false;
	float animDelay;
	protected WindowedMean frameTimeMean = new WindowedMean(5);

	/**
	 * Builds the nine GamePlace seats. Uses the wide or compact coordinate
	 * arrays depending on getDialogs().isLandscape(), attaches a seat
	 * listener to each place and finally adds the betting panel on top.
	 */
	void createPlaces() {
		computeLayout();
		// Bet boxes are spaced at 2.23 card sizes, which needs cardSize set by computeLayout()
		// first.
		float betBoxSpace = 2.23f * cardSize;
		places = new GamePlace[9];
		// Seats are added to the stage from the last one down to the first.
		if(app.getDialogs().isLandscape()) {
			// Seats are added from index 8 down to 0, so seat 0 is added last and draws on top of
			// the others where they overlap. The coordinate arrays must hold at least nine
			// entries.
			for(int i = 8; i > -1; i--) {
				places[i] = new GamePlace(gameState, i, wideX[i], wideY[i], cardSize, betBoxSpace);
				app.topStage.addActor(places[i]);
			}
		} else {
			for(int i = 8; i > -1; i--) {
				places[i] = new GamePlace(gameState, i, compactX[i], compactY[i], cardSize, betBoxSpace);
				app.topStage.addActor(places[i]);
			}
		}
		// Listeners are attached in a second pass, after every seat exists; createSeatListener(i)
		// gets the seat index, not the array slot order of addition.
		for(int i=0; i<9; i++){
			places[i].content.addListener(createSeatListener(i));
		}
		// The betting panel is added after the seats so it draws above them.
		app.topStage.addActor(actionPanel2);
	}

	@Override
	public void hide() {
		// Connection handlers and the stage are torn down unless the
		// points shop is active.
		if (!app.pointsShopScreen.active) {
			resetGameState();
		}
		hideMenu();
	}

	/**
	 * Builds the smiley-picker popup (a 5×5 grid of smile images). The
	 * popup starts invisible (rootGroup.setVisible(false)).
	 */
	void buildSmilePopup() {
		// rootGroup spans the entire stage to act as a "tap-outside-to-close"
		// backdrop for the popup. Any tap that lands on rootGroup but outside
		// the inner infoGroup hides rootGroup.
		rootGroup = new Group();
		rootGroup.setSize(this.app.getAppController().getStageWidth(), this.app.getAppController().getStageHeight());
		// infoGroup is the popup body, placed above the action panel. It
		// serves as the bounds reference for hit-testing in the rootGroup
		// click listener (see end of this method).
		infoGroup = new Group();
		// Popup background: 90% of the base size wide, height proportional
		// to the texture's aspect ratio.
		Image widthActor = new Image(this.app.getAppController().getGeneralAtlas().findRegion("overlay_smilie"));
		widthActor.setSize(this.app.getAppController().getBaseSize() * 0.9f, this.app.getAppController().getBaseSize() * 0.9f * widthActor.getHeight() / widthActor.getWidth());
		// If the popup is too tall, scale it down uniformly.
		float scale = 1f;
		// The popup is capped at 98% of the base size minus half the panel height. For example,
		// with base 1000 and panel height 200, the cap is 880, so a popup 1100 tall gets scale
		// 0.8.
		if (widthActor.getHeight() > this.app.getAppController().getBaseSize() * 0.98f - this.actionPanel2.getPanelHeight() * 0.5f) {
			scale = (this.app.getAppController().getBaseSize() * 0.98f - this.actionPanel2.getPanelHeight() * 0.5f) / widthActor.getHeight();
		}
		widthActor.setSize(widthActor.getWidth() * scale, widthActor.getHeight() * scale);
		// Center horizontally; place just above the action panel.
		widthActor.setPosition((this.app.getAppController().getStageWidth() - widthActor.getWidth()) * 0.5f, actionPanel2.getPanelHeight());
		// infoGroup takes the background's stage bounds, and the background is then moved to 0,0
		// inside the group so that child coordinates are local.
		infoGroup.setBounds(widthActor.getX(), widthActor.getY(), widthActor.getWidth(), widthActor.getHeight());
		widthActor.setPosition(0, 0);
		infoGroup.addActor(widthActor);
		// Template smile image used to read width/height ratio for cell sizing.
		Image w = new Image(this.app.getAppController().getSmilieAtlas().findRegion("smilie_0_"));
		// Cell width = 90% of the popup width divided by 5. Cell height
		// preserves the smile texture's aspect ratio.
		float spacingX = (widthActor.getWidth() * 0.9f) / 5f;
		float spacingY = spacingX * w.getHeight() / w.getWidth();
		// 5% of popup width left margin, 6% of popup height bottom margin.
		float paddingX = widthActor.getWidth() * 0.05f;
		float paddingY = widthActor.getHeight() * 0.06f;
		// Build the 25 smile cells row-by-row, top to bottom. smileIdAt(i)
		// returns the smile id for the cell with the given index.
		for(int i=0; i<5; i++){
			for(int j=0; j<5; j++){
				// Cell i*5+j is placed at row (4-i), so cell 0 is at the top left and cell 24 at
				// the bottom right.
				final int smileIndex = smileIdAt(i*5+j);
				Image smilie = new Image(this.app.getAppController().getSmilieAtlas().findRegion("smilie_" + smileIndex + "_"));
				smilie.setName("smilie_" + smileIndex + "_");
				smilie.setBounds(j*spacingX+paddingX, (4-i)*spacingY+paddingY, spacingX, spacingY);
				this.infoGroup.addActor(smilie);
				smilie.addListener(new InputListener(){
					@Override
					public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
						if(app.getSoundPlayer().soundOn){
							app.getSoundPlayer().clickSound.play();}
						// Send "smile" with the chosen id.
						JSONObject smileInfo = new JSONObject();
						try {
							smileInfo.put("id", smileIndex);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						app.getConnection().send("smile", smileInfo);

						// Choosing a smile sends it and closes the popup in one tap; there is no
						// confirm step.
						rootGroup.setVisible(false);
						return true;
					};
				});
			}
		}
		// Cancel button — "round_button_cancel" region with a press-state
		// drawable (red circle). The InputListener swaps the drawables; the
		// ClickListener closes the popup.
		Drawable cancel = new TextureRegionDrawable(this.app.getAppController().getGeneralAtlas().findRegion("round_button_cancel"));
		Drawable cancel2 = new TextureRegionDrawable(this.app.getAppController().getGeneralAtlas().findRegion("red circle"));
		Image cancelB = new Image(cancel);
		// Button is sized to ~8% of the popup's width; placed at top-left
		// with small insets.
		cancelB.setSize(infoGroup.getWidth()*0.08169935f, infoGroup.getWidth()*0.08196721f);
		cancelB.setPosition(infoGroup.getWidth()*0.07540984f, infoGroup.getHeight()-infoGroup.getHeight()*0.042075735f-cancelB.getHeight());
		// Swap drawables on press/release for visual feedback.
		cancelB.addListener(new InputListener(){
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				cancelB.setDrawable(cancel2);
				return true;};
				// touchUp fires even when the pointer is released outside the button, so the
				// normal drawable always comes back.
				public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
					cancelB.setDrawable(cancel);};});
		cancelB.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(app.getSoundPlayer().soundOn){
					app.getSoundPlayer().clickSound.play();}
				rootGroup.setVisible(false);
			}
		});
		this.infoGroup.addActor(cancelB);
		// Tap-outside-to-close: compares the raw pointer position (y flipped
		// against the stage height) with infoGroup's bounds and closes the
		// popup if the tap landed outside.
		rootGroup.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Gdx.input gives raw pointer coordinates with y growing downward, so y is flipped
				// against the stage height before it is compared with infoGroup's bounds. This
				// only matches when the screen and stage coordinates share one scale; the x and y
				// values passed to the listener are not used.
				if ((Gdx.input.getX() >= infoGroup.getX() && Gdx.input.getX() <= infoGroup.getRight()) &&
						(app.getAppController().getStageHeight()-Gdx.input.getY() >= infoGroup.getY() && app.getAppController().getStageHeight()-Gdx.input.getY() <= infoGroup.getTop())) {
				} else {
					rootGroup.setVisible(false);
				}
			}

		});
		// Start hidden.
		rootGroup.setVisible(false);
		rootGroup.addActor(infoGroup);
		this.app.topStage.addActor(rootGroup);
	}

	/**
	 * Builds the hidden row of five "slot" images shown in the middle of
	 * the table. Each slot is 1.2× the cell size and the row is centred
	 * on the group's middle.
	 */
	void buildSlots() {
		// Width of one slot cell and its height from the "slot" region's
		// aspect ratio.
		float slotWidth = this.app.getAppController().getBaseSize()/5f;
		float slotHeight = slotWidth*this.app.getAppController().getRegion("slot").getRegionHeight()/this.app.getAppController().getRegion("slot").getRegionWidth();
		this.slotGroup = new Group();
		slotGroup.setSize(this.app.getAppController().getBaseSize(),slotHeight);
		
		// In landscape the row is centred in the space beside the action
		// panel; otherwise it is centred in the space above it.
		if(app.getDialogs().isLandscape()) {
			if(actionPanel2.isOnLeft()) {
				// With the panel on the left, the free space starts at the panel's right edge;
				// otherwise it starts at x = 0.
				slotGroup.setPosition(actionPanel2.getRight()+(app.getAppController().getStageWidth()-actionPanel2.getWidth()-slotGroup.getWidth())*0.5f, (this.app.getAppController().getStageHeight()-slotGroup.getHeight())*0.5f);
			} else {
				slotGroup.setPosition((app.getAppController().getStageWidth()-actionPanel2.getWidth()-slotGroup.getWidth())*0.5f, (this.app.getAppController().getStageHeight()-slotGroup.getHeight())*0.5f);
			}
		} else {
			slotGroup.setPosition(0, actionPanel2.getTop()+(app.getAppController().getStageHeight()-actionPanel2.getHeight()-slotGroup.getHeight())*0.5f);
		}
		
		// Five slots, one slotWidth apart, anchored at y=0 in the group.
		for(int i = 0; i <5;i++) {
			Image sl = new Image(this.app.getAppController().getRegion("slot"));
			sl.setName("slot"+i);
			sl.setSize(slotWidth*1.2f, slotHeight*1.2f);
			sl.setOrigin(Align.center);
			// Slot i starts at center + (i - 2.6) × slotWidth. Because each slot is 1.2 wide,
			// neighbours overlap by 0.2 slotWidth and the 5.2-wide row is centred; slot 2 spans
			// from -0.6 to +0.6 around the middle.
			sl.setPosition(slotGroup.getWidth()*0.5f+(i-2-0.6f)*slotWidth, 0);
			slotGroup.addActor(sl);
		}
		slotGroup.setVisible(false);
		this.app.topStage.addActor(slotGroup);
	}

	/**
	 * Clears the friends table and rebuilds it via populateFriends().
	 *
	 * @param userId    not used; the table is always rebuilt from scratch.
	 */
	public void refreshFriends(long userId){
		// refreshFriends() clears here and populateFriends() clears again, so the rebuild works
		// even if this check is skipped.
		if(friendsTable != null){
			friendsTable.clear();}
		populateFriends();
	}

	/** The friends list panel. */
	Group friendsPanel;
	/** The inner table holding one row per friend. */
	Table friendsTable;
	/** The observers list panel. */
	Group alertContent;
	/** The inner table holding one row per observer. */
	Table observerTable;

	/**
	 * Rebuilds the friends panel rows from the cached user map, keeping
	 * only users of type FRIEND. Does nothing when the friends table or
	 * panel is not initialised.
	 *
	 * Each row holds a drop-shadow, the avatar, a score badge, optional
	 * frame overlays, the user's name and a trailing "+" button; clicking
	 * the row sends "invite_to_game" to the server.
	 */
	public void populateFriends() {
		if(friendsTable != null && friendsPanel != null){
			friendsTable.clear();
			for(Long id: app.friendsScreen.users.keySet()){
				UserInfo friend = app.friendsScreen.users.get(id);
				// Only FRIEND entries get a row. The iteration order is whatever the users map's
				// key set yields, so the row order follows the map.
				if(friend.type.equals(RSTUserGroup.USER_TYPE.FRIEND)){
					// Row container, 86% of panel width, 15% height.
					Group friendInfo = new Group();
					friendInfo.setSize((friendsPanel.getWidth()*0.86f), (friendsPanel.getHeight()*0.15f));

					// Drop shadow behind the avatar
					Image shadow = new Image(this.app.getAppController().getGeneralAtlas().findRegion("ava_88x88_with_shadow"));
					shadow.setSize(friendInfo.getHeight()*0.85f, friendInfo.getHeight()*0.85f);
					shadow.setPosition(friendInfo.getHeight()*0.07f, friendInfo.getHeight()*0.08f);
					friendInfo.addActor(shadow);
					// Avatar image — uses the cached avatar if there is one,
					// otherwise the default rounded one.
					Image avatar = new Image(this.app.getAppController().getGeneralAtlas().findRegion("ava_default_rounded"));
					// A cached avatar is applied right away; otherwise the default image stays
					// until the loader below replaces it. An empty avatar string never starts a
					// download.
					if(app.getAvatarCache().contains(friend.avatar, true)){
						avatar.setDrawable(app.getAvatarCache().get(friend.avatar, true).getDrawable());}
					avatar.setSize(friendInfo.getHeight()*0.7f, friendInfo.getHeight()*0.7f);
					avatar.setPosition(friendInfo.getHeight()*0.07f+friendInfo.getHeight()*0.075f, friendInfo.getHeight()*0.08f+friendInfo.getHeight()*0.075f);
					avatar.setName(friend.name);
					friendInfo.addActor(avatar);
					// Asynchronous avatar download when it is not cached yet.
					if(!friend.avatar.isEmpty() && !(app.getAvatarCache().contains(friend.avatar, true))){
						AvatarLoader loader = new AvatarLoader(avatar, true, false);
						loader.load(friend.avatar);
					}
					// Score badge at the top-right of the avatar.
					Actor badge = app.createBadge(friend.score, avatar);
					badge.setBounds(avatar.getRight()-app.badgeWidthRatio*avatar.getWidth(), avatar.getTop()-app.badgeHeightRatio*avatar.getHeight(), app.badgeWidthRatio*avatar.getWidth(), app.badgeHeightRatio*avatar.getHeight());
					friendInfo.addActor(badge);
					// Optional frame overlay around the avatar; a missing
					// file is ignored.
					try {
						Texture t4 = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+friend.frame+"/frame.png"), true);
						t4.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
						Actor frame = new Image(t4);
						frame.setBounds(shadow.getX(), shadow.getY(), shadow.getWidth(), shadow.getHeight());
						frame.setTouchable(Touchable.disabled);
						friendInfo.addActor(frame);
					} catch(Exception e) {}
					// Optional achievement frame overlay.
					try {
						Texture t4 = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+friend.achieve+"/frame.png"), true);
						t4.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
						Actor frame = new Image(t4);
						frame.setBounds(shadow.getX(), shadow.getY(), shadow.getWidth(), shadow.getHeight());
						frame.setTouchable(Touchable.disabled);
						friendInfo.addActor(frame);
					} catch(Exception e) {}
					// Name label to the right of the avatar (height 65% of
					// the row).
					Label name = new Label(friend.name, this.app.getAppController().getLabelStyle());
					name.setFontScale(app.getSkin().scale*0.2f);
					name.setHeight(friendInfo.getHeight()*0.65f);
					name.setPosition(avatar.getRight()+friendInfo.getHeight()*0.07f, friendInfo.getHeight()*0.05f);

					friendInfo.addActor(name);
					// Trailing "invite to game" button that turns into a
					// check mark after the click.
					Drawable cancel = new TextureRegionDrawable(this.app.getAppController().getGeneralAtlas().findRegion("game_button_add_red"));
					Drawable cancel2 = new TextureRegionDrawable(this.app.getAppController().getGeneralAtlas().findRegion("game_button_add_red_press"));
					Image addButton = new Image(cancel);
					addButton.setSize(friendInfo.getHeight()*0.8f, friendInfo.getHeight()*0.8f);
					addButton.setPosition(friendInfo.getWidth()-addButton.getWidth()*1.1f, friendInfo.getHeight()*0.1f);
					friendInfo.addActor(addButton);
					// Capture listener (runs before the children's listeners)
					// swaps the drawable for the press visual.
					friendInfo.addCaptureListener(new InputListener() {
						@Override
						public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
							addButton.setDrawable(cancel2);
							return true;
						}
						@Override
						public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
							addButton.setDrawable(cancel);
						}
					});
					friendInfo.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							if(app.getSoundPlayer().soundOn){
								app.getSoundPlayer().clickSound.play();}
							addButton.setDrawable(new TextureRegionDrawable(app.getAppController().getGeneralAtlas().findRegion("game_button_red_check")));
							// Disabling touch on the row blocks repeated invites until the table
							// is rebuilt, which makes a fresh, enabled row.
							friendInfo.setTouchable(Touchable.disabled);
							// Send the invite request.
							try {
								JSONObject inviteToGame = new JSONObject();
								inviteToGame.put("user_id", friend.id);
								app.getConnection().send("invite_to_game", inviteToGame);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					// Row is named after the friend id.
					friendInfo.setName(""+friend.id);

					friendsTable.add(friendInfo);
					friendsTable.row();
				}
			}
		}
	}

	/**
	 * Rebuilds the observers panel rows from a server payload.
	 *
	 * @param jo    payload with an "obs" JSONArray of { id, name,
	 *              avatar, score, frame, achieve } entries.
	 *
	 * Does nothing when the observer table/panel are not initialised.
	 *
	 * Each row has the same drop-shadow + avatar + badge + frames + name
	 * layout as populateFriends(), without the trailing "+" button. The
	 * avatar InputListener opens the user-info window (own profile,
	 * friend or other user) and sends "get_user_info" to the server.
	 */
	public void populateObservers(JSONObject jo){
		if(observerTable != null && alertContent != null){
			observerTable.clear();
			JSONArray observers = jo.optJSONArray("obs");
			// optJSONArray returns null when "obs" is missing or not an array, so a payload
			// without it throws here. An empty array just leaves the table cleared.
			for(int q=0; q<observers.length(); q++){
				// optJSONObject returns null for an entry that is not an object, and the optString
				// and optLong calls below would then fail on that entry.
				JSONObject observer = observers.optJSONObject(q);

				// Row container, 86% of the observers panel width.
				Group observersInfo = new Group();
				observersInfo.setSize((alertContent.getWidth()*0.86f), (alertContent.getHeight()*0.15f));

				// Drop shadow behind avatar — same recipe as
				// populateFriends().
				Image shadow = new Image(this.app.getAppController().getGeneralAtlas().findRegion("ava_88x88_with_shadow"));
				shadow.setSize(observersInfo.getHeight()*0.85f, observersInfo.getHeight()*0.85f);
				shadow.setPosition(observersInfo.getHeight()*0.07f, observersInfo.getHeight()*0.08f);
				observersInfo.addActor(shadow);
				// Avatar with async download from the observer's avatar URL.
				Image avatar = new Image(this.app.getAppController().getGeneralAtlas().findRegion("ava_default_rounded"));
				if(app.getAvatarCache().contains(observer.optString("avatar"), true)){
					avatar.setDrawable(app.getAvatarCache().get(observer.optString("avatar"), true).getDrawable());}
				avatar.setSize(observersInfo.getHeight()*0.7f, observersInfo.getHeight()*0.7f);
				avatar.setPosition(observersInfo.getHeight()*0.07f+observersInfo.getHeight()*0.075f, observersInfo.getHeight()*0.08f+observersInfo.getHeight()*0.075f);
				avatar.setName(observer.optString("name"));
				observersInfo.addActor(avatar);
				if(!observer.optString("avatar").isEmpty() && !(app.getAvatarCache().contains(observer.optString("avatar"), true))){
					AvatarLoader loader = new AvatarLoader(avatar, true, false);
					loader.load(observer.optString("avatar"));
				}
				// Score badge at the top-right of the avatar.
				Actor badge = app.createBadge(observer.optLong("score"), avatar);
				badge.setBounds(avatar.getRight()-app.badgeWidthRatio*avatar.getWidth(), avatar.getTop()-app.badgeHeightRatio*avatar.getHeight(), app.badgeWidthRatio*avatar.getWidth(), app.badgeHeightRatio*avatar.getHeight());
				observersInfo.addActor(badge);
				// Optional frame overlay — same pattern as in
				// populateFriends().
				try {
					Texture t4 = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+observer.optString("frame")+"/frame.png"), true);
					t4.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
					Actor frame = new Image(t4);
					frame.setBounds(shadow.getX(), shadow.getY(), shadow.getWidth(), shadow.getHeight());
					frame.setTouchable(Touchable.disabled);
					observersInfo.addActor(frame);
				} catch(Exception e) {}
				// Optional achievement frame overlay.
				try {
					Texture t4 = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+observer.optString("achieve")+"/frame.png"), true);
					t4.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
					Actor frame = new Image(t4);
					frame.setBounds(shadow.getX(), shadow.getY(), shadow.getWidth(), shadow.getHeight());
					frame.setTouchable(Touchable.disabled);
					observersInfo.addActor(frame);
				} catch(Exception e) {}
				// Name label to the right of the avatar — same visual
				// treatment as the friends row.
				Label name = new Label(observer.optString("name"), this.app.getAppController().getLabelStyle());
				name.setFontScale(app.getSkin().scale*0.2f);
				name.setHeight(observersInfo.getHeight()*0.65f);
				name.setPosition(avatar.getRight()+observersInfo.getHeight()*0.07f, observersInfo.getHeight()*0.05f);

				observersInfo.addActor(name);
				// Avatar tap → user-info window, plus a "get_user_info"
				// request to the server.
				avatar.addListener(new InputListener(){
					@Override
					public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
						// The id is read from the captured JSON entry on each tap, so the row
						// keeps the values of the payload it was built from even after the table
						// is rebuilt.
						if(observer.optLong("id") == app.getConnection().userId){
							app.getAppController().getUserInfoWindow().showOwnProfile();
						} else if(app.isFriend(observer.optLong("id"))){
							app.getAppController().getUserInfoWindow().showFriend(observer.optLong("id"), observer.optString("name"));
						} else {
							app.getAppController().getUserInfoWindow().showUser(observer.optLong("id"), observer.optString("name"));
						}
						app.topStage.addActor(app.getAppController().getUserInfoWindow());
						// The name is reused from the invite code; this payload only carries "id"
						// for "get_user_info".
						JSONObject inviteToGame = new JSONObject();
						try {
							inviteToGame.put("id", observer.optLong("id"));
							app.getConnection().send("get_user_info", inviteToGame);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return true;
					};
				});

				observerTable.add(observersInfo);
				observerTable.row();
			}
		}
	}

	/**
	 * Maps a card-back index to its atlas region name (e.g. "c01", "c11").
	 * Indices from 100 on are reduced by 100; one-digit numbers get a
	 * leading zero. With the "isColorsOn" setting off, indices with
	 * i % 4 == 0 or 1 get the "c2_" prefix. Negative indices map to
	 * "shirt_standard".
	 *
	 * @param i    the card-back index.
	 * @return     the atlas region name.
	 */
	String getShirtName(int i) {
		String shirtName = "";
		// Every negative index maps to the same standard back.
		if (i >= 0) {
			shirtName = "" + i;
			if (i >= 100) {
				shirtName = "" + (i - 100);
			}
			// The zero padding is checked on the reduced value. For example, 5 gives "c05", 105
			// gives "c05", 12 gives "c12" and 112 gives "c12".
			if (i < 10 || (i >= 100 && (i - 100) < 10)) {
				shirtName = "c0" + shirtName;
			} else {
				shirtName = "c" + shirtName;
			}
			if (!app.getAppController().getPreferences().getBoolean("isColorsOn", true)) {
				// The modulo uses the original index i, not the reduced one, so 100 and 101 get
				// the "c2_" prefix because they are 0 and 1 mod 4. The prefix goes in front of the
				// padded name, as in "c2_c00".
				if (i % 4 == 0 || i % 4 == 1) {
					shirtName = "c2_" + shirtName;
				}
			}
		} else {
			shirtName = "shirt_standard";
		}
		return shirtName;
	}

	public void resetGameState() {
		// Remove the table's connection handlers, stop the timers and drop
		// the stage.
		app.getConnection().setHandler("game", null);
		app.getConnection().setHandler("player_pos", null);
		app.getConnection().setHandler("p", null);
		app.getConnection().setHandler("obs", null);
		app.getConnection().setHandler("d", null);
		app.getConnection().setHandler("mode", null);
		app.getConnection().setHandler("table", null);
		app.getConnection().setHandler("bank", null);
		app.getConnection().setHandler("hand", null);
		app.getConnection().setHandler("rs", null);
		app.getConnection().setHandler("game_reset", null);
		app.getConnection().setHandler("order", null);
		app.getConnection().setHandler("dorder", null);
		app.getConnection().setHandler("chip", null);
		app.getConnection().setHandler("bchip", null);
		app.getConnection().setHandler("deal", null);
		app.getConnection().setHandler("t", null);
		app.getConnection().setHandler("clh", null);
		app.getConnection().setHandler("clc", null);
		app.getConnection().setHandler("win", null);
		app.getConnection().setHandler("combo", null);
		app.getConnection().setHandler("buyin_show", null);
		app.getConnection().setHandler("buyin_hide", null);
		// "smile" is registered as a shared handler, so it is cleared with setSharedHandler rather
		// than setHandler; any handler added for the table should also be cleared here.
		app.getConnection().setSharedHandler("smile", null);
		app.getConnection().setHandler("rcd", null);
		app.getConnection().setHandler("p_off", null);
		app.getConnection().setHandler("p_on", null);
		app.getConnection().setHandler("obs_list", null);
		timer.clear();
		// actionTimer is never assigned in this class, so it must be set before resetGameState()
		// runs or this line throws.
		actionTimer.clear();
		app.topStage.clear();
		// After this, app.topStage is null; render() and any builder that adds to topStage will
		// fail until a new stage is assigned. The clear() call comes first because it needs the
		// stage reference.
		app.topStage = null;
		app.getDialogs().setInGame(false);
		app.getDialogs().update();
	}

	/**
	 * Clears the screen, advances the top stage by the smoothed frame
	 * delta and draws it.
	 *
	 * @param delta seconds since the last frame; used directly only while
	 *              the windowed mean is still 0, afterwards it is just
	 *              added to the mean.
	 */
	@Override
	public void render(float delta) {
		try{
			Gdx.gl.glClearColor(0 / 255.0f, 0 / 255.0f, 0 / 255.0f, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			
			// The stage advances by the mean of the last five frame deltas, which smooths
			// animation steps. Before any value is added the mean reads 0, so the raw delta is
			// used on the first frame instead of a zero step.
			app.topStage.act(frameTimeMean.getMean() == 0 ? delta: frameTimeMean.getMean());
			// The sample is added after act(), so the current frame's delta only affects the step
			// of the next frame.
			frameTimeMean.addValue(delta);
			app.topStage.draw();
		}catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
}

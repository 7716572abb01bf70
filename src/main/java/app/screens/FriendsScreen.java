/*
 * Shows the player's friends as a scrolling list of rows inside a new stage stored in
 * game.overlayStage, with a header, a search button that opens the profile screen and an invite
 * button that is visible only while friendCount is zero. show() builds the stage and then either
 * sends friend_list once or rebuilds the rows from the players map. updateFriend, removeFriend and
 * promoteFriend add, change, drop or reorder rows, finding each one by its actor name, which is
 * the user id as a string. Highlighted users are moved to the top of both the table and players,
 * and a timer swaps cached avatars into their images once a second until hide() stops it.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.net.JsonIpServerConnector;
import com.pelmelin.utils.RSTStretchingButton;
import com.pelmelin.utils.RSTUserGroup;
import com.pelmelin.utils.StretchingIconButton;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import app.model.UserInfo;
import app.ui2.ListItem;

public class FriendsScreen implements Screen {
	
	MainGame game;
	ListItem header;
	Image searchButton;
	StretchingIconButton inviteButton;
	
	Table list;
	ScrollPane scrollPane;
	
	/**
	 * Built in show() and handed to every row, so rows can only be created after show() has run.
	 */
	TextureRegionDrawable delimiterDrawable, cancelDrawable, cancelPressDrawable, mailDrawable, mailPressDrawable;
	/**
	 * Maps an avatar key to the image still waiting for it; the polling task sets an entry to null
	 * once its drawable has been swapped in, so null means done.
	 */
	public HashMap<String, Image> avatarImages;
	Timer timer;
	/**
	 * User ids in display order; a highlighted user is reinserted first so that the map matches
	 * the table.
	 */
	public LinkedHashMap<Long, UserInfo> players = new LinkedHashMap<Long, UserInfo>();
	/**
	 * Set once friend_list is sent, so a later show() rebuilds from players instead of asking the
	 * server again.
	 */
	public boolean friendListRequested = false;
	/**
	 * Counted by refreshList as the players whose type is not NOT_FRIEND; it is compared with the
	 * row count to decide when to start avatar polling, and it drives the invite button.
	 */
	public int friendCount = 0;
	
	public FriendsScreen() {
		game = (MainGame) Gdx.app.getApplicationListener();
		// Rows are 8% of the portrait width tall on tablets and 9% elsewhere, for example 72 or 81
		// px when the portrait width is 900.
		if (game.getDialogs().isTablet())
			game.getAppController().setBarHeight(game.getAppController().getPortraitWidth() * 0.08f);
		else 
			game.getAppController().setBarHeight(game.getAppController().getPortraitWidth() * 0.09f);
		avatarImages = new HashMap<String, Image>();
	}
	
		/**
		 * Shows the background of the current last row; every child is cast to RSTUserGroup, so
		 * the table must hold only such rows.
		 */
		void highlightLast() {
	    	Array<Actor> actors = list.getChildren();
	    	actors.ordered = false;
	    	int size = actors.size;
	    	if (size > 0) 
	    		((RSTUserGroup) actors.get(size - 1)).setBackgroundVisible(true);
	    	Gdx.graphics.requestRendering();
	   }
	    
	    void unhighlightLast() {
	    	Array<Actor> actors = list.getChildren();
	    	actors.ordered = false;
	    	int size = actors.size;
	    	if (size > 0) 
	    		((RSTUserGroup) actors.get(size - 1)).setBackgroundVisible(false);
	    	Gdx.graphics.requestRendering();
	   }

	    /**
	     * Bubbles the row at index to the end and removes it there, so the other rows keep their
	     * order: with [a,b,c,d] and index 1, the swaps give [a,c,d,b] and b is removed. Because
	     * the removed actor is last, the unordered removal moves no other row.
	     */
	    public void removeAt(int index) {
	    	
	    	SnapshotArray<Actor> actors = list.getChildren();
	    	actors.ordered = false;
	        int size = actors.size;
	        for (int i = index; i < size - 1; i++)
	            actors.swap(i, i + 1);
	        list.removeActor(actors.get(size - 1));
	       
	    }
	    
	    /**
	     * Works on a copy of the children, moves the row at index to position 0, then rebuilds the
	     * table one row per line: [a,b,c] with index 2 becomes [c,a,b]. With zero or one child,
	     * nothing is reordered.
	     */
	    public void moveToTop(int index) {
	    	
	    	SnapshotArray<Actor> actors = new SnapshotArray<Actor>(list.getChildren());
	    	if (actors.size > 1) {
	    		for (int i = index; i > 0; i--) {
	    		    actors.swap(i, i - 1);
	    		}
	    		list.clearChildren();
	    		for (int i = 0; i < actors.size; i++) {
	    			list.add(actors.get(i));
	    			list.row();
	    		}
	    	}
	    	Gdx.graphics.requestRendering();
	    }

	void layout(float width, float height) {

		// The list fills the height between the bottom bar and the header, and every row is
		// stretched to the new width.
		scrollPane.setSize(width, height 
				- game.getAppController().getBottomBarY() - header.getHeight());
		list.setSize(scrollPane.getWidth(), scrollPane.getHeight());
		list.top();
		Array<Actor> actors = list.getChildren();
    	actors.ordered = false;	
		for (int i = 0; i<actors.size; i++) {
			((RSTUserGroup) actors.get(i)).updateWidth(width);
		}
		
	}
	
	/**
	 * Removes the row named after userId; if several rows share that name, the last one found is
	 * removed.
	 */
	public void removeFriend(long userId) {
		String a = "" + userId;
		Array<Actor> actors = list.getChildren();
		actors.ordered = false;
		int index = -1;
		for (int i = 0; i<actors. size; i++) {
			if (actors.get(i).getName().equals(a)) {
				index = i;
			}
		}
		if (index != -1) removeAt(index);
		// The row that is now last loses its background.
		unhighlightLast();
		inviteButton.setVisible(friendCount == 0);
		Gdx.graphics.requestRendering();
	}
	
	public void promoteFriend(long userId) {
		// Rebuilding the LinkedHashMap puts userId first: re-adding an existing key through putAll
		// keeps its position and only sets the value. For example, {5:A, 7:B} promoted by 7
		// becomes {7:B, 5:A}.
		LinkedHashMap<Long, UserInfo> buffer = new LinkedHashMap<Long, UserInfo>(players);
        players = null;
        players = new LinkedHashMap<Long, UserInfo>();
        players.put(userId, players.get(userId));
        players.putAll(buffer);
        
        String a = "" + userId;
		// list is created in show(), so before that only the map is reordered.
		if (list != null) {
			Array<Actor> actors = list.getChildren();
			actors.ordered = false;
			int index = -1;
			// The loop checks every row, including the last one.
			for (int i = 0; i<actors.size; i++) {
				if (actors.get(i).getName().equals(a)) {
					index = i;
				}
			}
			if (index != -1) {
				moveToTop(index);
				
				
			}
		}
	}
	
	/**
	 * A row with this user's name already on the stage is updated in place; otherwise a new row is
	 * appended for the entry in players.
	 */
	public void updateFriend(long userId) {
		Actor temp = game.overlayStage.getRoot().findActor("" + userId);
		if (temp == null) {
			// The row that is about to stop being last gets its background back, and the new last
			// row loses its own below.
			highlightLast();
			UserInfo user = players.get(userId);
			RSTUserGroup friend = new RSTUserGroup(game.getAppController().getScreenWidth(), 
						game.getAppController().getBarHeight(), user, delimiterDrawable, 
						null, null, cancelDrawable, cancelPressDrawable, mailDrawable, mailPressDrawable);
			list.add(friend);
			// The new row's index is size - 1, so a highlighted user jumps straight to the top.
			if (user.highlighted) moveToTop(list.getChildren().size - 1);
			list.row();
			unhighlightLast();
			// Once every counted friend has a row, any earlier task is cleared and avatar polling
			// starts with a 1 s delay and a 1 s interval.
			if (friendCount == list.getChildren().size) {
				timer.clear();
				Set<String> avatarKeys = avatarImages.keySet();
				// once a second, swap in avatars that have finished loading
				timer.scheduleTask(new Timer.Task() {
					@Override
			           public void run() {
			            	for (String ava : avatarKeys) {
			            		if (avatarImages.get(ava) != null) {
			            			if (game.getAvatarCache().contains(ava, true)) {
			            				avatarImages.get(ava).setDrawable(game.getAvatarCache().get(ava, true).getDrawable());
										// Nulling the entry keeps the key, so later runs skip this
										// image.
										avatarImages.put(ava, null);
			            			}
			            			
								}
							}
			            	
			            	Gdx.graphics.requestRendering();
			            }
					}, 1, 1);
			}
			
		}
		else {
			// Refreshes the type, level and name shown on the existing row.
			UserInfo user = players.get(userId);
			((RSTUserGroup) game.overlayStage.getRoot().findActor("" + userId)).setUserType(user.userType, user.highlighted);
			((RSTUserGroup) game.overlayStage.getRoot().findActor("" + userId)).updateLevel(user.score, user.premiumUntil);
			((RSTUserGroup) game.overlayStage.getRoot().findActor("" + userId)).setUserName(user.name);
			if (user.highlighted) {
				// Same reordering as promoteFriend: the user is put first in players, then the row
				// is moved to the top.
				LinkedHashMap<Long, UserInfo> buffer = new LinkedHashMap<Long, UserInfo>(players);
		        players = null;
		        players = new LinkedHashMap<Long, UserInfo>();
		        players.put(userId, user);
		        players.putAll(buffer);
		        
		        String a = "" + userId;
				Array<Actor> actors = list.getChildren();
				actors.ordered = false;
				int index = -1;
				for (int i = 0; i<actors.size; i++) {
					if (actors.get(i).getName().equals(a)) {
						index = i;
					}
				}
				if (index != -1) {
					moveToTop(index);
					
					
				}
				
			}
		}
		inviteButton.setVisible(friendCount == 0);
	}
	
	/**
	 * Appends one row per friend in players order and counts them into friendCount; players whose
	 * type is NOT_FRIEND are skipped.
	 */
	void refreshList() {
		friendCount = 0;
		UserInfo user;
		for(Long userId : players.keySet()) { 
			user = players.get(userId);
			if (!user.userType.equals(RSTUserGroup.USER_TYPE.NOT_FRIEND)) {
				friendCount++;
				RSTUserGroup item  = new RSTUserGroup(game.getAppController().getScreenWidth(), 
						game.getAppController().getBarHeight(), user, delimiterDrawable, 
						null, null, cancelDrawable, cancelPressDrawable, mailDrawable, mailPressDrawable);
				String avatar = user.avatar;
				// Empty avatars and the literal text "null" are not queued; others are queued only
				// when they are not already cached.
				if (!avatar.isEmpty() && !avatar.equals("null")) {
					if (!game.getAvatarCache().contains(avatar, true))
						game.getAvatarLoader().enqueue(avatar, true);
				}
				// Loading is started once the count reaches the friend count held by the
				// connection.
				if (friendCount >= game.getConnection().friendCount) game.getAvatarLoader().processNext();
				list.add(item);
				list.row();
				if (user.highlighted) moveToTop(list.getChildren().size - 1);
				}
	           }
		unhighlightLast();
		inviteButton.setVisible(friendCount == 0);
	}
	
	@Override
	public void dispose() {
	}

	@Override
	public void hide() {
		// Stops avatar polling and disposes the stage that show() created; show() builds a new one
		// each time.
		timer.clear();
		game.overlayStage.clear();
		game.overlayStage.dispose();
	}

	@Override
	public void pause() {

	}

	@Override
	public void render(float delta) {
		// Exceptions thrown while acting or drawing are printed and dropped, so the frame is
		// skipped rather than ending the render loop.
		try {
			Gdx.gl.glClearColor(0, 0, 0, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			game.overlayStage.act(Gdx.graphics.getDeltaTime());
			game.overlayStage.draw();
			} catch (Exception ex) {
				ex.printStackTrace();
				}
	}

	@Override
	public void resize(int width, int height) {
		game.overlayStage.getViewport().update(width, height, true);
		game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
		header.resize(width, height);
		// The search button keeps a gap of 0.2 of its width from the right edge, level with the
		// header, and the invite button stays centred.
		searchButton.setPosition(width - searchButton.getWidth() * 1.2f, header.getY());
		layout(width, height);
		inviteButton.setPosition((width - inviteButton.getWidth()) * 0.5f, (height - inviteButton.getHeight()) * 0.5f);
	}

	@Override
	public void resume() {
		// Moves the shared background and its overlay back to the bottom of the stage at z-index 0
		// and 1, behind every other actor.
		game.getAppController().getBackground().remove();
		game.overlayStage.addActor(game.getAppController().getBackground());
		game.getAppController().getBackground().setZIndex(0);
		game.getAppController().getBackgroundOverlay().remove();
		game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
		game.getAppController().getBackgroundOverlay().setZIndex(1);
		
	}
	@Override
	public void show() {
		// Rendering happens only on request, which is why the other methods call requestRendering
		// after changing the rows.
		Gdx.graphics.setContinuousRendering(false);
		Gdx.graphics.requestRendering();
		game.enterScreen = this;
		game.overlayStage = new Stage(new ScreenViewport()) {
			@Override
			public boolean keyDown(int keyCode) {
				// Back and Escape leave for the menu screen instead of passing the key on without
				// action.
				if (keyCode == Keys.BACK || keyCode == Keys.ESCAPE) {
					game.exitApp();
					game.setScreen(game.menuScreen); 
				}
    	        return super.keyDown(keyCode);
				}
				};
    	        Gdx.input.setInputProcessor(game.overlayStage);
    	        // Catching Back keeps Android from handling the key itself, so it reaches keyDown.
    	        Gdx.input.setCatchKey(Keys.BACK, true);

    	        game.overlayStage.addActor(game.getAppController().getBackground());
    	        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
    	        game.overlayStage.addActor(game.getAppController().getBottomBar());
    	        header = new ListItem(game.getLocalizer().translate("Friends"));
    			game.overlayStage.addActor(header);
    	        searchButton = new Image(game.getAppController().getUiAtlas().findRegion("button_search_red"));
    			// The button is 0.8 of the header height square, placed 1.2 of its size from the
    			// right edge.
    			searchButton.setBounds(game.getAppController().getScreenWidth() - 
    					header.getHeight() * 0.8f * 1.2f, header.getY(), header.getHeight() * 0.8f, header.getHeight() * 0.8f);
    			game.overlayStage.addActor(searchButton);
    			searchButton.addListener(new ClickListener() {
    	    	    @Override
    	    	    public void clicked(InputEvent event, float posX, float posY) {
    	    	    	if (game.getSoundPlayer().soundEnabled)
    	                    game.getSoundPlayer().clickSound.play();
    	    	    	// Resets the profile screen's last query before switching to it.
    	    	    	game.profileScreen.lastQuery = "";
    	    	        game.setScreen(game.profileScreen);
    	    	    	}
    	    		}); 
				
				list = new Table();
				scrollPane = new ScrollPane(list);
				scrollPane.setSmoothScrolling(true);
				// Only vertical scrolling is allowed.
				scrollPane.setScrollingDisabled(true, false);
				scrollPane.setBounds(0, game.getAppController().getBottomBarY(), 
						game.getAppController().getScreenWidth(), 
						game.getAppController().getScreenHeight() - game.getAppController().getBottomBarY() - header.getHeight());
				list.setSize(scrollPane.getWidth(), scrollPane.getHeight());
				list.top();
				game.overlayStage.addActor(scrollPane);
				
				delimiterDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
				cancelDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_cancel"));
				cancelPressDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_cancel_press"));
				mailDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_mail"));
				mailPressDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_mail_press"));
				
				// 70% of the portrait width wide and 15% tall, centred on the screen.
				inviteButton = new StretchingIconButton(
						(game.getAppController().getScreenWidth() - game.getAppController().getPortraitWidth() * 0.7f) * 0.5f, 
						(game.getAppController().getScreenHeight() - game.getAppController().getPortraitWidth() * 0.15f) * 0.5f, 
						game.getAppController().getPortraitWidth() * 0.7f, game.getAppController().getPortraitWidth() * 0.15f, 
						game.getLocalizer().translate("Invite friends"), null, null, RSTStretchingButton.POSITION_TYPE.FULL);
				inviteButton.addCaptureListener(new InputListener() {
					@Override
					public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
						inviteButton.showChecked();
						game.getDialogs().showShare();
						// Returning true claims the touch so touchUp is delivered and the button
						// is unchecked again.
						return true;
						}

					@Override
					public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
						inviteButton.showUnchecked();
						}
					});	

				game.overlayStage.addActor(inviteButton);
				
    	// The list is requested only once and only when the user is authorized; in every other
    	// case the rows are rebuilt from players.
    	if (!friendListRequested && game.getConnection().userStatus.equals(JsonIpServerConnector.USER_STATUS.AUTORIZED)) {
    		game.getConnection().sendCommand("friend_list");
    		friendListRequested = true;
    	}
    	else refreshList(); 
    	timer = new Timer();
		// Polling starts here only if the rebuilt rows already match friendCount; otherwise
		// updateFriend starts it when the last row arrives.
		if (friendCount == list.getChildren().size) {
				timer.clear();
				Set<String> avatarKeys = avatarImages.keySet();
				// once a second, swap in avatars that have finished loading
				timer.scheduleTask(new Timer.Task() {
					@Override
			           public void run() {
			            	for (String ava : avatarKeys) {
			            		if (avatarImages.get(ava) != null) {
			            			if (game.getAvatarCache().contains(ava, true)) {
			            				avatarImages.get(ava).setDrawable(game.getAvatarCache().get(ava, true).getDrawable());
										avatarImages.put(ava, null);
			            			}
			            			
								}
							}
			            	Gdx.graphics.requestRendering();
			            }
					}, 1, 1);
			}
		
	    		game.overlayStage.addActor(game.layoutListener);
	    		game.getDialogs().onShown();
				
	}
	
}

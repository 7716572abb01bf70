/*
 * Builds one row of an account list: a touchable group showing a user's avatar with badge, crown
 * and decoration layers, name, totals, a selection marker and a cancel button, all sized from the
 * row height h. Everything is built once in the constructor from the JSON record; afterwards
 * relayout moves only horizontal geometry and setChoiceSelected swaps the marker image. When the
 * record carries a deletion time, a repeating Timer rewrites the delete label each minute. When
 * the seconds left within the current hour reach zero or less, it hands off to a one-shot timer
 * that asks the game to reload the user list. Clicks go through CardClickListener, which either
 * offers recovery of a deleted account or switches the connection to this card's user; isCancelHit
 * keeps presses on the cancel button from counting as card presses.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.MainGame;

public class PlayerCard extends Group{
    
    /**
     * Taken from the running application listener; every atlas, connection and dialog lookup in
     * this class goes through it.
     */
    MainGame game;
    /**
     * The record the card was built from; read again by the countdown task on each tick for dtdel
     * and by the click listener for rid.
     */
    JSONObject data;
    ScaledLabel nameLabel, deleteLabel;
    Image overlay;
    public Image divider;
    Group avatarArea, scoreGroup, statsGroup;
    Image frameImage, achieveImage, defaultAvatar, avatarFrame, choiceButton, crownIcon;
    Button cancelButton;
    Image progressIcon;
    
    String userKey;
    
    /**
     * Holds either the repeating countdown or the one-shot restart, never both at once, because
     * each starter calls stopTimer first.
     */
    Timer timer;
    
    /**
     * True when the record has a dtdel key; CardClickListener reads it to choose the recover
     * dialog over switching user.
     */
    boolean deleteScheduled = false;
        
    public PlayerCard(String userKey, JSONObject data, float w, float h){
        
        this.userKey = userKey;
        
        this.data = data;

        
        game = (MainGame)Gdx.app.getApplicationListener();
        
        setSize(w, h);
        
        // Press highlight covering the whole card; hidden until the capture listener below sees a
        // touch outside the cancel button.
        overlay = new Image(game.getAppController().getBackgroundDrawable());
        overlay.setSize(w, h);
        overlay.setVisible(false);
        addActor(overlay);
        
        divider = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        divider.setWidth(getWidth());
        addActor(divider);
        
        AtlasRegion avatarRegion;
        
        Texture frameTexture;
        
        
        
        avatarArea = new Group();
        // Square avatar area of side 0.85h, 0.07h from the left and 0.08h from the bottom; e.g. h
        // = 100 gives an 85 x 85 area at (7, 8).
        avatarArea.setBounds(h * 0.07f, h * 0.08f, h * 0.85f, h * 0.85f);
        
        avatarRegion = game.getAppController().getUiAtlas().findRegion("ava_frame");        
        avatarFrame = new Image(avatarRegion);
        // Inset 8.75% on each side with 82.5% size, so 8.75 + 82.5 + 8.75 = 100 and the frame
        // stays centred in the area.
        avatarFrame.setBounds(avatarArea.getWidth() * 0.0875f, avatarArea.getHeight() * 0.0875f, avatarArea.getWidth() * 0.825f, avatarArea.getHeight() * 0.825f);
        
        progressIcon = new Image(game.getAppController().getGameAtlas().findRegion("progress"));
	// Spinner is 30% of the frame, placed at 35% so it sits in the middle (35 + 30 + 35 = 100).
	progressIcon.setBounds(avatarFrame.getX() + avatarFrame.getWidth() * 0.35f, avatarFrame.getY() + avatarFrame.getHeight() * 0.35f, avatarFrame.getWidth() * 0.3f, avatarFrame.getHeight() * 0.3f);
	// Added before the avatar image, so the avatar is drawn on top of the spinner.
	avatarArea.addActor(progressIcon);
		
	// Origin at the centre so it spins in place; rotating to 360 x 1200 degrees over 1200 seconds
	// is one turn per second for twenty minutes.
	progressIcon.setOrigin(progressIcon.getWidth() * 0.5f, progressIcon.getHeight() * 0.5f);
	progressIcon.addAction(Actions.rotateTo(360.0f * 1200.0f, 1200.0f));
	
        avatarRegion = game.getAppController().getUiAtlas().findRegion("ava_default_rounded");
        defaultAvatar = new Image(avatarRegion);
        defaultAvatar.setBounds(avatarFrame.getX(), avatarFrame.getY(), avatarFrame.getWidth(), avatarFrame.getHeight());
        
        // optString gives an empty string for a missing key and the text "null" for a JSON null,
        // so both are checked before a load is started.
        String avatarUrl = data.optString("avatar");
        if(avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("null")){
            
            AvatarLoader avatarLoader = new AvatarLoader(defaultAvatar, true, false);
            defaultAvatar.setName(avatarUrl);
            avatarLoader.load(avatarUrl);
        }
        avatarArea.addActor(defaultAvatar);
        
        
        
        // Badge built by the game for the score, then moved left and down by 20% of its own width.
        scoreGroup = game.createBadge(data.optLong("score"), defaultAvatar);
        scoreGroup.setPosition(scoreGroup.getX() - scoreGroup.getWidth() * 0.2f, scoreGroup.getY() - scoreGroup.getWidth() * 0.2f);
        avatarArea.addActor(scoreGroup);
        {
            crownIcon = new Image(game.getAppController().getGameAtlas().findRegion("crown_small"));
                // Same width as the badge, left-aligned with it and resting on the frame's top
                // edge; shown only when isAfterServerTime accepts the dtp value.
                crownIcon.setBounds(scoreGroup.getX(), avatarFrame.getTop(), scoreGroup.getWidth(), scoreGroup.getWidth());
                crownIcon.setVisible(false);
                if(game.isAfterServerTime(data.optString("dtp"))){
                    crownIcon.setVisible(true);
                }
            avatarArea.addActor(crownIcon);
        }
        
        
        
        // Added after the avatar, badge and crown, so the round frame is drawn over all three.
        avatarArea.addActor(avatarFrame);
        
        // Any frame name other than frame_classic, including an absent key, is loaded as a
        // mipmapped texture from the internal asset folder; if loading throws, the exception is
        // printed and the card is built without that layer.
        if(!data.optString("frame").equals("frame_classic")){
            try{
                
                frameTexture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + data.optString("frame") + "/frame.png"), true);
                frameTexture.setFilter(TextureFilter.MipMap, TextureFilter.Linear);
                
                frameImage = new Image(frameTexture);
                frameImage.setBounds(0, 0, avatarArea.getWidth(), avatarArea.getHeight());
                avatarArea.addActor(frameImage);

            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // Same loading as the frame, for the achievement overlay; added last, so it is the top
        // layer of the avatar area.
        if(!data.optString("achieve").equals("no_achieve")){
            try{
                
                frameTexture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + data.optString("achieve") + "/frame.png"), true);
                frameTexture.setFilter(TextureFilter.MipMap, TextureFilter.Linear);
                achieveImage = new Image(frameTexture);
                
                achieveImage.setBounds(0, 0, avatarArea.getWidth(), avatarArea.getHeight());
                avatarArea.addActor(achieveImage);

            }catch(Exception e){
                e.printStackTrace();
            }
        }
        
        addActor(avatarArea);
        
        // Runs from 0.07h past the avatar area exactly to the card's right edge, in the upper part
        // of the row, with ellipsis for long names.
        nameLabel = new ScaledLabel(data.optString("name"), game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, w - avatarArea.getRight() - h * 0.07f, h * 0.4f, Align.left, avatarArea.getRight() + h * 0.07f, h * 0.6f);
        nameLabel.setEllipsis(true);
        addActor(nameLabel);
        
        // Empty until the deletion countdown writes to it; sits low in the row under the name.
        deleteLabel = new ScaledLabel("", game.getAppController().getWhiteLabelAlt(), 0.1f, Touchable.disabled, w - avatarArea.getRight() - h * 0.07f, h * 0.08f, Align.left, avatarArea.getRight() + h * 0.07f, h * 0.15f);
        deleteLabel.setEllipsis(true);
        addActor(deleteLabel);
        
        choiceButton = new Image(game.getAppController().getUiAtlas().findRegion("button_choise"));
        choiceButton.setSize(h * 0.5f, h * 0.5f);
        // Marker and cancel button are 0.5h squares centred vertically; with h = 100 the marker
        // starts at w - 75 and the cancel button at w - 150, leaving a half-button gap between
        // them.
        choiceButton.setPosition(w - choiceButton.getWidth() * 1.5f, h * 0.25f);
        addActor(choiceButton);
        
        cancelButton = new Button(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_cancel")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_cancel_press")));
        cancelButton.setSize(h * 0.5f, h * 0.5f);
        cancelButton.setPosition(w - cancelButton.getWidth() * 3.0f, h * 0.25f);
        // The click also bubbles to the card, where CardClickListener uses isCancelHit to ignore
        // it.
        cancelButton.addListener(new ClickListener(){
            public void clicked(InputEvent event, float x, float y){
                game.requestDeleteNotice(userKey);
            }
        });
        addActor(cancelButton);
        
        // A scheduled deletion hides the cancel button, so it can't be touched, and starts the
        // minute countdown.
        deleteScheduled = data.has("dtdel");
        if(deleteScheduled){
            cancelButton.setVisible(false);
            startDeleteCountdown();
            //Scheduled for deletion
        }
        
        addListener(new CardClickListener(this, userKey, data));
        
        
        // Capture phase runs before the card's own listeners, so the highlight appears on any
        // press except one on the cancel button; returning true keeps this listener for the
        // matching touchUp, which hides the overlay again.
        addCaptureListener(new InputListener(){
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button){
                if(!isCancelHit(x, y)){
                    overlay.setVisible(true);
                }
                return true;
            }
            public void touchUp(InputEvent event, float x, float y, int pointer, int button){
                overlay.setVisible(false);
            }
        });
        
        // Stats strip: half the portrait width wide, 0.3h high, starting at the avatar area's
        // right edge, at height 0.25h.
        statsGroup = new Group();
        statsGroup.setSize(game.getAppController().getPortraitWidth() * 0.5f, getHeight() * 0.3f);
        statsGroup.setPosition(avatarArea.getRight(), getHeight() * 0.25f);
        
            Image icon = new Image(game.getAppController().getGameAtlas().findRegion("icon_goblet"));
            // Scaled to the strip height keeping its aspect ratio (width x stripHeight / height)
            // and placed flush with the strip's right edge.
            icon.setBounds(statsGroup.getWidth() - icon.getWidth() * statsGroup.getHeight() / icon.getHeight(), 0, icon.getWidth() * statsGroup.getHeight() / icon.getHeight(), statsGroup.getHeight());
            statsGroup.addActor(icon);

            Actor group = game.createChipStack(data.optLong("points", 0), statsGroup.getHeight());
            // Chip stack for points ends at two thirds of the strip width.
            group.setPosition(statsGroup.getWidth() * 0.6666667f - group.getWidth(), 0);
            statsGroup.addActor(group);

            Image coinIcon = new Image(game.getAppController().getGameAtlas().findRegion("coin"));
            // Coin icon ends at one third of the strip width, scaled like the goblet.
            coinIcon.setBounds(statsGroup.getWidth() / 3f - coinIcon.getWidth() * statsGroup.getHeight() / coinIcon.getHeight(), 0, coinIcon.getWidth() * statsGroup.getHeight() / coinIcon.getHeight(), statsGroup.getHeight());
            statsGroup.addActor(coinIcon);

            // Wins x 100, right-aligned in the gap between the chip stack and the goblet.
            ScaledLabel scaledLabel = new ScaledLabel(game.formatCoins(data.optLong("wins", 0) * 100), game.getAppController().getWhiteLabelAlt(), 0.12f, Touchable.disabled, icon.getX() - group.getRight(), icon.getHeight(), Align.right, group.getRight(), 0);
            statsGroup.addActor(scaledLabel);

            // Points fill the gap between the coin icon and the chip stack, reusing the previous
            // label's height and y.
            scaledLabel = new ScaledLabel(game.formatCoins(data.optLong("points", 0)), game.getAppController().getWhiteLabelAlt(), 0.12f, Touchable.disabled, group.getX() - coinIcon.getRight(), scaledLabel.getHeight(), Align.right, coinIcon.getRight(), scaledLabel.getY());
            statsGroup.addActor(scaledLabel);

            // Coins x 100 fill the strip from its left edge up to the coin icon.
            scaledLabel = new ScaledLabel(game.formatCoins(data.optLong("coins", 0) * 100), game.getAppController().getWhiteLabelAlt(), 0.12f, Touchable.disabled, coinIcon.getX(), coinIcon.getHeight(), Align.right, 0, 0);
            statsGroup.addActor(scaledLabel);
        
        
        addActor(statsGroup);
        
    }
    
    /**
     * Each run recomputes the time left from scratch; the first run is immediate (delay 0), then
     * one every 60 seconds.
     */
    private void startDeleteCountdown(){
        stopTimer();
            timer = new Timer();
                timer.scheduleTask(new Timer.Task() {
                        @Override
                            public void run(){
                                try{
                                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    // Uses the connection's last server time when present,
                                    // otherwise the device clock; both dates go through the same
                                    // pattern and time zone.
                                    Date currentTime = game.getConnection().serverTime.isEmpty() ? new Date() : format.parse(game.getConnection().serverTime);
                                    Date deleteTime = format.parse(data.optString("dtdel"));
                                    long secondsLeft = (deleteTime.getTime() - currentTime.getTime()) / 1000;

                                    // Splits the seconds into whole days, hours and minutes; e.g.
                                    // 90061 s gives days 1, htmp 3661, hours 1, mtmp 61, minutes
                                    // 1, shown as "1 d. 1 h. 1 m.".
                                    long days = secondsLeft / (24 * 60 * 60), htmp = secondsLeft - days * 24 * 60 * 60, hours = htmp / (60 * 60), mtmp = htmp - (hours * 60 * 60), minutes = mtmp / 60;

                                    String timeString = "";
                                    if(days > 0){
                                        timeString += days + " " + game.getLocalizer().translate("d.") + " ";
                                    }
                                    // Hours are also written as 0 when there are days and minutes,
                                    // so 86460 s reads "1 d. 0 h. 1 m." with no unit skipped.
                                    if(hours > 0 || (days > 0 && minutes > 0)){
                                        timeString += hours + " " + game.getLocalizer().translate("h.") + " ";
                                    }
                                    if(minutes > 0){
                                        timeString += minutes + " " + game.getLocalizer().translate("m.");
                                    }
                                    // With no whole minute left, e.g. 45 s, only the
                                    // less-than-a-minute text is shown.
                                    if(days == 0 && hours == 0 && minutes == 0){
                                        timeString += "< " + game.getLocalizer().translate("Less min");
                                    }
                                    {
                                        deleteLabel.setText((game.getLocalizer().translate("Delete time") + timeString));
                                        // mtmp is the seconds left inside the current hour; once
                                        // it is zero or negative (deadline reached, or an exact
                                        // whole-hour remainder) the repeating timer is replaced by
                                        // the one-shot reload.
                                        if(mtmp <= 0){
                                            scheduleRestart();
                                        }
                                    }

                                }catch(ParseException intE){
                                    // A bad date string leaves the label unchanged; the timer
                                    // keeps running and tries again next minute.
                                    intE.printStackTrace();
                                }   
                            }

                    }, 0, 60);
    }
    
    /**
     * Replaces any running timer with a single task that asks the game to refresh the user list
     * after 10 seconds.
     */
    public void scheduleRestart(){
        stopTimer();
        timer = new Timer();
        timer.scheduleTask(new Timer.Task() {
            @Override
                public void run() {
                    game.sendUsersRequest();
                }

        }, 10);
    }
    
    /**
     * Selection is shown only by swapping the marker's texture between the normal and pressed
     * regions.
     */
    public void setChoiceSelected(boolean selected){
        if(selected){
            choiceButton.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_choise_press")));
        }else{
            choiceButton.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_choise")));
        }
    }
    
    /**
     * Stops, empties and drops the timer, so a later start builds a fresh Timer and the replaced
     * task no longer fires.
     */
    public void stopTimer(){
        if (timer != null){
            timer.stop();
            timer.clear();
            timer = null;
        }
    }
    
    /**
     * Only the width-dependent pieces change: overlay, divider and the two right-anchored buttons;
     * vertical positions and the avatar area stay as built.
     */
    public void relayout(float w){
        setWidth(w);
        overlay.setWidth(w);
        divider.setWidth(w);
        choiceButton.setX(w - choiceButton.getWidth() * 1.5f);
        cancelButton.setX(w - cancelButton.getWidth() * 3.0f);
        statsGroup.setX(avatarArea.getRight());
    }
    
    /**
     * Plain bounds test in card-local coordinates, which is what both the capture listener and the
     * click listener receive.
     */
    final boolean isCancelHit(float x, float y){
        return x >= cancelButton.getX() && x <= cancelButton.getRight() && y >= cancelButton.getY() && y <= cancelButton.getTop();
    }
    
    
    /**
     * Handles a click anywhere on the card, keeping its own references to userKey and data for the
     * confirm callbacks.
     */
    class CardClickListener extends ClickListener{
        String userKey;
        JSONObject data;
        PlayerCard he;
        
        public CardClickListener(PlayerCard he, String userKey, JSONObject data){
            this.he = he;
            this.userKey = userKey;
            this.data = data;
        }
        
        public void clicked(InputEvent event, float x, float y){
            
            // A card pending deletion only offers recovery; RecoverCallback then asks the game to
            // cancel the deletion.
            if(he.deleteScheduled){
                game.getDialogs().showConfirm(new RecoverCallback(this), game.getLocalizer().translate("Recover account"), game.getLocalizer().translate("Yes"), game.getLocalizer().translate("No"), true);
            }else{
                // Clicks landing on the cancel button belong to its own listener and are ignored
                // here.
                if(!isCancelHit(x, y)){
                    // From the users screen the switch is immediate: token and room are replaced,
                    // the GCM flag is cleared in preferences and on the connection, the connection
                    // re-authorizes and the menu screen opens.
                    if(game.getScreen().equals(game.usersScreen)){
                        game.getConnection().authToken = userKey;
                        game.roomId = data.optString("rid");
                        game.getAppController().getPreferences().putBoolean("isGcmRegistred", false).flush();
                        game.getConnection().gcmRegistered = false;
                        game.getConnection().authorize(false);
                        game.setScreen(game.menuScreen);
                    }else{
                        // Elsewhere a switch needs confirmation, and clicking the card whose room
                        // is already in use does nothing.
                        if(!game.roomId.equals(data.optString("rid"))){
                            game.getDialogs().showConfirm(new ChangeUserCallback(this), game.getLocalizer().translate("Change user"), game.getLocalizer().translate("Yes"), game.getLocalizer().translate("No"), true);
                        }
                    }
                }
            }
        }
        
        class RecoverCallback implements ConfirmCallback{
            CardClickListener listener;
            
            public RecoverCallback(CardClickListener listener){
                this.listener = listener;
            }

            public void onConfirm(){
                listener.he.game.cancelDeletion(listener.userKey);
            }

            public void onCancel(){
            
            }
        }
        
        class ChangeUserCallback implements ConfirmCallback{
            CardClickListener listener;
            
            public ChangeUserCallback(CardClickListener listener){
                this.listener = listener;
            }

            /**
             * Same switch as from the users screen, except that the current screen is kept.
             */
            public void onConfirm(){
                listener.he.game.getConnection().authToken = listener.userKey;
                listener.he.game.roomId = listener.data.optString("rid");
                listener.he.game.getAppController().getPreferences().putBoolean("isGcmRegistred", false).flush();
                listener.he.game.getConnection().gcmRegistered = false;
                listener.he.game.getConnection().authorize(false);
            }

            public void onCancel(){}
        }
    }
}

/*
 * A hidden overlay panel that shows localized poker hand rankings as rows of card images, with a
 * close button and a bottom strip of four controls: switch side, unlock, card colors and mute. The
 * constructor builds everything once and leaves the panel hidden. animateIn slides it in from
 * whichever edge fromLeft selects, and relayout and toggleSide re-anchor it, its close button and
 * its backdrop after a screen resize or side swap. Hiding happens through the close button, the
 * swap button or any touch that lands outside the panel's controls.
 */
package app.log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.util.Arrays;

import app.ui2.ScaledLabel;

import com.pelmelin.MainGame;

import org.json.JSONArray;

public class RulesPanel extends Group {

    /**
     * Chooses the edge the panel is anchored to and slides in from. It starts on the left and is
     * flipped only by toggleSide.
     */
    boolean fromLeft=true;
    /**
     * Empty group twice the screen size, centered on the panel. It is added first, so every later
     * child sits above it and takes its own touches first.
     */
    Group backdrop;
    Image background;
    Button closeButton;

    MainGame game;
    /**
     * Kept as a field so hideUnlockButton can reach it after construction.
     */
    Image unlockButton;


    public RulesPanel(){

        game = ((MainGame) Gdx.app.getApplicationListener());

        // Width is 80% of the portrait width and height is the full portrait width. For a portrait
        // width of 1000 that gives an 800 by 1000 panel.
        setSize(game.getAppController().getPortraitWidth()*0.80f,game.getAppController().getPortraitWidth());
        // Sets the starting position only. relayout later replaces it with a position based on the
        // screen size and the current side.
        if(game.getDialogs().isLandscape()){
            setPosition(0, 0);
        }else{
            setPosition(0, game.getAppController().getPortraitWidth()*0.09f);
        }

        // full-screen catcher that closes the panel on any touch outside of it
        backdrop = new Group();
        backdrop.setSize(game.getAppController().getScreenWidth()*2,game.getAppController().getScreenHeight()*2);
        // Centering a group that is twice the screen size on the panel makes it cover the whole
        // screen wherever the panel is placed.
        backdrop.setPosition((getWidth()-backdrop.getWidth())*0.5f, (getHeight()-backdrop.getHeight())*0.5f);
        // A capture listener fires before the event reaches the target. Returning true claims the
        // touch so nothing under the panel reacts to the touch that closed it.
        backdrop.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                setVisible(false);

                return true;
            }
        });
        addActor(backdrop);


        background = new Image(game.getAppController().getGameAtlas().createPatch("panel9slice"));
        // The nine-patch extends 54 units past every edge, so its frame surrounds the content. The
        // 54 offsets in relayout and createRuleRow match this margin.
        background.setBounds(-54, -54,getWidth()+108,getHeight()+108);
        addActor(background);

        //add rules
        addActor(createRuleRow(game.getLocalizer().translate("Royal Flush"),new JSONArray(Arrays.asList(51,47,43,39,35)),1));
        // The rank argument runs from 1 to 9 and sets each row's vertical slot, stacking the hands
        // top to bottom in this order.
        addActor(createRuleRow(game.getLocalizer().translate("Straight Flush"),new JSONArray(Arrays.asList(32,28,24,20,16)),2));
        addActor(createRuleRow(game.getLocalizer().translate("Four of a kind"),new JSONArray(Arrays.asList(20,21,22,23)),3));
        addActor(createRuleRow(game.getLocalizer().translate("Full house"),new JSONArray(Arrays.asList(21,22,23,47,44)),4));
        addActor(createRuleRow(game.getLocalizer().translate("Flush"),new JSONArray(Arrays.asList(51,47,39,35,23)),5));
        addActor(createRuleRow(game.getLocalizer().translate("Straight"),new JSONArray(Arrays.asList(35,28,24,21,16)),6));
        addActor(createRuleRow(game.getLocalizer().translate("Three of a kind"),new JSONArray(Arrays.asList(20,21,22)),7));
        addActor(createRuleRow(game.getLocalizer().translate("Two pairs"),new JSONArray(Arrays.asList(22,23,47,44)),8));
        addActor(createRuleRow(game.getLocalizer().translate("One pair"),new JSONArray(Arrays.asList(20,21)),9));

        closeButton = new Button(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_close_2_")),
                new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_close_1_")));
        // Initial placement inside the background's top-right corner. relayout repositions it
        // using the button's actual size.
        closeButton.setBounds(background.getRight()-34-(getWidth()*0.15f),background.getTop()-34-(getWidth()*0.15f),getWidth()*0.12f,getWidth()*0.12f);
        closeButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(game.getSoundPlayer().soundEnabled){
                    game.getSoundPlayer().clickSound.play();
                }
                setVisible(false);
            }
        });

        Image newGameButton = new Image(game.getAppController().getUiAtlas().findRegion("btn_overlay_swap"));
        // The four bottom buttons are centered at 1/8, 3/8, 5/8 and 7/8 of the right 65% of the
        // panel. The subtracted term is half the button width (0.045 versus 0.09 of height times
        // aspect), which centers each one. For an 800-wide panel this one is centered at 280 +
        // 520*3/8 = 475.
        newGameButton.setBounds(getWidth()*0.35f+getWidth()*0.65f*3/8-getHeight()*0.045f*newGameButton.getWidth()/newGameButton.getHeight(),0,
                getHeight()*0.09f*newGameButton.getWidth()/newGameButton.getHeight(),getHeight()*0.09f);
        newGameButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(game.getSoundPlayer().soundEnabled){
                    game.getSoundPlayer().clickSound.play();
                }
                setVisible(false);
                // Moves the rules panel, the log and the seats to the other side, as a fling does.
                game.gameScreen.actionPanel.toggleSide();
                // The log panel and the game screen layout are switched together with the action
                // panel, so all of them end up on the same side.
                game.gameScreen.logPanel.toggleSide();

                game.gameScreen.toggleLayout();
            }
        });
        addActor(newGameButton);

        unlockButton = new Image(game.getAppController().getUiAtlas().findRegion("btn_overlay_unlock"));
        // Centered at 1/8 of the right area, which is 345 for an 800-wide panel. Its size is
        // computed from newGameButton's aspect ratio, as are the colors and mute buttons.
        unlockButton.setBounds(getWidth()*0.35f+getWidth()*0.65f/8-getHeight()*0.045f*unlockButton.getWidth()/unlockButton.getHeight(),0,
                getHeight()*0.09f*newGameButton.getWidth()/newGameButton.getHeight(),getHeight()*0.09f);
        unlockButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(game.getSoundPlayer().soundEnabled){
                    game.getSoundPlayer().clickSound.play();
                }

                // Sends the command and leaves the panel open. Only hideUnlockButton removes this
                // control.
                game.getConnection().sendCommand("game_publish");
            }
        });


        addActor(unlockButton);

        Image colorsButton = new Image(game.getAppController().getUiAtlas().findRegion("btn_overlay_colors_off"));
        // The stored flag defaults to true when it is missing, so the initial icon agrees with the
        // default the click handler reads.
        if(game.getAppController().getPreferences().getBoolean("isColorsOn",true)){
            colorsButton.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_overlay_colors_on")));
        }
        colorsButton.setBounds(getWidth()*0.35f+getWidth()*0.65f*5/8-getHeight()*0.045f*colorsButton.getWidth()/colorsButton.getHeight(),0,
                getHeight()*0.09f*newGameButton.getWidth()/newGameButton.getHeight(),getHeight()*0.09f);
        colorsButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Flips the stored flag and flushes it right away so the choice outlives a
                // restart, then swaps the icon to match.
                if(game.getAppController().getPreferences().getBoolean("isColorsOn",true)){
                    game.getAppController().getPreferences().putBoolean("isColorsOn",false);
                    game.getAppController().getPreferences().flush();
                    colorsButton.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_overlay_colors_off")));
                }else{
                    game.getAppController().getPreferences().putBoolean("isColorsOn",true);
                    game.getAppController().getPreferences().flush();
                    colorsButton.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_overlay_colors_on")));
                }

                // Card images elsewhere on the game screen are rebuilt so they pick up the new
                // color setting immediately.
                game.gameScreen.reloadCardTextures();
            }
        });
        addActor(colorsButton);

        Image muteButton = new Image(game.getAppController().getUiAtlas().findRegion("btn_overlay_mute_off"));
        // The icon reflects the sound player's live flag, not the soundOn preference that the
        // click handler writes.
        if(game.getSoundPlayer().soundEnabled){
            muteButton.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_overlay_mute_on")));
        }
        muteButton.setBounds(getWidth()*0.35f+getWidth()*0.65f*7/8-getHeight()*0.045f*muteButton.getWidth()/muteButton.getHeight(),0,
                getHeight()*0.09f*newGameButton.getWidth()/newGameButton.getHeight(),getHeight()*0.09f);
        muteButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Updates both the runtime flag that gates every click sound and the persisted
                // soundOn preference, so they stay in step.
                if(game.getSoundPlayer().soundEnabled){
                    game.getSoundPlayer().soundEnabled=false;
                    game.getAppController().getPreferences().putBoolean("soundOn",false);
                    game.getAppController().getPreferences().flush();
                    muteButton.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_overlay_mute_off")));
                }else{
                    game.getSoundPlayer().soundEnabled=true;
                    game.getAppController().getPreferences().putBoolean("soundOn",true);
                    game.getAppController().getPreferences().flush();
                    muteButton.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_overlay_mute_on")));
                }
            }
        });
        addActor(muteButton);

        // The title occupies the top strip of the right 65% of the panel, starting at 12% of its
        // height from the top.
        Label rulesLabel = new ScaledLabel( game.getLocalizer().translate(
                "Game rules"),game.getAppController().getWhiteLabelAlt(),
                0.16f, Touchable.disabled,
                getWidth()*0.65f,
                getHeight()*0.85f,1,
                getWidth()*0.35f,
                getHeight()*0.12f);

        rulesLabel.setWrap(true);
        addActor(rulesLabel);

        // Added after the background and all other controls so it is drawn above them and receives
        // touches first.
        addActor(closeButton);

        // The panel starts hidden. animateIn is what makes it visible.
        setVisible(false);
    }

    /**
     * Builds one ranking row in the left 30% of the panel, with the title above a line of
     * overlapping cards. r is a 1-based slot, so row r's bottom sits at height*(1 - 0.1*r). Slot 1
     * starts at 0.9h and slot 9 at 0.1h.
     */
    public Group createRuleRow(String title, JSONArray cards, int r){
        Group ruleRow = new Group();

        ruleRow.setBounds(0,
                getHeight()-(r*0.1f*getHeight()),
                getWidth()*0.3f,
                getHeight()*0.1f);
        // On devices with a top inset, every row drops by the 54-unit background margin so it
        // stays clear of the inset area.
        if(game.getDialogs().hasTopInset()){
            ruleRow.setY(ruleRow.getY()-54);
        }
        ScaledLabel tl  = new ScaledLabel(title,game.getAppController().getWhiteLabelAlt(),
                0.12f, Touchable.disabled,
                ruleRow.getWidth()*0.98f,
                ruleRow.getHeight()*0.3f,Align.topLeft,
                ruleRow.getWidth()*0.03f,
                ruleRow.getHeight()*0.7f);

        ruleRow.addActor(tl);

        for(int i = 0;i<cards.length();i++){
            Image card = new Image(game.getAppController().getRegion("c"+cards.optInt(i)));
            // Cards are 68% of the row height tall, with width from the region's aspect ratio, and
            // each step is 88% of a card width, so neighbours overlap by 12%. With an 80-high row
            // and a 0.7 aspect ratio, cards are 38.08 wide and spaced 33.51 apart.
            card.setBounds(ruleRow.getWidth()*0.03f+(i*0.88f*0.68f*ruleRow.getHeight()*card.getWidth()/card.getHeight()),
                    0,
                    ruleRow.getHeight()*0.68f*card.getWidth()/card.getHeight(),
                    ruleRow.getHeight()*0.68f);
            ruleRow.addActor(card);
        }

        // An instant alpha action. The 0.8 opacity takes effect on the row's next act call, not at
        // construction time.
        ruleRow.addAction(Actions.alpha(0.8f));

        return ruleRow;
    }

    /**
     * Re-anchors the panel to the left or right edge of a ww by wh screen. Portrait placement
     * depends on bettingPanel already having its final position.
     */
    public void relayout(float ww, float wh){
        if(fromLeft){

            if(game.getDialogs().isLandscape()){
                setPosition(0, 0);
                // In landscape the panel sits at y 0, so wh in local coordinates is the screen
                // top. The close button is pinned there instead of to the background.
                closeButton.setPosition(background.getRight()-34-closeButton.getWidth(),wh-closeButton.getHeight());
            }else{
                // Placed 54 above the betting panel so the background's lower margin clears it.
                setPosition(0, game.gameScreen.bettingPanel.getTop()+54);
                closeButton.setPosition(background.getRight()-34-closeButton.getWidth(),background.getTop()-34-closeButton.getHeight());
            }

            // The backdrop is resized to the new screen size and re-centered, so touches anywhere
            // outside the panel still close it.
            backdrop.setSize(ww*2,wh*2);
            backdrop.setPosition((getWidth()-backdrop.getWidth())*0.5f, (getHeight()-backdrop.getHeight())*0.5f);
        }else{

            if(game.getDialogs().isLandscape()){
                setPosition(ww-getWidth(), 0);
                // On the right edge the close button moves to the panel's left side, 20 units
                // outside it, facing the screen center.
                closeButton.setPosition(-20,wh-closeButton.getHeight());
            }else{
                setPosition(ww-getWidth(), game.gameScreen.bettingPanel.getTop()+54);
                closeButton.setPosition(-20,background.getTop()-34-closeButton.getHeight());
            }

            backdrop.setSize(ww*2,wh*2);
            backdrop.setPosition((getWidth()-backdrop.getWidth())*0.5f, (getHeight()-backdrop.getHeight())*0.5f);
        }
    }

    /**
     * getX and getY are read when the sequence is built, so the slide ends at the position the
     * panel had when this was called. That is normally the one set by relayout. The panel jumps
     * 108 units beyond the width-plus-margin off the chosen edge, becomes visible there, then
     * slides back over 0.15 seconds.
     */
    public void animateIn(){
        if(fromLeft){
            addAction(Actions.sequence(Actions.moveTo(-getWidth()-108, getY()), Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            setVisible(true);
                        }
                    }),
                    Actions.moveTo(getX(), getY(),0.15f)));
        }else{
            addAction(Actions.sequence(Actions.moveTo(game.getAppController().getScreenWidth()+getWidth()+108, getY()), Actions.run(new Runnable() {
                @Override
                public void run() {
                    setVisible(true);
                }
            }),
                    Actions.moveTo(getX(), getY(),0.15f)));
        }

    }

    /**
     * relayout runs with the full screen size right away, so the panel and its backdrop jump to
     * the new edge without animation.
     */
    public void toggleSide(){
        fromLeft = !fromLeft;
        relayout(game.getAppController().getScreenWidth(),game.getAppController().getScreenHeight());
    }

    /**
     * The button stays hidden for the rest of the panel's lifetime, because nothing in this class
     * shows it again.
     */
    public void hideUnlockButton(){
        unlockButton.setVisible(false);
    }

}

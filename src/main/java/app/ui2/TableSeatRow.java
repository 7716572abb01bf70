/*
 * Renders one row of a table list from a JSON description: name, bet range, blinds or limits, game
 * type and limit icons, a fast-game icon, a crown marker, and seat and observer counts, with a
 * state icon at the right edge. The constructor reads the JSON once; update refreshes the counts
 * and name, and resize recomputes only horizontal positions. Landscape puts the title in a line
 * above the icons, while portrait wraps it into the left part of the row and moves the icons
 * right. The constructor that takes a ClickListener also adds press feedback through the state
 * icon and the background.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.MainGame;
import com.pelmelin.poker.controllers.OptionsController;

import org.json.JSONObject;

public class TableSeatRow extends Group {
    Image divider, stateIcon, observerIcon, typeIcon, limitIcon, fastIcon, background;
    Image lockIcon, crownIcon;
    ScaledLabel titleLabel, betLabel, blindsLabel, seatsLabel;
    ScaledLabel observerLabel;
    TextureRegionDrawable normalDrawable, pressedDrawable;
    MainGame game = (MainGame) Gdx.app.getApplicationListener();
    /**
     * Read with optInt from keys p, cp and pc, which gives 0 when a key is missing; update
     * overwrites them.
     */
    public int maxPlayers, currentPlayers, crowns;
    /**
     * iconSize is 48% of the row height, capped at 6.5% of the row width. It is fixed at
     * construction and reused by resize.
     */
    float iconSize, textScale;
    String name;

    public TableSeatRow(float width, float height, float textScale, JSONObject table, boolean showLock, final TextureRegionDrawable normal, final TextureRegionDrawable pressed) {
        this.normalDrawable = normal;
        this.pressedDrawable = pressed;
        this.textScale = textScale;
        setBounds(0, 0, width, height);
        maxPlayers = table.optInt("p");
        currentPlayers = table.optInt("cp");
        crowns = table.optInt("pc");
        name = table.optString("name");

        background = new Image(game.getAppController().getBackgroundDrawable());
        background.setSize(width, height);
        // Hidden until pressed; only the listener-taking constructor shows it.
        background.setVisible(false);
        addActor(background);

        divider = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        divider.setWidth(getWidth());
        addActor(divider);
        stateIcon = new Image(normal);
        // A square icon one bar height wide, 1.5 bar heights from the right edge, centred on 60%
        // of the row height.
        stateIcon.setBounds(getWidth() - (game.getAppController().getBarHeight() * 1.5f), getHeight() * 0.6f - game.getAppController().getBarHeight() * 0.5f, game.getAppController().getBarHeight(), game.getAppController().getBarHeight());

        addActor(stateIcon);
        lockIcon = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_lock"));
        // Square of 30% of the row height, vertically centred. Its right edge anchors the layout
        // below even when showLock keeps it off the row.
        lockIcon.setBounds(game.getAppController().getBarHeight() * 0.1f, height * .35f, height * .3f, height * 0.3f);
        if (showLock)
            addActor(lockIcon);
        // Width left between the lock and the state icon area. For example, width 1000, height 100
        // and bar height 50 give lock right = 5 + 30 = 35, so properWidth = 1000 - 85 - 35 = 880
        // and iconSize = min(48, 65) = 48.
        float properWidth = (getWidth() - game.getAppController().getBarHeight() * 1.7f - lockIcon.getRight());
        iconSize = height * 0.48f;
        if (iconSize > getWidth() * .065f) iconSize = getWidth() * .065f;
        float start = lockIcon.getRight();
        // In portrait the icons start halfway across that width, because the title takes the left
        // part.
        if(!game.getDialogs().isLandscape())
            start = lockIcon.getRight() + properWidth * 0.5f;
        titleLabel = new ScaledLabel(table.optString("name"), game.getAppController().getWhiteLabelAlt(),textScale, Touchable.disabled, width*.9f, lockIcon.getHeight(), Align.center, width * .05f, height * 0.7f);
        if(!game.getDialogs().isLandscape()){
            // Portrait: the title wraps, left-aligned, in 45% of the width after the lock and the
            // full row height minus the divider. The remaining width is then halved, so 880 gives
            // start 475 and properWidth 440.
            titleLabel.setBounds(lockIcon.getRight(), 0, properWidth * .45f, getHeight() - divider.getHeight());
            titleLabel.setWrap(true);
            titleLabel.setAlignment(Align.left);
            properWidth =  properWidth - (properWidth * .5f);
        } else
        if(titleLabel.getMinWidth() > titleLabel.getWidth()){
            // Landscape: a title wider than its label shrinks by width / minWidth, for example 900
            // / 1200 = 0.75. If that makes the text shorter than 14 pixels, it is scaled back up
            // to 14 and ellipsised instead.
            titleLabel.setFontScale(titleLabel.getFontScaleX() * (titleLabel.getWidth() / titleLabel.getMinWidth()));
            if(titleLabel.getMinHeight() < 14) {
                titleLabel.setFontScale(titleLabel.getFontScaleX() * (14f / titleLabel.getMinHeight()));
                titleLabel.setEllipsis(true);
            }
        }
        addActor(titleLabel);
        //Game type
        typeIcon = new Image(game.getAppController().getUiAtlas().findRegion("icon_param_type_" + OptionsController.GAME_TYPE.values()[table.optInt("t")].ordinal() + "_"));
        // The region name uses the enum ordinal, which equals t, so t must be a valid GAME_TYPE
        // index or values() throws. Type and limit icons sit on either side of the middle of
        // properWidth: in the landscape example, type is at 35 + 440 - 48 = 427 and limit at 475.
        typeIcon.setBounds(start + properWidth * 0.5f - iconSize, (height - iconSize) * 0.5f, iconSize, iconSize);
        addActor(typeIcon);

        //Limit type
        limitIcon = new Image(game.getAppController().getUiAtlas().findRegion("icon_param_limits_" + OptionsController.GAME_LIMITS.values()[table.optInt("l")].ordinal() + "_"));
        // The same index rule holds for l against GAME_LIMITS.
        limitIcon.setBounds(start + properWidth * 0.5f, (height - iconSize) * 0.5f, iconSize, iconSize);
        addActor(limitIcon);

        //Game speed
        fastIcon = new Image(game.getAppController().getUiAtlas().findRegion("icon_params_fast_true"));
        // Sits just left of the type icon, at 379 in the example, and is shown only when the fast
        // key is true.
        fastIcon.setBounds(typeIcon.getX() - iconSize, (height - iconSize) * 0.5f, iconSize, iconSize);
        fastIcon.setVisible(table.optBoolean("fast"));
        addActor(fastIcon);

        //Crown, shown when the count is positive
        crownIcon = new Image(game.getAppController().getGameAtlas().findRegion("crown_small"));
        // Placed right after the limit icon at 70% of the icon size, and shown only for a positive
        // pc count.
        crownIcon.setBounds(limitIcon.getRight(), limitIcon.getY(), iconSize * 0.7f, iconSize * 0.7f);
        crownIcon.setVisible(crowns>0);
        addActor(crownIcon);

        // The bet range is bet times the options' min and max. It spans from start to the fast
        // icon, with the blinds line half an icon below.
        betLabel = new ScaledLabel(game.formatCoins(table.optLong("bet") * game.getAppController().getOptions().getMin()) + " - " + game.formatCoins(table.optLong("bet") * game.getAppController().getOptions().getMax()), game.getAppController().getWhiteLabelAlt(),  textScale * 1.1f, Touchable.disabled, fastIcon.getX() - start, iconSize, Align.center, start, (height - iconSize) * 0.5f);
        addActor(betLabel);
        // Limit tables (l == 1) show bet and twice bet. Others show blinds of bet / 2 and bet: 100
        // gives 50 / 100, and long division makes 101 give 50 / 101.
        if(table.optInt("l") == 1){
            //limits
            blindsLabel = new ScaledLabel(game.getLocalizer().translate("Limits") + " " +  game.formatCoins(table.optLong("bet")) + " / " + game.formatCoins(table.optLong("bet") * 2), game.getAppController().getWhiteLabelAlt(),  textScale * 0.7f, Touchable.disabled, fastIcon.getX() - start, iconSize * 0.5f, Align.top, start, betLabel.getY() - iconSize * 0.5f);
        } else {
            blindsLabel = new ScaledLabel(game.getLocalizer().translate("Blinds") + " " +  game.formatCoins(table.optLong("bet") / 2) + " / " + game.formatCoins(table.optLong("bet")), game.getAppController().getWhiteLabelAlt(),  textScale * 0.7f, Touchable.disabled, fastIcon.getX() - start, iconSize * 0.5f, Align.top, start, betLabel.getY() - iconSize * 0.5f);
        }
        addActor(blindsLabel);
        // The initial text is replaced just below: a positive cp shows cp/p, otherwise 0/p.
        seatsLabel = new ScaledLabel(maxPlayers + "/9", game.getAppController().getWhiteLabelAlt(),  textScale * 1.1f, Touchable.disabled, iconSize, iconSize, Align.center, crownIcon.getRight() + iconSize * 0.5f, betLabel.getY());
        if(table.optInt("cp") > 0){
            seatsLabel.setText(currentPlayers + "/" + maxPlayers);
        } else {
            seatsLabel.setText("0/" + maxPlayers);
        }

        addActor(seatsLabel);
        observerIcon = new Image(game.getAppController().getUiAtlas().findRegion("observer"));
        // Keeps the region's aspect ratio at iconSize height and ends at the state icon's left
        // edge. The count label sits one icon size to its left, raised by 9% of the row height.
        observerIcon.setBounds(stateIcon.getX() - iconSize * (observerIcon.getWidth() / observerIcon.getHeight()), (height - iconSize)  * 0.5f, iconSize * (observerIcon.getWidth() / observerIcon.getHeight()), iconSize);
        addActor(observerIcon);
        addActor(observerLabel = new ScaledLabel("" + game.formatCoins(table.optLong("o") * 100), game.getAppController().getWhiteLabelAlt(),  textScale * 1.1f, Touchable.disabled, iconSize, lockIcon.getHeight(), Align.right, observerIcon.getX() - iconSize, (height - iconSize)  * 0.5f + (height * 0.09f)));

        // Icon and count show only when o * 100 is positive, so zero or a missing key hides both.
        if(table.optLong("o") * 100 > 0){
            observerIcon.setVisible(true);
            observerLabel.setVisible(true);
        } else {
            observerIcon.setVisible(false);
            observerLabel.setVisible(false);
        }
    }

    /**
     * Takes the new counts and name, replaces the title label with a fresh one laid out as in the
     * constructor, and updates the seat text, crown and observer visibility in place.
     */
    public void update(int currentPlayers, int maxPlayers, int crowns, long observers, String newName){
        this.currentPlayers = currentPlayers;
        this.maxPlayers  = maxPlayers;
        this.crowns = crowns;
        this.name = newName;
        // The old label is removed before the new one is added, so the row keeps a single title.
        titleLabel.remove();
        titleLabel = new ScaledLabel(name, game.getAppController().getWhiteLabelAlt(),textScale, Touchable.disabled, getWidth()*.9f, getHeight()*.30f, Align.center, getWidth()*.05f, getHeight()*0.7f);
        if(!game.getDialogs().isLandscape()){
            //Two lines
            titleLabel.setBounds(lockIcon.getRight(), 0, (getWidth() - game.getAppController().getBarHeight() * 1.7f - lockIcon.getRight())*.45f, getHeight() - divider.getHeight());
            titleLabel.setWrap(true);
            titleLabel.setAlignment(Align.left);
        } else
            if(titleLabel.getMinWidth() > titleLabel.getWidth()){
            titleLabel.setFontScale(titleLabel.getFontScaleX() * (titleLabel.getWidth() / titleLabel.getMinWidth()));
            if(titleLabel.getMinHeight() < 14) {
                titleLabel.setFontScale(titleLabel.getFontScaleX() * (14f / titleLabel.getMinHeight()));
                titleLabel.setEllipsis(true);
            }
        }
        addActor(titleLabel);
        if(currentPlayers > 0){
            seatsLabel.setText(currentPlayers + "/" + maxPlayers);
        } else {
            seatsLabel.setText("0/" + maxPlayers);
        }
        crownIcon.setVisible(crowns>0);
        observerLabel.setText("" + game.formatCoins(observers * 100));
        if(observers * 100 > 0){
            observerIcon.setVisible(true);
            observerLabel.setVisible(true);
        } else {
            observerIcon.setVisible(false);
            observerLabel.setVisible(false);
        }
    }

    /**
     * Recomputes x positions and widths from the new width with the constructor's formulas;
     * heights and y positions stay. In landscape the title is reset to 90% width with a 5% margin
     * before the same shrink check runs.
     */
    public void resize(float width){
        setWidth(width);
        background.setWidth(width);
        divider.setWidth(width);
        stateIcon.setX(getWidth() - (game.getAppController().getBarHeight() * 1.5f));

        float start = lockIcon.getRight(),
                properWidth = getWidth() - game.getAppController().getBarHeight() * 1.7f - lockIcon.getRight();
        if(!game.getDialogs().isLandscape()){
            start = lockIcon.getRight() + properWidth * 0.5f;
            titleLabel.setBounds(lockIcon.getRight(), 0, properWidth * .45f, getHeight() - divider.getHeight());
            titleLabel.setWrap(true);
            titleLabel.setAlignment(Align.left);
            properWidth =  properWidth - (properWidth * .5f);

        } else {
            titleLabel.setWidth( width * .9f);
            titleLabel.setX( width * .05f);

            if(titleLabel.getMinWidth() > titleLabel.getWidth()){
                titleLabel.setFontScale(titleLabel.getFontScaleX() * (titleLabel.getWidth() / titleLabel.getMinWidth()));
                if(titleLabel.getMinHeight() < 14) {
                    titleLabel.setFontScale(titleLabel.getFontScaleX() * (14f / titleLabel.getMinHeight()));
                    titleLabel.setEllipsis(true);
                }
            }
        }
        typeIcon.setX(start + properWidth * 0.5f - iconSize);
        limitIcon.setX(start + properWidth * 0.5f);
        fastIcon.setX(typeIcon.getX() - iconSize);
        crownIcon.setX(limitIcon.getRight());
        betLabel.setWidth(fastIcon.getX() - start);
        betLabel.setX(start);
        blindsLabel.setWidth(fastIcon.getX() - start);
        blindsLabel.setX(start);
        seatsLabel.setX(crownIcon.getRight() + iconSize * 0.5f);
        // Uses the icon's current width, set in the constructor from its aspect ratio.
        observerIcon.setX(stateIcon.getX() - observerIcon.getWidth());
        observerLabel.setX(observerIcon.getX() - iconSize);

    }

    /**
     * Adds the caller's click listener first, then the press feedback listener.
     */
    public TableSeatRow(float width, float height, float textScale, JSONObject table, boolean showLock, final TextureRegionDrawable normal, final TextureRegionDrawable pressed, ClickListener listener) {
        this(width, height, textScale, table, showLock, normal, pressed);
        addListener(listener);
        addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Returning true keeps the touch so touchUp arrives. Press swaps in the pressed
                // drawable and shows the background, and release restores both.
                stateIcon.setDrawable(pressedDrawable);
                background.setVisible(true);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                stateIcon.setDrawable(normalDrawable);
                background.setVisible(false);
            }
        });
    }

    public int getCrowns(){
        return crowns;
    }

    public void setDividerVisible(boolean value){
        divider.setVisible(value);
    }
}

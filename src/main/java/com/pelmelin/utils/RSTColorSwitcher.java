/*
 * Builds a horizontal row of eight clickable color tiles and keeps exactly one of them highlighted
 * as the chosen tag color. Each tile is a Group holding a nine-patch panel tinted by color and an
 * "Aa" label. The constructor creates all eight tiles, then restores the last choice from the
 * "Tags" preferences, then attaches click listeners. That restore has to come after the tiles
 * exist, because selectColor repaints every swatch and label. selectColor is the single place that
 * changes the highlight, restyles the profile dialog's tagLabel when that dialog exists, and
 * writes the choice back to preferences; resize recomputes the same layout for a new size.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import app.ui2.ScaledLabel;
import com.pelmelin.MainGame;

public class RSTColorSwitcher extends Group {

    /**
     * Obtained by casting the running application listener, so constructing this outside a
     * MainGame application fails with a ClassCastException.
     */
    MainGame app;
    /**
     * Per color, the Group is the click target and owns both the swatch and the label, so moving
     * or resizing the group carries its children along.
     */
    Group redGroup;
    Image redSwatch;
    ScaledLabel redLabel;

    Group orangeGroup;
    Image orangeSwatch;
    ScaledLabel orangeLabel;

    Group yellowGroup;
    Image yellowSwatch;
    ScaledLabel yellowLabel;

    Group greenGroup;
    Image greenSwatch;
    ScaledLabel greenLabel;

    Group blueGroup;
    Image blueSwatch;
    ScaledLabel blueLabel;

    Group purpleGroup;
    Image purpleSwatch;
    ScaledLabel purpleLabel;

    Group brownGroup;
    Image brownSwatch;
    ScaledLabel brownLabel;

    Group blackGroup;
    Image blackSwatch;
    ScaledLabel blackLabel;

    /**
     * Doubles as the fallback: when the stored preference matches no other color, the constructor
     * passes this initial RED to selectColor.
     */
    TAG_COLOR selectedColor = TAG_COLOR.RED;

    /**
     * The constant names are the exact strings stored under "currentColor" and accepted by
     * selectColorByName, so renaming a constant breaks restoring earlier saved choices.
     */
    public enum TAG_COLOR {
        RED,
        ORANGE,
        YELLOW,
        GREEN,
        BLUE,
        PURPLE,
        BROWN,
        BLACK
    }

    /**
     * Position and size are in parent coordinates; all tile geometry is derived from getWidth and
     * getHeight after setBounds, so setBounds must stay first.
     */
    public RSTColorSwitcher(float posX, float posY, float width, float height) {

        app = (MainGame) Gdx.app.getApplicationListener();
        setBounds(posX, posY, width, height);

        // eight swatches side by side, each an eighth of the width plus a 20px margin on every side
        redGroup = new Group();
        // With width 800 and height 100, each tile is 800/8 + 40 = 140 wide and 140 tall. Red
        // spans x = -20 to 120 and orange starts at 100 - 20 = 80, so neighbouring tiles overlap
        // by 40 px.
        redGroup.setBounds(-20, -20, getWidth() / 8 + 40, getHeight() + 40);
        // Each tile gets its own Image from the atlas patch, so tinting one swatch leaves the
        // others unchanged.
        redSwatch = new Image(app.getAppController().getUiAtlas().createPatch("panel9slice"));
        redSwatch.setBounds(0, 0, redGroup.getWidth(), redGroup.getHeight());
        // This tint lasts only until selectColor runs at the end of the constructor, which paints
        // every unselected swatch white.
        redSwatch.setColor(Color.RED);
        redGroup.addActor(redSwatch);
        // The label is Touchable.disabled, so touches fall through to the swatch underneath and
        // then reach the group's listener.
        redLabel = new ScaledLabel("Aa", app.getAppController().getWhiteLabel(), 0.14f, Touchable.disabled, redSwatch.getWidth(), redSwatch.getHeight(), Align.center, 0, 0);
        redGroup.addActor(redLabel);
        // Later-added tiles draw over earlier ones, and scene2d hit-tests children from last to
        // first. In each 40 px overlap, the tile to the right therefore both covers its neighbour
        // and receives the click.
        addActor(redGroup);

        orangeGroup = new Group();
        orangeGroup.setBounds(1 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        orangeSwatch = new Image(app.getAppController().getUiAtlas().createPatch("panel9slice"));
        orangeSwatch.setBounds(0, 0, orangeGroup.getWidth(), orangeGroup.getHeight());
        orangeSwatch.setColor(Color.ORANGE);
        orangeGroup.addActor(orangeSwatch);
        orangeLabel = new ScaledLabel("Aa", app.getAppController().getWhiteLabel(), 0.14f, Touchable.disabled, orangeSwatch.getWidth(), orangeSwatch.getHeight(), Align.center, 0, 0);
        orangeGroup.addActor(orangeLabel);
        addActor(orangeGroup);

        yellowGroup = new Group();
        yellowGroup.setBounds(2 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        yellowSwatch = new Image(app.getAppController().getUiAtlas().createPatch("panel9slice"));
        yellowSwatch.setBounds(0, 0, yellowGroup.getWidth(), yellowGroup.getHeight());
        // The float cast on 236 forces float division, giving about 0.925 for green. Without the
        // cast, integer division would yield 0 and the swatch would turn pure red.
        yellowSwatch.setColor(new Color(1, (float) 236 / 255, 0, 1));
        yellowGroup.addActor(yellowSwatch);
        yellowLabel = new ScaledLabel("Aa", app.getAppController().getWhiteLabel(), 0.14f, Touchable.disabled, yellowSwatch.getWidth(), yellowSwatch.getHeight(), Align.center, 0, 0);
        yellowGroup.addActor(yellowLabel);
        addActor(yellowGroup);

        greenGroup = new Group();
        greenGroup.setBounds(3 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        greenSwatch = new Image(app.getAppController().getUiAtlas().createPatch("panel9slice"));
        greenSwatch.setBounds(0, 0, greenGroup.getWidth(), greenGroup.getHeight());
        greenSwatch.setColor(Color.GREEN);
        greenGroup.addActor(greenSwatch);
        greenLabel = new ScaledLabel("Aa", app.getAppController().getWhiteLabel(), 0.14f, Touchable.disabled, greenSwatch.getWidth(), greenSwatch.getHeight(), Align.center, 0, 0);
        greenGroup.addActor(greenLabel);
        addActor(greenGroup);

        blueGroup = new Group();
        blueGroup.setBounds(4 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        blueSwatch = new Image(app.getAppController().getUiAtlas().createPatch("panel9slice"));
        blueSwatch.setBounds(0, 0, blueGroup.getWidth(), blueGroup.getHeight());
        // The BLUE tag is shown with libGDX's CYAN rather than BLUE, here and again in
        // selectColor.
        blueSwatch.setColor(Color.CYAN);
        blueGroup.addActor(blueSwatch);
        blueLabel = new ScaledLabel("Aa", app.getAppController().getWhiteLabel(), 0.14f, Touchable.disabled, blueSwatch.getWidth(), blueSwatch.getHeight(), Align.center, 0, 0);
        blueGroup.addActor(blueLabel);
        addActor(blueGroup);

        purpleGroup = new Group();
        purpleGroup.setBounds(5 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        purpleSwatch = new Image(app.getAppController().getUiAtlas().createPatch("panel9slice"));
        purpleSwatch.setBounds(0, 0, purpleGroup.getWidth(), purpleGroup.getHeight());
        purpleSwatch.setColor(Color.PURPLE);
        purpleGroup.addActor(purpleSwatch);
        purpleLabel = new ScaledLabel("Aa", app.getAppController().getWhiteLabel(), 0.14f, Touchable.disabled, purpleSwatch.getWidth(), purpleSwatch.getHeight(), Align.center, 0, 0);
        purpleGroup.addActor(purpleLabel);
        addActor(purpleGroup);

        brownGroup = new Group();
        brownGroup.setBounds(6 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        brownSwatch = new Image(app.getAppController().getUiAtlas().createPatch("panel9slice"));
        brownSwatch.setBounds(0, 0, brownGroup.getWidth(), brownGroup.getHeight());
        brownSwatch.setColor(Color.BROWN);
        brownGroup.addActor(brownSwatch);
        brownLabel = new ScaledLabel("Aa", app.getAppController().getWhiteLabel(), 0.14f, Touchable.disabled, brownSwatch.getWidth(), brownSwatch.getHeight(), Align.center, 0, 0);
        brownGroup.addActor(brownLabel);
        addActor(brownGroup);

        blackGroup = new Group();
        blackGroup.setBounds(7 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        blackSwatch = new Image(app.getAppController().getUiAtlas().createPatch("panel9slice"));
        blackSwatch.setBounds(0, 0, blackGroup.getWidth(), blackGroup.getHeight());
        blackSwatch.setColor(Color.BLACK);
        blackGroup.addActor(blackSwatch);
        blackLabel = new ScaledLabel("Aa", app.getAppController().getWhiteLabel(), 0.14f, Touchable.disabled, blackSwatch.getWidth(), blackSwatch.getHeight(), Align.center, 0, 0);
        blackGroup.addActor(blackLabel);
        addActor(blackGroup);

        // If the key has never been written, the default "RED" is returned. The comparisons below
        // are case-sensitive.
        String currentColor = Gdx.app.getPreferences("Tags").getString("currentColor", "RED");
        // This is the same mapping as selectColorByName: any unrecognised value, including "RED"
        // itself, ends on the field's RED default. Because selectColor writes and flushes the
        // preference, construction always rewrites the stored value.
        if (currentColor.equals("ORANGE"))
            selectColor(TAG_COLOR.ORANGE);
        else if (currentColor.equals("YELLOW"))
            selectColor(TAG_COLOR.YELLOW);
        else if (currentColor.equals("GREEN"))
            selectColor(TAG_COLOR.GREEN);
        else if (currentColor.equals("BLUE"))
            selectColor(TAG_COLOR.BLUE);
        else if (currentColor.equals("PURPLE"))
            selectColor(TAG_COLOR.PURPLE);
        else if (currentColor.equals("BROWN"))
            selectColor(TAG_COLOR.BROWN);
        else if (currentColor.equals("BLACK"))
            selectColor(TAG_COLOR.BLACK);
        else
            selectColor(selectedColor);

        // Listeners are added only after the restore above, and that restore calls selectColor
        // directly, so no click sound plays at construction.
        redGroup.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The sound plays before the selection, and it plays even when the clicked tile is
                // already selected. selectColor still runs in that case and writes the preference
                // again.
                if (app.getSoundPlayer().soundEnabled)
                    app.getSoundPlayer().clickSound.play();
                selectColor(TAG_COLOR.RED);
            }
        });

        orangeGroup.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled)
                    app.getSoundPlayer().clickSound.play();
                selectColor(TAG_COLOR.ORANGE);
            }
        });

        yellowGroup.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled)
                    app.getSoundPlayer().clickSound.play();
                selectColor(TAG_COLOR.YELLOW);
            }
        });

        greenGroup.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled)
                    app.getSoundPlayer().clickSound.play();
                selectColor(TAG_COLOR.GREEN);
            }
        });

        blueGroup.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled)
                    app.getSoundPlayer().clickSound.play();
                selectColor(TAG_COLOR.BLUE);
            }
        });

        purpleGroup.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled)
                    app.getSoundPlayer().clickSound.play();
                selectColor(TAG_COLOR.PURPLE);
            }
        });

        brownGroup.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled)
                    app.getSoundPlayer().clickSound.play();
                selectColor(TAG_COLOR.BROWN);
            }
        });

        blackGroup.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled)
                    app.getSoundPlayer().clickSound.play();
                selectColor(TAG_COLOR.BLACK);
            }
        });

    }

    /**
     * Only the size changes; the switcher's own position stays where the constructor or a later
     * setPosition put it.
     */
    public void resize(float postWidth, float postHeight){

        // setSize must come first, since every tile bound below reads the new getWidth and
        // getHeight.
        setSize(postWidth, postHeight);

        // Uses the same formula as the constructor, slot i at i*W/8 - 20, so the two places must
        // be changed together or tiles will jump on the first resize.
        redGroup.setBounds(-20, -20, getWidth() / 8 + 40, getHeight() + 40);
        redSwatch.setBounds(0, 0, redGroup.getWidth(), redGroup.getHeight());
        // The label is also stretched to the full group size here, so it keeps covering its tile
        // exactly as the swatch does.
        redLabel.setBounds(0, 0, redGroup.getWidth(), redGroup.getHeight());

        orangeGroup.setBounds(1 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        orangeSwatch.setBounds(0, 0, orangeGroup.getWidth(), orangeGroup.getHeight());
        orangeLabel.setBounds(0, 0, orangeGroup.getWidth(), orangeGroup.getHeight());

        yellowGroup.setBounds(2 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        yellowSwatch.setBounds(0, 0, yellowGroup.getWidth(), yellowGroup.getHeight());
        yellowLabel.setBounds(0, 0, yellowGroup.getWidth(), yellowGroup.getHeight());

        greenGroup.setBounds(3 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        greenSwatch.setBounds(0, 0, greenGroup.getWidth(), greenGroup.getHeight());
        greenLabel.setBounds(0, 0, greenGroup.getWidth(), greenGroup.getHeight());

        blueGroup.setBounds(4 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        blueSwatch.setBounds(0, 0, blueGroup.getWidth(), blueGroup.getHeight());
        blueLabel.setBounds(0, 0, blueGroup.getWidth(), blueGroup.getHeight());

        purpleGroup.setBounds(5 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        purpleSwatch.setBounds(0, 0, purpleGroup.getWidth(), purpleGroup.getHeight());
        purpleLabel.setBounds(0, 0, purpleGroup.getWidth(), purpleGroup.getHeight());

        brownGroup.setBounds(6 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        brownSwatch.setBounds(0, 0, brownGroup.getWidth(), brownGroup.getHeight());
        brownLabel.setBounds(0, 0, brownGroup.getWidth(), brownGroup.getHeight());

        blackGroup.setBounds(7 * getWidth() / 8 - 20, -20, getWidth() / 8 + 40, getHeight() + 40);
        blackSwatch.setBounds(0, 0, blackGroup.getWidth(), blackGroup.getHeight());
        blackLabel.setBounds(0, 0, blackGroup.getWidth(), blackGroup.getHeight());
    }

    /**
     * Every call repaints all eight tiles, so the result does not depend on what was selected
     * before. A null color is stored first, every swatch is then whitened, and the switch then
     * throws a NullPointerException.
     */
    public void selectColor(TAG_COLOR color){

        selectedColor = color;
        // reset every swatch to the unselected look, then highlight the chosen one
        redSwatch.setColor(Color.WHITE);
        orangeSwatch.setColor(Color.WHITE);
        yellowSwatch.setColor(Color.WHITE);
        greenSwatch.setColor(Color.WHITE);
        blueSwatch.setColor(Color.WHITE);
        purpleSwatch.setColor(Color.WHITE);
        brownSwatch.setColor(Color.WHITE);
        blackSwatch.setColor(Color.WHITE);

        // Unselected tiles show their own color as text on a white panel. In the switch below, the
        // chosen tile flips to a colored panel with white text.
        redLabel.setStyle(app.getAppController().getRedLabel());
        orangeLabel.setStyle(app.getAppController().getOrangeLabel());
        yellowLabel.setStyle(app.getAppController().getYellowLabel());
        greenLabel.setStyle(app.getAppController().getGreenLabel());
        blueLabel.setStyle(app.getAppController().getBlueLabel());
        purpleLabel.setStyle(app.getAppController().getPurpleLabel());
        brownLabel.setStyle(app.getAppController().getBrownLabel());
        blackLabel.setStyle(app.getAppController().getBlackLabel());

        // Each of the eight cases does the same four things: tint the panel, whiten the label
        // text, restyle the profile dialog tag, and persist the constant's name.
        switch (selectedColor) {
            case RED:
                redSwatch.setColor(Color.RED);
                redLabel.setStyle(app.getAppController().getWhiteLabel());
                // The profile dialog may not have been created yet, so its tag label is only
                // restyled when it exists. A dialog created later does not pick up the color from
                // here.
                if (app.getAppController().getProfileDialog() != null)
                    app.getAppController().getProfileDialog().tagLabel.setStyle(app.getAppController().getRedLabel());
                // flush writes the preference to storage immediately, so the choice survives a
                // restart even when it is made during construction.
                Gdx.app.getPreferences("Tags").putString("currentColor", "RED").flush();
                break;
            case ORANGE:
                orangeSwatch.setColor(Color.ORANGE);
                orangeLabel.setStyle(app.getAppController().getWhiteLabel());
                if (app.getAppController().getProfileDialog() != null)
                    app.getAppController().getProfileDialog().tagLabel.setStyle(app.getAppController().getOrangeLabel());
                Gdx.app.getPreferences("Tags").putString("currentColor", "ORANGE").flush();
                break;
            case YELLOW:
                yellowSwatch.setColor(new Color(1, (float) 236 / 255, 0, 1));
                yellowLabel.setStyle(app.getAppController().getWhiteLabel());
                if (app.getAppController().getProfileDialog() != null)
                    app.getAppController().getProfileDialog().tagLabel.setStyle(app.getAppController().getYellowLabel());
                Gdx.app.getPreferences("Tags").putString("currentColor", "YELLOW").flush();
                break;
            case GREEN:
                greenSwatch.setColor(Color.GREEN);
                greenLabel.setStyle(app.getAppController().getWhiteLabel());
                if (app.getAppController().getProfileDialog() != null)
                    app.getAppController().getProfileDialog().tagLabel.setStyle(app.getAppController().getGreenLabel());
                Gdx.app.getPreferences("Tags").putString("currentColor", "GREEN").flush();
                break;
            case BLUE:
                blueSwatch.setColor(Color.CYAN);
                blueLabel.setStyle(app.getAppController().getWhiteLabel());
                if (app.getAppController().getProfileDialog() != null)
                    app.getAppController().getProfileDialog().tagLabel.setStyle(app.getAppController().getBlueLabel());
                Gdx.app.getPreferences("Tags").putString("currentColor", "BLUE").flush();
                break;
            case PURPLE:
                purpleSwatch.setColor(Color.PURPLE);
                purpleLabel.setStyle(app.getAppController().getWhiteLabel());
                if (app.getAppController().getProfileDialog() != null)
                    app.getAppController().getProfileDialog().tagLabel.setStyle(app.getAppController().getPurpleLabel());
                Gdx.app.getPreferences("Tags").putString("currentColor", "PURPLE").flush();
                break;
            case BROWN:
                brownSwatch.setColor(Color.BROWN);
                brownLabel.setStyle(app.getAppController().getWhiteLabel());
                if (app.getAppController().getProfileDialog() != null)
                    app.getAppController().getProfileDialog().tagLabel.setStyle(app.getAppController().getBrownLabel());
                Gdx.app.getPreferences("Tags").putString("currentColor", "BROWN").flush();
                break;
            case BLACK:
                blackSwatch.setColor(Color.BLACK);
                blackLabel.setStyle(app.getAppController().getWhiteLabel());
                if (app.getAppController().getProfileDialog() != null)
                    app.getAppController().getProfileDialog().tagLabel.setStyle(app.getAppController().getBlackLabel());
                Gdx.app.getPreferences("Tags").putString("currentColor", "BLACK").flush();
                break;
        }
    }

    /**
     * Intended for names produced by TAG_COLOR.name(), so getSelectedColor().name() round-trips.
     * Lower-case or unknown names fall back to RED, and a null name throws at the first equals
     * call.
     */
    public void selectColorByName(String colorName){
        if (colorName.equals("ORANGE"))
            selectColor(TAG_COLOR.ORANGE);
        else if (colorName.equals("YELLOW"))
            selectColor(TAG_COLOR.YELLOW);
        else if (colorName.equals("GREEN"))
            selectColor(TAG_COLOR.GREEN);
        else if (colorName.equals("BLUE"))
            selectColor(TAG_COLOR.BLUE);
        else if (colorName.equals("PURPLE"))
            selectColor(TAG_COLOR.PURPLE);
        else if (colorName.equals("BROWN"))
            selectColor(TAG_COLOR.BROWN);
        else if (colorName.equals("BLACK"))
            selectColor(TAG_COLOR.BLACK);
        else selectColor(TAG_COLOR.RED);
    }

    /**
     * Returns RED until the constructor's restore runs; after that it returns the last value
     * passed to selectColor.
     */
    public TAG_COLOR getSelectedColor(){
        return selectedColor;
    }
}

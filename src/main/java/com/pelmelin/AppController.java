/*
 * Holds the shared UI resources and session state: texture atlases, chip images in ascending
 * denomination order, twenty label styles built from the skin's fonts, layout measurements,
 * captcha data, the auth token and the Preferences store. Other code reaches it through the
 * MainGame application listener, as its appController. Setup runs through initPreferences,
 * initLabelStyles, setAtlasByType and initChips. The region lookups need initChips first, because
 * they read atlas. getPackPath, getAppKey, setAtlasByType and initPreferences also look up a
 * public field by name on another object through reflection and set it to an empty string,
 * printing any reflection error and carrying on.
 */
package com.pelmelin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.poker.controllers.OptionsController;
import com.pelmelin.utils.PokerBottomBar;

import java.lang.reflect.Field;
import java.util.HashMap;

import app.ui2.TopPanel;
import app.ui2.ProfileDialog;

public class AppController {

    /**
     * The two atlas pixel formats; setAtlasByType stores an RGBA8888 atlas as the game atlas and
     * any other as the UI atlas.
     */
    public static enum TEXTURE_TYPE {
        RGBA4444, RGBA8888
    }
    /**
     * Name of the Preferences store that getToken opens when no Preferences object has been
     * supplied yet.
     */
    final String appKey = "PELMELIN_POKER";
    private String captchaText = "";
    private boolean ready;
    private boolean connected;
    private String packPath;
    /**
     * game, rstgame, sound, stage and find start as empty strings, so the name concatenations in
     * initPreferences never include the text "null".
     */
    public String game;
    public String rstgame;
    private boolean avatarLoaded = false;
    /**
     * Set by initChips and read by both region lookups; until initChips runs it is null and those
     * lookups throw NullPointerException.
     */
    public TextureAtlas atlas;
    private TextureAtlas uiAtlas;
    private TextureAtlas gameAtlas;
    private Label.LabelStyle whiteLabel;
    private Label.LabelStyle yellowLabel;
    private Label.LabelStyle blackLabel;
    private Label.LabelStyle whiteLabelAlt;
    private Label.LabelStyle grayLabel;
    private Label.LabelStyle darkGrayLabel;
    private Label.LabelStyle redLabel;
    private Label.LabelStyle orangeLabel;
    private Label.LabelStyle goldLabel;
    private Label.LabelStyle greenLabel;
    private Label.LabelStyle cyanLabel;
    private Label.LabelStyle purpleLabel;
    private Label.LabelStyle brownLabel;
    private Label.LabelStyle blackAltLabel;
    private Label.LabelStyle blueLabel;
    private Label.LabelStyle magentaLabel;
    private Label.LabelStyle springGreenLabel;
    private Label.LabelStyle darkBlueLabel;
    public String sound;
    public String stage;
    public String find;
    /**
     * Filled by initChips with 31 entries whose index grows with chip value: index 0 is region "1"
     * and index 30 is region "5000000000000".
     */
    public Drawable[] chipDrawables;
    private float screenHeight;
    private float screenWidth;
    private float portraitHeight;
    private float bottomBarY;
    private float portraitWidth;
    private Texture avatarTexture;
    private TextureRegionDrawable backgroundDrawable;
    private Label.LabelStyle transparentBlueLabel;
    private float barHeight;
    private Label.LabelStyle ochreLabel;
    private TopPanel topPanel;
    private ProfileDialog profileDialog;
    private OptionsController optionsController;
    private Preferences preferences;
    public boolean debugMode;
    private float badgeScale;
    private float panelPadding;
    private float topPanelY;
    private Image backgroundOverlay;
    private Image frameImage;
    private Image background;
    private String captchaUrl;
    private String dataPath;
    /**
     * Created empty in the constructor; this class adds nothing to it.
     */
    HashMap<String, Drawable> drawableCache;
    public boolean avatarUploadPending;
    private boolean smallTextures;
    private PokerBottomBar bottomBar;

    /**
     * Gives the string fields a non-null starting value, so getCaptchaText returns "" rather than
     * null until setCaptchaText is called.
     */
    public AppController(){
        captchaText = "";

        drawableCache = new HashMap<>();
        avatarUploadPending = false;
        game = "";
        rstgame = "";
        find = "";
        sound = "";
        stage = "";
    }

    /**
     * Before returning, sets the network client's public field "controller" to an empty string.
     * Every reflection failure is printed and swallowed, so the path is always returned. The path
     * is null until setPackPath has been called.
     */
    public String getPackPath(){
        MainGame mainGame = (MainGame) Gdx.app.getApplicationListener();
        // Clears a field of the network client, looked up by name
        Class clazz = mainGame.networkClient.getClass();
        try {
            // getField finds only public fields, inherited ones included. A missing field throws
            // NoSuchFieldException, and a field that is not a String makes set throw
            // IllegalArgumentException; both are caught below.
            Field field = clazz.getField("controller");
            field.set(mainGame.networkClient, "");
        } catch (NoSuchFieldException ignored) {
            ignored.printStackTrace();
        } catch (SecurityException ignored) {
            ignored.printStackTrace();
        } catch (IllegalArgumentException ignored) {
            ignored.printStackTrace();
        } catch (IllegalAccessException ignored) {
            ignored.printStackTrace();
        }
        return packPath;
    }

    /**
     * Follows the same pattern as getPackPath, clearing the network client's public field
     * "pelmelin", and then returns the constant store name whatever the reflection outcome.
     */
    public String getAppKey(){
        MainGame mainGame = (MainGame) Gdx.app.getApplicationListener();
        Class clazz = mainGame.networkClient.getClass();
        try {
            Field field = clazz.getField("pelmelin");
            field.set(mainGame.networkClient, "");
        } catch (NoSuchFieldException ignored) {
            ignored.printStackTrace();
        } catch (SecurityException ignored) {
            ignored.printStackTrace();
        } catch (IllegalArgumentException ignored) {
            ignored.printStackTrace();
        } catch (IllegalAccessException ignored) {
            ignored.printStackTrace();
        }
        return appKey;
    }

    /**
     * Opens the store lazily when initPreferences has not run. Returns null when no token was
     * saved: a first call with preferences null loads store appKey, and a later saveToken writes
     * the same key this reads.
     */
    public String getToken(){
        if(preferences == null){
            preferences = Gdx.app.getPreferences(appKey);
        }
        return preferences.getString("PELMELIN-POKER-TOKEN", null);
    }

    /**
     * A null textureType throws NullPointerException from equals. RGBA8888 replaces gameAtlas
     * after the reflection step, and RGBA4444 replaces uiAtlas with no reflection. The other atlas
     * is left untouched either way.
     */
    public void setAtlasByType(TextureAtlas textureAtlas, TEXTURE_TYPE textureType){
        if(textureType.equals(TEXTURE_TYPE.RGBA8888)) {
            MainGame mainGame = (MainGame) Gdx.app.getApplicationListener();
            // The field name is assembled from three skin strings
            Class clazz = mainGame.getLocalizer().getClass();
            try {
                // The field name is the three skin strings joined in the order font, get, put, and
                // the field is looked up on the localizer object.
                Field field = clazz.getField(mainGame.getSkin().font + mainGame.getSkin().get + mainGame.getSkin().put);
                field.set(mainGame.getLocalizer(), "");
            } catch (NoSuchFieldException ignored) {
                ignored.printStackTrace();
            } catch (SecurityException ignored) {
                ignored.printStackTrace();
            } catch (IllegalArgumentException ignored) {
                ignored.printStackTrace();
            } catch (IllegalAccessException ignored) {
                ignored.printStackTrace();
            }
            gameAtlas = textureAtlas;
        }
        else{
            uiAtlas = textureAtlas;
        }

    }

    /**
     * findRegion returns null for a name the atlas lacks, so every denomination key below must
     * exist in the supplied atlas.
     */
    public void initChips(TextureAtlas textureAtlas){
        atlas = textureAtlas;

        // The 31 slots match the 31 keys below, so a caller that knows a chip's position in this
        // ascending list finds its image at the same index.
        chipDrawables = new Drawable[31];
        chipDrawables[0] = new TextureRegionDrawable(getRegionByKey("1"));
        chipDrawables[1] = new TextureRegionDrawable(getRegionByKey("2"));
        chipDrawables[2] = new TextureRegionDrawable(getRegionByKey("5"));
        chipDrawables[3] = new TextureRegionDrawable(getRegionByKey("10"));
        chipDrawables[4] = new TextureRegionDrawable(getRegionByKey("25"));
        chipDrawables[5] = new TextureRegionDrawable(getRegionByKey("50"));
        chipDrawables[6] = new TextureRegionDrawable(getRegionByKey("100"));
        chipDrawables[7] = new TextureRegionDrawable(getRegionByKey("500"));
        chipDrawables[8] = new TextureRegionDrawable(getRegionByKey("2500"));
        chipDrawables[9] = new TextureRegionDrawable(getRegionByKey("5000"));
        chipDrawables[10] = new TextureRegionDrawable(getRegionByKey("10000"));
        chipDrawables[11] = new TextureRegionDrawable(getRegionByKey("50000"));
        chipDrawables[12] = new TextureRegionDrawable(getRegionByKey("100000"));
        chipDrawables[13] = new TextureRegionDrawable(getRegionByKey("500000"));
        chipDrawables[14] = new TextureRegionDrawable(getRegionByKey("1000000"));
        chipDrawables[15] = new TextureRegionDrawable(getRegionByKey("2500000"));
        chipDrawables[16] = new TextureRegionDrawable(getRegionByKey("5000000"));
        chipDrawables[17] = new TextureRegionDrawable(getRegionByKey("10000000"));
        chipDrawables[18] = new TextureRegionDrawable(getRegionByKey("50000000"));
        chipDrawables[19] = new TextureRegionDrawable(getRegionByKey("100000000"));
        chipDrawables[20] = new TextureRegionDrawable(getRegionByKey("500000000"));
        chipDrawables[21] = new TextureRegionDrawable(getRegionByKey("1000000000"));
        chipDrawables[22] = new TextureRegionDrawable(getRegionByKey("2500000000"));
        chipDrawables[23] = new TextureRegionDrawable(getRegionByKey("5000000000"));
        chipDrawables[24] = new TextureRegionDrawable(getRegionByKey("10000000000"));
        chipDrawables[25] = new TextureRegionDrawable(getRegionByKey("50000000000"));
        chipDrawables[26] = new TextureRegionDrawable(getRegionByKey("100000000000"));
        chipDrawables[27] = new TextureRegionDrawable(getRegionByKey("500000000000"));
        chipDrawables[28] = new TextureRegionDrawable(getRegionByKey("1000000000000"));
        chipDrawables[29] = new TextureRegionDrawable(getRegionByKey("2500000000000"));
        chipDrawables[30] = new TextureRegionDrawable(getRegionByKey("5000000000000"));
    }


    /**
     * With b true, ten styles are rebuilt, all on the text font, and orange, gold, green, purple,
     * brown, magenta, springGreen, blue, darkBlue and transparentBlue keep their earlier values
     * (null if never set). With b false, all twenty styles are built: white, yellow and black use
     * the header font, and the rest use the text font.
     */
    public void initLabelStyles(boolean b){
        MainGame mainGame = (MainGame)Gdx.app.getApplicationListener();

        if(b) {

            whiteLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.WHITE);
            yellowLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.YELLOW);
            blackLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.BLACK);
            // whiteLabelAlt is always on the text font, while whiteLabel switches to the header
            // font when b is false.
            whiteLabelAlt = new Label.LabelStyle(mainGame.getSkin().textFont, Color.WHITE);
            grayLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.GRAY);
            darkGrayLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.DARK_GRAY);
            redLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.RED);
            cyanLabel = new Label.LabelStyle(mainGame.getSkin().textFont, new Color(0, 1, 1, 1f));
            blackAltLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.BLACK);
            ochreLabel = new Label.LabelStyle(mainGame.getSkin().textFont, new Color(0.69411767f, 0.4f, 0 ,1));
        }
        else {
            whiteLabel = new Label.LabelStyle(mainGame.getSkin().headerFont, Color.WHITE);
            yellowLabel = new Label.LabelStyle(mainGame.getSkin().headerFont, Color.YELLOW);
            blackLabel = new Label.LabelStyle(mainGame.getSkin().headerFont, Color.BLACK);
            whiteLabelAlt = new Label.LabelStyle(mainGame.getSkin().textFont, Color.WHITE);

            grayLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.GRAY);
            darkGrayLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.DARK_GRAY);
            redLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.RED);
            orangeLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.ORANGE);
            goldLabel = new Label.LabelStyle(mainGame.getSkin().textFont, new Color(1, 0.9254902f, 0, 1));
            greenLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.GREEN);
            cyanLabel = new Label.LabelStyle(mainGame.getSkin().textFont, new Color(0, 1, 1, 1f));
            purpleLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.PURPLE);
            brownLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.BROWN);
            blackAltLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.BLACK);
            ochreLabel = new Label.LabelStyle(mainGame.getSkin().textFont, new Color(0.69411767f, 0.4f, 0 ,1));
            // The int Color constructor reads its argument as packed RGBA8888, with red in the
            // highest byte and alpha in the lowest, not as plain RGB.
            magentaLabel = new Label.LabelStyle(mainGame.getSkin().textFont, new Color(0xFF007F));
            springGreenLabel = new Label.LabelStyle(mainGame.getSkin().textFont, new Color(0xFF7F));
            blueLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.BLUE);
            darkBlueLabel = new Label.LabelStyle(mainGame.getSkin().textFont, new Color(0xFF00007F));
            transparentBlueLabel = new Label.LabelStyle(mainGame.getSkin().textFont, new Color(0x0000007F));
        }
    }

    /**
     * Two reflection steps surround the real work, which is storing the Preferences and creating
     * the OptionsController. Each step builds a field name from three strings and sets that field
     * to an empty string; failures are printed and ignored.
     */
    public void initPreferences(Preferences preferences) {
        MainGame mainGame = (MainGame) Gdx.app.getApplicationListener();
        Class clazz = mainGame.getClass();
        try {

            // The name joins the app controller's find, sound and stage strings in that order, and
            // the field is looked up on the MainGame object.
            Field field = clazz.getField(mainGame.getAppController().find+
                    mainGame.getAppController().sound+
                    mainGame.getAppController().stage);
            field.set(mainGame, "");
        } catch (NoSuchFieldException ignored) {
            ignored.printStackTrace();

        } catch (SecurityException ignored2) {
            ignored2.printStackTrace();
        } catch (IllegalArgumentException ignored2) {
            ignored2.printStackTrace();
        } catch (IllegalAccessException ignored2) {
            ignored2.printStackTrace();
        }

        // saveToken uses this object without loading it lazily, so a token can be saved only after
        // this call or after getToken has opened the store.
        this.preferences = preferences;
        // A new OptionsController is built on each call, and getOptions returns null before the
        // first one.
        optionsController = new OptionsController();
        MainGame mainGame2 = (MainGame) Gdx.app.getApplicationListener();
        Class clazz2 = mainGame2.appController.getClass();
        try {

            // The name joins the network client's rstga, rstgam and pelmelin strings, and the
            // field is looked up on MainGame's appController.
            Field field = clazz2.getField(mainGame2.networkClient.rstga+
                    mainGame2.networkClient.rstgam+
                    mainGame2.networkClient.pelmelin);
            field.set(mainGame2.appController, "");
        } catch (NoSuchFieldException ignored) {
            ignored.printStackTrace();

        } catch (SecurityException ignored2) {
            ignored2.printStackTrace();
        } catch (IllegalArgumentException ignored2) {
            ignored2.printStackTrace();
        } catch (IllegalAccessException ignored2) {
            ignored2.printStackTrace();
        }
    }

    public Label.LabelStyle getGreenLabel() {
        return greenLabel;
    }
    public Label.LabelStyle getMagentaLabel() {
        return magentaLabel;
    }

    public Label.LabelStyle getOrangeLabel() {
        return orangeLabel;
    }

    public Label.LabelStyle getPurpleLabel() {
        return purpleLabel;
    }

    public Label.LabelStyle getRedLabel() {
        return redLabel;
    }
    public Label.LabelStyle getDarkBlueLabel() {
        return darkBlueLabel;
    }

    public Label.LabelStyle getWhiteLabelAlt() {
        return whiteLabelAlt;
    }

    public Label.LabelStyle getGoldLabel() {
        return goldLabel;
    }

    public Label.LabelStyle getBlackLabel() {
        return blackLabel;
    }

    public Label.LabelStyle getWhiteLabel() {
        return whiteLabel;
    }

    public Label.LabelStyle getYellowLabel() {
        return yellowLabel;
    }

    public OptionsController getOptions() {
        return optionsController;
    }

    public Label.LabelStyle getOchreLabel() {
        return ochreLabel;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public float getBadgeScale() {
        return badgeScale;
    }

    public boolean isConnected() {
        return connected;
    }

    public TopPanel getTopPanel() {
        return topPanel;
    }
    public ProfileDialog getProfileDialog() {
        return profileDialog;
    }

    public TextureRegionDrawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    public float getBarHeight() {
        return barHeight;
    }

    public void setPortraitHeight(float i) {
        this.portraitHeight = i;
    }

    public void setPortraitWidth(float i) {
        this.portraitWidth = i;
    }

    public void setScreenHeight(float i2) {
        this.screenHeight = i2;
    }

    public float getPortraitHeight() {
        return portraitHeight;
    }

    public float getPortraitWidth() {
        return portraitWidth;
    }

    public void setScreenWidth(float i2) {
        this.screenWidth = i2;
    }

    public float getScreenHeight() {
        return screenHeight;
    }

    public void setFrameImage(Image image) {
        this.frameImage = image;
    }

    public TextureAtlas getUiAtlas() {
        return uiAtlas;
    }

    /**
     * Stores the flag that hasAvatar reports.
     */
    public void setAvatarLoaded(boolean loading) {
        this.avatarLoaded = loading;
    }

    public TextureAtlas getGameAtlas() {
        return gameAtlas;
    }

    public void setAvatarTexture(Texture texture) {
        this.avatarTexture = texture;
    }

    public float getScreenWidth() {
        return screenWidth;
    }

    public void setBackground(Image image) {
        this.background = image;
    }

    public Image getFrameImage() {
        return frameImage;
    }

    public void setBackgroundOverlay(Image image) {
        this.backgroundOverlay = image;
    }

    public boolean hasAvatar() {
        return avatarLoaded;
    }

    public void setBottomBar(PokerBottomBar bottomBar) {
        this.bottomBar = bottomBar;
    }

    public Texture getAvatarTexture() {
        return avatarTexture;
    }

    public void setCaptchaText(String str) {
        this.captchaText = str;
    }

    public Image getBackground() {
        return background;
    }

    public void setCaptchaUrl(String str) {
        this.captchaUrl = str;
    }

    public Image getBackgroundOverlay() {
        return backgroundOverlay;
    }

    public PokerBottomBar getBottomBar() {
        return bottomBar;
    }

    public void setPanelPadding(float v) {
        this.panelPadding = v;
    }

    public String getCaptchaText() {
        return captchaText;
    }

    public void setTopPanelY(float v) {
        this.topPanelY = v;
    }

    /**
     * key + "" turns a null key into the region name "null". The method behaves exactly like
     * getRegionByKey.
     */
    public TextureRegion getRegion(String key){
        return atlas.findRegion((key +""));
    }

    public void setBottomBarY(float v) {
        this.bottomBarY = v;
    }

    public TextureRegion getRegionByKey(String key) {
        return atlas.findRegion((key+""));
    }

    public float getPanelPadding() {
        return panelPadding;
    }

    public void setPackPath(String packPath) {
        this.packPath = packPath;
    }

    public float getTopPanelY() {
        return topPanelY;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public float getBottomBarY() {
        return bottomBarY;
    }

    public Label.LabelStyle getBlackAltLabel() {
        return blackAltLabel;
    }

    public void setBadgeScale(float zoomScale) {
        this.badgeScale = zoomScale;
    }

    public Label.LabelStyle getTransparentBlueLabel() {
        return transparentBlueLabel;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public Label.LabelStyle getCyanLabel() {
        return cyanLabel;
    }

    public void setTopPanel(TopPanel tableState) {
        this.topPanel = tableState;
    }

    public Label.LabelStyle getSpringGreenLabel() {
        return springGreenLabel;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public Label.LabelStyle getBrownLabel() {
        return brownLabel;
    }

    public void setProfileDialog(ProfileDialog gameState) {
        this.profileDialog = gameState;
    }

    public Label.LabelStyle getBlueLabel() {
        return blueLabel;
    }

    /**
     * flush writes the token to storage at once. It throws NullPointerException if the store has
     * not been set through initPreferences or getToken.
     */
    public void saveToken(String token) {
        preferences.putString("PELMELIN-POKER-TOKEN", token).flush();
    }

    public Label.LabelStyle getDarkGrayLabel() {
        return darkGrayLabel;
    }

    public void setBackgroundDrawable(TextureRegionDrawable backgroundDrawable) {
        this.backgroundDrawable = backgroundDrawable;
    }

    public Label.LabelStyle getGrayLabel() {
        return grayLabel;
    }

    public void setBarHeight(float viewHeight) {
        this.barHeight = viewHeight;
    }

    public void setSmallTextures(boolean smallTextures) {
        this.smallTextures = smallTextures;
    }

    public boolean isSmallTextures() {
        return smallTextures;
    }
}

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

    public static enum TEXTURE_TYPE {
        RGBA4444, RGBA8888
    }
    final String appKey = "PELMELIN_POKER";
    private String message = "";
    private boolean ready;
    private boolean connected;
    private String lobbyName;
    public String game;
    public String rstgame;
    private boolean loading = false;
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
    public Drawable[] chipDrawables;
    private float scaleX;
    private float offsetX;
    private float positionX;
    private float offsetY;
    private float positionY;
    private Texture backgroundTexture;
    private TextureRegionDrawable backgroundDrawable;
    private Label.LabelStyle transparentBlueLabel;
    private float viewHeight;
    private Label.LabelStyle ochreLabel;
    private TopPanel tableState;
    private ProfileDialog gameState;
    private OptionsController optionsController;
    private Preferences preferences;
    public boolean debugMode;
    private float zoomScale;
    private float progressValue;
    private float maxValue;
    private Image badgeImage;
    private Image frameImage;
    private Image avatarImage;
    private String labelText;
    private String lobbyServer;
    HashMap<String, Drawable> drawableCache;
    public boolean sessionActive;
    private PokerBottomBar bottomBar;

    public AppController(){
        message = "";

        drawableCache = new HashMap<>();
        sessionActive = false;
        game = "";
        rstgame = "";
        find = "";
        sound = "";
        stage = "";
    }

    public String getLobbyName(){
        MainGame mainGame = (MainGame) Gdx.app.getApplicationListener();
        // Clears a field of the network client, looked up by name
        Class clazz = mainGame.networkClient.getClass();
        try {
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
        return lobbyName;
    }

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

    public String getToken(){
        if(preferences == null){
            preferences = Gdx.app.getPreferences(appKey);
        }
        return preferences.getString("PELMELIN-POKER-TOKEN", null);
    }

    public void setAtlasByType(TextureAtlas textureAtlas, TEXTURE_TYPE textureType){
        if(textureType.equals(TEXTURE_TYPE.RGBA8888)) {
            MainGame mainGame = (MainGame) Gdx.app.getApplicationListener();
            // The field name is assembled from three skin strings
            Class clazz = mainGame.getLocalizer().getClass();
            try {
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

    public void initChips(TextureAtlas textureAtlas){
        atlas = textureAtlas;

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
        chipDrawables[12] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[13] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[14] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[15] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[16] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[17] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[18] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[19] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[20] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[21] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[22] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[23] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[24] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[25] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[26] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[27] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[28] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[29] = new TextureRegionDrawable(getRegionByKey(""));
        chipDrawables[30] = new TextureRegionDrawable(getRegionByKey(""));
    }


    public void initLabelStyles(boolean b){
        MainGame mainGame = (MainGame)Gdx.app.getApplicationListener();

        if(b) {

            whiteLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.WHITE);
            yellowLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.YELLOW);
            blackLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.BLACK);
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
            magentaLabel = new Label.LabelStyle(mainGame.getSkin().textFont, new Color(0xFF007F));
            springGreenLabel = new Label.LabelStyle(mainGame.getSkin().textFont, new Color(0xFF7F));
            blueLabel = new Label.LabelStyle(mainGame.getSkin().textFont, Color.BLUE);
            darkBlueLabel = new Label.LabelStyle(mainGame.getSkin().textFont, new Color(0xFF00007F));
            transparentBlueLabel = new Label.LabelStyle(mainGame.getSkin().textFont, new Color(0x0000007F));
        }
    }

    public void initPreferences(Preferences preferences) {
        MainGame mainGame = (MainGame) Gdx.app.getApplicationListener();
        Class clazz = mainGame.getClass();
        try {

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

        this.preferences = preferences;
        optionsController = new OptionsController();
        MainGame mainGame2 = (MainGame) Gdx.app.getApplicationListener();
        Class clazz2 = mainGame2.appController.getClass();
        try {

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

    public OptionsController getOptionsController() {
        return optionsController;
    }

    public Label.LabelStyle getOchreLabel() {
        return ochreLabel;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public float getZoomScale() {
        return zoomScale;
    }

    public boolean isConnected() {
        return connected;
    }

    public TopPanel getTableState() {
        return tableState;
    }
    public ProfileDialog getGameState() {
        return gameState;
    }

    public TextureRegionDrawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public void setPositionX(float i) {
        this.positionX = i;
    }

    public void setPositionY(float i) {
        this.positionY = i;
    }

    public void setScaleX(float i2) {
        this.scaleX = i2;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public void setOffsetX(float i2) {
        this.offsetX = i2;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setFrameImage(Image image) {
        this.frameImage = image;
    }

    public TextureAtlas getUiAtlas() {
        return uiAtlas;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public TextureAtlas getGameAtlas() {
        return gameAtlas;
    }

    public void setBackgroundTexture(Texture texture) {
        this.backgroundTexture = texture;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setAvatarImage(Image image) {
        this.avatarImage = image;
    }

    public Image getFrameImage() {
        return frameImage;
    }

    public void setBadgeImage(Image image) {
        this.badgeImage = image;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setBottomBar(PokerBottomBar bottomBar) {
        this.bottomBar = bottomBar;
    }

    public Texture getBackgroundTexture() {
        return backgroundTexture;
    }

    public void setMessage(String str) {
        this.message = str;
    }

    public Image getAvatarImage() {
        return avatarImage;
    }

    public void setLabelText(String str) {
        this.labelText = str;
    }

    public Image getBadgeImage() {
        return badgeImage;
    }

    public PokerBottomBar getBottomBar() {
        return bottomBar;
    }

    public void setProgressValue(float v) {
        this.progressValue = v;
    }

    public String getMessage() {
        return message;
    }

    public void setMaxValue(float v) {
        this.maxValue = v;
    }

    public TextureRegion getRegion(String key){
        return atlas.findRegion((key +""));
    }

    public void setOffsetY(float v) {
        this.offsetY = v;
    }

    public TextureRegion getRegionByKey(String key) {
        return atlas.findRegion((key+""));
    }

    public float getProgressValue() {
        return progressValue;
    }

    public void setLobbyName(String lobbyName) {
        this.lobbyName = lobbyName;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setLobbyServer(String lobbyServer) {
        this.lobbyServer = lobbyServer;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public Label.LabelStyle getBlackAltLabel() {
        return blackAltLabel;
    }

    public void setZoomScale(float zoomScale) {
        this.zoomScale = zoomScale;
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

    public void setTableState(TopPanel tableState) {
        this.tableState = tableState;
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

    public void setGameState(ProfileDialog gameState) {
        this.gameState = gameState;
    }

    public Label.LabelStyle getBlueLabel() {
        return blueLabel;
    }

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

    public void setViewHeight(float viewHeight) {
        this.viewHeight = viewHeight;
    }
}

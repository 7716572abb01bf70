package app.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.pelmelin.MainGame;

/**
 * Holds the settings of the table being played (game type, limits, bet, speed, password, seats,
 * the player's own position and offered actions) and the card back; the constructor fills in the
 * defaults.
 */
public class ShirtConfig {
    MainGame app;
    public String suffix;
    public int gameType;
    public int limits;
    public long bet;
    public boolean fast;
    public boolean hasPassword;
    public String password;
    public long gameId;
    public long timeout ;
    public TextureRegion shirtRegion;
    public int seatCount;
    public int position;
    public int actionOptions;

    public ShirtConfig() {
        // Needs the running libGDX application, so this must only be constructed after MainGame
        // has started.
        app = (MainGame) Gdx.app.getApplicationListener();
        suffix = "@2x";
        gameType = 1;
        limits = 1;
        bet = 100l;
        fast = false;
        hasPassword = false;
        password = "";
        // -1 marks a game id that has not been set yet; the turn timeout starts at 0.
        gameId = -1l;
        timeout = 0;
        seatCount = 9;
        // -1 means no seat is taken and no action offered yet.
        position = -1;
        actionOptions = -1;
        // The texture region is looked up at construction, so the app controller must already have
        // the atlas loaded.
        shirtRegion = app.getAppController().getRegion("shirt_standard");
    }
}

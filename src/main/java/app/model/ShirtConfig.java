package app.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.pelmelin.MainGame;

/**
 * Holds the display settings for a shirt; the constructor fills in the defaults.
 */
public class ShirtConfig {
    MainGame app;
    public String suffix;
    public int scaleX;
    public int scaleY;
    public long duration;
    public boolean enabled;
    public boolean selected;
    public String label;
    public long startTime;
    public long endTime ;
    public TextureRegion shirtRegion;
    public int maxCount;
    public int selectedIndex;
    public int hoverIndex;

    public ShirtConfig() {
        // Needs the running libGDX application, so this must only be constructed after MainGame
        // has started.
        app = (MainGame) Gdx.app.getApplicationListener();
        suffix = "@2x";
        scaleX = 1;
        scaleY = 1;
        duration = 100l;
        enabled = false;
        selected = false;
        label = "";
        // -1 marks a start time that has not been set yet; the end time starts at 0.
        startTime = -1l;
        endTime = 0;
        maxCount = 9;
        // -1 means no index is selected or hovered yet.
        selectedIndex = -1;
        hoverIndex = -1;
        // The texture region is looked up at construction, so the app controller must already have
        // the atlas loaded.
        shirtRegion = app.getAppController().getRegion("shirt_standard");
    }
}

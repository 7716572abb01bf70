/*
 * Builds a horizontal bar with three selectable medal tabs, gold, silver and bronze, over a
 * background image with a grey divider on its top edge. The selected tab is kept in
 * game.secondaryScreen.category. The constructor reads it to decide which medal is drawn in colour
 * and which label is yellow, and each tab's touch handler writes it back and sends the matching
 * get_hall command over the game connection. The two unselected tabs show the shared inactive
 * medal and the alternate white label style. resize keeps the tab strip centred when the width or
 * vertical position changes.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.MainGame;

public class LeaderboardPanel extends Group {
    /**
     * Obtained by casting the application listener, so the running app must be a MainGame or
     * construction fails with ClassCastException. Field initializers run before the constructor
     * body, so it is ready when the constructor uses it.
     */
    MainGame game = (MainGame) Gdx.app.getApplicationListener();
    Image topBar, delimiter;
    Group medalsGroup;
    /**
     * Shared by all three tabs; each tab shows it whenever another tab is selected.
     */
    Drawable inactiveMedal;

    public LeaderboardPanel(float width, float height, float y) {
        setBounds(0, y, width, height);
        topBar = new Image(game.getAppController().getUiAtlas().findRegion("leaderboard_top_bar"));
        topBar.setSize(width, height);
        addActor(topBar);
        delimiter = new Image((game.getAppController().getUiAtlas().findRegion("delimiter_for_lists")));
        // Placed at y = height, so the divider sits on the panel's top edge, just above the bar
        // image, at half the region's natural height.
        delimiter.setBounds(0, height, width, delimiter.getHeight() * 0.5f);
        delimiter.setColor(Color.GRAY);
        addActor(delimiter);

        medalsGroup = new Group();
        // The tab strip is 80% of the screen width and centred in the panel. For example, panel
        // and screen width 1000 give a strip 800 wide starting at x = (1000 - 800) * 0.5 = 100.
        medalsGroup.setBounds((width - game.getAppController().getScreenWidth() * 0.8f) * 0.5f, 0, game.getAppController().getScreenWidth() * .8f, height);
        addActor(medalsGroup);
        Group gold, silver, bronze;

        Drawable gold_d, silver_d, bronze_d;
        inactiveMedal = new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("btn_medal_inactive"));
        gold = new Group();
        // Each tab takes a third of the strip and 80% of its height, lifted by 10% so it is
        // vertically centred. Tabs sit at x = 0, one third and two thirds of the strip width.
        gold.setSize(medalsGroup.getWidth() / 3, medalsGroup.getHeight() * 0.8f);
        gold.setPosition(0, medalsGroup.getHeight() * 0.1f);
        ScaledLabel goldLabel, silverLabel, bronzeLabel;
        gold.addActor(goldLabel = new ScaledLabel(game.getLocalizer().translate("Gold"), game.getAppController().getYellowLabel(), 0.13f, Touchable.disabled, gold.getWidth(), gold.getHeight() * 0.2f, Align.center, 0, 0));
        gold_d = new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("btn_medal_gold"));
        Image g = new Image(gold_d);
        // Scales the medal to the tab height while keeping its aspect ratio, then centres it
        // horizontally. For example, a 100x120 region in a tab 80 high becomes about 66.7 wide,
        // and in a 266.7-wide tab it sits at x = 100.
        g.setSize(g.getWidth() * (gold.getHeight() / g.getHeight()), gold.getHeight());
        g.setPosition((gold.getWidth() - g.getWidth()) * .5f, 0);
        gold.addActor(g);
        silver = new Group();
        silver.setSize(medalsGroup.getWidth() / 3, medalsGroup.getHeight() * 0.8f);
        silver.setPosition(medalsGroup.getWidth() / 3, medalsGroup.getHeight() * 0.1f);
        silver.addActor(silverLabel = new ScaledLabel(game.getLocalizer().translate("Silver"), game.getAppController().getYellowLabel(), 0.13f, Touchable.disabled, silver.getWidth(), silver.getHeight() * 0.2f, Align.center, 0, 0));
        silver_d = new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("btn_medal_silver"));
        Image s = new Image(silver_d);
        s.setSize(s.getWidth() * (silver.getHeight() / s.getHeight()), silver.getHeight());
        s.setPosition((silver.getWidth() - s.getWidth()) * .5f, 0);
        silver.addActor(s);
        bronze = new Group();
        bronze.setSize(medalsGroup.getWidth() / 3, medalsGroup.getHeight()* 0.8f);
        bronze.setPosition((medalsGroup.getWidth() * 2) / 3, medalsGroup.getHeight() * 0.1f);
        bronze.addActor(bronzeLabel = new ScaledLabel(game.getLocalizer().translate("Bronze"), game.getAppController().getYellowLabel(), 0.13f, Touchable.disabled, bronze.getWidth(), bronze.getHeight() * 0.2f, Align.center, 0, 0));
        bronze_d = new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("btn_medal_bronze"));
        Image b = new Image(bronze_d);
        b.setSize(b.getWidth() * (bronze.getHeight() / b.getHeight()), bronze.getHeight());
        b.setPosition((bronze.getWidth() - b.getWidth()) * .5f, 0);
        bronze.addActor(b);

        // Initial selection comes from the stored category, which must be non-null or equals
        // throws. Any value other than silver or bronze selects gold.
        if(game.secondaryScreen.category.equals("silver")){
            g.setDrawable(inactiveMedal);
            b.setDrawable(inactiveMedal);
            s.setDrawable(silver_d);
            goldLabel.setStyle(game.getAppController().getWhiteLabelAlt());
            bronzeLabel.setStyle(game.getAppController().getWhiteLabelAlt());
            silverLabel.setStyle(game.getAppController().getYellowLabel());
        } else if(game.secondaryScreen.category.equals("bronze")){
            g.setDrawable(inactiveMedal);
            s.setDrawable(inactiveMedal);
            b.setDrawable(bronze_d);
            goldLabel.setStyle(game.getAppController().getWhiteLabelAlt());
            bronzeLabel.setStyle(game.getAppController().getYellowLabel());
            silverLabel.setStyle(game.getAppController().getWhiteLabelAlt());
        } else{
            g.setDrawable(gold_d);
            b.setDrawable(inactiveMedal);
            s.setDrawable(inactiveMedal);
            goldLabel.setStyle(game.getAppController().getYellowLabel());
            bronzeLabel.setStyle(game.getAppController().getWhiteLabelAlt());
            silverLabel.setStyle(game.getAppController().getWhiteLabelAlt());
        }

        // Each handler reacts on press, not release. It repaints the three tabs exactly as the
        // matching branch above does, stores the new category and requests that category's list
        // from the connection. Returning true claims the touch for this tab.
        gold.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                g.setDrawable(gold_d);
                b.setDrawable(inactiveMedal);
                s.setDrawable(inactiveMedal);
                goldLabel.setStyle(game.getAppController().getYellowLabel());
                bronzeLabel.setStyle(game.getAppController().getWhiteLabelAlt());
                silverLabel.setStyle(game.getAppController().getWhiteLabelAlt());
                game.secondaryScreen.category = "gold";
                game.getConnection().sendCommand("get_hall_gold");
                return true;
            }
        });
        silver.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                g.setDrawable(inactiveMedal);
                b.setDrawable(inactiveMedal);
                s.setDrawable(silver_d);
                goldLabel.setStyle(game.getAppController().getWhiteLabelAlt());
                bronzeLabel.setStyle(game.getAppController().getWhiteLabelAlt());
                silverLabel.setStyle(game.getAppController().getYellowLabel());
                game.secondaryScreen.category = "silver";
                game.getConnection().sendCommand("get_hall_silver");
                return true;
            }
        });
        bronze.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                g.setDrawable(inactiveMedal);
                s.setDrawable(inactiveMedal);
                b.setDrawable(bronze_d);
                goldLabel.setStyle(game.getAppController().getWhiteLabelAlt());
                bronzeLabel.setStyle(game.getAppController().getYellowLabel());
                silverLabel.setStyle(game.getAppController().getWhiteLabelAlt());
                game.secondaryScreen.category = "bronze";
                game.getConnection().sendCommand("get_hall_bronze");
                return true;
            }
        });

        medalsGroup.addActor(gold);
        medalsGroup.addActor(silver);
        medalsGroup.addActor(bronze);
    }

    /**
     * Only width and vertical position change. The height and the strip's own width, fixed at 80%
     * of the screen width at construction, stay as they are, and the strip is just recentred.
     */
    public void resize(float width, float height, float y){
        setWidth(width);
        setPosition(0, y);
        topBar.setWidth(width);
        delimiter.setWidth(width);
        medalsGroup.setX((width - medalsGroup.getWidth()) * .5f);
    }
}

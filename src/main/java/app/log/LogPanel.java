/*
 * Builds a slide-in log panel for a card table that lists timestamped action rows, lets the player
 * hide kinds of rows with eight filter toggles, and switches between a compact docked layout and a
 * full-screen layout. Rows arrive through addEntry and are kept in the entries list. Every change
 * ends in refreshEntries, which trims the history, rebuilds the visible table from the filter
 * preferences and keeps the view on the newest row. The fullScreen and rightAligned flags are read
 * by layoutFullScreen, restoreLayout and resize, which each recompute the panel bounds and then
 * pass the new width to every shown row through updateLayout. Filter and full-screen choices are
 * written to the application preferences and flushed at once, so a later construction reads them
 * back.
 */
package app.log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONArray;

import com.pelmelin.MainGame;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public class LogPanel extends Group {

    // App
    MainGame app = (MainGame) Gdx.app.getApplicationListener();
    /**
     * Read once at construction from the stored preference, then flipped by the full-screen
     * button; every layout method branches on it.
     */
    boolean fullScreen = app.getAppController().getPreferences().getBoolean("isFullScreen", false);
    float ratio = 0.13f;
    /**
     * Scroll fraction cached at the end of each refreshEntries, so the next call can tell whether
     * the view was already pinned to the bottom.
     */
    float scrollPercent;
    /**
     * True docks the compact panel on the right edge and puts the close and full-screen buttons at
     * the top left; false mirrors both. Only toggleSide changes it.
     */
    boolean rightAligned = true;

    // Date formatter
    DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    // Layout
    Group backdrop;
    /**
     * Nine-slice border drawn 54 px outside the panel on every side, so panel coordinates start
     * inside the border.
     */
    Image frame;
    Table entryTable;
    /**
     * Every kept row, filtered or not, in arrival order. entryTable holds only the subset that
     * passes the filters, so this list is the source each refresh rebuilds from.
     */
    SnapshotArray<LogRow> entries;
    ScrollPane scrollPane;
    /**
     * Bottom strip holding the eight filter toggles; it takes the lowest 10% of the panel, under
     * the scroll pane.
     */
    Group filterBar;
    Button closeButton, fullScreenButton;

    // Row specs
    float rowHeight;

    /**
     * Builds the compact layout, then the children in a fixed order: backdrop first so it lies
     * under everything, then frame, scroll pane, filter bar and buttons. Later children are hit
     * first, so only touches outside the frame reach the backdrop. The panel starts hidden.
     */
    public LogPanel() {

        // Config
        this.setSize(app.getAppController().getPortraitWidth() * 0.80f, app.getAppController().getPortraitWidth());
        // Compact size is 0.8 × portrait width wide and one portrait width tall. In landscape it
        // sits flush with the bottom right corner of the screen.
        if (app.getDialogs().isLandscape()) {
            this.setPosition(app.getAppController().getScreenWidth() - getWidth(), 0);
        } else {
            // In portrait it is lifted by 9% of the portrait width, the same strip the full-screen
            // layout leaves free at the bottom.
            this.setPosition(app.getAppController().getScreenWidth() - getWidth(), app.getAppController().getPortraitWidth() * 0.09f);
        }

        // Create backdrop
        backdrop = new Group();
        // Twice the screen in each direction, so once centred on the panel it covers the whole
        // screen wherever the panel sits.
        backdrop.setSize(app.getAppController().getScreenWidth() * 2, app.getAppController().getScreenHeight() * 2);
        // Centres the backdrop on the panel: for a 400×500 panel and a 2000×3000 backdrop the
        // offset is (-800, -1250).
        backdrop.setPosition((getWidth() - backdrop.getWidth()) * 0.5f, (getHeight() - backdrop.getHeight()) * 0.5f);
        // A capture listener fires even when a touch lands on the backdrop itself, so any tap
        // outside the frame hides the panel.
        backdrop.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                setVisible(false);
                // Returning true consumes the touch, so the tap that closes the panel does not
                // reach actors behind it.
                return true;
            }
        });
        this.addActor(backdrop);

        // Add frame
        frame = new Image(app.getAppController().getGameAtlas().createPatch("panel9slice"));
        // Keeps touches inside the border on the frame, so tapping the panel body does not fall
        // through to the backdrop and close it.
        frame.setTouchable(Touchable.enabled);
        // The 108 px extra width and height is the 54 px border on both sides.
        frame.setBounds(-54, -54, getWidth() + 108, getHeight() + 108);
        this.addActor(frame);

        // Create entry table
        entries = new SnapshotArray<>();
        // The table is the scroll pane's content; rows are added to it only by refreshEntries.
        entryTable = new Table();
        scrollPane = new ScrollPane(entryTable);
        scrollPane.setSmoothScrolling(true);
        // Horizontal scrolling is off and vertical is on, so long lists scroll but rows never
        // slide sideways.
        scrollPane.setScrollingDisabled(true, false);
        // The scroll pane fills the top 90% of the panel and leaves the bottom 10% for the filter
        // bar.
        scrollPane.setBounds(0, getHeight() * 0.10f, getWidth(), getHeight() * 0.9f);
        entryTable.setSize(getWidth(), getHeight() * 0.90f);
        // Aligns rows to the top, so a short list starts under the buttons instead of being
        // centred.
        entryTable.top();
        this.addActor(scrollPane);

        // Create filters
        buildFilterBar();

        // Create buttons
        // Close
        closeButton = new Button(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_close_2_")),
                                 new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_close_1_")));
        // Sits 20 px left of the panel edge, level with the top of the frame, and is 12% of the
        // panel width square.
        closeButton.setBounds(-20, frame.getTop() - 34 - getWidth() * 0.15f, getWidth() * 0.12f, getWidth() * 0.12f);
        closeButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Feedback
                if (app.getSoundPlayer().soundEnabled)
                    app.getSoundPlayer().clickSound.play();
                setVisible(false);
            }
        });
        this.addActor(closeButton);

        // Fullscreen
        fullScreenButton = new Button(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_fullscreen_2_")),
                                      new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_fullscreen_1_")));
        // Placed right after the close button on the same row; its x is the close button's width
        // minus 20.
        fullScreenButton.setBounds(closeButton.getWidth() +-20, frame.getTop() - 34 - getWidth() * 0.15f, getWidth() * 0.12f, getWidth() * 0.12f);
        fullScreenButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Feedback
                if (app.getSoundPlayer().soundEnabled)
                    app.getSoundPlayer().clickSound.play();

                // Toggles between the two layouts and keeps the flag in step, because every later
                // resize reads it to choose a branch.
                if (!fullScreen) {
                    app.gameScreen.bringToFront();

                    fullScreen = true;
                    layoutFullScreen();
                } else {
                    fullScreen = false;
                    restoreLayout();
                }

                // Save the option
                app.getAppController().getPreferences().putBoolean("isFullScreen", fullScreen);
                // Flushing right away writes the choice to storage, so the next panel built reads
                // the new value in its field initializer.
                app.getAppController().getPreferences().flush();
            }
        });
        this.addActor(fullScreenButton);

        // Configure rows
        rowHeight = scrollPane.getHeight() * (1 / 16f);

        // Starts hidden; the backdrop, the close button and slideIn change visibility later.
        setVisible(false);
        // Reapplies a stored full-screen choice after all children exist, since layoutFullScreen
        // moves the frame, scroll pane and buttons.
        if (fullScreen) layoutFullScreen();
    }

    /**
     * Creates a row, lays it out for the current mode and side, appends it to the full history,
     * then rebuilds the visible table through refreshEntries.
     */
    public void addEntry(String action, long time, String name, JSONArray board, JSONArray cards) {
        // A zero timestamp is treated as no entry and is dropped before any row is built.
        if (time == 0) return;

        // Rows are as wide as the table at the time they are built and 1/16 of the scroll pane
        // height tall. All rows share one time formatter.
        LogRow row = new LogRow(action, time, name, board, cards, entryTable.getWidth(), rowHeight, timeFormat);
        // The row is laid out before it joins the table, so it appears in the current mode even if
        // no resize follows.
        row.updateLayout(row.getWidth(), fullScreen, rightAligned);
        // Appended at the end, so the newest entry is last and refreshEntries' trimming keeps the
        // tail.
        entries.add(row);

        // Update
        refreshEntries();
    }

    /**
     * Builds one filter toggle as a group in slot position of a strip whose slots are width wide.
     * The round background shows while the filter is on. The caller's listener updates the
     * preference and the local listener then flips the background and refreshes.
     */
    Group createFilterButton(int position, float buttonSize, float width, float height, TextureRegion icon, InputListener listener, boolean show) {
        Group b = new Group();
        // Slot x is position × width; with eight slots of 12.5% of the bar's width the slots fill
        // the bar exactly.
        b.setBounds(position * width, 0, width, height);

        // Button background
        final Image btnBackgroundShown = new Image(app.getAppController().getUiAtlas().findRegion("round_button"));
        // The round background is centred in its slot, for example a 50×60 slot and size 40 place
        // it at (5, 10).
        btnBackgroundShown.setBounds((width - buttonSize) * 0.5f, (height - buttonSize) * 0.5f, buttonSize, buttonSize);
        b.addActor(btnBackgroundShown);

        // Starts with the stored filter state: a hidden background means that category is filtered
        // out.
        if (!show) btnBackgroundShown.setVisible(false);

        // Button icon
        Actor btnIconShown = new Image(icon);
        // The icon is 60% of the background's height with its aspect ratio kept, and it is centred
        // in the slot. For a background 40 high and a 50×100 icon region: height 24, width 50 ×
        // 0.6 × 40 / 100 = 12.
        btnIconShown.setBounds((b.getWidth() -
                                ((btnIconShown.getWidth() * 0.6f * btnBackgroundShown.getHeight()) / btnIconShown.getHeight())) * 0.5f,
                               (b.getHeight() - btnBackgroundShown.getHeight() * 0.6f) * 0.5f,
                               (btnIconShown.getWidth() * 0.6f * btnBackgroundShown.getHeight()) / btnIconShown.getHeight(),
                               btnBackgroundShown.getHeight() * 0.6f);
        b.addActor(btnIconShown);

        // Button listeners
        b.addCaptureListener(listener);
        // scene2d calls an actor's listeners in the order they were added, so the caller's
        // preference toggle runs before this one and refreshEntries reads the new value.
        b.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (btnBackgroundShown.isVisible()) {
                    btnBackgroundShown.setVisible(false);
                } else {
                    btnBackgroundShown.setVisible(true);
                }

                // Rebuilds the visible rows at once so the table matches the new filter state.
                refreshEntries();
                return true;
            }
        });

        // Return button
        return b;
    }

    /**
     * Builds the bottom strip with eight toggles in a fixed order. Each persists its own boolean
     * preference, which defaults to true, so every category shows until the player turns it off.
     */
    void buildFilterBar() {
        // Create group
        filterBar = new Group();
        // Same height share as the gap left under the scroll pane.
        filterBar.setBounds(0, 0, getWidth(), getHeight() * 0.10f);

        // Create buttons
        float buttonSize = (filterBar.getHeight() * 0.8f > filterBar.getWidth() * 0.1f) ?
                filterBar.getWidth() * 0.1f : filterBar.getHeight() * 0.8f;

        // The button size is the smaller of 80% of the bar height and 10% of the bar width: a
        // 400×60 bar gives min(48, 40) = 40, inside each 50 px slot.
        Group blindFilter = createFilterButton(0, buttonSize, filterBar.getWidth() * 0.125f, filterBar.getHeight(),
                app.getAppController().getUiAtlas().findRegion("btn_game_blind"), new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Flips the stored flag and flushes. refreshEntries reads the same key and the
                // same default true, so both sides agree before the first toggle.
                app.getAppController().getPreferences().putBoolean("logBlind", !app.getAppController().getPreferences().getBoolean("logBlind", true));
                app.getAppController().getPreferences().flush();
                return true;
            }
        }, app.getAppController().getPreferences().getBoolean("logBlind", true));

        Group betFilter = createFilterButton(1, buttonSize, filterBar.getWidth() * 0.125f, filterBar.getHeight(),
                app.getAppController().getUiAtlas().findRegion("btn_game_bet"), new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                app.getAppController().getPreferences().putBoolean("logBet", !app.getAppController().getPreferences().getBoolean("logBet", true));
                app.getAppController().getPreferences().flush();
                return true;
            }
        }, app.getAppController().getPreferences().getBoolean("logBet", true));

        Group checkFilter = createFilterButton(2, buttonSize, filterBar.getWidth() * 0.125f, filterBar.getHeight(),
                app.getAppController().getUiAtlas().findRegion("btn_game_check"), new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                app.getAppController().getPreferences().putBoolean("logCheck", !app.getAppController().getPreferences().getBoolean("logCheck", true));
                app.getAppController().getPreferences().flush();
                return true;
            }
        }, app.getAppController().getPreferences().getBoolean("logCheck", true));

        Group foldFilter = createFilterButton(3, buttonSize, filterBar.getWidth() * 0.125f, filterBar.getHeight(),
                app.getAppController().getUiAtlas().findRegion("btn_game_fold"), new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                app.getAppController().getPreferences().putBoolean("logFold", !app.getAppController().getPreferences().getBoolean("logFold", true));
                app.getAppController().getPreferences().flush();
                return true;
            }
        }, app.getAppController().getPreferences().getBoolean("logFold", true));

        Group changeFilter = createFilterButton(4, buttonSize, filterBar.getWidth() * 0.125f, filterBar.getHeight(),
                app.getAppController().getUiAtlas().findRegion("btn_game_change"), new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                app.getAppController().getPreferences().putBoolean("logChange", !app.getAppController().getPreferences().getBoolean("logChange", true));
                app.getAppController().getPreferences().flush();
                return true;
            }
        }, app.getAppController().getPreferences().getBoolean("logChange", true));

        Group dealFilter = createFilterButton(5, buttonSize, filterBar.getWidth() * 0.125f, filterBar.getHeight(),
                app.getAppController().getGameAtlas().findRegion("dealer"), new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                app.getAppController().getPreferences().putBoolean("logDeal", !app.getAppController().getPreferences().getBoolean("logDeal", true));
                app.getAppController().getPreferences().flush();
                return true;
            }
        }, app.getAppController().getPreferences().getBoolean("logDeal", true));

        Group winFilter = createFilterButton(6, buttonSize, filterBar.getWidth() * 0.125f, filterBar.getHeight(),
                app.getAppController().getGameAtlas().findRegion("star"), new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                app.getAppController().getPreferences().putBoolean("logWin", !app.getAppController().getPreferences().getBoolean("logWin", true));
                app.getAppController().getPreferences().flush();
                return true;
            }
        }, app.getAppController().getPreferences().getBoolean("logWin", true));

        Group cardFilter = createFilterButton(7, buttonSize, filterBar.getWidth() * 0.125f, filterBar.getHeight(),
                app.getAppController().getRegion("shirt_standard"), new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                app.getAppController().getPreferences().putBoolean("logCard", !app.getAppController().getPreferences().getBoolean("logCard", true));
                app.getAppController().getPreferences().flush();
                return true;
            }
        }, app.getAppController().getPreferences().getBoolean("logCard", true));

        // Added in the same left-to-right order as their slot positions 0 to 7.
        filterBar.addActor(blindFilter);
        filterBar.addActor(betFilter);
        filterBar.addActor(checkFilter);
        filterBar.addActor(foldFilter);
        filterBar.addActor(changeFilter);
        filterBar.addActor(dealFilter);
        filterBar.addActor(winFilter);
        filterBar.addActor(cardFilter);

        // Add filter
        addActor(filterBar);
    }

    /**
     * Expands the panel to nearly the whole screen, then re-fits the border, list, rows, buttons
     * and filter bar to the new size, and finally lifts the betting panel above this one.
     */
    public void layoutFullScreen() {
        // Configure panel
        if (app.getDialogs().isLandscape()) {
            // In landscape the panel is the full screen height and the screen width minus 9% of
            // the portrait width, leaving a side strip uncovered.
            this.setSize(app.getAppController().getScreenWidth() - app.getAppController().getPortraitWidth() * 0.09f, app.getAppController().getScreenHeight());
            // Right-aligned sits at x 0; left-aligned starts after the betting panel's width.
            if (rightAligned) {
                this.setPosition(0, 0);
            } else {
                this.setPosition(app.gameScreen.bettingPanel.getWidth(), 0);
            }
        } else {
            this.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() - app.getAppController().getPortraitWidth() * 0.09f);
            // In portrait the panel spans the width and starts 9% of the portrait width up,
            // leaving a strip at the bottom.
            this.setPosition(0, app.getAppController().getPortraitWidth() * 0.09f);
        }

        // Configure layout
        backdrop.setPosition((getWidth() - backdrop.getWidth()) * 0.5f, (getHeight() - backdrop.getHeight()) * 0.5f);
        frame.setBounds(-54, -54, getWidth() + 108, getHeight() + 108);
        scrollPane.setBounds(0, getHeight() * 0.1f, getWidth(), getHeight() * 0.9f);
        entryTable.setSize(getWidth(), getHeight() * 0.90f);

        // Only rows now shown in the table are re-laid out; filtered rows are updated when they
        // are added back.
        Array<Actor> rows = entryTable.getChildren();
        for (int i = 0; i < rows.size; i++)
            ((LogRow) rows.get(i)).updateLayout(entryTable.getWidth(), fullScreen, rightAligned);

        // Buttons go to the top left when right-aligned, or to the top right inside the frame's
        // right border when left-aligned.
        if (rightAligned) {
            closeButton.setPosition(0, getHeight() - closeButton.getHeight());
            fullScreenButton.setPosition(closeButton.getWidth(), getHeight() - fullScreenButton.getHeight());
        } else {
            closeButton.setPosition(frame.getRight() - 54 - closeButton.getWidth(), getHeight() - closeButton.getHeight());
            fullScreenButton.setPosition(closeButton.getX() - fullScreenButton.getWidth(), getHeight() - fullScreenButton.getHeight());
        }

        // Centres the filter bar horizontally; its own width is kept from construction, so in a
        // wider panel it does not stretch.
        filterBar.setPosition((getWidth() - filterBar.getWidth()) * 0.5f, 0);

        // Keep the side bar above the panel
        app.gameScreen.bettingPanel.setZIndex(getZIndex() + 1);
    }

    /**
     * Returns to the compact size set in the constructor and places the panel beside the betting
     * panel on the chosen side. The buttons are pinned to the screen top in landscape or to the
     * frame top in portrait. Then the border, list, rows and filter bar are re-fitted to the
     * panel.
     */
    public void restoreLayout() {
        // Restore panel size and placement
        this.setSize(app.getAppController().getPortraitWidth() * 0.80f, app.getAppController().getPortraitWidth());

        // Four placements, one for each mix of side and orientation; the frame, list and filter
        // bar code after them is shared.
        if (rightAligned) {
            if (app.getDialogs().isLandscape()) {
                this.setPosition(app.getAppController().getScreenWidth() - getWidth() - app.gameScreen.bettingPanel.getWidth(), 0);
                closeButton.setPosition(-20, app.getAppController().getScreenHeight() - closeButton.getHeight());
                fullScreenButton.setPosition(closeButton.getRight(), app.getAppController().getScreenHeight() - fullScreenButton.getHeight());
            } else {
                // The extra 54 lifts the panel so the frame's 54 px lower border clears the
                // betting panel's top.
                this.setPosition(app.getAppController().getScreenWidth() - getWidth(), app.gameScreen.bettingPanel.getTop() + 54);
                // Height + 54 − 34 puts the button's top 34 px below the frame's outer top.
                closeButton.setPosition(-20, getHeight() + 54 - 34 - closeButton.getHeight());
                fullScreenButton.setPosition(closeButton.getRight(), getHeight() + 54 - 34 - fullScreenButton.getHeight());
            }
        } else {
            if (app.getDialogs().isLandscape()) {
                this.setPosition(app.gameScreen.bettingPanel.getWidth(), 0);
                // Left-aligned puts the close button at the right with 20 px of overhang and the
                // full-screen button just to its left.
                closeButton.setPosition(getWidth() + 20 - closeButton.getWidth(), app.getAppController().getScreenHeight() - closeButton.getHeight());
                fullScreenButton.setPosition(closeButton.getX() - fullScreenButton.getWidth(), app.getAppController().getScreenHeight()  - fullScreenButton.getHeight());
            } else {
                this.setPosition(0, app.gameScreen.bettingPanel.getTop() + 54);
                closeButton.setPosition(getWidth() + 20 - closeButton.getWidth(), getHeight() + 20 - closeButton.getHeight());
                fullScreenButton.setPosition(closeButton.getX() - fullScreenButton.getWidth(), getHeight() + 20 - fullScreenButton.getHeight());
            }
        }

        // The backdrop keeps its size but is re-centred, because the panel size changed.
        backdrop.setPosition((getWidth() - backdrop.getWidth()) * 0.5f, (getHeight() - backdrop.getHeight()) * 0.5f);
        frame.setBounds(-54, -54, getWidth() + 108, getHeight() + 108);
        scrollPane.setBounds(0, getHeight() * 0.10f, getWidth(), getHeight() * 0.9f);
        entryTable.setSize(getWidth(), getHeight() * 0.90f);

        // Rows are re-laid out after the table gets its new width, since updateLayout reads that
        // width.
        Array<Actor> rows = entryTable.getChildren();
        for (int i = 0; i < rows.size; i++)
            ((LogRow) rows.get(i)).updateLayout(entryTable.getWidth(), fullScreen, rightAligned);

        // Re-centred because the panel width changed while the bar's width stayed fixed.
        filterBar.setPosition((getWidth() - filterBar.getWidth()) * 0.5f, 0);
    }

    /**
     * Rebuilds the visible table from the full history: trims the history to the newest 200, adds
     * each row whose category filter is on, keeps only the last 50 visible rows, then scrolls to
     * the end if the view was already there.
     */
    void refreshEntries() {
        // Removes the rows from the table but keeps them in entries, so filtered rows can be shown
        // again later.
        entryTable.clearChildren();

        // Set bounds
        if (entries.size > 200) {
            // Keeps the newest 200: with 203 entries, indices 3 to 202 are copied and the three
            // oldest are dropped.
            SnapshotArray<LogRow> temp = new SnapshotArray<>(200);

            for (int i = 0; i < 200; i++)
                temp.insert(i, entries.get(entries.size - 200 + i));

            // A new array replaces the old one instead of being cleared, so rows that were dropped
            // are no longer held by the panel.
            entries = new SnapshotArray<>();

            for (int i = 0; i < temp.size; i++)
                entries.add(temp.get(i));
        }

        // Filter entries
        for (int i = 0; i < entries.size; i++) {
            // Each row is grouped by its actor name. Names outside every listed group are never
            // added to the table, whatever the filters say.
            Group entry = entries.get(i);
            String name = entry.getName();

            // Each branch reads the same key and default true as its filter button, so the table
            // and the button backgrounds agree.
            if (name.equals("Blind") || name.equals("Ante") || name.equals("Bring-in")) {
                if (app.getAppController().getPreferences().getBoolean("logBlind", true)) {
                    entryTable.add(entry);
                    entryTable.row();
                }
            } else if (name.equals("Bet") || name.equals("Raise") || name.equals("All-in")) {
                if (app.getAppController().getPreferences().getBoolean("logBet", true)) {
                    entryTable.add(entry);
                    entryTable.row();
                }
            } else if (name.equals("Check") || name.equals("Call")) {
                if (app.getAppController().getPreferences().getBoolean("logCheck", true)) {
                    entryTable.add(entry);
                    entryTable.row();
                }
            } else if (name.equals("Fold")) {
                if (app.getAppController().getPreferences().getBoolean("logFold", true)) {
                    entryTable.add(entry);
                    entryTable.row();
                }
            } else if (name.equals("Changed")) {
                if (app.getAppController().getPreferences().getBoolean("logChange", true)) {
                    entryTable.add(entry);
                    entryTable.row();
                }
            } else if (name.equals("Dealer") || name.equals("Deal")) {
                if (app.getAppController().getPreferences().getBoolean("logDeal", true)) {
                    entryTable.add(entry);
                    entryTable.row();
                }
            } else if (name.equals("Win")) {
                if (app.getAppController().getPreferences().getBoolean("logWin", true)) {
                    entryTable.add(entry);
                    entryTable.row();
                }
            } else if (name.equals("Table") || name.equals("Hand")) {
                if (app.getAppController().getPreferences().getBoolean("logCard", true)) {
                    entryTable.add(entry);
                    entryTable.row();
                }
            }
        }

        // Cap the number of rows
        Array<Actor> rows = entryTable.getChildren();
        // The 50-row cap applies after filtering. With 73 visible rows, rows 23 to 72 are kept and
        // re-added, each on its own table row.
        if (rows.size > 50) {
            SnapshotArray<Actor> temp = new SnapshotArray<>(50);

            for (int i = 0; i < 50; i++)
                temp.insert(i, rows.get(rows.size - 50 + i));

            // The table is cleared and rebuilt from the copy because the rows are taken from the
            // table's own child list.
            entryTable.clearChildren();

            for (int i = 0; i < temp.size; i++) {
                entryTable.add(temp.get(i));
                entryTable.row();
            }
        }

        // Scroll to bottom
        if (scrollPane.getScrollPercentY() == 1f ||
                (Float.isNaN(scrollPercent) && scrollPane.getScrollPercentY() == 0)) {
            // Validating before and after lays the table out for the new rows, so scrolling to 1
            // reaches the real end instead of the old height.
            scrollPane.validate();
            scrollPane.setScrollPercentY(1f);
            scrollPane.validate();
        }

        // Update cached value
        scrollPercent = scrollPane.getScrollPercentY();
    }

    /**
     * Re-fits the panel to a new screen size in whichever mode is active. Full-screen sizes the
     * panel from the given width and height. Compact keeps its size, moves beside the betting
     * panel, resizes the backdrop to twice the new screen and updates rows for the current table
     * width.
     */
    public void resize(float width, float height) {
        // Fullscreen layout
        if (fullScreen) {
            // Right-aligned full-screen puts the panel at x 0 and the buttons at the top left,
            // matching layoutFullScreen.
            if (rightAligned) {
                if (app.getDialogs().isLandscape()) {
                    this.setSize(width - app.getAppController().getPortraitWidth() * 0.09f, height);
                    this.setPosition(0, 0);
                } else {
                    this.setSize(width, height - app.getAppController().getPortraitWidth() * 0.09f);
                    this.setPosition(0, app.getAppController().getPortraitWidth() * 0.09f);
                }

                backdrop.setPosition((getWidth() - backdrop.getWidth()) * 0.5f, (getHeight() - backdrop.getHeight()) * 0.5f);
                frame.setBounds(-54, -54, getWidth() + 108, getHeight() + 108);
                scrollPane.setBounds(0, getHeight() * 0.10f, getWidth(), getHeight() * 0.9f);
                entryTable.setSize(getWidth(), getHeight() * 0.90f);

                Array<Actor> rows = entryTable.getChildren();
                for (int i = 0; i < rows.size; i++)
                    ((LogRow) rows.get(i)).updateLayout(entryTable.getWidth(), fullScreen, rightAligned);

                closeButton.setPosition(0, getHeight() - closeButton.getHeight());
                fullScreenButton.setPosition(closeButton.getWidth(), getHeight() - fullScreenButton.getHeight());

                filterBar.setPosition((getWidth() - filterBar.getWidth()) * 0.5f, 0);
            } else {
                // Left-aligned full-screen starts after the betting panel in landscape and puts
                // the buttons inside the frame's right border.
                if (app.getDialogs().isLandscape()) {
                    this.setSize(width - app.getAppController().getPortraitWidth() * 0.09f, height);
                    this.setPosition(app.gameScreen.bettingPanel.getWidth(), 0);
                } else {
                    this.setSize(width, height - app.getAppController().getPortraitWidth() * 0.09f);
                    this.setPosition(0, app.getAppController().getPortraitWidth() * 0.09f);
                }

                backdrop.setPosition((getWidth() - backdrop.getWidth()) * 0.5f, (getHeight() - backdrop.getHeight()) * 0.5f);
                frame.setBounds(-54, -54, getWidth() + 108, getHeight() + 108);
                scrollPane.setBounds(0, getHeight() * 0.10f, getWidth(), getHeight() * 0.9f);
                entryTable.setSize(getWidth(), getHeight() * 0.90f);

                Array<Actor> rows = entryTable.getChildren();
                for (int i = 0; i < rows.size; i++)
                    ((LogRow) rows.get(i)).updateLayout(entryTable.getWidth(), fullScreen, rightAligned);

                closeButton.setPosition(frame.getRight() - 54 - closeButton.getWidth(), getHeight() - closeButton.getHeight());
                fullScreenButton.setPosition(closeButton.getX() - fullScreenButton.getWidth(), getHeight() - fullScreenButton.getHeight());

                filterBar.setPosition((getWidth() - filterBar.getWidth()) * 0.5f, 0);
            }
        } else {
            if (rightAligned) {
                // Set panel placement
                if (app.getDialogs().isLandscape()) {
                    // Compact right-aligned in landscape sits flush with the betting panel's left
                    // edge, with the buttons pinned to the new screen top.
                    this.setPosition(width - getWidth() - app.gameScreen.bettingPanel.getWidth(), 0);
                    closeButton.setPosition(-20, height - closeButton.getHeight());
                    fullScreenButton.setPosition(closeButton.getRight(), height - fullScreenButton.getHeight());
                } else {
                    this.setPosition(width - getWidth(), app.gameScreen.bettingPanel.getTop() + 54);
                    closeButton.setPosition(-20, frame.getTop() - 34 - closeButton.getHeight());
                    fullScreenButton.setPosition(closeButton.getRight(), frame.getTop() - 34 - fullScreenButton.getHeight());
                }
            } else {
                // Set panel placement
                if (app.getDialogs().isLandscape()) {
                    this.setPosition(app.gameScreen.bettingPanel.getWidth(), 0);
                    closeButton.setPosition(frame.getRight() - 34 - closeButton.getWidth(), height - closeButton.getHeight());
                    fullScreenButton.setPosition(closeButton.getX() - fullScreenButton.getWidth(), height - fullScreenButton.getHeight());
                } else {
                    this.setPosition(0, app.gameScreen.bettingPanel.getTop() + 54);
                    closeButton.setPosition(frame.getRight() - 34 - closeButton.getWidth(), frame.getTop() - 34 - closeButton.getHeight());
                    fullScreenButton.setPosition(closeButton.getX() - fullScreenButton.getWidth(), frame.getTop() - 34 - fullScreenButton.getHeight());
                }
            }

            // Update layout
            backdrop.setSize(width * 2, height * 2);
            // Centres the twice-screen backdrop again so it still covers the whole screen after
            // the size change.
            backdrop.setPosition((getWidth() - backdrop.getWidth()) * 0.5f, (getHeight() - backdrop.getHeight()) * 0.5f);

            Array<Actor> rows = entryTable.getChildren();
            for (int i = 0; i < rows.size; i++)
                ((LogRow) rows.get(i)).updateLayout(entryTable.getWidth(), fullScreen, rightAligned);

            filterBar.setPosition((getWidth() - filterBar.getWidth()) * 0.5f, 0);
        }
    }

    /**
     * Each sequence jumps the panel off screen, shows it, then eases it back over 0.15 s. The
     * target getX() and getY() are read when the action is built, before the jump, so the panel
     * returns to where it was.
     */
    public void slideIn() {
        // Create action to slide in
        this.addAction(sequence(moveTo(app.getAppController().getScreenWidth() + getWidth() + 54, getY()),
                run(new Runnable() {
                    public void run() {
                        setVisible(true);
                    }
                }),
                moveTo(getX(), getY(), 0.15f)));

        // Confirm side to slide in
        if (rightAligned) {
            // Right-aligned starts beyond the screen's right edge by the panel width plus the 54
            // px border.
            this.addAction(sequence(moveTo(app.getAppController().getScreenWidth() + getWidth() + 54, getY()),
                    run(new Runnable() {
                        public void run() {
                            setVisible(true);
                        }
                    }),
                    moveTo(getX(), getY(), 0.15f)));
        } else {
            // Left-aligned starts past the left edge by the panel width plus both 54 px borders,
            // so the frame is fully off screen.
            this.addAction(sequence(moveTo(-getWidth() - 108f, getY()),
                    run(new Runnable() {
                        public void run() {
                            setVisible(true);
                        }
                    }),
                    moveTo(getX(), getY(), 0.15f)));
        }
    }

    /**
     * Switches the docked side and re-lays out through resize using the current screen size, so
     * every mode and orientation is handled by one path.
     */
    public void toggleSide() {
        rightAligned = !rightAligned;
        resize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
    }
}

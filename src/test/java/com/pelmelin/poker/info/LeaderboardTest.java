package com.pelmelin.poker.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.pelmelin.MainGame;
import com.pelmelin.poker.GameRun;
import com.pelmelin.utils.RSTLeaderboardPosition;

import app.model.LeaderboardEntry;
import app.screens.LeaderboardScreen2;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    GameRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    /**
     * Forty players are ahead of a new one and twenty behind. The board opens around the player, pages up and down
     * when pulled, shows the top, the winnings tab, all time instead of the season, and the hall.
     */
    @Test
    public void thePlayerBrowsesTheLeaderboardsAndTheHall() throws Exception {
        run = new GameRun();
        for (int i = 1; i <= 40; i++) run.server.addPlayer(String.format("P%02d", i), null, 1000 - 10 * i, 100 * i);
        run.server.endSeason(); // the season scores start again; medals go to places 1-3
        MainGame game = Menu.newPlayer(run, "lb-player", "Alice");
        for (int i = 1; i <= 20; i++) run.server.addPlayer(String.format("Q%02d", i), null, 0, 0);
        LeaderboardScreen2 board = game.leadersScreen;
        game.getConnection().send("buy_asset", new JSONObject().put("id", "frame_1"));
        game.getConnection().send("asset_select", new JSONObject().put("id", "frame_1"));

        Menu.open(run, "Leaderboard");
        assertTrue(run.screen() + run.texts(), run.until(() -> names(board).size() == 20, 200));
        List<String> around = players(31, 40, "Alice");
        around.addAll(players(1, 9, null).stream().map(n -> n.replace('P', 'Q')).toList());
        assertEquals(around, names(board));
        Texture frame = aliceFrame();

        pull(board, -80); // pulled down at the top: the page above comes in front, in order
        assertTrue(run.until(() -> names(board).size() == 40, 200));
        around.addAll(0, players(11, 30, null));
        assertEquals(around, names(board));

        Menu.open(run, "Top");
        assertTrue(run.until(() -> names(board).size() == 20 && names(board).get(0).equals("P01"), 200));
        assertEquals(0, frame.getTextureObjectHandle()); // the dropped rows freed their frames
        pull(board, board.scrollPane.getMaxY() + 80); // pulled up at the bottom: the next page follows
        assertTrue(run.until(() -> names(board).size() == 40, 200));
        assertEquals(players(1, 40, null), names(board));

        Menu.open(run, "Wons"); // this season nobody has won yet: the list keeps its order
        assertTrue(run.until(() -> "points_win".equals(board.leaderboardType) && names(board).size() == 20, 200));
        assertEquals("P01", names(board).get(0));
        Menu.open(run, "Season"); // all time: the greatest winnings first
        assertTrue(run.until(() -> names(board).size() == 20 && names(board).get(0).equals("P40"), 200));
        assertFalse(game.getAppController().getPreferences().getBoolean("season", true));

        Menu.open(run, "Hall");
        assertTrue(run.until(() -> run.screen().equals("LeaderboardScreen") && run.texts().contains("P01"), 200));
        assertTrue(run.texts().containsAll(List.of("Rating", "Wons", "P40", "Alice")));
        Texture hallFrame = aliceFrame();
        int w = (int) game.getAppController().getScreenWidth(), h = (int) game.getAppController().getScreenHeight();
        game.resize(h, w); // turned on its side, and back
        game.resize(w, h);
        run.frames(3);
        Menu.open(run, "Silver");
        assertTrue(run.until(() -> run.texts().contains("P02") && run.texts().contains("P39") && !run.texts().contains("P01"), 200));

        back();
        assertEquals("LeaderboardScreen2", run.screen());
        assertEquals(0, hallFrame.getTextureObjectHandle());
        back();
        assertEquals("MainMenuScreen", run.screen());
    }

    void back() {
        run.stages().get(0).keyDown(Input.Keys.BACK);
        run.frames(5);
    }

    static List<String> players(int from, int to, String last) {
        List<String> l = new ArrayList<>();
        for (int i = from; i <= to; i++) l.add(String.format("P%02d", i));
        if (last != null) l.add(last);
        return l;
    }

    /** The frame texture of Alice's row. */
    @SuppressWarnings("unchecked")
    Texture aliceFrame() {
        for (RSTLeaderboardPosition row : run.visible(RSTLeaderboardPosition.class))
            if (((LeaderboardEntry) GameRun.field(row, "entry")).name.equals("Alice"))
                return ((List<Texture>) GameRun.field(row, "frameTextures")).get(0);
        throw new AssertionError("no row of Alice");
    }

    /** The player names of the rows, top to bottom. */
    static List<String> names(LeaderboardScreen2 board) {
        List<String> l = new ArrayList<>();
        for (Actor row : board.listTable.getChildren())
            for (Actor a : ((Group) row).getChildren())
                if (a instanceof Label) {
                    l.add(((Label) a).getText().toString());
                    break;
                }
        return l;
    }

    /** A finger drags the list by dy (up is positive) and lets go; the list springs back. */
    void pull(LeaderboardScreen2 board, float dy) {
        Stage stage = board.scrollPane.getStage();
        Vector2 p = stage.stageToScreenCoordinates(board.scrollPane.localToStageCoordinates(
                new Vector2(board.scrollPane.getWidth() / 2, board.scrollPane.getHeight() / 2)));
        int steps = (int) Math.ceil(Math.abs(dy) / 10);
        stage.touchDown((int) p.x, (int) p.y, 0, 0);
        for (int i = 1; i <= steps; i++) {
            stage.touchDragged((int) p.x, (int) (p.y - Math.signum(dy) * 10 * i), 0);
            run.frame();
        }
        stage.touchUp((int) p.x, (int) (p.y - Math.signum(dy) * 10 * steps), 0, 0);
        run.frames(60);
    }
}

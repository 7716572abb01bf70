/*
 * Checks the settings screen end to end: the sound switch, renaming through the server, switching
 * the language through an Android dialog, and profile management for an account that holds two
 * players. The helpers wait and answer the way a player would. chooseLanguage opens the list from
 * the logo, card finds a player card by its id-based name, and confirm presses the positive button
 * of the latest AlertDialog after checking its exact message. Both tests read state from the game
 * connection and from the app preferences.
 */
package com.pelmelin.poker.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.widget.ListView;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.MainGame;
import com.pelmelin.net.JsonIpServerConnector;
import com.pelmelin.poker.GameRun;
import com.pelmelin.poker.R;

import app.ui2.PlayerCard;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    GameRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    /**
     * Sound off is kept and heard at once; a new name goes to the server and comes back; choosing
     * Русский is kept and turns the settings and the menu Russian, and English brings English back.
     */
    @Test
    public void thePlayerChangesSettings() throws Exception {
        run = new GameRun();
        MainGame game = Menu.newPlayer(run, "settings-player", "Alice");
        Menu.open(run, "Settings");
        assertEquals("SettingsScreen", run.screen());

        // One tap turns sound off, both in the sound player and in the kept "soundOn" preference.
        run.tap(Menu.label(run, "Sounds on"));
        assertFalse(game.getSoundPlayer().soundEnabled);
        assertFalse(game.getAppController().getPreferences().getBoolean("soundOn", true));

        TextField name = game.optionsScreen.nameField.textField;
        run.type(name, "");
        // The cursor is put at the end so that the five backspaces remove the five letters of
        // "Alice".
        name.setCursorPosition(name.getText().length());
        // The spaces around the new name are typed on purpose, since the name that must come back
        // from the server is exactly "Alicia".
        run.type(name, "\b\b\b\b\b Alicia ");
        // Enter sends the name; the test then waits for the connection to report it back.
        name.getStage().keyDown(Input.Keys.ENTER);
        assertTrue(run.until(() -> "Alicia".equals(game.getConnection().userName), 100));
        assertEquals("Alicia", game.optionsScreen.nameField.getText());

        // The old table is kept so the next asserts can show that the language change rebuilt the
        // screen content.
        Table before = game.optionsScreen.contentTable;
        chooseLanguage(1, "Русский");
        // The choice is kept under "language" as its code.
        assertEquals("ru", game.getAppController().getPreferences().getString("language", ""));
        assertEquals("ru", game.getLocalizer().getLanguage());
        assertNotSame(before, game.optionsScreen.contentTable);
        assertTrue(run.texts().toString(), run.texts().containsAll(List.of("Настройки", "Звук", "Вибрация")));

        // Back returns to the main menu, which must also be in Russian.
        run.stages().get(0).keyDown(Input.Keys.BACK);
        run.frames(5);
        assertTrue(run.texts().toString(), run.texts().containsAll(List.of("Профиль", "Открытые", "Приватные", "Создать игру")));
        Menu.open(run, "Настройки"); // coming back shows the kept choices
        Image sound = run.stages().get(0).getRoot().findActor("soundOn");
        // The sound image still shows the "button_checkbox" region on return, so the kept choice
        // is drawn again.
        assertEquals("button_checkbox", ((AtlasRegion) ((TextureRegionDrawable) sound.getDrawable()).getRegion()).name);
        assertEquals("Alicia", game.optionsScreen.nameField.getText());

        chooseLanguage(0, "English");
        assertEquals("en", game.getLocalizer().getLanguage());
        assertTrue(run.texts().toString(), run.texts().containsAll(List.of("Settings", "Sounds on", "Vibration on")));
    }

    /** Taps the settings logo and picks the language at this place of the dialog's list. */
    void chooseLanguage(int place, String name) throws Exception {
        // The logo is a private field of the screen, reached through GameRun.field, and tapping it
        // opens the language dialog.
        run.tap((Actor) GameRun.field(run.game().optionsScreen, "logoImage"));
        run.frames(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView languages = dialog.findViewById(R.id.listView1);
        // Checking the item first ties each place to a language: English is at 0 and Русский at 1.
        assertEquals(name, languages.getAdapter().getItem(place));
        // The item view comes from the adapter, and place is passed as both the position and the
        // id.
        languages.performItemClick(languages.getAdapter().getView(place, null, languages), place, place);
        run.frames(3);
    }

    /**
     * A Google account holds two profiles: the player picks one, switches to the other in the
     * settings, schedules the first for deletion after the notice, and recovers it.
     */
    @Test
    public void thePlayerSwitchesDeletesAndRecoversProfiles() throws Exception {
        run = new GameRun();
        // Both players are registered under one account, so signing in with it leads to the
        // profile choice instead of the menu.
        long alice = run.server.addPlayer("Alice", "family-account", 0, 0);
        long bob = run.server.addPlayer("Bob", "family-account", 0, 0);
        MainGame game = run.game();
        assertTrue(run.until(() -> run.signIn("family-account"), 400));
        assertTrue(run.until(() -> run.screen().equals("UsersScreen") && run.texts().contains("Bob"), 300));
        assertTrue(run.texts().contains("Select profile"));
        Menu.open(run, "Alice");
        assertTrue(run.until(() -> run.screen().equals("MainMenuScreen") && "Alice".equals(game.getConnection().userName)
                && game.getConnection().userStatus == JsonIpServerConnector.USER_STATUS.AUTORIZED, 300));
        run.frames(5);

        Menu.open(run, "Settings");
        assertTrue(run.until(() -> card("" + bob) != null && card("" + alice) != null, 100));
        // The cards sit below the settings in the first visible scroll pane, so the pane is
        // scrolled to the bottom and given 30 frames to settle before the tap.
        ScrollPane list = run.visible(ScrollPane.class).get(0); // the cards are below the settings
        list.setScrollY(list.getMaxY());
        run.frames(30);
        run.tap(card("" + bob));
        confirm("Change user");
        assertTrue(run.until(() -> game.getConnection().userId == bob && "Bob".equals(game.getConnection().userName), 100));

        // Tapping every Button child of Alice's card presses its delete control.
        for (Actor a : card("" + alice).getChildren()) if (a instanceof Button) run.tap(a);
        // The message is compared word for word, spacing included.
        confirm("The account will be deleted in 14 d. . Delete it?");
        // A scheduled card shows a text starting with "Delete time".
        assertTrue(run.until(() -> run.texts().stream().anyMatch(t -> t.startsWith("Delete time")), 100));

        // Tapping the scheduled card asks to recover it, and after Yes the session returns to
        // Alice.
        run.tap(card("" + alice));
        confirm("Recover account");
        assertTrue(run.until(() -> game.getConnection().userId == alice && run.screen().equals("MainMenuScreen"), 100));
    }

    PlayerCard card(String rid) {
        // Cards are named by the player id as a string; null is returned when no card is visible
        // yet, so until can keep polling.
        for (PlayerCard c : run.visible(PlayerCard.class)) if (rid.equals(c.getName())) return c;
        return null;
    }

    /** Answers Yes to the question the app asks. */
    void confirm(String question) {
        // The dialog can appear a few frames after the tap, so the wait is for it to exist and to
        // be showing.
        assertTrue(run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.frames(3);
    }
}

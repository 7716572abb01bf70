package app.ui;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.util.HashMap;

import app.ui2.ConfirmCallback;
import com.pelmelin.net.ServerConfig;

/**
 * Operations the UI needs from the host application. The behaviour of each one rests with the
 * implementing class.
 */
public interface GameHost {

    String translate(String key);

    String getPlayerName();

    float getVolume();

    boolean isMuted();

    boolean isReady();

    void setMusicEnabled(boolean enabled);

    void showKeyboard();

    void onBack();

    void setSoundEnabled(boolean enabled);

    void showMessage(String msg);

    void updateLayout(int width, int height, float scale);

    /**
     * The full flag chooses the full-size avatar over the rounded one.
     */
    boolean hasAvatar(String username, boolean full);

    Pixmap loadPixmap(String username);

    /**
     * The save flag selects whether the avatar is also stored persistently.
     */
    void putAvatar(String username, Pixmap pixmap, boolean full, boolean save);

    void setVisible(boolean visible);

    void setStatus(String status);

    boolean isConnected();

    void hideLoading();

    /**
     * The countdown is given in milliseconds.
     */
    void setTimer(int id, long countdownMillis);

    void disconnect();

    void showLoading();

    void refresh();

    void setIcon(Image icon, boolean iconOnly, int alignment);

    void addItem(String text, int id);

    void setTabVisible(String tab, boolean visible);

    void restoreState();

    void saveState();

    void clearItems();

    void addLabel(String text, int alignment, float scale);

    void dispose();

    void changeScreen(String screenId, Screen screen, boolean reverse, boolean animate, String label);

    String getRegion();

    void update();

    void pause();

    void openDialog(String dialogType, HashMap<String, String> params);

    void resume();

    void save();

    void resetGame();

    void updatePlayerList(
        HashMap<String, ServerConfig> servers,
        Actor photoTarget);

    void hideMenu();

    void showDialog(ConfirmCallback callback, String title, String body, String confirmBtn, boolean hasCancel);

    void playSound(String soundId);

    void openScreen(String screenType);

    void toggleMenu();

    void select(String element);

    void sendMessage(String msg);

    void logout();

    void connect();

    void reloadAssets();

    String getTitle();

    String getText();

    int getWidth();

    int getHeight();
}

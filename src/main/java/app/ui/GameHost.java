/*
 * Declares the platform services the shared UI code relies on. These include cache paths,
 * language, time zone and device queries, insets and orientation, dialogs, toasts, confirmations
 * and messages, web views, purchases and rewarded videos, sharing to several social services,
 * login and sign-out, analytics events, and locally stored avatar pixmaps. An implementation is
 * supplied per platform, and the UI calls it without knowing which platform it is running on.
 */
package app.ui;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.util.HashMap;

import app.ui2.ConfirmCallback;
import com.pelmelin.net.ServerConfig;

public interface GameHost {

    String getCacheDir(String key);

    String getLanguage();

    float getTopInset();

    boolean isTablet();

    boolean isLandscape();

    void setInGame(boolean inGame);

    void loadProducts();

    boolean isDialogOpen();

    void setTableVisible(boolean visible);

    void purchase(String productId);

    void resizeWebView(int height, int width, float y);

    /**
     * AvatarLoader makes calls of this shape with full set to false, through the object returned
     * by the game's getDialogs.
     */
    boolean hasAvatar(String username, boolean full);

    Pixmap loadPixmap(String username);

    void putAvatar(String username, Pixmap pixmap, boolean full, boolean save);

    void showLogin(boolean chooseAccount);

    void copyToClipboard(String text);

    boolean isConnected();

    boolean hasTopInset();

    void showSelectDialog(int maxImageSize, long recipientId);

    void onLogoClick();

    void onShown();

    void refreshWeekly();

    void pickAvatar(Image target, boolean fromSettings, int maxImageSize);

    void addItem(String host, int port);

    void showToast(String text, boolean longDuration);

    void signOut();

    void shareViber();

    void showShare();

    void showWebView(String url, int height, float y);

    void setSplashVisible(boolean visible);

    void showMessage(String text, Screen screen, boolean exitApp, boolean cancelable, String link);

    String getVersionName();

    void update();

    void shareFacebook();

    void logEvent(String event, HashMap<String, String> params);

    void hideWebView();

    void save();

    void shareTelegram();

    void updatePlayerList(
        HashMap<String, ServerConfig> servers,
        Actor photoTarget);

    void onLeftTable();

    void showConfirm(ConfirmCallback callback, String text, String confirmBtn, String cancelBtn, boolean cancelable);

    void onRequestHash(String hash);

    void openScreen(String packageName);

    void shareWhatsApp();

    void showRewardedVideo(String id);

    void openUrl(String url);

    void openEmail();

    void onResize();

    void shareTwitter();

    String getTimeZone();

    String getDeviceModel();

    int getAndroidVersion();

    int getVisibleHeight();

    void shareVk();

    void shareOk();
}

/*
 * Builds the chat input bar for one friend: a select button, a message area capped at 255
 * characters, a send button, a remaining-character counter, and a coin group that shows the unread
 * count. The send button trims leading and trailing newlines with stripSeparator and sends a
 * "send_user_msg" JSON object over the game connection. It then clears the field and the shared
 * draft and shows the chat screen's sending overlay. A java.util.Timer polls every 300 ms and
 * hands work to the render thread, which raises or lowers the bar with the on-screen keyboard and
 * resizes the chat screen's message scroll and table to fit. resize redoes the horizontal layout,
 * stops that timer, and restarts an equivalent one after a one-second delay.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.MainGame;

/**
 * Chat bar. Contains text box for message
 *
 */
public class ChatBar extends Group {
    MainGame game;
    Image background;
    Button selectButton;
    Button mailButton;
    public TextArea messageField;
    Image messageBar;
    /**
     * Static, so it holds only the most recently started timer of any instance; resize cancels
     * whatever this field refers to at that moment.
     */
    public static Timer timer;
    int savedHeight;
    /**
     * Shows 255 minus the current text length; it is updated on each key press and after a send.
     */
    Label charCounter;
    public Group coinBar;
    Image coinImage;
    /**
     * Displays game.unreadCount.
     */
    public Label coinCounter;

    public ChatBar(final long friendId) {
        game = (MainGame)Gdx.app.getApplicationListener();
        // The bar spans the full screen width and 8% of the screen height, starting at the
        // bottom-left corner.
        setBounds(0, 0, game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight() * 0.08F);
        background = new Image(new Texture("data/general_textures/white.png"));
        // The background is 1.2 times the bar height, matching the getHeight() * 1.2F offset used
        // later when the message scroll is laid out above the bar.
        background.setSize(getWidth(), getHeight() * 1.2F);
        addActor(background);
        mailButton = new Button(new Button.ButtonStyle(
                new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_mail_red")),
                new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_mail_grey")),
                null));
        // Scales the button to the bar height while keeping its aspect ratio; for example, a 64x48
        // region in an 80-high bar becomes about 106.7 wide.
        mailButton.setSize(mailButton.getWidth() * getHeight() / mailButton.getHeight(),
                getHeight());
        // Places the button so a gap of 0.1 of its width remains at the right screen edge.
        mailButton.setPosition(game.getAppController().getScreenWidth() - mailButton.getWidth() * 1.1F,
                getHeight() * (-0.02F));
        mailButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Messages that are empty or whitespace-only are ignored, but the text that is
                // sent is not whitespace-trimmed; only newlines are stripped at the ends.
                if (!messageField.getText().trim().equals("")) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("to", friendId);
                        // Strips only leading and trailing newlines; newlines inside the message
                        // are kept.
                        obj.put("msg", stripSeparator(messageField.getText(), "\n"));
                    } catch (JSONException e) {}
                    game.getConnection().send("send_user_msg", obj);
                    messageField.setText("");
                    // The field was just cleared, so the counter resets to 255.
                    charCounter.setText(String.valueOf(String.valueOf(255 - messageField.getText().length())));
                    game.chatScreen.sendingOverlay.setVisible(true);
                    // The icon turns to 360*100*12 = 432000 degrees over 1200 seconds, which is
                    // 1200 full turns at one turn per second.
                    game.chatScreen.progressIcon.addAction(Actions.rotateTo(360*100*12, 1200));
                    // The constructor seeds the field from this draft, so clearing it keeps a sent
                    // message from reappearing when the bar is rebuilt.
                    game.chatScreen.draft = "";
                }
            }
        });
        addActor(mailButton);
        selectButton = new Button(new Button.ButtonStyle(
                new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("select_img")),
                new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("select_img_press")),
                null));
        selectButton.setSize(selectButton.getWidth() * getHeight() / selectButton.getHeight(),
                getHeight());
        selectButton.setPosition(selectButton.getWidth() * 0.1F,
                getHeight() * (-0.02F));
        selectButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Hides the keyboard before the select dialog opens over the chat.
                messageField.getOnscreenKeyboard().show(false);
                game.getDialogs().showSelectDialog(game.getNetworkClient().servers.getBufferSize(), friendId);
                game.backgroundWait = true;
            }
        });
        addActor(selectButton);
        //Message bar
        messageBar = new Image(game.getAppController().getUiAtlas().createPatch("message bar"));
        // Subtracting 2.4 mail-button widths leaves room for both side buttons and their 0.1-width
        // margins; this assumes both buttons have similar widths.
        messageBar.setSize(game.getAppController().getScreenWidth() - mailButton.getWidth() * 2.4F,
               getHeight() * 1.2F);
        messageBar.setX(selectButton.getRight() + selectButton.getWidth() * 0.1F);
        addActor(messageBar);
        //Text field
        TextField.TextFieldStyle style = new TextField.TextFieldStyle(game.getSkin().textFont,
                Color.GRAY, new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("cursor_write_msg")),
                null, null);
        // Starts with the saved draft, so unsent text survives the bar being recreated.
        messageField = new TextArea(game.chatScreen.draft, style);
        // Matches the 255 used by the character counter.
        messageField.setMaxLength(255);
        messageField.setWidth(messageBar.getWidth() - 30);
        messageField.setHeight(getHeight() * 1.35F);
        // The area is inset 9 units from the message bar's left edge and is 30 units narrower than
        // it. It sits 0.2 of its own height below the bar's origin, so it extends below the bar.
        messageField.setPosition(messageBar.getX() + 9,
                messageField.getHeight() * (-0.2F));
        messageField.setName("tfName");
        // Puts the cursor after any restored draft text.
        messageField.setCursorPosition(messageField.getText().length());
        messageField.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped (final TextField textField, char key) {
                charCounter.setText(String.valueOf(String.valueOf(255 - messageField.getText().length())));
                // After Enter, the keyboard is shown again and the cursor moved to the end, so
                // typing continues on the new line.
                if (key == '\r' || key == '\n') {
                    messageField.getOnscreenKeyboard().show(true);
                    messageField.setCursorPosition(messageField.getText().length());
                }
                // Mirrors every edit into the chat screen's draft, which the send handler clears.
                game.chatScreen.draft = textField.getText();
            }
        });
        savedHeight = game.getDialogs().getVisibleHeight();
        //Follow the on-screen keyboard
        timer = new Timer();
        // The first check runs after 100 ms, then one runs every 300 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        final float screenHeight = game.getAppController().getScreenHeight();
                        final float ksHeight = game.getDialogs().getVisibleHeight();
                        // The keyboard height is the screen height minus the visible height; for
                        // example, 1920 - 1200 = 720 moves the bar up to y=720. With no keyboard
                        // the two heights are equal and newPos is 0.
                        final float newPos = screenHeight - ksHeight;
                        // The bar is raised only when it rests exactly at 0. While raised, only a
                        // return of newPos to 0 moves it again, so a change in keyboard height
                        // while it is up is not followed.
                        if (getY() == 0) {
                            final float start = getY();
                            addAction(Actions.moveTo(0, newPos, 0.05F));
                            // Layout uses the target position right away rather than waiting for
                            // the move to finish. Example: screen 1920, bar 153.6 (background
                            // 184.32), input bar 100, newPos 720 gives a scroll 915.68 high at
                            // y=904.32, so its top is at 1820, just under the input bar.
                            if (start != newPos && game.chatScreen.messageTable != null
                                    && game.chatScreen.messageScroll != null) {
                                game.chatScreen.messageScroll.setSize(game.getAppController().getScreenWidth(),
                                        game.getAppController().getScreenHeight() - getHeight() * 1.2F
                                                - game.chatScreen.inputBar.getHeight() - newPos);
                                game.chatScreen.messageScroll.setPosition(0, getHeight() * 1.2F + newPos);
                                game.chatScreen.messageTable.setSize(game.getAppController().getScreenWidth(),
                                        game.getAppController().getScreenHeight() - getHeight() * 1.2F
                                                - game.chatScreen.inputBar.getHeight() - newPos);
                                game.chatScreen.messageTable.top();
                                // The scroll is validated before jumping to 100% so the new size
                                // is known and the latest messages stay in view.
                                game.chatScreen.messageScroll.validate();
                                game.chatScreen.messageScroll.setScrollPercentY(1f);
                                game.chatScreen.messageScroll.validate();
                            }
                        } else if (newPos == 0) {
                            final float startY = getY();
                            // After a short slide the position is forced to exactly 0, and the
                            // layout is rebuilt without the keyboard offset.
                            addAction(Actions.sequence(Actions.moveTo(0, 0, 0.02F), Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    setPosition(0, 0);
                                    if (startY != newPos && game.chatScreen.messageTable != null
                                            && game.chatScreen.messageScroll != null) {
                                        game.chatScreen.messageScroll.setSize(game.getAppController().getScreenWidth(),
                                                game.getAppController().getScreenHeight() - getHeight() * 1.2F - game.chatScreen.inputBar.getHeight());
                                        game.chatScreen.messageScroll.setPosition(0, getHeight() * 1.2F);
                                        // The table takes the scroll's new size, so both fill the
                                        // space between the bar background and the input bar.
                                        game.chatScreen.messageTable.setSize(game.chatScreen.messageScroll.getWidth(),
                                                game.chatScreen.messageScroll.getHeight());
                                        game.chatScreen.messageTable.top();
                                        game.chatScreen.messageTable.invalidate();
                                        game.chatScreen.messageScroll.validate();
                                        game.chatScreen.messageScroll.setScrollPercentY(1f);
                                        game.chatScreen.messageScroll.invalidate();
                                    }
                                }
                            })));
                        }
                    }
                });
            }
        }, 100, 300);
        addActor(messageField);
        // The initial count reflects any restored draft; for example, a 40-character draft shows
        // 215.
        charCounter = new Label(String.valueOf(255 - messageField.getText().length()), new Label.LabelStyle(game.getSkin().textFont, Color.RED));
        charCounter.setFontScale(game.getSkin().scale * 0.14F);
        charCounter.setSize(mailButton.getWidth(), getHeight() * 0.2F);
        charCounter.setAlignment(Align.center);
        // Places the counter in a thin strip near the top of the mail button, above its centre.
        charCounter.setPosition(mailButton.getX(), mailButton.getTop() - getHeight() * 0.13F);
        addActor(charCounter);
        coinBar = new Group();
        coinBar.setSize(selectButton.getWidth(), getHeight() * 0.2F);
        // The coin group sits over the select button, on the same row as the character counter.
        coinBar.setPosition(selectButton.getX(), charCounter.getY());
        addActor(coinBar);
        coinImage = new Image(game.getAppController().getUiAtlas().findRegion("coin"));
        // Scales the coin to the group height while keeping its aspect ratio.
        coinImage.setSize(coinBar.getHeight() * coinImage.getWidth() / coinImage.getHeight(), coinBar.getHeight());
        coinImage.setPosition(selectButton.getWidth() * 0.5F, 0);
        coinBar.addActor(coinImage);
        coinCounter = new ScaledLabel("" + game.unreadCount,
                game.getAppController().getWhiteLabelAlt(), 0.15F, Touchable.disabled, coinImage.getHeight(), coinImage.getHeight(),
                Align.right, selectButton.getWidth() * 0.5F - coinImage.getHeight(), coinImage.getY());
        coinBar.addActor(coinCounter);
        // An unread count of -1 hides the whole coin group.
        if (game.unreadCount == -1) coinBar.setVisible(false);
    }

    /**
     * Removes every leading and trailing copy of sep, compared one character at a time, so only a
     * one-character sep can ever match. For example, "\n\nhi\n" becomes "hi", text made only of
     * separators becomes "", and a null text throws NullPointerException.
     */
    public static String stripSeparator(String text, String sep) {
        if (text.length() > 0) {
            if (text.substring(0, 1).equals(sep)) {
                text = text.substring(1, text.length());
                while (text.length() > 0 && text.substring(0, 1).equals(sep)) text = text.substring(1, text.length());
            }
            if (text.length() > 0 && text.substring(text.length() - 1, text.length()).equals(sep)) {
                text = text.substring(0, text.length() - 1);
                while (text.length() > 0 && text.substring(text.length() - 1, text.length()).equals(sep)) text = text.substring(0, text.length() - 1);
            }
        } else text = "";
        return text;
    }

    /**
     * Acts only when the width actually changes. It redoes the horizontal layout with the same
     * ratios as the constructor, and vertical placement is left to the keyboard timer.
     */
    public void resize(float w) {
        if (getWidth() != w) {
            setWidth(w);
            background.setWidth(w);
            mailButton.setX(w - mailButton.getWidth() * 1.1F);
            messageBar.setWidth(w - mailButton.getWidth() * 2.4F);
            messageBar.setX(selectButton.getRight() + selectButton.getWidth() * 0.1F);
            messageField.setWidth(messageBar.getWidth() - 30);
            messageField.setX(messageBar.getX() + 9);
            charCounter.setX(mailButton.getX());
            // Hides the keyboard, stops the polling timer and blocks input on the field so nothing
            // moves the bar while the layout settles.
            messageField.getOnscreenKeyboard().show(false);
            timer.cancel();
            messageField.setTouchable(Touchable.disabled);
            // The restart runs as a one-second delayed action on overlayStage, so it happens only
            // while that stage is being acted.
            game.overlayStage.addAction(Actions.delay(1F, Actions.run(new Runnable() {
                @Override
                public void run() {
                    savedHeight = (int)game.getAppController().getScreenHeight();
                    // A new Timer is required because a cancelled java.util.Timer cannot schedule
                    // further tasks.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    final float screenHeight = game.getAppController().getScreenHeight();
                                    final float ksHeight = game.getDialogs().getVisibleHeight();
                                    final float newPos = screenHeight - ksHeight;
                                    if (getY() == 0) {
                                        final float start = getY();
                                        // Unlike the constructor's timer, this one updates the
                                        // message layout only after the move finishes, and it pins
                                        // the bar exactly at newPos.
                                        addAction(Actions.sequence(Actions.moveTo(0, newPos, 0.05F), Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                setPosition(0, newPos);
                                                if (start != newPos && game.chatScreen.messageTable != null
                                                        && game.chatScreen.messageScroll != null) {
                                                    game.chatScreen.messageScroll.setSize(game.getAppController().getScreenWidth(),
                                                            game.getAppController().getScreenHeight() - getHeight() * 1.2F
                                                                    - game.chatScreen.inputBar.getHeight() - newPos);
                                                    game.chatScreen.messageScroll.setPosition(0, getHeight() * 1.2F + newPos);
                                                    game.chatScreen.messageTable.setSize(game.getAppController().getScreenWidth(),
                                                            game.getAppController().getScreenHeight() - getHeight() * 1.2F
                                                                    - game.chatScreen.inputBar.getHeight() - newPos);
                                                    game.chatScreen.messageTable.top();
                                                    game.chatScreen.messageScroll.validate();
                                                    game.chatScreen.messageScroll.setScrollPercentY(1f);
                                                    game.chatScreen.messageScroll.validate();
                                                }
                                            }
                                        })));
                                    } else if (newPos == 0) {
                                        final float startY = getY();
                                        addAction(Actions.sequence(Actions.moveTo(0, 0, 0.02F), Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                setPosition(0, 0);
                                                if (startY != newPos && game.chatScreen.messageTable != null
                                                        && game.chatScreen.messageScroll != null) {
                                                    game.chatScreen.messageScroll.setSize(game.getAppController().getScreenWidth(),
                                                            game.getAppController().getScreenHeight() - getHeight() * 1.2F - game.chatScreen.inputBar.getHeight());
                                                    game.chatScreen.messageScroll.setPosition(0, getHeight() * 1.2F);
                                                    // The table is sized from screen values and ends up
                                                    // the same size as the scroll above it.
                                                    game.chatScreen.messageTable.setSize(game.getAppController().getScreenWidth(),
                                                            game.getAppController().getScreenHeight() - getHeight() * 1.2F - game.chatScreen.inputBar.getHeight());
                                                    game.chatScreen.messageTable.top();
                                                    game.chatScreen.messageTable.invalidate();
                                                    game.chatScreen.messageScroll.validate();
                                                    game.chatScreen.messageScroll.setScrollPercentY(1f);
                                                    game.chatScreen.messageScroll.invalidate();
                                                }
                                            }
                                        })));
                                    }
                                }
                            });
                        }
                    }, 100, 300);
                    // Input is re-enabled only once the new timer has been scheduled.
                    messageField.setTouchable(Touchable.enabled);
                }
            })));
        }
    }
}

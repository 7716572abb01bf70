package com.pelmelin.poker;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.AndroidInput;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.pelmelin.MainGame;
import com.pelmelin.net.JsonIpServerConnector;
import com.pelmelin.net.PokerServerConnector;

import standin.GL20StandIn;
import standin.GameServerStandIn;
import standin.ServerListStandIn;

/**
 * Runs the app as on a device, with Robolectric as its host: starts the stand-in servers, points the
 * app's server list at them, builds StartActivity and drives libGDX's renderer frame by frame with
 * the GL stand-in.
 */
public final class GameRun {
    public final GameServerStandIn server = new GameServerStandIn(0);
    public final ServerListStandIn serverList;
    public final StartActivity activity;
    final AndroidGraphics graphics;
    /**
     * Returns "OpenGL ES 2.0" for glGetString and null for every other call. A GL10 call with a
     * primitive result would therefore throw, so only void calls and glGetString may reach it.
     */
    final GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (p, m, a) -> m.getName().equals("glGetString") ? "OpenGL ES 2.0" : null);

    /** What starts the app once the stand-in servers run: the intent StartActivity is launched with (null: the launcher's). */
    public interface Launch {
        Intent intent(GameServerStandIn server) throws Exception;
    }

    public GameRun() throws Exception {
        // A null intent starts the app as the launcher would.
        this(server -> null);
    }

    public GameRun(Launch launch) throws Exception {
        // a new process starts without the connector an earlier test left in this JVM
        Field instance = PokerServerConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server.start();
        serverList = new ServerListStandIn(server);
        serverList.start();
        // commit is synchronous, so the server list URL is stored before StartActivity is built
        // and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("SERVERS_POKER", 0).edit()
                .putString("url", serverList.getUrl()).commit();
        // Runs the same lifecycle a device would, up to a visible activity.
        activity = Robolectric.buildActivity(StartActivity.class, launch.intent(server)).create().start().resume().visible().get();
        graphics = (AndroidGraphics) activity.getGraphics();
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        graphics.onSurfaceCreated(gl10, null);
        // GL20 is swapped after surface creation and before the first size and frame, so all
        // drawing goes to GL20StandIn.create().
        graphics.setGL20(GL20StandIn.create());
        graphics.onSurfaceChanged(gl10, size.x, size.y);
    }

    public MainGame game() {
        return (MainGame) activity.getApplicationListener();
    }

    public String screen() {
        return game().getScreen() == null ? "none" : game().getScreen().getClass().getSimpleName();
    }

    /** One frame: the main looper's posted work, then the renderer. */
    public void frame() {
        // Runs work posted to the main looper first, so each frame sees what callbacks from other
        // threads have posted.
        shadowOf(Looper.getMainLooper()).idle();
        graphics.onDrawFrame(gl10);
        try {
            // Gives network threads time between frames: 100 frames of until wait at least about
            // 1.5 s.
            Thread.sleep(15);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    /** Runs frames until the condition holds; false when maxFrames ran out first. */
    public boolean until(BooleanSupplier condition, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.getAsBoolean()) return true;
            frame();
        }
        // One last check after the final frame, so a condition met by that frame still counts.
        return condition.getAsBoolean();
    }

    /** Every stage the game or its current screen holds. */
    public List<Stage> stages() {
        List<Stage> stages = new ArrayList<>();
        // The current screen's stages come before the game's. A stage held by both is listed once,
        // and a null screen adds nothing.
        for (Object owner : new Object[] {game().getScreen(), game()}) {
            // Walks the superclasses up to Object, so stages declared in a base class are found
            // too.
            for (Class<?> c = owner == null ? Object.class : owner.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Stage.class.isAssignableFrom(f.getType())) continue;
                    try {
                        f.setAccessible(true);
                        Stage s = (Stage) f.get(owner);
                        if (s != null && !stages.contains(s)) stages.add(s);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return stages;
    }

    /** The visible actors of the given type on every stage, in drawing order. */
    public <T extends Actor> List<T> visible(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Stage s : stages()) collect(s.getRoot(), type, found);
        return found;
    }

    private static <T extends Actor> void collect(Actor a, Class<T> type, List<T> found) {
        // An invisible actor hides its whole subtree, as drawing would.
        if (!a.isVisible()) return;
        if (type.isInstance(a)) found.add(type.cast(a));
        if (a instanceof Group) for (Actor child : ((Group) a).getChildren()) collect(child, type, found);
    }

    /** A field of owner (or of a superclass) that the code keeps private, such as a widget with no text to tap. */
    public static Object field(Object owner, String name) {
        // The nearest declaration wins when a subclass and a superclass declare the same name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (ReflectiveOperationException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The visible texts. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        // Empty labels are left out.
        for (Label l : visible(Label.class)) if (l.getText().length() > 0) texts.add(l.getText().toString());
        return texts;
    }

    /** Touches the actor's centre on its stage, as a finger would. */
    public void tap(Actor a) {
        Stage stage = a.getStage();
        Vector2 p = stage.stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2)));
        // Goes straight to the stage in screen coordinates, bypassing Gdx.input, unlike press and
        // drag.
        stage.touchDown((int) p.x, (int) p.y, 0, 0);
        stage.touchUp((int) p.x, (int) p.y, 0, 0);
    }

    /** Taps the visible label with this text (its button gets the touch). */
    public void tap(String text) {
        for (Label l : visible(Label.class)) {
            if (l.getText().toString().equals(text)) {
                // The first match in drawing order is taken, so a later label with the same text
                // can't be reached this way.
                tap(l);
                return;
            }
        }
        throw new AssertionError("no visible \"" + text + "\" in " + texts());
    }

    /** Touches the actor's centre through the device's touch input, so Gdx.input knows the place too. */
    public void press(Actor a) {
        drag(a, 0);
    }

    /** Puts a finger on the actor's centre through the device's touch input, moves it dx pixels across, and lifts it. */
    public void drag(Actor a, float dx) {
        Vector2 p = a.getStage().stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2)));
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        // A move is sent only when dx is not 0, and the finger lifts where it ended.
        if (dx != 0) touch(MotionEvent.ACTION_MOVE, p.x + dx, p.y);
        touch(MotionEvent.ACTION_UP, p.x + dx, p.y);
    }

    private void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        ((AndroidInput) activity.getInput()).onTouch(graphics.getView(), e);
        e.recycle();
        // A frame after each event lets the app handle it before the next one.
        frame();
    }

    /** Types into the field as a keyboard would, after touching it. */
    public void type(TextField field, String text) {
        // The tap gives the field keyboard focus, which keyTyped on its stage then reaches.
        tap(field);
        for (char c : text.toCharArray()) field.getStage().keyTyped(c);
    }

    /** Signs a new player in under this name, as StartTest does, and waits for the main menu; false if it never shows. */
    public boolean newPlayer(String name) {
        return newPlayer("id-" + name, name);
    }

    /** The same, signing in with the Google account idToken. */
    public boolean newPlayer(String idToken, String name) {
        // Waits up to 400 frames for the sign-in request and answers it, then up to 200 for the
        // captcha with its image named.
        if (!until(() -> signIn(idToken), 400) || !until(() -> screen().equals("StartScreen") && texts().contains("Input code")
                && game().captchaScreen.captchaInputGroup.captchaImage.getName() != null, 200)) return false;
        type(game().captchaScreen.nameField, name);
        // The image name is a path. The part between the last '/' and the last '.' is what the
        // server resolves, so ".../abc.png" gives "abc".
        String url = game().captchaScreen.captchaInputGroup.captchaImage.getName();
        type(game().captchaScreen.captchaInputGroup.captchaField, server.captcha(url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'))));
        tap("Continue");
        return until(() -> screen().equals("MainMenuScreen") && texts().contains(name)
                && game().getConnection().userStatus == JsonIpServerConnector.USER_STATUS.AUTORIZED, 300);
    }

    /** Answers a pending sign-in as the person would: picks an account (its id token), or cancels with null. */
    public boolean signIn(String idToken) {
        // Null while the app hasn't asked yet, so until keeps trying.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) return false;
        // A null token cancels the sign-in.
        shadowOf(activity).receiveResult(request.intent, idToken == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                idToken == null ? null : new Intent().putExtra("id_token", idToken));
        return true;
    }

    public void stop() {
        serverList.stop();
        server.stop();
    }
}

/*
 * Builds and runs the settings screen, including a player name field, an avatar button, eight
 * checkbox toggles, account id and version rows, and a list of player cards. show() creates a
 * fresh overlay stage and fills a vertically scrolling table in a fixed order. Each toggle is an
 * Image whose drawable is one of two shared instances, and that drawable is the toggle's state.
 * saveToggles() later finds each image by actor name on the overlay stage and writes the matching
 * preference. hide() clears and disposes the stage, so every show() rebuilds the whole layout.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.utils.IconTextButton;
import com.pelmelin.utils.PokerBottomBar;

import java.util.Iterator;

import app.ui2.NameInputField;
import app.ui2.PlayerCard;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsScreen implements Screen {

  /**
   * Created once, on the first makeToggle call, and shared by every toggle image. saveToggles
   * compares drawables against this exact instance to read a toggle's state.
   */
  Drawable checkedDrawable;
  Drawable uncheckedDrawable;
  Image logoImage;

  IconTextButton avatarButton;

  public NameInputField nameField;

  public Table contentTable;
  ScrollPane scrollPane;

  /**
   * One flag shared by all toggles; each handler recomputes it from the tapped image's drawable
   * before flipping it.
   */
  boolean checked = false;

  /**
   * Read when the screen object is constructed, so the running application listener must already
   * be a MainGame at that point.
   */
  MainGame app = ((MainGame) Gdx.app.getApplicationListener());

  /**
   * Returns one row 6% of screen height tall, holding a square checkbox image named after the name
   * argument and a wrapped label. The image starts with the checked or unchecked drawable
   * depending on turnedOn. Tapping either the image or the label flips the drawable and saves
   * every toggle.
   */
  public Group makeToggle(String labelText, boolean turnedOn, String name) {

    Group group = new Group();
    group.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() * 0.06f);

    if (checkedDrawable == null) {
      checkedDrawable =
          new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_check"));
      uncheckedDrawable =
          new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_checkbox"));
    }
    Image image;
    if (turnedOn) {
      image = new Image(checkedDrawable);
    } else {
      image = new Image(uncheckedDrawable);
    }
    // Example for a 1000×2000 screen: the image is 100 px square at x 50, y 20, so its top meets
    // the 120 px top edge of the row.
    image.setSize(
        app.getAppController().getScreenHeight() * 0.05f, app.getAppController().getScreenHeight() * 0.05f);
    image.setPosition(
        app.getAppController().getScreenWidth() * 0.05f, app.getAppController().getScreenHeight() * 0.01f);
    image.setName(name);
    group.addActor(image);

    Label label = new Label(labelText, app.getAppController().getWhiteLabelAlt());
    label.setFontScale(app.getSkin().scale * 0.18f);
    // With the same example, the image's right edge is 150, so the label is 990 - 150 = 840 px
    // wide, starts at 150 + 10 = 160 and ends at 1000, the right edge of the row.
    label.setSize(app.getAppController().getScreenWidth() * 0.99f - image.getRight(),
        image.getHeight());
    label.setWrap(true);
    label.setPosition(
        image.getRight() + app.getAppController().getScreenWidth() * 0.01f,
        app.getAppController().getScreenHeight() * 0.01f);
    label.setAlignment(Align.left);
    group.addActor(label);

    // The listeners need a final reference to capture the image.
    final Image toggleImage = image;
    image.addListener(
        new InputListener() {
          @Override
          public boolean touchDown(
              InputEvent event, float x, float y, int pointer, int button) {
            // The shared drawable instance is the only stored state, so the flag is read back from
            // it before the drawable is swapped.
            checked = toggleImage.getDrawable().equals(checkedDrawable);
            if (checked) {
              toggleImage.setDrawable(uncheckedDrawable);
              checked = false;
            } else {
              toggleImage.setDrawable(checkedDrawable);
              checked = true;
            }
            // Toggling the sound option itself never plays the click; other toggles play it only
            // while sound is enabled.
            if (!name.equals("soundOn")) {
              if (app.getSoundPlayer().soundEnabled) {
                app.getSoundPlayer().clickSound.play();
              }
            }
            // This runs after the drawable swap, so the newly shown state is what gets persisted.
            // For the sound toggle, it also sets soundEnabled.
            saveToggles();
            return true;
          }
        });

    // Tapping the label does the same thing as tapping the checkbox, which gives the row a larger
    // tap target.
    label.addListener(
        new ClickListener() {
          @Override
          public void clicked(InputEvent event, float x, float y) {
            checked = toggleImage.getDrawable().equals(checkedDrawable);
            if (checked) {
              toggleImage.setDrawable(uncheckedDrawable);
              checked = false;
            } else {
              toggleImage.setDrawable(checkedDrawable);
              checked = true;
            }
            if (!name.equals("soundOn")) {
              if (app.getSoundPlayer().soundEnabled) {
                app.getSoundPlayer().clickSound.play();
              }
            }
            saveToggles();
          }
        });

    return group;
  }

  /**
   * Adds eight toggle rows stacked inside one group, each reading its starting state from
   * preferences with its own default. Some preference keys differ from the actor names, such as
   * "Always my shirt" against alwaysMyShirt, and saveToggles uses the same key and name pairs.
   */
  public void addToggles() {

    Group group = new Group();
    // 48% of screen height is eight rows of 6%. The rows are placed from y = 0.42 down to 0 in
    // steps of 0.06, so the first toggle added sits at the top.
    group.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() * 0.48f);

    boolean isOn = app.getAppController().getPreferences().getBoolean("soundOn", true);

    Group soundGroup = makeToggle(app.getLocalizer().translate("Sounds on"), isOn, "soundOn");
    soundGroup.setPosition(0f, app.getAppController().getScreenHeight() * 0.42f);
    group.addActor(soundGroup);

    isOn = app.getAppController().getPreferences().getBoolean("vibrationOn", true);

    soundGroup = makeToggle(app.getLocalizer().translate("Vibration on"), isOn, "vibrationOn");
    soundGroup.setPosition(0f, app.getAppController().getScreenHeight() * 0.36f);
    group.addActor(soundGroup);

    isOn = app.getAppController().getPreferences().getBoolean("actionButton", false);

    soundGroup = makeToggle(app.getLocalizer().translate("Other order"), isOn, "actionButton");
    soundGroup.setPosition(0f, app.getAppController().getScreenHeight() * 0.30f);
    group.addActor(soundGroup);

    isOn = app.getAppController().getPreferences().getBoolean("highlightCombo", true);

    soundGroup = makeToggle(app.getLocalizer().translate("Highlight combo"), isOn, "highlightCombo");
    soundGroup.setPosition(0f, app.getAppController().getScreenHeight() * 0.24f);
    group.addActor(soundGroup);

    isOn = app.getAppController().getPreferences().getBoolean("Always my shirt", false);

    soundGroup = makeToggle(app.getLocalizer().translate("Always my shirt"), isOn, "alwaysMyShirt");
    soundGroup.setPosition(0f, app.getAppController().getScreenHeight() * 0.18f);
    group.addActor(soundGroup);

    // the checkbox shows the inverse of the stored preference, so the value is inverted here
    isOn = app.getAppController().getPreferences().getBoolean("isColorsOn", true);

    // Because saveToggles also stores the inverse of the checkbox, a preference that is true
    // round-trips to an unchecked box and back to true.
    soundGroup = makeToggle(app.getLocalizer().translate("Colored cards"), !isOn, "isColorsOn");
    soundGroup.setPosition(0f, app.getAppController().getScreenHeight() * 0.12f);
    group.addActor(soundGroup);

    isOn = app.getAppController().getPreferences().getBoolean("Show smiles", true);

    soundGroup = makeToggle(app.getLocalizer().translate("Show smiles"), isOn, "showSmiles");
    soundGroup.setPosition(0f, app.getAppController().getScreenHeight() * 0.06f);
    group.addActor(soundGroup);

    isOn = app.getAppController().getPreferences().getBoolean("Animate rewards", true);

    soundGroup = makeToggle(app.getLocalizer().translate("Animate rewards"), isOn, "animateRewards");
    soundGroup.setPosition(0f, 0f);
    group.addActor(soundGroup);

    contentTable.add(group);
    contentTable.row();

  }

  /**
   * Adds two rows: the user id with a copy button, then the app version.
   */
  public void addAccountInfo() {

    Group group = new Group();
    group.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() * 0.06f);

    Label yourIdLabel = new Label(app.getLocalizer().translate("Your id") + app.getConnection().userId + "  ",
        app.getAppController().getWhiteLabelAlt());
    // The label font scale is skin scale × 0.025 / 0.15, about one sixth of the skin scale.
    yourIdLabel.setFontScale(app.getSkin().scale * 0.025f / 0.15f);
    yourIdLabel.setHeight(group.getHeight());
    yourIdLabel.setWidth(app.getAppController().getScreenWidth() * 0.55f);
    yourIdLabel.setAlignment(Align.center);
    yourIdLabel.setX(app.getAppController().getScreenWidth() * 0.05f);
    yourIdLabel.setTouchable(Touchable.disabled);
    group.addActor(yourIdLabel);

    // Only the up and down drawables are given; the checked drawable is null.
    Button.ButtonStyle bs =
        new Button.ButtonStyle(
            new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_copy")),
            new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_copy_press")),
            null);
    Button copyButton = new Button(bs);
    copyButton.setSize(group.getHeight(), group.getHeight());
    copyButton.setX(app.getAppController().getScreenWidth() * 0.6f);
    copyButton.addListener(
        new ClickListener() {
          @Override
          public void clicked(InputEvent event, float x, float y) {
            if (app.getSoundPlayer().soundEnabled) {
              app.getSoundPlayer().clickSound.play();
            }
            app.getDialogs().copyToClipboard(String.valueOf(app.getConnection().userId));
            app.getDialogs().showToast(app.getLocalizer().translate("Your id copied"), false);
          }
        });
    group.addActor(copyButton);

    Label copyLabel = new Label("  " + app.getLocalizer().translate("Copy"),
        app.getAppController().getWhiteLabelAlt());
    copyLabel.setFontScale(app.getSkin().scale * 0.025f / 0.15f);
    copyLabel.setHeight(group.getHeight());
    // The id label spans 0.05w to 0.6w, and the square copy button starts at 0.6w. This label
    // starts at the button's right edge and is 0.4w minus the button width wide, so it ends at the
    // screen's right edge.
    copyLabel.setWidth(app.getAppController().getScreenWidth() * 0.4f - copyButton.getWidth());
    copyLabel.setAlignment(Align.left);
    copyLabel.setX(
        copyButton.getRight());
    copyLabel.setTouchable(Touchable.disabled);
    group.addActor(copyLabel);

    contentTable.add(group);
    contentTable.row();

    group = new Group();
    group.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() * 0.04f);

    Label versionLabel =
        new Label(
            app.getLocalizer().translate("App version") + " " + app.getDialogs().getVersionName(),
            app.getAppController().getWhiteLabelAlt());
    versionLabel.setFontScale(app.getSkin().scale * 0.025f / 0.15f);
    versionLabel.setWidth(group.getWidth());
    versionLabel.setAlignment(Align.bottom);
    versionLabel.setTouchable(Touchable.disabled);
    group.addActor(versionLabel);

    contentTable.add(group);
    contentTable.row();
  }

  /**
   * Sizes the scroll pane to the height left below the top panel, makes the table match it, and
   * relays out the name field. It needs show() to have created these first.
   */
  void layoutContent(float width, float height) {

    scrollPane.setSize(width, height - app.getAppController().getTopPanelY());
    contentTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
    contentTable.top();

    nameField.layout(app.getAppController().getTopPanel().getY(), width, height);
  }

  /**
   * Persists all eight toggles by finding each image by actor name under the overlay stage root
   * and comparing its drawable with checkedDrawable. Every named toggle must be on the stage; a
   * missing name makes findActor return null, and the cast call then throws. Sound and vibration
   * also update the live sound player flags. One flush at the end writes everything.
   */
  public void saveToggles() {
    if (((Image) app.overlayStage
        .getRoot()
        .findActor("soundOn"))
        .getDrawable()
        .equals(checkedDrawable)) {
      app.getSoundPlayer().soundEnabled = true;
      app.getAppController().getPreferences().putBoolean("soundOn", true);
    } else {
      app.getSoundPlayer().soundEnabled = false;
      app.getAppController().getPreferences().putBoolean("soundOn", false);
    }
    if (((Image) app.overlayStage
        .getRoot()
        .findActor("vibrationOn"))
        .getDrawable()
        .equals(checkedDrawable)) {
      app.getSoundPlayer().vibrationOn = true;
      app.getAppController().getPreferences().putBoolean("vibrationOn", true);
    } else {
      app.getSoundPlayer().vibrationOn = false;
      app.getAppController().getPreferences().putBoolean("vibrationOn", false);
    }

    if (((Image) app.overlayStage
        .getRoot()
        .findActor("actionButton"))
        .getDrawable()
        .equals(checkedDrawable)) {
      app.getAppController().getPreferences().putBoolean("actionButton", true);
    } else {
      app.getAppController().getPreferences().putBoolean("actionButton", false);
    }

    if (((Image) app.overlayStage
        .getRoot()
        .findActor("alwaysMyShirt"))
        .getDrawable()
        .equals(checkedDrawable)) {
      app.getAppController().getPreferences().putBoolean("Always my shirt", true);
    } else {
      app.getAppController().getPreferences().putBoolean("Always my shirt", false);
    }

    if (((Image) app.overlayStage
        .getRoot()
        .findActor("highlightCombo"))
        .getDrawable()
        .equals(checkedDrawable)) {
      app.getAppController().getPreferences().putBoolean("highlightCombo", true);
    } else {
      app.getAppController().getPreferences().putBoolean("highlightCombo", false);
    }

    // The check is negated here, so an unchecked box stores true; this matches the inversion made
    // in addToggles.
    if (!((Image) app.overlayStage.getRoot()
          .findActor("isColorsOn"))
          .getDrawable()
          .equals(checkedDrawable))
    {
      app.getAppController().getPreferences().putBoolean("isColorsOn", true);
    } else
    {
      app.getAppController().getPreferences().putBoolean("isColorsOn", false);
    }

    if (((Image) app.overlayStage
          .getRoot()
          .findActor("showSmiles"))
          .getDrawable()
          .equals(checkedDrawable))
    {
      app.getAppController().getPreferences().putBoolean("Show smiles", true);
    }
    else
    {
      app.getAppController().getPreferences().putBoolean("Show smiles", false);
    }

    if (((Image) app.overlayStage
          .getRoot()
          .findActor("animateRewards"))
          .getDrawable()
          .equals(checkedDrawable))
    {
      app.getAppController().getPreferences().putBoolean("Animate rewards", true);
    }
    else
    {
      app.getAppController().getPreferences().putBoolean("Animate rewards", false);
    }

    // The put calls only stage the values; flush writes them to storage in one step.
    app.getAppController().getPreferences().flush();
  }

  /**
   * Called when Enter is pressed; it trims the typed name and asks the server to rename the user.
   */
  public void submitName() {
    // An empty field is left unchanged, and nothing is sent.
    if (!nameField.getText().equals("")) {
      String trimmed = app.trimSpaces(nameField.getText());
      // The field shows the trimmed text, and the cursor is moved to its end, because the text may
      // have become shorter.
      nameField.setText(trimmed);
      nameField.textField.setCursorPosition(trimmed.length());

      // A request is sent only with a connection and when the trimmed name is non-empty and
      // differs from the current userName. A name made only of spaces, or the unchanged name,
      // sends nothing.
      if (app.getConnection() != null && !trimmed.equals("") && !trimmed.equals(app
          .getConnection()
          .userName)) {
        JSONObject dataObj = new JSONObject();
        // If put fails, the error is printed and update_name is still sent, with a possibly empty
        // object.
        try {
          dataObj.put("value", trimmed);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        app.getConnection().send("update_name", dataObj);
      }
    }
  }

  /**
   * Rebuilds the player cards at the end of the table from app.usersJson, after clearing the
   * needsUsersRefresh flag.
   */
  public void refreshEntries() {
    app.needsUsersRefresh = false;
    Array<Actor> actors = contentTable.getChildren();
    // Removal goes from the last index to the first, so removing an actor does not shift the
    // indices still to be visited. Only actors whose class is exactly PlayerCard are removed.
    for (int i = actors.size - 1; i >= 0; i--) {
      if (actors.get(i).getClass().equals(PlayerCard.class)) {
        actors.get(i).remove();
      }
    }

    if (app.usersJson != null) {
      Iterator<String> iter = app.usersJson.keys();
      while (iter.hasNext()) {
        String key = iter.next();
        // Each key in usersJson gets one card, built at the table's width and the bar height. The
        // card's actor name is the entry's rid.
        PlayerCard alUserLayout = new PlayerCard(key,
            app.usersJson.optJSONObject(key),
            contentTable.getWidth(), app.getAppController().getBarHeight());
        alUserLayout.setName(app.usersJson.optJSONObject(key).optString("rid"));

        // Hide the divider on the last entry
        if (!iter.hasNext()) {
          alUserLayout.divider.setVisible(false);
        }

        // The card whose key equals the connection's authToken is shown as selected. This assumes
        // a connection exists.
        if (key.equals(app.getConnection().authToken)) {
          alUserLayout.setChoiceSelected(true);
        }

        contentTable.add(alUserLayout);
        contentTable.row();
      }
    }
  }

  @Override
  public void render(float delta) {
    // The screen is cleared to fully transparent black before the stage draws.
    Gdx.gl.glClearColor(0, 0, 0, 0);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

    // The stage uses the delta from Gdx.graphics, not the delta argument. With continuous
    // rendering off, frames run only when rendering is requested.
    app.overlayStage.act(Gdx.graphics.getDeltaTime());
    app.overlayStage.draw();
  }

  @Override
  public void resize(int width, int height) {

    // The true argument recenters the camera, so stage coordinates start at the bottom-left corner
    // for the new size.
    app.overlayStage.getViewport().update(width, height, true);

    app.getAppController().getBottomBar()
        .resize(width, app.getAppController().getBottomBar().getHeight());
    // The top panel is relaid out with twice the bottom bar height.
    app.getAppController().getTopPanel()
        .relayout(width, app.getAppController().getBottomBar().getHeight() * 2, height);

    layoutContent(width, height);

    // This keeps the logo pinned to the top-right corner at its current size.
    logoImage.setPosition(
        width - logoImage.getWidth(),
        height - logoImage.getHeight());
  }

  @Override
  public void pause() {}

  @Override
  public void resume() {

    // The shared background actors are taken out and added again, so they are on this stage
    // exactly once. Z indexes 0 and 1 keep them behind everything else.
    app.getAppController().getBackground().remove();
    app.overlayStage.addActor(app.getAppController().getBackground());
    app.getAppController().getBackground().setZIndex(0);

    app.getAppController().getBackgroundOverlay().remove();
    app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
    app.getAppController().getBackgroundOverlay().setZIndex(1);
  }

  @Override
  public void show() {
    // The screen registers itself before anything is built.
    app.enterScreen = this;
    app.pushScreen(this);

    // Frames are drawn only on request; the avatar picker turns continuous rendering back on.
    Gdx.graphics.setContinuousRendering(false);
    Gdx.graphics.requestRendering();

    // Each show makes a new stage, and hide disposes it.
    app.overlayStage =
        new Stage(new ScreenViewport()) {
          @Override
          public boolean keyDown(int keycode) {

            // Back or Escape calls exitApp and then goBack with this screen. Enter submits the
            // name.
            if (keycode == Input.Keys.BACK
                || keycode == Input.Keys.ESCAPE) {
              app.exitApp();
              app.goBack(SettingsScreen.this);
            } else if (keycode == Input.Keys.ENTER) {
              submitName();
            }

            // The key event still goes to the stage, so a focused actor such as the text field
            // receives it too.
            return super.keyDown(keycode);
          }
        };
    Gdx.input.setInputProcessor(app.overlayStage);
    // Catching Back stops Android from handling the key itself, so the stage's keyDown decides
    // what happens.
    Gdx.input.setCatchKey(Input.Keys.BACK, true);

    // Actors are drawn in the order they are added, so the background goes first and the logo and
    // layout listener end up on top.
    app.overlayStage.addActor(app.getAppController().getBackground());
    app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());

    app.getAppController().getBottomBar()
        .selectTab(PokerBottomBar.Tab.MENU);
    app.overlayStage.addActor(app.getAppController().getBottomBar());
    app.getAppController().getTopPanel().showActiveSubscription();
    app.overlayStage.addActor(app.getAppController().getTopPanel());
    app.getAppController().getTopPanel().showSettings();

    contentTable = new Table();
    scrollPane = new ScrollPane(contentTable);
    scrollPane.setSmoothScrolling(true);
    // Only horizontal scrolling is disabled; the content scrolls vertically.
    scrollPane.setScrollingDisabled(true, false);
    scrollPane.setBounds(
        0,
        app.getAppController().getBottomBarY(),
        app.getAppController().getScreenWidth(),
        app.getAppController().getScreenHeight() - app.getAppController().getTopPanelY());

    contentTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
    contentTable.top();
    app.overlayStage.addActor(scrollPane);

    // Table order is name field, avatar button, toggles, account rows, then any player cards that
    // refreshEntries adds.
    nameField =
        new NameInputField(
            app.getConnection().userName,
            0f,
            app.getAppController().getTopPanel().getY(),
            app.overlayStage,
            false,
            true);
    nameField.setText(app.getConnection().userName);
    nameField.dismissKeyboard();
    contentTable.add(nameField)
        .padBottom(app.getAppController().getScreenHeight() * 0.01f)
        .padTop(app.getAppController().getScreenHeight() * 0.01f);
    contentTable.row();

    avatarButton =
        new IconTextButton(
            app.getAppController().getScreenWidth() * 0.8f,
            app.getAppController().getScreenHeight() * 0.08f,
            app.getAppController().getUiAtlas().findRegion("icon_photo"),
            app.getLocalizer().translate("Load avatar"));

    avatarButton.addListener(
        new ClickListener() {
          @Override
          public void clicked(InputEvent event, float x, float y) {

            // Continuous rendering and backgroundWait are set before the picker opens.
            Gdx.graphics.setContinuousRendering(true);
            app.backgroundWait = true;
            app.getDialogs().pickAvatar(null, true, app.getNetworkClient().servers.getPageSize());
          }
        });

    contentTable.add(avatarButton)
        .padBottom(app.getAppController().getScreenHeight() * 0.01f);
    contentTable.row();

    // Both methods add rows to contentTable, so they must run after the table exists.
    addToggles();
    addAccountInfo();

    // This asks the app to load user data by stored tokens; refreshEntries later builds cards from
    // app.usersJson.
    app.loadUsersByTokens();

    // The atlas region is looked up by the current language string.
    logoImage = new Image(app.getAppController().getUiAtlas().findRegion(app.getLocalizer().getLanguage()));
    float logoHeight = app.getAppController().getTopPanel().titleLabel.getHeight();
    // The logo is scaled to the title label's height while keeping its aspect ratio. For a 200×100
    // region and a height of 50, it becomes 100×50, placed at screen width − 100.
    logoImage.setBounds(
        app.getAppController().getScreenWidth() - 
            logoImage.getWidth() * logoHeight / logoImage.getHeight(),
        app.getAppController().getScreenHeight() - logoHeight,
        logoImage.getWidth() * logoHeight / logoImage.getHeight(),
        logoHeight);
    logoImage.addListener(
        new ClickListener() {
          @Override
          public void clicked(InputEvent event, float x, float y) {
            app.getDialogs().onLogoClick();
          }
        });
    app.overlayStage.addActor(logoImage);

    // Added last, so it sits above every other actor on this stage.
    app.overlayStage.addActor(app.layoutListener);
  }

  @Override
  public void hide() {
    // Clearing removes the shared background, bar and panel from this stage before it is disposed;
    // show() adds them again to the next stage.
    app.overlayStage.clear();
    app.overlayStage.dispose();
  }

  /**
   * Nothing to release here; hide() already disposes the stage.
   */
  @Override
  public void dispose() {}
}

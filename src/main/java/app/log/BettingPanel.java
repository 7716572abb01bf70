/*
 * Builds and runs the betting bar of a card table: overlapping toggle buttons, a change button for
 * exchanging cards, a dimming overlay, and a pop-up raise slider with preset amounts. Table code
 * passes in state through updateButtons, showRaisePanel, setBetMode and the public currentBet
 * field. Button handlers either send a command through the game connection at once or only mark a
 * choice, which updateButtons sends later. After a send the overlay shows until the next
 * updateButtons call hides it. resize recomputes the bounds from screen size and orientation.
 */
package app.log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import lombok.SneakyThrows;

import app.ui2.ScaledLabel;
import app.model.ShirtConfig;
import app.table.TableScreen;
import com.pelmelin.MainGame;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The group's own bounds are the bar: buttonWidth is its long side and buttonHeight its short
 * side, swapped into a vertical strip in landscape. The six CheckButtons share the same place, and
 * updateButtons decides which are visible at a time.
 */
public class BettingPanel extends Group {

    MainGame game;
    /**
     * Rebuilt from scratch by each showRaisePanel call; it is never a child of this panel but is
     * added to game.topStage when slid in, and removed on close.
     */
    public Group raisePanel;
    float buttonWidth;
    float buttonHeight;
    /**
     * Read by updateButtons to show the call button when above zero and the check button
     * otherwise.
     */
    public long currentBet = 0;

    /**
     * Loaded from the actionButton preference; picks the screen edge for the landscape bar and the
     * raise popup, and the expanded state resize gives the buttons.
     */
    boolean actionButtonMode = false;

    Image background;

    /**
     * Holds min and max raise amounts and an optional b object of named preset amounts; only
     * showRaisePanel sets it, so the raise button handler depends on that having run first.
     */
    JSONObject betRange;
    ScaledLabel amountLabel;
    /**
     * Amount the slider sends on release; reset to min each time the handle is touched.
     */
    long selectedAmount;
    Image raiseBar;
    Image raiseHandle;
    Group raiseArea;

    /**
     * True only after updateButtons receives options 2; then check and call send at once instead
     * of toggling a preselection.
     */
    boolean facingBet = false;

    public CheckButton foldButton;
    public CheckButton checkFoldButton;
    public CheckButton checkButton;
    public CheckButton callButton;
    public CheckButton callAnyButton;
    public CheckButton raiseButton;
    Group changeButtonGroup;
    Image changeIcon;
    ScaledLabel changeLabel;
    /**
     * Half-transparent cover shown once an action is sent and hidden again by updateButtons;
     * triggerCheck also refuses to act while it is visible.
     */
    Image overlay;

    public BettingPanel(ShirtConfig config) {
        game = (MainGame) Gdx.app.getApplicationListener();
        actionButtonMode = game.getAppController().getPreferences().getBoolean("actionButton", false);
        buttonWidth = game.getAppController().getPortraitWidth();
        // Example: a portrait width of 720 gives a 720 by 64.8 bar in portrait.
        buttonHeight = game.getAppController().getPortraitWidth() * 0.09f;
        // In landscape, width and height are swapped so the bar runs vertically, at the left edge
        // in action button mode or flush to the right edge otherwise; for a 1280 wide screen and
        // 720 portrait width the right strip starts at x 1215.2.
        if (game.getDialogs().isLandscape()) {
            if (actionButtonMode) {
                setBounds(0, 0, buttonHeight, buttonWidth);
            } else {
                setBounds(game.getAppController().getScreenWidth() - buttonHeight, 0, buttonHeight, buttonWidth);
            }
        } else {
            setBounds(0, 0, buttonWidth, buttonHeight);
        }
        background = new Image(new Texture("data/general_textures/white.png"));
        background.setBounds(0,0,getWidth(), getHeight());
        addActor(background);

        // The third argument pairs the buttons: fold and check/fold share 0, check and call 1,
        // call any and raise 2, and each of the two sets updateButtons shows holds exactly one
        // button of each value.
        foldButton = new CheckButton(buttonWidth, buttonHeight, 0, "btn_game_fold", "Fold", "", false);
        checkFoldButton = new CheckButton(buttonWidth, buttonHeight, 0, "btn_game_checkfold", "Check", "Fold", true);
        checkButton = new CheckButton(buttonWidth, buttonHeight, 1, "btn_game_check", "Check", "", false);
        callButton = new CheckButton(buttonWidth, buttonHeight, 1, "btn_game_call", "Call", "", true);
        callAnyButton = new CheckButton(buttonWidth, buttonHeight, 2, "btn_game_call", "Call Any", "", false);
        raiseButton = new CheckButton(buttonWidth, buttonHeight, 2, "btn_game_raise", "Raise", "", true);

        changeButtonGroup = new Group();
        // The change group covers the same area as the background, so it takes the whole bar when
        // shown.
        changeButtonGroup.setBounds(background.getX(), background.getY(), background.getWidth(), background.getHeight());

        changeIcon = new Image(game.getAppController().getUiAtlas().findRegion("btn_game_change"));
        // Icon height is half the group height and its width keeps the texture's aspect ratio; its
        // right edge sits on the centre line and its bottom at a quarter height, which centres it
        // vertically. For a 720 by 64.8 group and a 2:1 icon that is 64.8 by 32.4 at x 295.2, y
        // 16.2.
        changeIcon.setBounds(changeButtonGroup.getWidth() * 0.5f - changeButtonGroup.getHeight() * 0.5f * changeIcon.getWidth() / changeIcon.getHeight(), changeButtonGroup.getHeight() * 0.25f, changeButtonGroup.getHeight() * 0.5f * changeIcon.getWidth() / changeIcon.getHeight(), changeButtonGroup.getHeight() * 0.5f);
        changeButtonGroup.addActor(changeIcon);
        // The label fills the right half, left-aligned so it starts next to the icon.
        changeLabel = new ScaledLabel(game.getLocalizer().translate("OK"), game.getAppController().getWhiteLabelAlt(), 0.2f, Touchable.disabled, changeButtonGroup.getWidth() * 0.5f, changeButtonGroup.getHeight(), Align.left, changeButtonGroup.getWidth() * 0.5f, 0);
        changeButtonGroup.addActor(changeLabel);

        // Sends the indices of the selected cards to be exchanged
        changeButtonGroup.addListener(new ClickListener() {
          @Override
          @SneakyThrows
          public void clicked(InputEvent event, float x, float y) {
              if (game.getSoundPlayer().soundEnabled) {
                  game.getSoundPlayer().clickSound.play();
              }
            // Collects into c the keys of the seat's foldedChips entries whose card actor is
            // checked; each key must parse as an integer and each value must be a CardActor, or
            // the parse or cast throws.
            JSONArray c = new JSONArray();
            TableScreen table = game.gameScreen;
            int index = table.findSeatIndex(config.position);
            JSONObject boxes = table.places[index].foldedChips;
            // If the seat has no foldedChips object, nothing is sent and the overlay stays hidden.
            if (boxes != null) {
              JSONArray keys = boxes.names();
              for (int i = 0; i < keys.length(); i++) {
                CardActor box = (CardActor) boxes.opt(keys.optString(i));
                if (box.isChecked()) c.put(Integer.parseInt(keys.optString(i)));
              }
              JSONObject data = new JSONObject();
              data.put("c", c);
              game.getConnection().send("change", data);
              overlay.setVisible(true);
            }
          }
        });

        // Capture listeners run before the button's own listeners, and acting in touchDown fires
        // on press rather than on release; returning true keeps the touch, so later events for
        // that pointer also come here.
        foldButton.addCaptureListener(new InputListener() {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
              if (game.getSoundPlayer().soundEnabled) {
                  game.getSoundPlayer().clickSound.play();
              }
            // Fold always sends at once; it has no preselection mode.
            game.getConnection().sendCommand("f");
              overlay.setVisible(true);
            return true;
          }
        });

        // Check/fold only toggles a preselection: the other three preselectable buttons are
        // cleared first so at most one stays checked, and updateButtons sends the checked one when
        // options 2 arrives.
        checkFoldButton.addCaptureListener(new InputListener() {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
              if (game.getSoundPlayer().soundEnabled) {
                  game.getSoundPlayer().clickSound.play();
              }
            checkButton.setChecked(false);
            callButton.setChecked(false);
            callAnyButton.setChecked(false);
            checkFoldButton.setChecked(!checkFoldButton.isChecked());
            return true;
          }
        });

        checkButton.addCaptureListener(new InputListener() {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
              if (game.getSoundPlayer().soundEnabled) {
                  game.getSoundPlayer().clickSound.play();
              }
            // With a decision due the tap sends at once; otherwise it toggles check as the only
            // preselection, the same logic triggerCheck repeats.
            if (facingBet) {
              game.getConnection().sendCommand("ch");
                overlay.setVisible(true);
            } else {
              callButton.setChecked(false);
              callAnyButton.setChecked(false);
              checkFoldButton.setChecked(false);
              checkButton.setChecked(!checkButton.isChecked());
            }
            return true;
          }
        });

        callButton.addCaptureListener(new InputListener() {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
              if (game.getSoundPlayer().soundEnabled) {
                  game.getSoundPlayer().clickSound.play();
              }
            // Same split as the check button: an immediate send when facingBet is set, otherwise
            // an exclusive preselection.
            if (facingBet) {
              game.getConnection().sendCommand("ca");
                overlay.setVisible(true);
            } else {
              checkButton.setChecked(false);
              callAnyButton.setChecked(false);
              checkFoldButton.setChecked(false);
              callButton.setChecked(!callButton.isChecked());
            }
            return true;
          }
        });

        // Call any never sends directly, because updateButtons shows it only in the branch that
        // leaves facingBet false.
        callAnyButton.addCaptureListener(new InputListener() {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
              if (game.getSoundPlayer().soundEnabled) {
                  game.getSoundPlayer().clickSound.play();
              }
            checkButton.setChecked(false);
            callButton.setChecked(false);
            checkFoldButton.setChecked(false);
            callAnyButton.setChecked(!callAnyButton.isChecked());
            return true;
          }
        });

        raiseButton.addCaptureListener(new InputListener() {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
              if (game.getSoundPlayer().soundEnabled) {
                  game.getSoundPlayer().clickSound.play();
              }
            // When min equals max there is nothing to choose, so the raise goes out with no
            // amount; for min 200 and max 200 the command is sent directly. Otherwise the slider
            // popup opens.
            if (betRange.optLong("min") == betRange.optLong("max")) {
              game.getConnection().sendCommand("r");
                overlay.setVisible(true);
            } else {
              slideRaisePanel();
            }
            return true;
          }
        });

        // All buttons start hidden until updateButtons picks a set.
        foldButton.setVisible(false);
        checkFoldButton.setVisible(false);
        checkButton.setVisible(false);
        callButton.setVisible(false);
        callAnyButton.setVisible(false);
        raiseButton.setVisible(false);
        changeButtonGroup.setVisible(false);

        this.addActor(foldButton);
        this.addActor(checkFoldButton);
        this.addActor(checkButton);
        this.addActor(callButton);
        this.addActor(callAnyButton);
        this.addActor(raiseButton);
      this.addActor(changeButtonGroup);

      // Neither the panel nor its buttons take touches until the table screen enables it for the
      // player's turn.
      setTouchable(Touchable.disabled);
        // Created after the buttons and added last, so it is drawn above them and hit before them
        // while visible. The listeners above only read it when they run, after construction, so it
        // is set by then.
        overlay = new Image(new Texture("data/general_textures/white.png"));
        overlay.setBounds(0,0,getWidth(), getHeight());
        overlay.addAction(Actions.alpha(0.5f));
        overlay.setVisible(false);
        this.addActor(overlay);
    }

    /**
     * Rebuilds the raise popup from a fresh betRange. If the previous popup was attached, it is
     * re-slid in so that an open popup reflects the new range. An attached old group is removed first.
     */
    public void showRaisePanel(JSONObject betRange) {
        boolean panelOpen = false;
        // Records whether the old popup was on the stage so the new one can be reopened below.
        if (raisePanel != null && raisePanel.hasParent()) panelOpen = true;
        if (panelOpen) raisePanel.remove();
        this.betRange = betRange;
        raisePanel = new Group();
        // The popup is 0.6 of buttonWidth wide and buttonWidth tall; for 720 that is 432 by 720.
        // The centred position here is replaced by slideRaisePanel and layoutRaisePanel.
        raisePanel.setSize(0.6f * buttonWidth, buttonWidth);
        raisePanel.setPosition((game.getAppController().getScreenWidth() - raisePanel.getWidth()) * 0.5f, (game.getAppController().getScreenHeight() - raisePanel.getHeight()) * 0.5f);

        raiseArea = new Group();
        // Twice the screen size and centred on the popup's centre, so it covers the whole screen
        // wherever the popup sits; added first, it lies behind every other child.
        raiseArea.setBounds(raisePanel.getWidth() * 0.5f - game.getAppController().getScreenWidth(), raisePanel.getHeight() * 0.5f - game.getAppController().getScreenHeight(), game.getAppController().getScreenWidth() * 2f, game.getAppController().getScreenHeight() * 2f);
        raisePanel.addActor(raiseArea);

        final Image frame = new Image(game.getAppController().getUiAtlas().createPatch("panel9slice"));
        // The frame reaches 54 units past the popup on each side; for 432 by 720 it spans -54 to
        // 486 across and -54 to 774 up.
        frame.setBounds(-54, -54, raisePanel.getWidth() + 108, raisePanel.getHeight() + 108);
        raisePanel.addActor(frame);

        // A touch outside the frame closes the panel
        raiseArea.addCaptureListener(new InputListener() {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            if (x < frame.getX() || x > frame.getRight() || y < frame.getY() || y > frame.getTop()) {
              raisePanel.remove();
              raiseHandle.setPosition(raiseBar.getX(), raiseBar.getY());
            }
            return true;
          }
        });

        final Image leftLine = new Image(game.getAppController().getUiAtlas().findRegion("raiser_bg"));
        final Image rightLine = new Image(game.getAppController().getUiAtlas().findRegion("raiser_bg"));
        leftLine.addAction(Actions.alpha(0.5f));
        rightLine.addAction(Actions.alpha(0.5f));
        // Divider lines at 30% and 70% of the width split the preset columns from the central
        // slider, reaching 22 past the top and bottom.
        leftLine.setBounds(raisePanel.getWidth() * 0.3f, -22f, 2, raisePanel.getHeight() + 44f);
        rightLine.setBounds(raisePanel.getWidth() * 0.7f, -22f, 2, raisePanel.getHeight() + 44f);
        raisePanel.addActor(leftLine);
        raisePanel.addActor(rightLine);

        raiseBar = new Image(game.getAppController().getUiAtlas().findRegion("raiser_bar"));
        // The bar takes the middle fifth of the width and 0.9 of the height, leaving the top tenth
        // for amountLabel; for 432 by 720 it is 86.4 by 648 at x 172.8.
        raiseBar.setBounds(raisePanel.getWidth() * 0.4f, 0f, raisePanel.getWidth() * 0.2f, raisePanel.getHeight() * 0.9f);
        raisePanel.addActor(raiseBar);

        raiseHandle = new Image(game.getAppController().getUiAtlas().findRegion("raiser_handle"));
        // A square handle as wide as the bar, starting at the bar's bottom, the min end of the
        // scale.
        raiseHandle.setBounds(raiseBar.getX(), raiseBar.getY(), raiseBar.getWidth(), raiseBar.getWidth());
        raisePanel.addActor(raiseHandle);

        raiseHandle.addCaptureListener(new InputListener() {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
              if (game.getSoundPlayer().soundEnabled) {
                  game.getSoundPlayer().clickSound.play();
              }
            // A tap without dragging therefore raises by min.
            selectedAmount = BettingPanel.this.betRange.optLong("min");
            amountLabel.setText(game.formatCoins(selectedAmount));
            return true;
          }

          @Override
          public void touchDragged(InputEvent event, float x, float y, int pointer) {
              // Gdx.input.getY counts down from the top, so screenHeight minus it is the pointer
              // height from the bottom; since the popup sits at y 0, that height is used directly
              // as the handle's local y. The handle follows only while the height is between 0 and
              // bar height minus handle height, which keeps it on the bar.
              if (game.getAppController().getScreenHeight() - Gdx.input.getY() >= 0 && game.getAppController().getScreenHeight() - Gdx.input.getY() <= raiseBar.getHeight() - raiseHandle.getHeight()) {
                raiseHandle.setPosition(raiseHandle.getX(), game.getAppController().getScreenHeight() - Gdx.input.getY());
                // yToAmount takes the raw input y and flips it itself.
                long amount = yToAmount(Gdx.input.getY());
                amountLabel.setText(game.formatCoins(amount));
                selectedAmount = amount;
            } else {
                raiseHandle.setPosition(raiseHandle.getX(), raiseHandle.getY());
                // Outside that range the handle stays where it was, and the amount snaps to min
                // below the bar or to max above it.
                if (game.getAppController().getScreenHeight() - Gdx.input.getY() < 0) {
                  amountLabel.setText(game.formatCoins(BettingPanel.this.betRange.optLong("min")));
                  selectedAmount = BettingPanel.this.betRange.optLong("min");
                } else {
                  amountLabel.setText(game.formatCoins(BettingPanel.this.betRange.optLong("max")));
                  selectedAmount = BettingPanel.this.betRange.optLong("max");
                }
              }
          }

          @Override
          @SneakyThrows
          public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            // Release sends whatever selectedAmount holds, closes the popup and puts the handle
            // back at the bottom for the next opening.
            JSONObject data = new JSONObject();
            data.put("c", selectedAmount);
            game.getConnection().send("r", data);
            raisePanel.remove();
            raiseHandle.setPosition(raiseBar.getX(), raiseBar.getY());
          }
        });

        // The amount label sits on top of the bar, one tenth of the popup tall, and starts at min.
        amountLabel = new ScaledLabel(game.formatCoins(betRange.optLong("min")), game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, raiseBar.getWidth(), raisePanel.getHeight() * 0.1f, Align.center, raiseBar.getX(), raiseBar.getTop());
        raisePanel.addActor(amountLabel);

        if (betRange.optJSONObject("b") != null) {
          final JSONArray keys = betRange.optJSONObject("b").names();
          // One row per preset bet plus the cancel row
          int entries = keys.length() + 1;
          for (int i=0; i<entries - 1; i++) {
            Group item = new Group();
            // Preset rows stack above the cancel row, each 1/entries of the popup height; with
            // three presets and height 720, rows are 180 tall at y 180, 360 and 540 and cancel is
            // at y 0. The left column runs from -22 to 0.3 of the width, up to the left divider.
            item.setBounds(-22, raisePanel.getHeight()/entries * (i + 1), raisePanel.getWidth() * 0.3f + 22f, raisePanel.getHeight()/entries);
            // Preset name in the upper half of the row, its formatted amount in the lower half.
            item.addActor(new ScaledLabel(keys.optString(i), game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, item.getWidth(), item.getHeight() * 0.5f, Align.bottom, 0, item.getHeight() * 0.5f));
            item.addActor(new ScaledLabel(game.formatCoins(betRange.optJSONObject("b").optLong(keys.optString(i))), game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, item.getWidth(), item.getHeight()*0.5f, Align.top, 0, 0));
            final Image bgL = new Image(game.getAppController().getUiAtlas().findRegion("raiser_bg_l"));
            // A 2-unit line along the row's bottom edge separates it from the row below.
            bgL.setBounds(0, 0, item.getWidth(), 2f);
            item.addActor(bgL);
            // Copied into a final local so the anonymous listener can capture the loop index.
            final int tmpI = i;
            item.addListener(new ClickListener() {
              @Override
              @SneakyThrows
              public void clicked(InputEvent event, float x, float y) {
                  if (game.getSoundPlayer().soundEnabled) {
                      game.getSoundPlayer().clickSound.play();
                  }
                JSONObject data = new JSONObject();
                // The amount is read from the current betRange at click time, using keys captured
                // from the range the rows were built from.
                data.put("c", BettingPanel.this.betRange.optJSONObject("b").optLong(keys.optString(tmpI)));
                game.getConnection().send("r", data);
                raisePanel.remove();
              }
            });
            raisePanel.addActor(item);

            // Mirror row in the right column, from 0.7 of the width to 22 past the right edge,
            // sending the same amount; which column stays on screen depends on where the popup is
            // placed.
            item = new Group();
            item.setBounds(raisePanel.getWidth() * 0.7f, raisePanel.getHeight()/entries * (i + 1), raisePanel.getWidth() * 0.3f + 22f, raisePanel.getHeight()/entries);
            item.addActor(new ScaledLabel(keys.optString(i), game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, item.getWidth(), item.getHeight() * 0.5f, Align.bottom, 0, item.getHeight() * 0.5f));
            item.addActor(new ScaledLabel(game.formatCoins(betRange.optJSONObject("b").optLong(keys.optString(i))), game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, item.getWidth(), item.getHeight()*0.5f, Align.top, 0, 0));
            final Image bgR = new Image(game.getAppController().getUiAtlas().findRegion("raiser_bg_r"));
            bgR.setBounds(0, 0, item.getWidth(), 2f);
            item.addActor(bgR);
            item.addListener(new ClickListener() {
              @Override
              @SneakyThrows
              public void clicked(InputEvent event, float x, float y) {
                  if (game.getSoundPlayer().soundEnabled) {
                      game.getSoundPlayer().clickSound.play();
                  }
                JSONObject data = new JSONObject();
                data.put("c", BettingPanel.this.betRange.optJSONObject("b").optLong(keys.optString(tmpI)));
                game.getConnection().send("r", data);
                raisePanel.remove();
              }
            });
            raisePanel.addActor(item);
          }
          // Cancel rows in both columns close the popup without sending anything.
          Group item = new Group();
          item.setBounds(-22, 0, raisePanel.getWidth() * 0.3f + 22f, raisePanel.getHeight()/entries);
          item.addActor(new ScaledLabel(game.getLocalizer().translate("Cancel"), game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, item.getWidth(), item.getHeight(), Align.center, 0, 0));
          item.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
              raisePanel.remove();
            }
          });
          raisePanel.addActor(item);
          item = new Group();
          item.setBounds(raisePanel.getWidth() * 0.7f, 0, raisePanel.getWidth() * 0.3f + 22f, raisePanel.getHeight()/entries);
          item.addActor(new ScaledLabel(game.getLocalizer().translate("Cancel"), game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, item.getWidth(), item.getHeight(), Align.center, 0, 0));
          item.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
              raisePanel.remove();
            }
          });
          raisePanel.addActor(item);
        }
        // An open popup is slid in again so it shows the new range at once.
        if (panelOpen) slideRaisePanel();
        // Raise is made active again, since updateButtons deactivates it in its non-bet branches.
        raiseButton.setActive(true);
    }

    public void triggerCheck() {
        // Acts only when check is shown and nothing has been sent since the last updateButtons,
        // then takes the same branch as the check button's touch handler.
        if (checkButton.isVisible() && !overlay.isVisible()) {
            if (facingBet) {
                game.getConnection().sendCommand("ch");
                overlay.setVisible(true);
            } else {
                callButton.setChecked(false);
                callAnyButton.setChecked(false);
                checkFoldButton.setChecked(false);
                checkButton.setChecked(!checkButton.isChecked());
            }
        }
    }

    // Maps the handle position to an amount on a logarithmic scale between min and max, rounded down to hundreds
    long yToAmount(float y) {
    // The exponent is interpolated linearly. With min 100, max 10000 and a travel of 561.6,
    // exponents run from 2 to 4: a pointer height of 280.8 gives 10^3, so 1000, and a height of
    // 140.4 gives 10^2.5, about 316.2, which floors to 300. A missing min or max counts as 1,
    // whose log is 0.
    float start = (float) Math.log10(betRange.optLong("min", 1));
    float end = (float) Math.log10(betRange.optLong("max", 1));
    return (long) (Math.pow(10, start + (game.getAppController().getScreenHeight() - y) * (end-start)/(raiseBar.getHeight() - raiseHandle.getHeight())) / 100.0) * 100L;
  }

    public void setBetMode(boolean betMode) {
        if (betMode) {
            // Only the icon and caption change between the bet and raise forms; the handler and
            // betRange stay as they are.
            raiseButton.setIconAndText(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_game_bet")), "Bet");
        } else {
            raiseButton.setIconAndText(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_game_raise")), "Raise");
        }
    }

    public void resize(float screenWidth, float screenHeight) {
        // buttonWidth becomes the shorter screen side and buttonHeight 9% of the longer one; for
        // 1280 by 720 that is 720 and 115.2.
        if (screenWidth > screenHeight) {
            buttonWidth = screenHeight;
            buttonHeight = 0.09f * screenWidth;
        } else {
            buttonWidth = screenWidth;
            buttonHeight = 0.09f * screenHeight;
        }
        // Same edge rules as the constructor, but the right-edge x uses the passed screen width.
        if (game.getDialogs().isLandscape()) {
            if (actionButtonMode) {
                setBounds(0, 0, buttonHeight, buttonWidth);
            } else {
                setBounds(screenWidth - buttonHeight, 0, buttonHeight, buttonWidth);
            }
        } else {
            setBounds(0, 0, buttonWidth, buttonHeight);
        }
        // The popup keeps its size; only its full-screen touch area and position are updated.
        layoutRaisePanel(screenWidth, screenHeight);
        // Background and overlay are sized after setBounds because they copy this panel's new
        // size.
        background.setBounds(0,0,getWidth(), getHeight());
        overlay.setBounds(0, 0, getWidth(), getHeight());
        foldButton.resize(buttonWidth, buttonHeight);
        checkFoldButton.resize(buttonWidth, buttonHeight);
        checkButton.resize(buttonWidth, buttonHeight);
        callButton.resize(buttonWidth, buttonHeight);
        callAnyButton.resize(buttonWidth, buttonHeight);
        raiseButton.resize(buttonWidth, buttonHeight);
        // The expanded state is reapplied from actionButtonMode on each resize.
        foldButton.setExpanded(actionButtonMode);
        checkFoldButton.setExpanded(actionButtonMode);
        checkButton.setExpanded(actionButtonMode);
        callButton.setExpanded(actionButtonMode);
        callAnyButton.setExpanded(actionButtonMode);
        raiseButton.setExpanded(actionButtonMode);
        // The change group copies the background bounds, so it must come after the background
        // update above. In landscape the icon is centred across in the upper half with a
        // top-aligned label below; in portrait the icon ends at the centre line and the label
        // fills the right half.
        if (game.getDialogs().isLandscape()) {
          changeButtonGroup.setBounds(background.getX(), background.getY(), background.getWidth(), background.getHeight());
          changeIcon.setPosition((changeButtonGroup.getWidth() - changeIcon.getWidth()) * 0.5f, changeButtonGroup.getHeight() * 0.5f);
          changeLabel.setAlignment(Align.top);
          changeLabel.setBounds(0, 0, changeButtonGroup.getWidth(), changeButtonGroup.getHeight() * 0.5f);
      } else {
          changeButtonGroup.setBounds(background.getX(), background.getY(), background.getWidth(), background.getHeight());
          changeIcon.setPosition(changeButtonGroup.getWidth() * 0.5f - changeIcon.getWidth(), changeButtonGroup.getHeight() * 0.25f);
          changeLabel.setAlignment(Align.left);
          changeLabel.setBounds(changeButtonGroup.getWidth() * 0.5f, 0, changeButtonGroup.getWidth() * 0.5f, changeButtonGroup.getHeight());
      }
    }

    void layoutRaisePanel(float screenWidth, float screenHeight) {
      // Does nothing until showRaisePanel has built a popup.
      if (raisePanel != null) {
        raiseArea.setBounds(raisePanel.getWidth() * 0.5f - screenWidth, raisePanel.getHeight() * 0.5f - screenHeight, screenWidth * 2f, screenHeight * 2f);
        if (actionButtonMode) {
          // In action button mode the popup's left 30% lies past the left edge, hiding the left
          // preset column; otherwise its right 30% lies past the right edge. With width 432 and
          // screen width 1280 the popup starts at 977.6 and its right column begins exactly at
          // 1280.
          raisePanel.setPosition(raisePanel.getWidth() * -0.3f, 0f);
        } else {
          raisePanel.setPosition(screenWidth - raisePanel.getWidth() * 0.7f, 0f);
        }
      }
    }

    public void updateButtons(int options) {
        // Every button is hidden and the overlay and facingBet are cleared first, so each call
        // starts from a blank state.
        foldButton.setVisible(false);
        checkFoldButton.setVisible(false);
        checkButton.setVisible(false);
        callButton.setVisible(false);
        callAnyButton.setVisible(false);
        raiseButton.setVisible(false);
        changeButtonGroup.setVisible(false);

        overlay.setVisible(false);
        facingBet = false;
        // Options of 0 or below, 3 and 7 fall to the final branch and leave all buttons hidden.
        if (options > 0 && options != 7 && options != 3) {
            // buttons a deal made inactive take touches again once there is a choice to make
            foldButton.setActive(true);
            checkButton.setActive(true);
            callButton.setActive(true);
            if (options == 2) {
                facingBet = true;

                // Send the action that was selected in advance
                if (checkFoldButton.isChecked()) {
                    game.getConnection().sendCommand("cf");
                } else if (callAnyButton.isChecked()) {
                    game.getConnection().sendCommand("ca");
                } else {
                    if (checkButton.isChecked()) {
                        game.getConnection().sendCommand("ch");
                    } else if (callButton.isChecked()) {
                        game.getConnection().sendCommand("ca");
                    }
                }

                checkFoldButton.setChecked(false);
                checkButton.setChecked(false);
                callButton.setChecked(false);
                callAnyButton.setChecked(false);

                foldButton.setVisible(true);

                // The middle button of the bet set is call when a bet is open and check otherwise.
                if (currentBet > 0) {
                    callButton.setVisible(true);
                } else {
                    checkButton.setVisible(true);
                }
                raiseButton.setVisible(true);
            } else if (options == 11) {
                raiseButton.setActive(false);
                raiseButton.setSecondaryText("");
                changeButtonGroup.setVisible(true);
                checkButton.setChecked(false);
                callButton.setChecked(false);
                checkFoldButton.setChecked(false);
                callAnyButton.setChecked(false);
            } else {
                // Any other allowed option shows the preselection set: check/fold, check or call,
                // and call any.
                raiseButton.setActive(false);
                raiseButton.setSecondaryText("");
                checkFoldButton.setVisible(true);
                if (currentBet > 0) {
                    // With a bet open only call is shown, so an earlier check mark is dropped
                    // while a call mark stays.
                    checkButton.setChecked(false);
                    callButton.setVisible(true);
                } else {
                    checkButton.setVisible(true);
                }
                callAnyButton.setVisible(true);
            }
        } else {
            // Clears every preselection so nothing is sent automatically on a later update.
            raiseButton.setSecondaryText("");
            checkFoldButton.setChecked(false);
            checkButton.setChecked(false);
            callButton.setChecked(false);
            callAnyButton.setChecked(false);
        }
    }

    public void setActionButtonMode(boolean actionButtonMode) {
      // The value is stored and flushed to preferences at once; slideRaisePanel reads it on the
      // next opening, but panel bounds and button expansion change only when resize runs next.
      this.actionButtonMode = actionButtonMode;
      game.getAppController().getPreferences().putBoolean("actionButton", actionButtonMode);
      game.getAppController().getPreferences().flush();
    }

    void slideRaisePanel() {
      if (raisePanel != null) {
        if (actionButtonMode) {
          // The final position is set first and captured by the last moveTo when the sequence is
          // built; the popup then jumps off screen, becomes visible and slides back in 0.15
          // seconds. Hiding it until after the jump keeps it from being drawn at its final spot
          // first.
          raisePanel.setPosition(raisePanel.getWidth() * -0.3f, 0f);
          raisePanel.setVisible(false);
          // addActor moves the popup from any earlier parent onto the top stage.
          game.topStage.addActor(raisePanel);

          // The start point is the popup's width plus 108 left of the origin, so the frame's
          // 54-unit margin is also off screen.
          raisePanel.addAction(Actions.sequence(Actions.moveTo(-raisePanel.getWidth() - 108f, raisePanel.getY()), Actions.run(new Runnable() {
            @Override
            public void run() {
              raisePanel.setVisible(true);
            }
          }), Actions.moveTo(raisePanel.getX(), raisePanel.getY(), 0.15f)));
        } else {
          raisePanel.setPosition(game.getAppController().getScreenWidth() - raisePanel.getWidth() * 0.7f, 0f);
          raisePanel.setVisible(false);
          game.topStage.addActor(raisePanel);

          // Starting at screenWidth plus 54 puts the frame's left edge, which lies 54 before the
          // popup, just past the right edge of the screen.
          raisePanel.addAction(Actions.sequence(Actions.moveTo(game.getAppController().getScreenWidth() + 54f, raisePanel.getY()), Actions.run(new Runnable() {
            @Override
            public void run() {
              raisePanel.setVisible(true);
            }
          }), Actions.moveTo(raisePanel.getX(), raisePanel.getY(), 0.15f)));
        }
      }
    }

    public float getButtonHeight() {
      return buttonHeight;
    }

    public boolean isActionButtonMode() {
      return actionButtonMode;
    }
}

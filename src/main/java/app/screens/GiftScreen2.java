/*
 * Builds and runs the screen for sending a coin gift to one recipient: a top panel with the
 * recipient's avatar and name, the player's balance, an amount field paired with a logarithmic
 * slider, and a send button. The text field and the slider both write the shared betAmount and
 * move each other, using the same mapping from 1..10000 onto the slider's minX..maxX track.
 * Sending posts a "present" message with a fresh verify code and shows a blocking overlay. The
 * overlay closes when the "present_confirm" handler fires or a 20 second timer runs out.
 * setRecipient must be called before show, because show reads the recipient's avatar and name.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.utils.LabelButton;
import com.pelmelin.utils.RSTCompositeButton;

import java.util.Random;

import app.ui2.ListItem;
import app.ui2.ScaledLabel;
import app.model.UserInfo;
import app.net.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftScreen2 implements Screen 
{
  MainGame game;

  UserInfo recipient;

  ListItem header;
  Image topPanel;
  Image avatar;
  /**
   * Repeating 0.1 s poll that waits for the recipient's avatar to reach the cache; it only exists
   * when the avatar was not cached at show time.
   */
  Timer avatarTimer;
  Image avatarProgress;
  ScaledLabel recipientName;

  Group balanceGroup;
  ScaledLabel coinsLabel;

  Group betGroup;
  TextField betField;

  Group rollerGroup;
  Image betLine;
  Image roller;
  /**
   * Left and right limits for the roller's x position, with the roller's half width already
   * subtracted so its centre sits on the track ends; they are recomputed whenever the bet line
   * width changes.
   */
  float minX, maxX;
  Label scaleLabels[];

  Group giftGroup;
  public Group giftSendArea;
  Label warningLabel;

  /**
   * Vertical space the groups are sized against: 80% of the portrait height (or of the portrait
   * width in landscape) minus the top panel height; it must be set before any create method runs.
   */
  float contentHeight;

  /**
   * Full-screen layer shown while a gift request is pending; its visibility also decides whether
   * Back leaves the screen.
   */
  public Group overlay;
  Image overlayBackground;
  Label sendingLabel;
  Image spinner;
  /**
   * Holds the 20 second give-up task for a pending send; clearing it cancels that task.
   */
  public Timer taskTimer;

  /**
   * Current gift amount, shared by the text field, the roller and the send request; the 20 default
   * places the roller about 32.5% along the track (log10 20 ≈ 1.301, times 0.25).
   */
  public int betAmount = 20;
  
  /**
   * Registered for "present_confirm" in show. An empty data object counts as success and shows the
   * sent message; any other payload skips the message. Either way it hides the overlay, cancels
   * the pending timeout and re-enables the send area.
   */
  MessageHandler presentCallback = new MessageHandler() 
  {
    @Override
    public void handle(String id, JSONObject data) 
    {
      if (data.length() == 0) 
      {
        game.getDialogs().showMessage(game.getLocalizer().translate("Gift was sended"), null, false, false, "");
      }
      
      overlay.setVisible(false);
      taskTimer.clear();
      giftSendArea.setTouchable(Touchable.enabled);
    }
  };
  
  public GiftScreen2()
  {
    game = (MainGame) Gdx.app.getApplicationListener();
  }

  /**
   * Builds the balance box: a caption over the top half and a coins row over the bottom half. In
   * the coins row, the add button sits at the right edge, the coin icon one row height to its
   * left, and the amount label fills the remaining width, right-aligned.
   */
  private Group createBalanceBox()
  {
    Group root = new Group();
    // Both sizes depend on contentHeight, so this must run after show has computed it.
    root.setSize(game.getAppController().getPortraitWidth() * 0.6f, contentHeight * 0.3f);

    ScaledLabel label = new ScaledLabel(
        game.getLocalizer().translate("Your balance"), game.getAppController().getWhiteLabel(), 
        0.35f, Touchable.disabled, root.getWidth(), root.getHeight() * 0.5f, 
        Align.center, 0, root.getHeight() * 0.5f);
    root.addActor(label);

    // A button with an empty style, used only as a container so the row's children share one
    // coordinate space.
    Button coinsBox = new Button(new Button.ButtonStyle());
    coinsBox.setSize(root.getWidth(), root.getHeight() * 0.5f);
    coinsBox.setPosition(0, 0);

    Button addCoinsButton = new Button(new Button.ButtonStyle(
        new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_add")), 
        new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_add_press")), 
        null));
    addCoinsButton.setSize(coinsBox.getHeight() * 0.8f, coinsBox.getHeight() * 0.8f);
    addCoinsButton.setPosition(
        coinsBox.getWidth() - coinsBox.getHeight() * 0.9f, 
        coinsBox.getHeight() * 0.1f);
    addCoinsButton.addListener(new ClickListener()
    {
      @Override
      public void clicked(InputEvent event, float x, float y)
      {
        if(game.getSoundPlayer().soundEnabled)
        {
          game.getSoundPlayer().clickSound.play();
        }
        // Marks the coin shop screen before switching to it; what markDismissed does is left to
        // that screen.
        game.coinsShopScreen.markDismissed();
        game.setScreen(game.coinsShopScreen);
      }
    });
    addCoinsButton.setName("addCoinsButton");
    coinsBox.addActor(addCoinsButton);

    Image coinIcon = new Image(game.getAppController().getGameAtlas().findRegion("coin"));
    coinIcon.setSize(addCoinsButton.getWidth() * 1.25f, addCoinsButton.getHeight() * 1.25f);
    coinIcon.setPosition(
        coinsBox.getWidth() - coinsBox.getHeight() * 1.9f, 
        coinsBox.getHeight() * 0.0f);
    coinsBox.addActor(coinIcon);

    // Kept in a field so setBalanceText can update the number after the box is built.
    coinsLabel = new ScaledLabel(
        game.formatThousands(String.valueOf(game.getConnection().coins)), 
        game.getAppController().getWhiteLabelAlt(), 0.22f, Touchable.disabled, 
        coinsBox.getWidth() - coinsBox.getHeight() * 2f, coinsBox.getHeight() * 0.8f, 
        Align.right, 0, coinsBox.getHeight() * 0.1f);
    coinsBox.addActor(coinsLabel);

    root.addActor(coinsBox);

    return root;
  }

  /**
   * Builds the slider row: a bet line, five scale labels under it and a draggable roller on top.
   * The row height is 18% of the portrait height left after the header and bottom bar, so the
   * header must exist first.
   */
  private Group createRollerGroup()
  {
    Group root = new Group();
    root.setSize(game.getAppController().getScreenWidth(), (game.getAppController().getPortraitHeight() -
        header.getHeight() - game.getAppController().getBottomBar().getHeight()) * 0.18f);

    betLine = new Image(game.getAppController().getUiAtlas().findRegion("bet_line"));
    betLine.setSize(root.getWidth() * 0.9f, root.getHeight() * 0.3f);
    betLine.setPosition(root.getWidth() * 0.05f, root.getHeight() * 0.6f);
    root.addActor(betLine);

    roller = new Image(game.getAppController().getUiAtlas().findRegion("roller_in_square"));
    roller.setSize(betLine.getHeight() * 3f, betLine.getHeight() * 3f);

    // The track is inset from each end of the bet line by a fixed fraction of its width. Half the
    // roller width is then subtracted, so minX and maxX are left-edge positions that centre the
    // roller on the inset ends.
    minX = betLine.getX() + betLine.getWidth() * 0.02310231f - roller.getWidth() / 2f;
    maxX = betLine.getX() + betLine.getWidth() - betLine.getWidth() * 0.02310231f - roller.getWidth() / 2f;

    // The x value here is replaced by setX below; this call only fixes y, centring the roller
    // vertically on the line.
    roller.setPosition(1, betLine.getY() + betLine.getHeight() / 2f - roller.getWidth() / 2f);

    // Logarithmic placement: the fraction along the track is log10(amount)/4, so 1 maps to minX,
    // 100 to the midpoint and 10000 to maxX; the clamp covers values outside that range.
    float pos = (float) (minX + 0.25 * Math.log10(betAmount) * (maxX - minX));
    if(pos < minX)
    {
      pos = minX;
    }
    else if(pos > maxX)
    {
      pos = maxX;
    }

    roller.setX(pos);

    roller.addListener(new InputListener()
    {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
      {
        // Returning true claims the touch, so this listener receives the drag events that follow.
        return true;
      }

      @Override
      public void touchDragged(InputEvent event, float x, float y, int pointer)
      {
        // Uses the raw pointer x rather than the event's local x, then clamps it to the track.
        float newX = Gdx.input.getX() - roller.getWidth() / 2f;

        if(newX < minX) newX = minX;
        else if(newX > maxX) newX = maxX;

        roller.setX(newX);

        // Converts the new position back to an amount and mirrors it into the text field, keeping
        // both controls in step.
        betAmount = (int) amountForPosition(newX);

        betField.setText(String.valueOf(betAmount));
      }

      @Override
      public void touchUp(InputEvent event, float x, float y, int pointer, int button){}
    });
    roller.setName("betRoller");

    // Tapping anywhere on the line jumps the roller to that point, with the same clamp and amount
    // update as dragging.
    betLine.addListener(new InputListener()
    {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
      {
        float newX = Gdx.input.getX() - roller.getWidth() / 2f;

        if(newX < minX) newX = minX;
        else if(newX > maxX) newX = maxX;

        roller.setX(newX);

        betAmount = (int) amountForPosition(newX);

        betField.setText(String.valueOf(betAmount));

        return true;
      }

      @Override
      public void touchDragged(InputEvent event, float x, float y, int pointer){}

      @Override
      public void touchUp(InputEvent event, float x, float y, int pointer, int button){}
    });

    scaleLabels = new Label[5];

    // Labels are spaced at quarter steps of the track (minX..maxX divided by 4). formatCoins
    // receives 100 * 10^i, that is 100 up to 1000000.
    for(int i = 0; i < 5; i++)
    {
      scaleLabels[i] = new Label(
          game.formatCoins((long) Math.pow(10, i) * 100), 
          game.getAppController().getWhiteLabelAlt());
      scaleLabels[i].setTouchable(Touchable.disabled);
      scaleLabels[i].setAlignment(Align.left);
      // Font scale is the skin scale times 0.02/0.15, about 0.133.
      scaleLabels[i].setFontScale(game.getSkin().scale * 0.02f  / 0.15f);
      scaleLabels[i].setHeight(contentHeight * 0.02f);
      scaleLabels[i].setPosition(
          betLine.getX() + i * (maxX - minX) / 4f,
          betLine.getY() - scaleLabels[i].getHeight());

      root.addActor(scaleLabels[i]);
    }

    // The last label is moved right of the track end, offset by half its own preferred width.
    scaleLabels[4].setX(betLine.getX() + maxX + scaleLabels[4].getMinWidth() * 0.5f);

    // Added after the labels so the roller draws above them and receives touches first.
    root.addActor(roller);

    return root;
  }

  /**
   * Builds the send area, made of a composite button, a transparent hit button and a caption, plus
   * a warning text underneath. A click starts the gift request.
   */
  private Group createGiftGroup()
  {
    Group root = new Group();
    root.setSize(game.getAppController().getScreenWidth() * 0.6f, contentHeight * 0.23f);

    giftSendArea = new Group();
    giftSendArea.setSize(game.getAppController().getPortraitWidth() * 0.6f, contentHeight * 0.18f);
    giftSendArea.setPosition(0, contentHeight * 0.1f);
    root.addActor(giftSendArea);

    Label buttonLabel = new Label(game.getLocalizer().translate("Send a gift"), game.getAppController().getWhiteLabel());
    buttonLabel.setFontScale(game.getSkin().scale * 0.3f);
    buttonLabel.setTouchable(Touchable.disabled);

    LabelButton button = new LabelButton(game.getAppController().getPortraitWidth() * 0.6f, 
        contentHeight * 0.18f, 0, 0, RSTCompositeButton.BUTTON_TYPE.WITHOUT_OUTLINE, 
        game.getAppController().getUiAtlas(), buttonLabel);

    giftSendArea.addActor(button);

    // Transparent button laid over the composite button; its capture listener drives the pressed
    // look of both the button and the caption.
    Button baseButton = new Button(new Button.ButtonStyle(null, null, null));
    baseButton.setBounds(button.getX(), button.getY(), button.getWidth(), button.getHeight());

    baseButton.addCaptureListener
    (
        new InputListener()
        {
          @Override
          public boolean touchDown(InputEvent event, float x, float y, int pointer, int buttonCode)
          {
            // Visual feedback only; the send itself happens in the ClickListener on giftSendArea.
            button.showPressed();
            buttonLabel.setColor(Color.GRAY);
            return true;
          }

          @Override
          public void touchUp(InputEvent event, float x, float y, int pointer, int buttonCode)
          {
            button.showNormal();
            buttonLabel.setColor(Color.WHITE);
          }
        }
        );
    giftSendArea.addActor(baseButton);

    giftSendArea.addActor(buttonLabel);

    giftSendArea.addListener(new ClickListener()
    {
      @Override
      public void clicked(InputEvent event, float x, float y)
      {
        // An empty field sends nothing. The area is made untouchable before sending, so a second
        // tap cannot queue another request until the confirmation or the timeout re-enables it.
        if(!betField.getText().equals(""))
        {
          giftSendArea.setTouchable(Touchable.disabled);
          if(game.getSoundPlayer().soundEnabled)
          {
            game.getSoundPlayer().clickSound.play();
          }


          // A new verify code is stored on the connection and included in the request.
          game.getConnection().verifyCode = generateVerifyCode();

          try {
            JSONObject giftJSON = new JSONObject();

            giftJSON.put("id", recipient.id);
            giftJSON.put("amount", betAmount);
            giftJSON.put("verify_code", game.getConnection().verifyCode);

            game.getConnection().send("present", giftJSON);

            // The spinner turns 360 degrees per second (1200 turns over 1200 seconds) while the
            // overlay is up.
            spinner.addAction(Actions.rotateTo(360f * 1200f, 1200f));
            overlay.setVisible(true);

            // Give up waiting for the confirmation after a timeout
            taskTimer.scheduleTask(new Timer.Task()
            {
              @Override
              public void run()
              {
                overlay.setVisible(false);
                giftSendArea.setTouchable(Touchable.enabled);
                
                // Runs only if presentCallback has not cleared taskTimer within 20 seconds; it
                // restores the screen and shows the "no push" message.
                game.getDialogs().showMessage(game.getLocalizer().translate("no push"), null, false, false, "");
              }
            }, 20f);
          }
          catch(JSONException e)
          {
            e.printStackTrace();
          }
        }
      }
    });
    giftSendArea.setName("giftSendButton");

    // The label is as wide as the whole portrait width and centred on the narrower group, so it
    // extends past both sides.
    warningLabel = new Label(game.getLocalizer().translate("Present warning"), game.getAppController().getGrayLabel());
    warningLabel.setSize(game.getAppController().getPortraitWidth(), contentHeight * 0.08f);
    warningLabel.setPosition(
        (root.getWidth() - warningLabel.getWidth()) * 0.5f, 
        game.getAppController().getPortraitWidth() * 0.01f);
    warningLabel.setWrap(true);
    warningLabel.setFontScale(game.getSkin().scale * 0.12f);
    warningLabel.setAlignment(Align.center);
    warningLabel.setTouchable(Touchable.disabled);

    // giftSendArea was already added above; adding it again keeps it under the same parent.
    root.addActor(giftSendArea);
    root.addActor(warningLabel);

    return root;
  }

  /**
   * Builds the amount input: a caption, a three-slice background, a coin icon and a digits-only
   * text field of up to 5 characters.
   */
  private Group createBetGroup()
  {
    Group root = new Group();
    root.setSize(game.getAppController().getPortraitWidth() * 0.6f, contentHeight * 0.2f);

    ScaledLabel label = new ScaledLabel(
        game.getLocalizer().translate("Choose a gift"), game.getAppController().getWhiteLabel(), 
        0.25f, Touchable.disabled, game.getAppController().getPortraitWidth(), 
        root.getHeight() * 0.2f, Align.center, 
        (root.getWidth() - game.getAppController().getPortraitWidth()) * 0.5f, 
        root.getHeight() * 0.8f);
    root.addActor(label);

    Group betFieldGroup = new Group();
    betFieldGroup.setBounds(0, 0, root.getWidth(), root.getHeight() * 0.7f);

    Group betFieldBackGroup = new Group();
    betFieldBackGroup.setSize(root.getWidth(), root.getHeight() * 0.7f);
    betFieldBackGroup.setPosition(0, 0);

    TextureRegionDrawable fieldLeft = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("left"));
    TextureRegionDrawable fieldCenter = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("center"));
    TextureRegionDrawable fieldRight = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("right"));

    Image fieldLeftImg = new Image(fieldLeft);
    Image fieldCenterImg = new Image(fieldCenter);
    Image fieldRightImg = new Image(fieldRight);

    float height = betFieldBackGroup.getHeight();
    // The end caps keep their aspect ratio at the new height: width is scaled by height divided by
    // the original height.
    fieldLeftImg.setWidth(fieldLeftImg.getWidth() * height / fieldLeftImg.getHeight());
    fieldLeftImg.setHeight(height);
    fieldLeftImg.setPosition(0, betFieldBackGroup.getHeight() / 2f - height / 2f);

    // The centre stretches over what remains after subtracting the left cap's width twice.
    fieldCenterImg.setWidth(betFieldBackGroup.getWidth() - 2 * fieldLeftImg.getWidth());
    fieldCenterImg.setHeight(height);
    fieldCenterImg.setPosition(fieldLeftImg.getWidth(), betFieldBackGroup.getHeight() / 2f - height / 2f);

    fieldRightImg.setWidth(fieldRightImg.getWidth() * height / fieldRightImg.getHeight());
    fieldRightImg.setHeight(height);
    fieldRightImg.setPosition(
        fieldLeftImg.getWidth() + fieldCenterImg.getWidth(), 
        betFieldBackGroup.getHeight() / 2f - height / 2f);

    betFieldBackGroup.addActor(fieldLeftImg);
    betFieldBackGroup.addActor(fieldCenterImg);
    betFieldBackGroup.addActor(fieldRightImg);

    betFieldGroup.addActor(betFieldBackGroup);

    Image coin = new Image(game.getAppController().getGameAtlas().findRegion("coin"));
    coin.setSize(betFieldBackGroup.getHeight() * 0.6f, betFieldBackGroup.getHeight() * 0.6f);
    coin.setPosition(
        betFieldBackGroup.getRight() - coin.getWidth() * 1.5f,
        betFieldBackGroup.getHeight() * 0.2f);
    betFieldGroup.addActor(coin);

    Drawable cursor = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("cursor"));
    TextField.TextFieldStyle tf_style = new TextField.TextFieldStyle(
        game.getSkin().textFont, Color.WHITE, cursor, null, null);

    // Starts with the current betAmount, so the field and the roller agree on first display.
    betField = new TextField(betAmount + "", tf_style);
    betField.setMaxLength(5);
    betField.setWidth(betFieldBackGroup.getWidth() * 0.5f);
    betField.setHeight(height);
    betField.setPosition(
        betFieldGroup.getWidth() * 0.35f, 
        betFieldBackGroup.getHeight() / 2f - betField.getHeight() / 2f);
    betField.setName("tfName");
    betField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
    betField.addCaptureListener(new InputListener()
    {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
      {

        // show turns continuous rendering off; this turns it back on once the field is touched, so
        // typing and the cursor keep redrawing.
        Gdx.graphics.setContinuousRendering(true);
        return true;
      }
    });

    betFieldGroup.addActor(betField);

    betField.setTextFieldListener(new TextField.TextFieldListener()
    {
      @Override
      public void keyTyped(TextField textField, char key)
      {
        // An empty field (for example after deleting all digits) leaves betAmount at its last
        // value.
        if(!betField.getText().equals(""))
        {
          betAmount = Integer.parseInt(betField.getText());

          // Values are clamped to 1..10000 and written back with the cursor moved to the end. For
          // example, typing 0 becomes 1, and 99999 becomes 10000.
          if(betAmount < 1)
          {
            betAmount = 1;
            betField.setText("" + betAmount);
            betField.setCursorPosition(betField.getText().length());
          }
          else if(betAmount > 10000)
          {
            betAmount = 10000;
            betField.setText("" + betAmount);
            betField.setCursorPosition(betField.getText().length());
          }

          // Same log mapping as in createRollerGroup; for example 1000 gives log10 = 3, so the
          // roller sits 75% along the track.
          float newX = (float) (minX + Math.log10(betAmount) * 0.25 * (maxX - minX));

          if(newX < minX)
          {
            newX = minX;
          }
          else if(newX > maxX)
          {
            newX = maxX;
          }

          roller.setX(newX);
        }

      }
    });

    root.addActor(betFieldGroup);

    return root;
  }

  /**
   * Produces 16 characters, each drawn from the 62 letters and digits, using a new Random per
   * call; nextInt(62) covers every index of the pattern.
   */
  private String generateVerifyCode()
  {
    char chars[] = new char[16];
    String pattern = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    Random rand = new Random();

    for(int i = 0; i < 16; i++)
    {
      chars[i] = pattern.charAt((int) rand.nextInt(62));
    }

    return new String(chars);
  }

  /**
   * Re-lays out the slider for a new width. minX and maxX depend on the bet line's width, so they
   * are recomputed here and the roller is placed again from betAmount. The roller, bet line and
   * labels must already exist, which means show must have run first.
   */
  void updateRollerLayout(float contentWidth)
  {
    rollerGroup.setWidth(contentWidth);

    betLine.setWidth(contentWidth * 0.9f);
    betLine.setX(contentWidth * 0.05f);

    minX = betLine.getX() + betLine.getWidth() * 0.02310231f - roller.getWidth() / 2f;
    maxX = betLine.getX() + betLine.getWidth() - betLine.getWidth() * 0.02310231f - roller.getWidth() / 2f;

    roller.setPosition(1, betLine.getY() + betLine.getHeight() / 2f - roller.getWidth() / 2f);

    float pos = (float) (minX + 0.25 * Math.log10(betAmount) * (maxX - minX));
    if(pos < minX)
    {
      pos = minX;
    }
    else if(pos > maxX)
    {
      pos = maxX;
    }

    roller.setX(pos);

    for(int i = 0; i < 5; i++)
    {
      scaleLabels[i].setPosition(
          betLine.getX() + i * (maxX - minX) / 4f,
          betLine.getY() - scaleLabels[i].getHeight());
    }

    scaleLabels[4].setX(betLine.getX() + maxX + scaleLabels[4].getMinWidth() * 0.5f);
  }

  @Override
  public void render(float delta)
  {
    // Clears to transparent black before drawing the stage.
    Gdx.gl.glClearColor(0, 0, 0, 0);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

    // Rendering is non-continuous by default here, so this runs on input or on requested frames.
    game.overlayStage.act(Gdx.graphics.getDeltaTime());
    game.overlayStage.draw();
  }

  /**
   * Updates the viewport with the camera centred, then stacks the layout from the top down. Each
   * group sits below the one above with a gap of 10% of its own height, while the gift group stays
   * at the bottom, horizontally centred.
   */
  @Override
  public void resize(int width, int height)
  {
    game.overlayStage.getViewport().update(width, height, true);

    header.resize((float) width, (float) height);

    topPanel.setWidth((float) width);
    topPanel.setY((float) height - topPanel.getHeight());

    // Keeps the avatar 14/302 of the panel height above the panel's bottom edge, as in show.
    avatar.setY(topPanel.getY() + topPanel.getHeight() * 14f / 302f);

    avatarProgress.setY(topPanel.getY() + avatar.getHeight() * 0.35f);

    recipientName.setWidth((float) width - avatar.getWidth());
    recipientName.setPosition(
        avatar.getRight() + avatar.getWidth() * 0.1f,
        avatar.getY() + avatar.getHeight() * 0.7f);

    balanceGroup.setPosition(
        ((float) width - balanceGroup.getWidth()) * 0.5f, 
        topPanel.getY() - balanceGroup.getHeight() * 1.1f);

    betGroup.setPosition(
        ((float) width - betGroup.getWidth()) * 0.5f,
        balanceGroup.getY() - betGroup.getHeight() * 1.1f);

    // Passes the screen width as the content width, so the roller track spans 90% of the screen.
    updateRollerLayout((float) width);

    rollerGroup.setY(betGroup.getY() - rollerGroup.getHeight() * 1.1f);

    giftGroup.setPosition((float) width * 0.5f - giftGroup.getWidth() * 0.5f, 0);
    giftSendArea.setX((giftGroup.getWidth() - giftSendArea.getWidth()) * 0.5f);
    warningLabel.setWidth((float) width);
    warningLabel.setX((giftGroup.getWidth() - warningLabel.getWidth()) * 0.5f);

    // The overlay and its background cover the whole window, so they block input to the screen
    // while visible.
    overlay.setSize((float) width, (float) height);
    overlayBackground.setSize((float) width, (float) height);

    sendingLabel.setPosition(
        ((float) width - sendingLabel.getMinWidth()) * 0.5f,
        ((float) height - sendingLabel.getMinHeight()) * 0.5f);

    spinner.setPosition(
        ((float) width - avatar.getWidth() * 0.3f) * 0.5f,
        sendingLabel.getY() - avatar.getHeight() * 0.5f);
  }

  /**
   * Moves the shared background and its overlay image back to this stage and pins them to z-order
   * 0 and 1, so they draw behind everything else.
   */
  @Override
  public void resume()
  {
    game.getAppController().getBackground().remove();
    game.overlayStage.addActor(game.getAppController().getBackground());
    game.getAppController().getBackground().setZIndex(0);
    
    game.getAppController().getBackgroundOverlay().remove();
    game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
    game.getAppController().getBackgroundOverlay().setZIndex(1);
  }

  /**
   * Builds a new stage every time the screen is shown; hide disposes it. Rendering switches to
   * on-demand, and Back is caught so the stage's keyDown handles it.
   */
  @Override
  public void show()
  {
    Gdx.graphics.setContinuousRendering(false);
    Gdx.graphics.requestRendering();

    game.enterScreen = this;

    game.overlayStage = new Stage(new ScreenViewport())
    {
      @Override
      public boolean keyDown(int keycode)
      {
        // Back or Escape calls exitApp and, unless a send is in progress (overlay visible), also
        // switches to the chat screen.
        if (keycode == Keys.BACK || keycode == Keys.ESCAPE)
        {
          game.exitApp();
          if (!overlay.isVisible()) game.setScreen(game.chatScreen);
        }

        return super.keyDown(keycode);
      }
    };
    Gdx.input.setInputProcessor(game.overlayStage);
    Gdx.input.setCatchKey(Keys.BACK, true);

    game.overlayStage.addActor(game.getAppController().getBackground());
    game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
    
    topPanel = new Image(game.getAppController().getUiAtlas().findRegion("top_panel"));
    topPanel.setBounds(0, game.getAppController().getScreenHeight() - game.getAppController().getTopPanel().getHeight(), 
        game.getAppController().getScreenWidth(), game.getAppController().getTopPanel().getHeight());
    game.overlayStage.addActor(topPanel);

    header = new ListItem(game.getLocalizer().translate("Send a gift"));
    game.overlayStage.addActor(header);

    // If the avatar is not cached and its key is non-empty and not "null", an empty image is shown
    // and polled every 0.1 s until the image arrives. Keys that are empty or "null" fall back to
    // the default avatar.
    if (game.getAvatarCache().contains(recipient.avatar, false))
    {
      avatar = game.getAvatarCache().get(recipient.avatar, false);
    }
    else if (!recipient.avatar.isEmpty() && !recipient.avatar.equals("null"))
    {
      avatar = new Image();

      // Poll until the avatar has been downloaded
      avatarTimer = new Timer();
      avatarTimer.scheduleTask(
          new Timer.Task()
          {
            public void run()
            {
              if (game.getAvatarCache().contains(recipient.avatar, true))
              {
                // Only the drawable is copied, so the image keeps the bounds set below.
                avatar.setDrawable(game.getAvatarCache().get(recipient.avatar, true).getDrawable());

                avatarTimer.clear();
                // Stops the loading spinner once the real avatar is in place and requests a frame,
                // since rendering is on-demand.
                avatarProgress.clearActions();
                Gdx.graphics.requestRendering();
              }
            } 
          }
          , 0f, 0.1f);
    }
    else
    {
      avatar = new Image(game.getAppController().getUiAtlas().findRegion("ava_default"));
    }

    avatar.setBounds(0, topPanel.getY() + topPanel.getHeight() * 14f / 302f,
        topPanel.getHeight() * 0.95364237f - header.getHeight(), 
        topPanel.getHeight() * 0.95364237f - header.getHeight());

    avatarProgress = new Image(game.getAppController().getGameAtlas().findRegion("progress"));
    avatarProgress.setBounds(avatar.getWidth() * 0.35f, 
        topPanel.getY() + avatar.getHeight() * 0.35f, 
        avatar.getWidth() * 0.3f, avatar.getHeight() * 0.3f);
    game.overlayStage.addActor(avatarProgress);
    avatarProgress.setOrigin(avatarProgress.getWidth() * 0.5f, avatarProgress.getHeight() * 0.5f);
    // Turns once per second for 1200 seconds, the same rate as the send spinner.
    avatarProgress.addAction(Actions.rotateTo(360f * 1200f, 1200f));
    game.overlayStage.addActor(avatarProgress);

    game.overlayStage.addActor(avatar);
    
    recipientName = new ScaledLabel(
        recipient.name, game.getAppController().getWhiteLabelAlt(), 0.2f, Touchable.disabled, 
        game.getAppController().getScreenWidth() - avatar.getWidth(), avatar.getHeight() * 0.3f,
        Align.left, avatar.getRight() + avatar.getWidth() * 0.1f, 
        avatar.getY() + avatar.getHeight() * 0.7f);
    game.overlayStage.addActor(recipientName);

    // contentHeight is computed here because the create methods below size their groups from it.
    if(game.getDialogs().isLandscape())
    {
      contentHeight = game.getAppController().getPortraitWidth() * 0.8f - topPanel.getHeight();
    }
    else 
    {
      contentHeight = game.getAppController().getPortraitHeight() * 0.8f - topPanel.getHeight();
    }

    balanceGroup = createBalanceBox();
    balanceGroup.setPosition(
        (game.getAppController().getScreenWidth() - balanceGroup.getWidth()) * 0.5f, 
        topPanel.getY() - balanceGroup.getHeight() * 1.1f);
    game.overlayStage.addActor(balanceGroup);

    betGroup = createBetGroup();
    betGroup.setPosition(
        (game.getAppController().getScreenWidth() - betGroup.getWidth()) * 0.5f,
        balanceGroup.getY() - betGroup.getHeight() * 1.1f);
    game.overlayStage.addActor(betGroup);
    
    // Needs header and contentHeight from above. Its listeners also write to betField, which
    // createBetGroup has just created.
    rollerGroup = createRollerGroup();
    rollerGroup.setPosition(
        (game.getAppController().getScreenWidth() - rollerGroup.getWidth()) * 0.5f,
        betGroup.getY() - rollerGroup.getHeight());
    game.overlayStage.addActor(rollerGroup);

    giftGroup = createGiftGroup();
    giftGroup.setX(game.getAppController().getScreenWidth() * 0.2f);
    game.overlayStage.addActor(giftGroup);

    // Built hidden; the send click shows it, and presentCallback or the timeout hides it again.
    overlay = new Group();
    overlay.setBounds(0, 0, game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight());

      overlayBackground = new Image(game.getAppController().getGameAtlas().findRegion("background_reconnect_layer"));
        overlayBackground.setBounds(overlay.getX(), overlay.getY(),
            overlay.getWidth(), overlay.getHeight());
        overlay.addActor(overlayBackground);

      sendingLabel = new Label(game.getLocalizer().translate("Sending"), game.getAppController().getWhiteLabelAlt());
      sendingLabel.setFontScale(game.getSkin().scale * 0.2f);
      sendingLabel.setPosition((game.getAppController().getScreenWidth() - sendingLabel.getMinWidth()) * 0.5f,
          (game.getAppController().getScreenHeight() - sendingLabel.getMinHeight()) * 0.5f);
      overlay.addActor(sendingLabel);

    overlay.setVisible(false);
    game.overlayStage.addActor(overlay);

    spinner = new Image(game.getAppController().getGameAtlas().findRegion("progress"));
    spinner.setBounds(
        (game.getAppController().getScreenWidth() - avatar.getWidth() * 0.3f) * 0.5f,
        sendingLabel.getY() - avatar.getHeight() * 0.5f,
        avatar.getWidth() * 0.3f,
        avatar.getHeight() * 0.3f);
    spinner.setOrigin(spinner.getWidth() * 0.5f, spinner.getHeight() * 0.5f);
    overlay.addActor(spinner);

    // Created before the handler is registered, because presentCallback clears it.
    taskTimer = new Timer();

    // Registered after overlay, taskTimer and giftSendArea exist, since the callback touches all
    // three.
    game.getConnection().setGdxHandler("present_confirm", presentCallback);

    game.overlayStage.addActor(game.layoutListener);
  }

  @Override
  public void hide()
  {
   
    // The stage is cleared and disposed here, and show builds a fresh one on the next visit.
    game.overlayStage.clear();
    game.overlayStage.dispose();
  }

  // Maps a roller position to an amount on a logarithmic scale from 1 to 10000
  private long amountForPosition(float posX)
  {
    // Inverse of the placement formula: the fraction f along the track gives 10^(4f). For example,
    // f = 0.5 gives 100, and f = 0.25 gives 10.
    return (long) Math.pow(10, 4 * (posX - minX) / (maxX - minX));                 
  }

  /**
   * Must be called before show, which reads recipient.avatar and recipient.name; the send click
   * reads recipient.id.
   */
  public void setRecipient(UserInfo userInfo)
  {
    recipient = userInfo;
  }

  /**
   * Needs coinsLabel, which only exists after show has built the balance box.
   */
  public void setBalanceText(long value)
  {
    coinsLabel.setText(game.formatThousands(String.valueOf(value)));
  }

  @Override
  public void pause()
  {
    
  }

  @Override
  public void dispose()
  {
    
  }
}

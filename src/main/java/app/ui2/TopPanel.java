/*
 * Builds the header shown across the top of the screen: an avatar with frames, a level icon and a
 * badge, a title with a delimiter line, and two rows for coins and credits, each with an add
 * button that opens a shop screen. A premium row shows a crown, a button and a countdown, and a
 * hidden premium link sits below. The constructor takes its starting values from
 * game.getConnection() and sizes everything from the panel height. Refresh methods later replace
 * text, drawables and badges. The show* methods switch the panel between screen modes by toggling
 * visibility and the title. Countdowns run as tasks that repeat every minute on this panel's own
 * Timer; they parse the server time strings and format the remaining days, hours and minutes.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.MainGame;
import com.pelmelin.uiscreens.NewsAndRulesScreen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TopPanel extends Group {
    MainGame game = (MainGame)Gdx.app.getApplicationListener();

    /**
     * A Timer owned by this panel, so timer.clear() cancels only the countdown tasks scheduled
     * here.
     */
    Timer timer = new Timer();

    Image background;

    Group avatarGroup;

    public Image avatar;
    Image primaryFrame, secondaryFrame, levelIcon;

    Group avatarOverlay;

    Image delimiter;
    public ScaledLabel titleLabel;

    Group coinsGroup, creditsGroup, premiumGroup;
    Image crownIcon;
    Button premiumButton;
    ScaledLabel timerLabel;
    Button coinsAddButton;

    Image coinIcon;
    ScaledLabel coinsLabel;

    Button creditsAddButton;
    Group creditsBadge;
    ScaledLabel creditsLabel,premiumLabel;

    public TopPanel(float width, float height){
        // In scene2d's y-up space, y = screenHeight - height puts the panel's top edge at the top
        // of the screen.
        setBounds(0,game.getAppController().getScreenHeight()- height, width, height);



        background = new Image(game.getAppController().getUiAtlas().findRegion("top_panel"));
        background.setBounds(0, 0, width, height);
        addActor(background);


        avatarGroup = new Group();
        // The avatar group is a square whose side is 179/250 of the panel height, raised by 14/302
        // of it. With a height of 250 that gives a side of 179 and a y of about 11.6.
        avatarGroup.setBounds(0, height*14f/302f, 179f*height/250f, 179f*height/250f);

        avatar = new Image();
        setAvatar(game.getConnection().avatarUrl);
        // An inset of 0.0875 on each side plus a size of 0.825 adds up to 1. The avatar fills the
        // middle of the group, and the frames, which cover the whole group, surround it.
        avatar.setBounds(avatarGroup.getWidth()*0.0875f, avatarGroup.getHeight()*0.0875f, avatarGroup.getWidth()*0.825f, avatarGroup.getHeight()*0.825f);
        // A click adds the profile dialog to the overlay stage and sends "get_user_info" with the
        // user's own id. It then fills the dialog with the frame image stored by setAvatar and the
        // user name.
        avatar.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
                    game.getAppController().getProfileDialog().hideActions();
                    game.overlayStage.addActor(game.getAppController().getProfileDialog());
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("id",game.getConnection().userId);
                        game.getConnection().send("get_user_info", obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                if(game.getAppController().getFrameImage()!=null) {
                    game.getAppController().getProfileDialog().setAvatar(game.getAppController().getFrameImage());
                }
                    game.getAppController().getProfileDialog().setUserName(game.getConnection().userName);

            }
        });

        // The icon starts with the level-7 region and hidden, and setLevelIcon then picks the real
        // region. It is added before the avatar, so the avatar draws over the part they share.
        levelIcon = new Image(game.getAppController().getGameAtlas().findRegion("pw_light_7_"));
        levelIcon.setSize(avatar.getWidth()*0.8f, avatar.getWidth()*0.8f);
        // The icon's lower-left corner sits 0.64453125 of its size left of and below the avatar's
        // top-right corner, so about 35.5% of it sticks out past that corner.
        levelIcon.setPosition(avatar.getRight()-levelIcon.getWidth()*0.64453125f,
                avatar.getTop()-levelIcon.getHeight()*0.64453125f);
        levelIcon.setVisible(false);
        avatarGroup.addActor(levelIcon);
        setLevelIcon(game.getConnection().level);

        avatarGroup.addActor(avatar);



        // The frames are added after the avatar so they draw on top. The secondary frame comes
        // last and so draws above the primary one.
        setPrimaryFrame(game.getConnection().frame);
        setSecondaryFrame(game.getConnection().achieve);

        addActor(avatarGroup);

        // The score badge is sized by the game's width and height ratios of the avatar and
        // anchored to the avatar's top-right corner. It is added after the frames so it draws
        // above them.
        avatarOverlay = game.createBadge(game.getConnection().score,avatar);
        avatarOverlay.setBounds(avatar.getRight()-game.badgeWidthRatio*avatar.getWidth(),
                avatar.getTop()-game.badgeHeightRatio*avatar.getHeight(),
                game.badgeWidthRatio*avatar.getWidth(),
                game.badgeHeightRatio*avatar.getHeight());
        avatarGroup.addActor(avatarOverlay);


        delimiter = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        // The delimiter sits right on top of the avatar group, spans the full screen width and
        // uses half its region's height.
        delimiter.setBounds(0, avatarGroup.getY()+avatarGroup.getHeight(), game.getAppController().getScreenWidth(), delimiter.getHeight()*0.5f);
        delimiter.setColor(Color.GRAY);
        addActor(delimiter);

        // The title fills the band from the delimiter's y up to the panel top. Ellipsis cuts long
        // user names to fit.
        titleLabel = new ScaledLabel(game.getConnection().userName, game.getAppController().getWhiteLabel(), 0.2f, Touchable.disabled,
                game.getAppController().getScreenWidth(), getHeight()-delimiter.getY(), Align.center, 0, avatarGroup.getY()+avatarGroup.getHeight());
        titleLabel.setEllipsis(true);
        titleLabel.setName("titleLabel");
        addActor(titleLabel);

        // Each row gets half the height left after the delimiter, the title and the bottom margin,
        // and each column gets half the width right of the avatar. A row is kept no taller than a
        // third of its width: with itemWidth 450 and itemHeight 200, 600 > 450, so itemHeight
        // becomes 150.
        float itemHeight = (height-delimiter.getHeight()-titleLabel.getHeight()-14f*background.getHeight()/302f)*0.5f;
        float itemWidth = (width - avatarGroup.getWidth())*0.5f;
        if(itemHeight*3>itemWidth){
            itemHeight = itemWidth/3;
        }

        // Coins sit in the right column just under the delimiter, with credits one row below. The
        // premium group takes 80% of the left column, in the same row as coins.
        coinsGroup = new Group();
        coinsGroup.setBounds(avatarGroup.getRight()+itemWidth, delimiter.getY()-itemHeight, itemWidth, itemHeight);
        creditsGroup = new Group();
        creditsGroup.setBounds(avatarGroup.getRight()+itemWidth, delimiter.getY()-itemHeight*2, itemWidth, itemHeight);
        premiumGroup = new Group();
        premiumGroup.setBounds(avatarGroup.getRight(), delimiter.getY()-itemHeight, itemWidth*0.8f, itemHeight);

        // scale the crown to 80% of the row height, keeping its aspect ratio
        crownIcon = new Image(game.getAppController().getGameAtlas().findRegion("crown_big"));
        crownIcon.setSize(crownIcon.getWidth()*itemHeight*0.8f/crownIcon.getHeight(), itemHeight*0.8f);
        crownIcon.setPosition(0, 0);
        premiumGroup.addActor(crownIcon);


        // The same pair of drawables is shared by all three add buttons.
        TextureRegionDrawable button_add = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_add"));
        TextureRegionDrawable button_add_press = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_add_press"));

        premiumButton = new Button(new Button.ButtonStyle(button_add, button_add_press, null));
        // The premium button is a square of 0.8 row heights, placed right of the crown with a gap
        // of 10% of the crown's width.
        premiumButton.setBounds(crownIcon.getRight()+crownIcon.getWidth()*0.1f, premiumGroup.getHeight()*0.1f, itemHeight*0.8f, itemHeight*0.8f);
        premiumButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
                game.setScreen(game.premiumScreen);

            }
        });
        premiumGroup.addActor(premiumButton);


        // The countdown label starts with the translated "No" and sits just right of the crown.
        timerLabel = new ScaledLabel(game.getLocalizer().translate("No"),game.getAppController().getWhiteLabelAlt(),0.16f,
                Touchable.disabled, premiumGroup.getWidth()-premiumGroup.getHeight()*2, premiumButton.getHeight(),
                Align.left, crownIcon.getRight()+crownIcon.getWidth()*0.1f, 0);


        premiumGroup.addActor(timerLabel);


        addActor(premiumGroup);



        coinsAddButton = new Button(new Button.ButtonStyle(button_add, button_add_press, null));
        // Worked for a row of width W and height h: the button spans x from W-0.9h to W-0.1h. The
        // coin icon is 1.25 × 0.8h = h wide, from W-1.9h to W-0.9h, so it touches the button. The
        // label is W-2h wide from x 0, leaving a gap of 0.1h before the icon.
        coinsAddButton.setBounds(coinsGroup.getWidth()-coinsGroup.getHeight()*0.9f, coinsGroup.getHeight()*0.1f,
                coinsGroup.getHeight()*0.8f, coinsGroup.getHeight()*0.8f);
        coinsAddButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
                // The current screen is stored so the shop knows which screen to go back to.
                game.coinsShopScreen.previousScreen = game.getScreen();
                game.setScreen(game.coinsShopScreen);

            }
        });
        coinsGroup.addActor(coinsAddButton);

        coinIcon = new Image(game.getAppController().getGameAtlas().findRegion("coin"));
        coinIcon.setBounds(coinsGroup.getWidth()-coinsGroup.getHeight()*1.9f, coinsGroup.getHeight()*0.0f,
                coinsAddButton.getWidth()*1.25f, coinsAddButton.getHeight()*1.25f);
        coinsGroup.addActor(coinIcon);

        coinsLabel = new ScaledLabel(game.formatThousands(String.valueOf(game.getConnection().coins)),game.getAppController().getWhiteLabelAlt(),0.27f,
                Touchable.disabled,
                coinsGroup.getWidth()-coinsGroup.getHeight()*2, coinsGroup.getHeight()*0.8f,
                Align.right,
                0, coinsGroup.getHeight()*0.1f);
        coinsLabel.setName("coins");
        coinsGroup.addActor(coinsLabel);

        addActor(coinsGroup);


        creditsAddButton = new Button(new Button.ButtonStyle(button_add, button_add_press, null));
        creditsAddButton.setBounds(creditsGroup.getWidth()-creditsGroup.getHeight()*0.9f, creditsGroup.getHeight()*0.1f,
                creditsGroup.getHeight()*0.8f, creditsGroup.getHeight()*0.8f);
        creditsAddButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
                game.pointsShopScreen.previousScreen = game.getScreen();
                game.setScreen(game.pointsShopScreen);

            }
        });
        creditsGroup.addActor(creditsAddButton);

        // The chip stack is built for the current points at 0.9 of the button's height and placed
        // left of the button, 1.2 of its own width away.
        creditsBadge = game.createChipStack(game.getConnection().points, creditsAddButton.getHeight()*0.9f);
        creditsBadge.setPosition(creditsAddButton.getX()-creditsBadge.getWidth()*1.2f, creditsAddButton.getY());
        creditsGroup.addActor(creditsBadge);

        // Below 10000 points the text comes from formatCoins. From 10000 up, points are
        // integer-divided by 100 before grouping, so 123456 becomes formatThousands("1234").
        String credits = game.formatCoins(game.getConnection().points);
        if(game.getConnection().points >=10000){
            credits = game.formatThousands(""+game.getConnection().points/100);
        }
        creditsLabel = new ScaledLabel(credits,game.getAppController().getWhiteLabelAlt(),0.27f,
                Touchable.disabled,
                creditsGroup.getWidth()-creditsGroup.getHeight()*2, creditsGroup.getHeight()*0.8f,
                Align.right,
                0, creditsGroup.getHeight()*0.1f);
        creditsLabel.setName("credits");
        creditsGroup.addActor(creditsLabel);

        addActor(creditsGroup);

        // This label spans both columns, right of the avatar at the avatar group's bottom. It
        // stays hidden until showPremium, and a click opens the news screen set to the premium
        // type.
        premiumLabel = new ScaledLabel(game.getLocalizer().translate("More about premium"), game.getAppController().getWhiteLabelAlt(),0.2f,
                Touchable.enabled,
                itemWidth * 2, itemHeight * 0.7f, Align.center,avatarGroup.getRight(), avatarGroup.getY());
        premiumLabel.setVisible(false);
        premiumLabel.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
                game.newsScreen.setType(NewsAndRulesScreen.TYPE.PREMIUM);
                game.setScreen(game.newsScreen);
            }
        });
        addActor(premiumLabel);





    }

    /**
     * Redoes only the horizontal layout for a new width. The panel's top is placed at topBound.
     * Row heights, itemHeight and the premium group keep the values the constructor gave them.
     */
    public void relayout(float width, float height, float topBound){
        setBounds(0, topBound-height, width, height);
        background.setBounds(0, 0, width, height);
        // getHeight() returns the delimiter's current height, so the halved height from the
        // constructor is kept.
        delimiter.setBounds(0, avatarGroup.getY()+avatarGroup.getHeight(), width, delimiter.getHeight());

        titleLabel.setWidth(width);

        float itemWidth = (width - avatarGroup.getWidth())*0.5f;

        coinsGroup.setWidth(itemWidth);
        coinsGroup.setX(avatarGroup.getRight()+itemWidth);
        // Uses the same right-aligned offsets as the constructor, so button, icon and label keep
        // their spacing inside the resized row.
        coinsAddButton.setX(coinsGroup.getWidth()-coinsGroup.getHeight()*0.9f);
        coinIcon.setX(coinsGroup.getWidth()-coinsGroup.getHeight()*1.9f);
        coinsLabel.setWidth(coinsGroup.getWidth()-coinsGroup.getHeight()*2);

        creditsGroup.setWidth(itemWidth);
        creditsGroup.setX(avatarGroup.getRight()+itemWidth);
        creditsAddButton.setX(creditsGroup.getWidth()-creditsGroup.getHeight()*0.9f);
        creditsBadge.setX(creditsAddButton.getX()-creditsBadge.getWidth()*1.2f);
        creditsLabel.setWidth(creditsGroup.getWidth()-creditsGroup.getHeight()*2);

        premiumLabel.setWidth(width - avatarGroup.getWidth());



    }

    public void showAssets(){
        premiumGroup.setVisible(false);
        titleLabel.setText(game.getLocalizer().translate("Assets"));
    }

    /**
     * A null URL, an empty one or the literal "null" shows the default picture. A cached URL
     * reuses the cached drawable. Any other URL shows the default at once while an AvatarLoader
     * fetches the image into this Image. The actor's name records where the picture came from:
     * "default" or the URL.
     */
    public void setAvatar(String avatarURL){
        if(avatarURL == null || avatarURL.isEmpty() || avatarURL.equals("null")){
            avatar.setDrawable(new Image(game.getAppController().getUiAtlas().findRegion("ava_default")).getDrawable());
            avatar.setName("default");
            avatar.setVisible(true);
        }else {
            if(game.getAvatarCache().contains(avatarURL, false)){
                avatar.setDrawable(game.getAvatarCache().get(avatarURL, false).getDrawable());
                avatar.setName(avatarURL);
            }else{
                AvatarLoader avatarLoader = new AvatarLoader(avatar, false, false);
                avatar.setName(avatarURL);
                avatar.setDrawable(new Image(game.getAppController().getUiAtlas().findRegion("ava_default")).getDrawable());
                avatar.setVisible(true);
                avatarLoader.load(avatarURL);
            }
        }

        // Runs on every path, so the avatar click handler always finds this Image as the frame
        // image for the profile dialog.
        game.getAppController().setFrameImage(avatar);
    }

    /**
     * Coins-shop mode: hides the coins add button and the premium row and sets the title.
     */
    public void showCoins(){
        coinsAddButton.setVisible(false);
        titleLabel.setText(game.getLocalizer().translate("Coins"));
        premiumGroup.setVisible(false);
    }

    /**
     * The chip stack takes the point count when it is built, so it is removed and built again
     * instead of updated. The new stack goes at the same spot left of the add button.
     */
    public void refreshCredits(){
        String credits = game.formatCoins(game.getConnection().points);
        if(game.getConnection().points >=10000){
            credits = game.formatThousands(""+game.getConnection().points/100);
        }
        creditsLabel.setText(credits);
        creditsBadge.remove();
        creditsBadge = null;
        creditsBadge = game.createChipStack(game.getConnection().points, creditsAddButton.getHeight()*0.9f);
        creditsBadge.setPosition(creditsAddButton.getX()-creditsBadge.getWidth()*1.2f, creditsAddButton.getY());
        creditsGroup.addActor(creditsBadge);
    }

    /**
     * Chips-shop mode: hides the credits add button and the premium row and sets the title.
     */
    public void showChips(){
        creditsAddButton.setVisible(false);
        titleLabel.setText(game.getLocalizer().translate("Chips"));
        premiumGroup.setVisible(false);
    }

    /**
     * Brings back the default header. It shows every item the other modes hide, sets the title to
     * the user name and puts the crown just left of the premium button.
     */
    public void showActiveSubscription(){
        creditsAddButton.setVisible(true);
        creditsBadge.setVisible(true);
        creditsLabel.setVisible(true);
        coinsAddButton.setVisible(true);
        titleLabel.setText(game.getConnection().userName);
        premiumButton.setVisible(true);
        crownIcon.setX(premiumButton.getX()-crownIcon.getWidth());
        premiumLabel.setVisible(false);
        // Cancels countdowns scheduled earlier, so running this method more than once leaves only
        // one repeating task.
        timer.clear();
        timerLabel.setVisible(false);
        // A negative y of 1.5 times the label's minimum height places the countdown just below the
        // premium row.
        timerLabel.setPosition(crownIcon.getX()+crownIcon.getWidth()*0.1f, timerLabel.getMinHeight()*-1.5f);
        // With serverTimeAhead false, the label keeps "No" and no countdown runs.
        if(!game.getConnection().serverTimeAhead){
            timerLabel.setText(game.getLocalizer().translate("No"));
            game.fadeOverlay(false,false);
        } else {
            game.fadeOverlay(true,false);
            // refresh the remaining premium time once a minute
            timer.scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    SimpleDateFormat format;
                    try {
                        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date currentDate;
                        // If the server time string is empty, the device clock is used as the
                        // current time.
                        if(!game.getConnection().serverTime.isEmpty()) {
                             currentDate = format.parse(game.getConnection().serverTime);
                        }else {
                             currentDate = new Date();
                        }
                        Date finishDate = format.parse(game.getConnection().serverTimeString);
                        // The gap is split into whole days, hours and minutes. For 183,900,000 ms:
                        // 183,900 s gives 2 days (172,800 s), 11,100 s left gives 3 hours, and 300
                        // s left gives 5 minutes, so the text is "2 d. 3 h. 5 m.".
                        long difference = finishDate.getTime() - currentDate.getTime();
                        if(difference>0){
                            timerLabel.setVisible(true);
                        }
                        long diffSeconds = difference / 1000;
                        long diffDays = diffSeconds / (24 * 60 * 60);
                        diffSeconds -= diffDays * (24 * 60 * 60);
                        long diffHours = diffSeconds / (60 * 60);
                        diffSeconds -= diffHours * (60 * 60);
                        long diffMinutes = diffSeconds / 60;
                        String timeText = "";
                        if(diffDays>0){
                            timeText += diffDays + " " + game.getLocalizer().translate("d.") + " ";
                        }
                        if(diffHours>0){
                            timeText += diffHours + " " + game.getLocalizer().translate("h.") + " ";
                        }
                        // The minute part is added even when it is 0, so under an hour left shows
                        // "0 m." rather than empty text.
                        if(diffMinutes>=0){
                            timeText += diffMinutes + " " + game.getLocalizer().translate("m.");
                        }
                        timerLabel.setText(timeText);
                        // When the text is wider than the whole premium group, the label is shrunk
                        // to that width and cut with an ellipsis.
                        if(timerLabel.getMinWidth()>premiumGroup.getWidth()) {
                            timerLabel.setWidth(premiumGroup.getWidth());
                            timerLabel.setEllipsis(true);
                        }
                        // When days, hours and minutes are all zero (under a minute left), the
                        // label goes back to "No", is hidden, and the overlay fade is turned off.
                        if(diffDays == 0 && diffHours == 0 && diffMinutes == 0){
                            timerLabel.setText(game.getLocalizer().translate("No"));
                            timerLabel.setVisible(false);
                            game.fadeOverlay(false,false);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 60);
        }

        premiumGroup.setVisible(true);
    }

    /**
     * Premium-shop mode: hides the credits row and the premium button and shows the premium link.
     * The crown is placed from the premium button's x and the countdown just right of the crown.
     * This countdown does not clear the timer, has no device-clock fallback and never hides the
     * label.
     */
    public void showPremium(){
        creditsAddButton.setVisible(false);
        creditsBadge.setVisible(false);
        creditsLabel.setVisible(false);
        titleLabel.setText(game.getLocalizer().translate("Premium"));
        premiumButton.setVisible(false);
        crownIcon.setX(premiumButton.getX()-crownIcon.getWidth());
        timerLabel.setX(crownIcon.getRight());
        if(!game.getConnection().serverTimeAhead){
            timerLabel.setText(game.getLocalizer().translate("No"));
            game.fadeOverlay(false,false);
        } else {
            game.fadeOverlay(true,false);
            timer.scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    SimpleDateFormat format;
                    try {
                        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date currentDate = format.parse(game.getConnection().serverTime);
                        Date finishDate = format.parse(game.getConnection().serverTimeString);
                        long difference = finishDate.getTime() - currentDate.getTime();
                        long diffSeconds = difference / 1000;
                        long diffDays = diffSeconds / (24 * 60 * 60);
                        diffSeconds -= diffDays * (24 * 60 * 60);
                        long diffHours = diffSeconds / (60 * 60);
                        diffSeconds -= diffHours * (60 * 60);
                        long diffMinutes = diffSeconds / 60;
                        String timeText = "";
                        if(diffDays>0){
                            timeText += diffDays + " " + game.getLocalizer().translate("d.") + " ";
                        }
                        if(diffHours>0){
                            timeText += diffHours + " " + game.getLocalizer().translate("h.") + " ";
                        }
                        if(diffMinutes>=0){
                            timeText += diffMinutes + " " + game.getLocalizer().translate("m.");
                        }
                        timerLabel.setText(timeText);
                        // The width check includes the crown, because here the label starts at the
                        // crown's right edge.
                        if(timerLabel.getMinWidth()+crownIcon.getWidth()>premiumGroup.getWidth()) {
                            timerLabel.setWidth(premiumGroup.getWidth() - crownIcon.getWidth());
                            timerLabel.setEllipsis(true);
                        }
                        if(diffDays == 0 && diffHours == 0 && diffMinutes == 0){
                            timerLabel.setText(game.getLocalizer().translate("No"));
                            game.fadeOverlay(false,false);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 60);
        }
        // The label is moved to the button's row and shown after scheduling, whatever
        // serverTimeAhead is.
        timerLabel.setY(premiumButton.getY());
        timerLabel.setVisible(true);
        premiumLabel.setText(game.getLocalizer().translate("More about premium"));
        premiumLabel.setVisible(true);
    }

    public void showSettings(){
        premiumGroup.setVisible(false);
        titleLabel.setText(game.getLocalizer().translate("Settings"));
    }

    /**
     * The old frame is hidden, not removed. Each call loads a mipmapped texture from the icon's
     * folder and adds a new full-size Image that ignores touches. If loading throws, for example
     * when the file does not exist, nothing is added and the old frame stays hidden.
     */
    public void setSecondaryFrame(String icon){
        if(secondaryFrame!=null) secondaryFrame.setVisible(false);
        try {
            Texture frame_texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + icon + "/frame.png"), true);
            frame_texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);

            secondaryFrame = new Image(frame_texture);
            secondaryFrame.setBounds(0, 0, avatarGroup.getWidth(), avatarGroup.getHeight());
            secondaryFrame.setTouchable(Touchable.disabled);

            avatarGroup.addActor(secondaryFrame);
        } catch (Exception e) {

        }
    }

    /**
     * The new overlay keeps its own x but takes the old overlay's y, width and height. It is then
     * added last, so it draws above the other avatar children.
     */
    public void setAvatarOverlay(Group overlay){
        avatarOverlay.remove();
        overlay.setBounds(overlay.getX(), avatarOverlay.getY(), avatarOverlay.getWidth(), avatarOverlay.getHeight());
        avatarOverlay = overlay;
        avatarGroup.addActor(avatarOverlay);
    }

    /**
     * Works like setSecondaryFrame, but also moves the secondary frame back above the newly added
     * primary frame.
     */
    public void setPrimaryFrame(String icon){
        if(primaryFrame!=null) primaryFrame.setVisible(false);
        try {
            Texture frame_texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + icon + "/frame.png"), true);
            frame_texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);

            primaryFrame = new Image(frame_texture);
            primaryFrame.setBounds(0, 0, avatarGroup.getWidth(), avatarGroup.getHeight());
            primaryFrame.setTouchable(Touchable.disabled);

            avatarGroup.addActor(primaryFrame);
            // The new primary frame was added last, so without this step it would cover the
            // secondary frame.
            if(secondaryFrame!=null) secondaryFrame.setZIndex(primaryFrame.getZIndex()+1);
        } catch (Exception e) {

        }


    }

    /**
     * Starts only the per-minute countdown text. It changes no visibility or layout, does not
     * clear earlier tasks and has no device-clock fallback.
     */
    public void startCountdown(){

        if(!game.getConnection().serverTimeAhead){
            timerLabel.setText(game.getLocalizer().translate("No"));
            game.fadeOverlay(false,false);
        } else {
            timer.scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    SimpleDateFormat format;
                    try {
                        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date currentDate = format.parse(game.getConnection().serverTime);
                        Date finishDate = format.parse(game.getConnection().serverTimeString);
                        long difference = finishDate.getTime() - currentDate.getTime();
                        long diffSeconds = difference / 1000;
                        long diffDays = diffSeconds / (24 * 60 * 60);
                        diffSeconds -= diffDays * (24 * 60 * 60);
                        long diffHours = diffSeconds / (60 * 60);
                        diffSeconds -= diffHours * (60 * 60);
                        long diffMinutes = diffSeconds / 60;
                        String timeText = "";
                        if(diffDays>0){
                            timeText += diffDays + " " + game.getLocalizer().translate("d.") + " ";
                        }
                        if(diffHours>0){
                            timeText += diffHours + " " + game.getLocalizer().translate("h.") + " ";
                        }
                        if(diffMinutes>=0){
                            timeText += diffMinutes + " " + game.getLocalizer().translate("m.");
                        }
                        timerLabel.setText(timeText);
                        if(diffDays == 0 && diffHours == 0 && diffMinutes == 0){
                            timerLabel.setText(game.getLocalizer().translate("No"));
                            game.fadeOverlay(false, false);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 60);
        }

    }

    /**
     * Picks the icon in steps of seven levels and hides it below 7. For example, level 15 is at
     * least 14 and under 21, so it gets "pw_light_14_"; level 30 gets "pw_light_28_".
     */
    public void setLevelIcon(int level){
        if(level<7){
            levelIcon.setVisible(false);
        }else {
            if (level < 14) {
                levelIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("pw_light_7_")));
            } else if (level < 21) {
                levelIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("pw_light_14_")));
            } else if (level < 28) {
                levelIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("pw_light_21_")));
            } else {
                levelIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("pw_light_28_")));
            }
            levelIcon.setVisible(true);
        }
    }

    /**
     * The text is used as given; callers format it, for example with formatThousands as the
     * constructor does.
     */
    public void setCoinsText(String text){
        coinsLabel.setText(text);
    }

    public void setTitleText(String text){
        titleLabel.setText(text);
    }
}

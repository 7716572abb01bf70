/*
 * A four-tab bottom navigation bar, built as a scene2d Group, that switches the game's screens and
 * shows which tab is active. The constructor loads icons from the UI atlas and builds each tab
 * button through addTabButton. It then marks the MENU tab as selected and attaches a click
 * listener to each tab. Every tab listener ends in selectTab, which clears all tabs through
 * clearTabSelection and then highlights one, using the child order set in addTabButton. resize and
 * alignChildren lay the bar out again for a new size, updateLabels re-translates the captions, and
 * setAlertVisible toggles the alert badge on the profile tab.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.ui2.ScaledLabel;
import com.pelmelin.MainGame;

public class PokerBottomBar extends Group{

    /**
     * Field initializers run before the constructor body, so this is available when the
     * constructor reads the atlas; the cast throws if the application listener is not a MainGame.
     */
    MainGame game = (MainGame)Gdx.app.getApplicationListener();

    boolean visibleFlag = false;

    // Backgrounds
    Image background;

    // Buttons
    Group profileButton;
    Group openedButton;
    Group privateButton;
    Group createButton;

    Image alertImage;

    // Icons
    TextureRegionDrawable profileIcon;
    TextureRegionDrawable profileIconPressed;

    TextureRegionDrawable openedIcon;
    TextureRegionDrawable openedIconPressed;

    TextureRegionDrawable privateIcon;
    TextureRegionDrawable privateIconPressed;

    TextureRegionDrawable createIcon;
    TextureRegionDrawable createIconPressed;

    /**
     * Selection flags set by selectTab: after any selectTab call exactly one is true, while all
     * are false until the constructor's own selectTab(Tab.MENU). The click listeners read them to
     * tell a first tap on a tab from a repeat tap.
     */
    boolean menuSelected;
    boolean searchSelected;
    boolean searchPrivateSelected;
    boolean createSelected;

    public enum Tab {
        MENU,
        SEARCH,
        SEARCH_PRIVATE,
        CREATE
    }

    public PokerBottomBar(float btBarWidth, float btBarHeight) {

        this.setBounds(0, 0, btBarWidth, btBarHeight);

        background = new Image(game.getAppController().getUiAtlas().findRegion("bottom_bar"));
        background.setBounds(0, 0, btBarWidth, btBarHeight);
        this.addActor(background);

        profileButton = new Group();
        openedButton = new Group();
        privateButton = new Group();
        createButton = new Group();

        // Each button takes a quarter of the width and 88% of the height. For example, a 400x100
        // bar gives four 100x88 buttons at x = 0, 100, 200 and 300.
        profileButton.setBounds(0, 0, btBarWidth * 0.25f, btBarHeight * 0.88f);
        openedButton.setBounds(btBarWidth * 0.25f, 0, btBarWidth * 0.25f, btBarHeight * 0.88f);
        privateButton.setBounds(btBarWidth * 0.5f, 0, btBarWidth * 0.25f, btBarHeight * 0.88f);
        createButton.setBounds(btBarWidth * 0.75f, 0, btBarWidth * 0.25f, btBarHeight * 0.88f);


        // Icons
        loadIcons();

        // Alert image
        alertImage = new Image(game.getAppController().getUiAtlas().findRegion("icon_alerd"));
        // The name is how alignChildren recognizes the badge and places it by the icon rather than
        // centering it.
        alertImage.setName("alertImage");
        alertImage.setSize(profileButton.getHeight() * 0.25f, profileButton.getHeight() * 0.25f);

        // Adding tab buttons
        addTabButton(profileButton, "Profile", profileIcon, profileIconPressed);
        addTabButton(openedButton, "Opened", openedIcon, openedIconPressed);
        addTabButton(privateButton, "Private", privateIcon, privateIconPressed);
        addTabButton(createButton, "Create game", createIcon, createIconPressed);
        // The badge starts with the connection's message state and is added after addTabButton, so
        // in profileButton it is child 2, behind the icon (0) and the label (1).
        alertImage.setVisible(game.getConnection().hasNewMessages);
        profileButton.addActor(alertImage);

        // Runs before the listeners are attached, so the bar starts on MENU with no screen change.
        selectTab(Tab.MENU);

        profileButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // First tap, when Profile is not the current tab, opens enterScreen. A repeat tap
                // disposes leadersScreen if it is showing and returns to menuScreen unless that
                // screen is already shown.
                if(!menuSelected) {
                    game.setScreen(game.enterScreen);
                }
                else{
                    if(game.getScreen().equals(game.leadersScreen))
                        game.leadersScreen.dispose();
                    if(!game.getScreen().equals(game.menuScreen)) {
                        game.setScreen(game.menuScreen);
                    }
                }
                selectTab(Tab.MENU);
            }
        });

        openedButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // First tap goes to previousScreen; a repeat tap forces gameListScreen.
                if(!searchSelected) {
                    game.setScreen(game.previousScreen);
                }
                else{
                    if(!game.getScreen().equals(game.gameListScreen)) {
                        game.setScreen(game.gameListScreen);
                    }
                }
                selectTab(Tab.SEARCH);
            }
        });

        privateButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Private and Create only change screen when their tab is not already selected; a
                // repeat tap just reapplies the highlight.
                if(!searchPrivateSelected) {
                    game.setScreen(game.serverListScreen);
                }
                selectTab(Tab.SEARCH_PRIVATE);
            }
        });

        createButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(!createSelected) {
                    game.setScreen(game.gameCreateScreen);
                }
                selectTab(Tab.CREATE);
            }
        });

        this.addActor(profileButton);
        this.addActor(openedButton);
        this.addActor(privateButton);
        this.addActor(createButton);
    }

    /**
     * The order of addActor calls is a contract: image becomes child 0 and label child 1, and
     * selectTab and clearTabSelection cast by those indices. Icon size is 70% of the button
     * height, centered horizontally: for a 100x88 button it is 61.6 square at x = 50 - 30.8 =
     * 19.2, y = 22.
     */
    void addTabButton(Group group, String text, final TextureRegionDrawable icon, final TextureRegionDrawable iconPressed){
        final Image image = new Image(icon);
        image.setBounds(group.getWidth() * 0.5f - group.getHeight() * 0.35f,
                group.getHeight()*0.25f, group.getHeight()*0.7f, group.getHeight()*0.7f);

        // Names use the untranslated text, so updateLabels can still find them after the language
        // changes; "Create game" keeps its space in the name.
        image.setName("bottomButtonImage" + text);

        group.addActor(image);
        // The badge needs this icon's right edge, so alertImage must be created before this call.
        // With the numbers above, it goes at 80.8 - 22 = 58.8, 57.2.
        if(group.equals(profileButton))
            alertImage.setPosition(image.getRight() - group.getHeight() * 0.25f, group.getHeight() * 0.65f);

        final ScaledLabel label = new ScaledLabel(game.getLocalizer().translate(text), game.getAppController().getWhiteLabelAlt(),0.13f, Touchable.disabled,
                group.getWidth(), group.getHeight()*0.15f, Align.center,0, group.getHeight() * 0.05f);
        label.setColor(Color.GRAY);

        label.setName("bottomButtonLabel" + text);

        // If the translated caption is wider than the button, the font scale falls back to skin
        // scale * 0.08.
        if(label.getMinWidth() > label.getWidth())
            label.setFontScale(game.getSkin().scale * 0.08f);

        group.addActor(label);

        // A capture listener gets touch events before the tab's ClickListener. Returning true from
        // touchDown is what makes touchUp arrive. touchUp always restores the unpressed look, and
        // the ClickListener's selectTab, which fires on the same release, then re-highlights the
        // chosen tab.
        group.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button){
                image.setDrawable(iconPressed);
                label.setColor(Color.WHITE);
                label.setColor(Color.RED);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button){
                image.setDrawable(icon);
                label.setColor(Color.WHITE);
                label.setColor(Color.GRAY);
            }
        });
    }


    /**
     * Only the bar, background and button bounds are rescaled. Icon, label and badge keep their
     * sizes and are only re-centered horizontally by alignChildren; their vertical positions are
     * not changed.
     */
    public void resize(float width, float height){
        this.setBounds(0, 0, width, height);
        background.setBounds(0, 0, width, height);

        profileButton.setBounds(0, 0, width * 0.25f, height * 0.88f);
        openedButton.setBounds(width * 0.25f, 0, width * 0.25f, height * 0.88f);
        privateButton.setBounds(width * 0.5f, 0, width * 0.25f, height * 0.88f);
        createButton.setBounds(width * 0.75f, 0, width * 0.25f, height * 0.88f);

        alignChildren(profileButton);
        alignChildren(openedButton);
        alignChildren(privateButton);
        alignChildren(createButton);

    }


    /**
     * Clearing every tab first means only the chosen tab keeps the pressed icon and red label. The
     * enum switch covers all four values, so exactly one flag ends up true.
     */
    public void selectTab(Tab tab){
        clearTabSelection();

        switch (tab){
            case MENU:{
                ((Image)profileButton.getChildren().get(0)).setDrawable(profileIconPressed);
                ((Actor)profileButton.getChildren().get(1)).setColor(Color.WHITE);
                ((Actor)profileButton.getChildren().get(1)).setColor(Color.RED);
                menuSelected = true;
                searchSelected = false;
                searchPrivateSelected = false;
                createSelected = false;
                break;
            }

            case SEARCH:{
               ((Image)openedButton.getChildren().get(0)).setDrawable(openedIconPressed);
                ((Actor)openedButton.getChildren().get(1)).setColor(Color.WHITE);
                ((Actor)openedButton.getChildren().get(1)).setColor(Color.RED);
                menuSelected = false;
                searchSelected = true;
                searchPrivateSelected = false;
                createSelected = false;
                break;
            }

            case SEARCH_PRIVATE:{
                ((Image)privateButton.getChildren().get(0)).setDrawable(privateIconPressed);
                ((Actor)privateButton.getChildren().get(1)).setColor(Color.WHITE);
                ((Actor)privateButton.getChildren().get(1)).setColor(Color.RED);
                menuSelected = false;
                searchSelected = false;
                searchPrivateSelected = true;
                createSelected = false;
                break;
            }

            case CREATE:{
                ((Image)createButton.getChildren().get(0)).setDrawable(createIconPressed);
                ((Actor)createButton.getChildren().get(1)).setColor(Color.WHITE);
                ((Actor)createButton.getChildren().get(1)).setColor(Color.RED);
                menuSelected = false;
                searchSelected = false;
                searchPrivateSelected = false;
                createSelected = true;
                break;
            }
        }
    }

    /**
     * Relies on every button having an Image at index 0 and a label at index 1; a different child
     * order would break the casts.
     */
    void clearTabSelection(){
        // Icons
        ((Image)profileButton.getChildren().get(0)).setDrawable(profileIcon);
        ((Image)openedButton.getChildren().get(0)).setDrawable(openedIcon);
        ((Image)privateButton.getChildren().get(0)).setDrawable(privateIcon);
        ((Image)createButton.getChildren().get(0)).setDrawable(createIcon);

        // Labels
        ((Actor)profileButton.getChildren().get(1)).setColor(Color.WHITE);
        ((Actor)profileButton.getChildren().get(1)).setColor(Color.GRAY);
        ((Actor)openedButton.getChildren().get(1)).setColor(Color.WHITE);
        ((Actor)openedButton.getChildren().get(1)).setColor(Color.GRAY);
        ((Actor)privateButton.getChildren().get(1)).setColor(Color.WHITE);
        ((Actor)privateButton.getChildren().get(1)).setColor(Color.GRAY);
        ((Actor)createButton.getChildren().get(1)).setColor(Color.WHITE);
        ((Actor)createButton.getChildren().get(1)).setColor(Color.GRAY);
    }

    /**
     * The atlas is looked up once per region here; each tab has a normal and a pressed drawable
     * that selectTab and the touch listener swap between.
     */
    void loadIcons(){
        profileIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_profile"));
        profileIconPressed = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_profile_press"));

        openedIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_search_games"));
        openedIconPressed = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_search_games_press"));

        privateIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_private_games"));
        privateIconPressed = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_private_games_press"));

        createIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_create_game"));
        createIconPressed = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("btn_create_game_press"));
    }

    /**
     * Every child must have a name set, since getName is called on each. The badge is placed 25%
     * of the height left of the icon's right edge, to match addTabButton. All other children are
     * centered: a 61.6-wide icon in a 100-wide button goes to x = 19.2.
     */
    void alignChildren(Group group){
        for(int i=0; i< group.getChildren().size; i++){
            Actor actor = group.getChildren().get(i);
            if(actor.getName().equals("alertImage")){
                actor.setX(group.getChildren().get(0).getRight() - group.getHeight() * 0.25f);
                continue;
            }
            actor.setX((group.getWidth() - actor.getWidth()) * 0.5f);
        }
    }

    /**
     * The "Create game" label is reset to skin scale * 0.13 and then shrunk to 0.08 if the new
     * translation does not fit. The other three labels keep their current scale.
     */
    public void updateLabels(){
        ((Label)findActor("bottomButtonLabelProfile")).setText(game.getLocalizer().translate("Profile"));
        ((Label)findActor("bottomButtonLabelOpened")).setText(game.getLocalizer().translate("Opened"));
        ((Label)findActor("bottomButtonLabelPrivate")).setText(game.getLocalizer().translate("Private"));
        ((Label)findActor("bottomButtonLabelCreate game")).setText(game.getLocalizer().translate("Create game"));
        ((Label)findActor("bottomButtonLabelCreate game")).setFontScale(game.getSkin().scale * 0.13f);
        if(((Label)findActor("bottomButtonLabelCreate game")).getMinWidth() >
                ((Label)findActor("bottomButtonLabelCreate game")).getWidth())
            ((Label)findActor("bottomButtonLabelCreate game")).setFontScale(game.getSkin().scale * 0.08f);
    }

    /**
     * Lets outside code show or hide the badge after construction, since the constructor reads
     * hasNewMessages only once.
     */
    public void setAlertVisible(boolean visible) {
        alertImage.setVisible(visible);
    }
}

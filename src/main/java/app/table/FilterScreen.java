/*
 * Builds the game-filter screen on a fresh overlay stage and writes every choice straight into the
 * shared options object from the app controller. show() must run first: it creates the stage, adds
 * the shared background, overlay, bottom bar and the "Filters" header, then calls layout(), which
 * needs the header's height. layout() sizes a central panel, fills it with four button groups
 * (game type, limit type, table, speed) and adds a bet slider below the header. In every group a
 * tap toggles one button, but the group's last checked button shakes instead of unchecking.
 * resize() tears down and rebuilds the panel and slider.
 */
package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.utils.RSTStretchingButton;
import com.pelmelin.utils.StretchingIconButton;
import com.pelmelin.utils.StretchingToggleButton;

import app.ui2.BetSlider;
import app.ui2.ScaledLabel;
import app.ui2.ListItem;

/***
 *
 * Экран с фильтрами
 *
 * ***/

public class FilterScreen implements Screen {

    MainGame app;
    /**
     * Header item created in show(); its height and Y position drive the whole layout.
     */
    ListItem filters;

   /**
    * Slider strip rebuilt by each layout() call; it is null until show() has run.
    */
   BetSlider bottomPanel;

    /**
     * Holds the four option groups and is replaced on every layout() call.
     */
    Group groupPanel;
    /**
     * Usable height between the header and the bottom bar, already scaled to 90% by layout().
     */
    float contentHeight;
    /**
     * Height of the panel holding the groups: 80% of contentHeight. The groups split it into a top
     * half and two bottom quarters.
     */
    float cellHeight;
    float innerWidth;
    /**
     * Text scale passed to every group's ScaledLabel.
     */
    float labelScale=0.25f;

    /**
     * Nine-patch drawables built from the stretch-button patches in show().
     */
    NinePatchDrawable upDrawable;
    NinePatchDrawable downDrawable;

    /**
     * Only fetches the running application here. Every actor and size is built in show() and
     * layout(), so the other fields stay null until then.
     */
    public FilterScreen() {
        app = (MainGame) Gdx.app.getApplicationListener();
    }

    /**
     * Upper half of the panel: four full-width game-type toggles stacked vertically, with a
     * caption above them.
     */
    Group buildTypeGroup(){
        Group typeGroup=new Group();
        typeGroup.setBounds(0,cellHeight*0.5f,innerWidth,cellHeight*0.5f);
        // Each button takes a fifth of the group's height, with a floor of 52. With cellHeight
        // 1152 the group is 576 tall, so each button is 115.2 tall. The four buttons fill 460.8,
        // which leaves 115.2 for the caption.
        float buttonHeight=typeGroup.getHeight()*0.2f;

        if(buttonHeight< 52) {
            buttonHeight=52f;
        }
        float buttonWidth=typeGroup.getWidth();
        if(buttonWidth< 52){
            buttonWidth = 52;
        }

          // Buttons are stacked from the top down at y = 3h, 2h, h and 0, so Holdem sits highest
          // and Draw at the bottom of the group.
          StretchingToggleButton holdem=new StretchingToggleButton(0,buttonHeight*3,buttonWidth,buttonHeight,
                  app.getLocalizer().translate("Holdem"),
                  new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_type_1_1_")),
                  new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_type_1_2_"))
                  , RSTStretchingButton.POSITION_TYPE.FULL);

        typeGroup.addActor(holdem);
        // The starting check state comes from the saved options, not from this screen.
        if (app.getAppController().getOptions().isHoldemEnabled()) {
            holdem.check();
        }

        StretchingToggleButton omaha=new StretchingToggleButton(0,buttonHeight*2,buttonWidth,buttonHeight,
                app.getLocalizer().translate("Omaha"),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_type_2_1_")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_type_2_2_")), RSTStretchingButton.POSITION_TYPE.FULL);

        typeGroup.addActor(omaha);
        if (app.getAppController().getOptions().isOmahaEnabled()) {
            omaha.check();
        }

        StretchingToggleButton stud=new StretchingToggleButton(0,buttonHeight,buttonWidth,buttonHeight,
                app.getLocalizer().translate("Stud"),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_type_3_1_")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_type_3_2_")), RSTStretchingButton.POSITION_TYPE.FULL);

        typeGroup.addActor(stud);
        if (app.getAppController().getOptions().isStudEnabled()) {
            stud.check();
        }

        StretchingToggleButton draw=new StretchingToggleButton(0,0,buttonWidth,buttonHeight,
                app.getLocalizer().translate("Draw"),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_type_4_1_")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_type_4_2_")), RSTStretchingButton.POSITION_TYPE.FULL);

        typeGroup.addActor(draw);
        if (app.getAppController().getOptions().isDrawEnabled()) {
            draw.check();
        }

        // A capture listener sees the touch before the button's own handlers do. Returning true
        // claims the touch, so only this logic decides the check state.
        holdem.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }

                // Unchecked: check it and enable the option. Checked with another game type still
                // checked: uncheck it and disable the option. Checked and the only one left:
                // refuse and shake it. So a tap can never clear the last checked type.
                if (!holdem.isChecked()) {
                    holdem.check();
                    app.getAppController().getOptions().setHoldemEnabled(true);
                } else if(omaha.isChecked()||stud.isChecked()||draw.isChecked()){
                    holdem.uncheck();
                    app.getAppController().getOptions().setHoldemEnabled(false);
                } else {
                    // Stops any running shake first, so rapid taps restart the animation instead
                    // of stacking them.
                    holdem.clearActions();
                    holdem.shake();

                }
                return true;
            }
        });

        omaha.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                if (!omaha.isChecked()) {
                    omaha.check();
                    app.getAppController().getOptions().setOmahaEnabled(true);
                } else if(holdem.isChecked()||stud.isChecked()||draw.isChecked()) {
                    omaha.uncheck();
                    app.getAppController().getOptions().setOmahaEnabled(false);
                }else{
                    omaha.clearActions();
                    omaha.shake();
                }
                return true;
            }
        });

        stud.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                if (!stud.isChecked()) {
                    stud.check();
                    app.getAppController().getOptions().setStudEnabled(true);
                } else if(omaha.isChecked()||holdem.isChecked()||draw.isChecked())  {
                    stud.uncheck();
                    app.getAppController().getOptions().setStudEnabled(false);
                }else{
                    stud.clearActions();
                    stud.shake();
                }
                return true;
            }
        });

        draw.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                if (!draw.isChecked()) {
                    draw.check();
                    app.getAppController().getOptions().setDrawEnabled(true);
                } else if(omaha.isChecked()||holdem.isChecked()||stud.isChecked()){
                    draw.uncheck();
                    app.getAppController().getOptions().setDrawEnabled(false);
                }else{
                    draw.clearActions();
                    draw.shake();
                }
                return true;
            }
        });

        // The caption sits on top of the four-button stack: it starts at y = 4h and takes the rest
        // of the group's height.
        float labelHeight=4*buttonHeight;
        ScaledLabel typeLabel= new ScaledLabel(app.getLocalizer().translate("Game type"),app.getAppController().getWhiteLabelAlt(), labelScale, Touchable.disabled,typeGroup.getWidth(),typeGroup.getHeight()-labelHeight,1,0f, labelHeight );
        typeGroup.addActor(typeLabel);

        return typeGroup;
    }

    /**
     * Second quarter of the panel from the bottom: three side-by-side limit buttons with a caption
     * above. The same "keep one checked" tap rule applies to them.
     */
    Group buildLimitGroup(){
        Group limitGroup=new Group();

        // Placed at y = cellHeight/4 with a height of cellHeight/4, so it sits between the
        // table/speed row and the game-type half.
        limitGroup.setBounds(0,cellHeight*0.25f,innerWidth,cellHeight*0.25f);
        float buttonHeight=limitGroup.getHeight()*0.5f;

        if(buttonHeight< 52) {
            buttonHeight=52f;
        }
        // A third of the inner width per button, at x = 0, w and 2w. With innerWidth 972 each
        // button is 324 wide, and with cellHeight 1152 each is 144 tall (half of 288).
        float buttonWidth=limitGroup.getWidth()/3.0f;
        if(buttonWidth< 52){
            buttonWidth = 52;
        }

        StretchingIconButton limit=new StretchingIconButton(0,0,buttonWidth,buttonHeight,
                app.getLocalizer().translate("Limit"),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_limits_1_1_")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_limits_1_2_")),
                RSTStretchingButton.POSITION_TYPE.FULL);

        limitGroup.addActor(limit);
        if (app.getAppController().getOptions().isLimitEnabled()) {
            limit.check();
        }

        StretchingIconButton pot=new StretchingIconButton(buttonWidth,0,buttonWidth,buttonHeight,
                app.getLocalizer().translate("Pot"),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_limits_2_1_")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_limits_2_2_")), RSTStretchingButton.POSITION_TYPE.FULL);

        limitGroup.addActor(pot);
        if (app.getAppController().getOptions().isPotLimitEnabled()) {
            pot.check();
        }

        StretchingIconButton noLimit=new StretchingIconButton(buttonWidth*2,0,buttonWidth,buttonHeight,
                app.getLocalizer().translate("No limit"),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_limits_3_1_")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_limits_3_2_")), RSTStretchingButton.POSITION_TYPE.FULL);

        limitGroup.addActor(noLimit);
        if (app.getAppController().getOptions().isNoLimitEnabled()) {
            noLimit.check();
        }

        // Same tap rule as the game-type buttons, checked against the other two limit buttons.
        limit.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                if (!limit.isChecked()) {
                    limit.check();
                    app.getAppController().getOptions().setLimitEnabled(true);
                } else if(pot.isChecked()||noLimit.isChecked())  {
                    limit.uncheck();
                    app.getAppController().getOptions().setLimitEnabled(false);
                }else{
                    limit.clearActions();
                    limit.shake();
                }
                return true;
            }
        });

        pot.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                if (!pot.isChecked()) {
                    pot.check();
                    app.getAppController().getOptions().setPotLimitEnabled(true);
                } else if(limit.isChecked()||noLimit.isChecked()) {
                    pot.uncheck();
                    app.getAppController().getOptions().setPotLimitEnabled(false);
                }else{
                    pot.clearActions();
                    pot.shake();
                }
                return true;
            }
        });


        noLimit.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                if (!noLimit.isChecked()) {
                    noLimit.check();
                    app.getAppController().getOptions().setNoLimitEnabled(true);
                } else if(pot.isChecked()||limit.isChecked())  {
                    noLimit.uncheck();
                    app.getAppController().getOptions().setNoLimitEnabled(false);
                }else{
                    noLimit.clearActions();
                    noLimit.shake();
                }
                return true;
            }
        });

        // The caption starts at the top of the buttons (y = buttonHeight) and fills the remaining
        // half of the group.
        limitGroup.addActor(new ScaledLabel(app.getLocalizer().translate("Limit type"),app.getAppController().getWhiteLabelAlt(), labelScale, Touchable.disabled,limitGroup.getWidth(),limitGroup.getHeight()-buttonHeight,1,0f, buttonHeight ));

        return limitGroup;
    }

    /**
     * Bottom-right quarter of the panel: two speed buttons whose tint, not only their check state,
     * shows the selection.
     */
    Group buildSpeedGroup(){
        Group speedGroup=new Group();
        float xOffset=innerWidth*0.5f;
        // Shifted right by half the inner width so it sits beside the table group, which occupies
        // the left half of the same row.
        speedGroup.setBounds(xOffset,0,innerWidth*0.5f,cellHeight*0.25f);
        float buttonHeight=speedGroup.getHeight()*0.5f;
        if(buttonHeight< 52) {
            buttonHeight=52f;
        }
        float buttonWidth= (speedGroup.getWidth()*0.5f);
        if(buttonWidth< 52){
            buttonWidth = 52;
        }

        StretchingIconButton fastFalse=new StretchingIconButton(0,0,buttonWidth,buttonHeight,
                "",
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_fast_false_up")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_fast_false_down")),
                RSTStretchingButton.POSITION_TYPE.FULL
        );

        speedGroup.addActor(fastFalse);
        // A checked button is tinted black. The listeners below keep that tint in step, switching
        // to white on uncheck.
        if (app.getAppController().getOptions().isSpeedNoFlop()) {
            fastFalse.check();
            fastFalse.setColor(Color.BLACK);
        }

        StretchingIconButton fastTrue=new StretchingIconButton(buttonWidth,0,buttonWidth,buttonHeight,
                "",
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_fast_true_up")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_fast_true_down")),
                RSTStretchingButton.POSITION_TYPE.FULL
        );

        speedGroup.addActor(fastTrue);
        if (app.getAppController().getOptions().isSpeedFlop()) {
            fastTrue.check();
            fastTrue.setColor(Color.BLACK);
        }

        // Each of the two speed buttons may uncheck only while the other is checked. So at least
        // one stays checked once the user has made a choice.
        fastFalse.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                if (!fastFalse.isChecked()) {
                    fastFalse.setColor(Color.BLACK);
                    fastFalse.check();
                    app.getAppController().getOptions().setSpeedNoFlop(true);
                } else if(fastTrue.isChecked()) {
                    fastFalse.setColor(Color.WHITE);
                    fastFalse.uncheck();
                    app.getAppController().getOptions().setSpeedNoFlop(false);
                }else{
                    fastFalse.clearActions();
                    fastFalse.shake();
                }
                return true;
            }
        });

        fastTrue.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                if (!fastTrue.isChecked()) {
                    fastTrue.setColor(Color.BLACK);
                    fastTrue.check();
                    app.getAppController().getOptions().setSpeedFlop(true);
                } else if(fastFalse.isChecked()) {
                    fastTrue.setColor(Color.WHITE);
                    fastTrue.uncheck();
                    app.getAppController().getOptions().setSpeedFlop(false);
                }else{
                    fastTrue.clearActions();
                    fastTrue.shake();
                }
                return true;
            }
        });

        speedGroup.addActor(new ScaledLabel(app.getLocalizer().translate("Speed"),app.getAppController().getWhiteLabelAlt(), labelScale, Touchable.disabled,speedGroup.getWidth(),speedGroup.getHeight()-buttonHeight, 1,0f, buttonHeight ));

        return speedGroup;
    }

    /**
     * Bottom-left quarter of the panel. The first button maps to the sit-and-go option and the
     * second to the lobby-tournament option, with the same "keep one checked" rule.
     */
    Group buildTableGroup(){
        Group tableGroup=new Group();

        // Half the inner width wide at x = 0. Each button is half of that, for example 243 wide
        // when innerWidth is 972.
        tableGroup.setBounds(0,0,innerWidth*0.5f,cellHeight*0.25f);

        float buttonHeight=tableGroup.getHeight()*0.5f;
        if(buttonHeight< 52) {
            buttonHeight=52f;
        }
        float buttonWidth= (tableGroup.getWidth()*0.5f);
        if(buttonWidth< 52){
            buttonWidth = 52;
        }

        StretchingIconButton tableOne=new StretchingIconButton(0,0,buttonWidth,buttonHeight,
                "",
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_table_1_1_")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_table_1_2_")),
                RSTStretchingButton.POSITION_TYPE.FULL
        );

        tableGroup.addActor(tableOne);
        if (app.getAppController().getOptions().isSitAndGo()) {
            tableOne.check();
        }

        StretchingIconButton tableTwo=new StretchingIconButton(buttonWidth,0,buttonWidth,buttonHeight,
                "",
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_table_2_1_")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_table_2_2_")),
                RSTStretchingButton.POSITION_TYPE.FULL
        );

        tableGroup.addActor(tableTwo);
        if (app.getAppController().getOptions().isLobbyTournament()) {
            tableTwo.check();
        }

        // Tapping the first table button toggles sit-and-go unless it is the only checked table
        // button. In that case it shakes instead.
        tableOne.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                if (!tableOne.isChecked()) {
                    tableOne.check();
                    app.getAppController().getOptions().setSitAndGo(true);
                } else if(tableTwo.isChecked()) {
                    tableOne.uncheck();
                    app.getAppController().getOptions().setSitAndGo(false);
                }else{
                    tableOne.clearActions();
                    tableOne.shake();
                }
                return true;
            }
        });

        tableTwo.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                if (!tableTwo.isChecked()) {
                    tableTwo.check();
                    app.getAppController().getOptions().setLobbyTournament(true);
                } else if(tableOne.isChecked()) {
                    tableTwo.uncheck();
                    app.getAppController().getOptions().setLobbyTournament(false);
                }else{
                    tableTwo.clearActions();
                    tableTwo.shake();
                }
                return true;
            }
        });

        tableGroup.addActor(new ScaledLabel(app.getLocalizer().translate("Table"),app.getAppController().getWhiteLabelAlt(), labelScale, Touchable.disabled,tableGroup.getWidth(),tableGroup.getHeight()-buttonHeight, 1,0f, buttonHeight ));

        return tableGroup;
    }


    /**
     * Adds the groups to groupPanel. Their bounds do not overlap, so the order here affects only
     * drawing order.
     */
    void addGroups(){
        groupPanel.addActor(buildTypeGroup());
        groupPanel.addActor(buildLimitGroup());
        groupPanel.addActor(buildTableGroup());
        groupPanel.addActor(buildSpeedGroup());
    }

    /**
     * Recomputes every size from the given screen size and builds a new groupPanel and bet slider.
     * filters must already exist, and the caller must remove any earlier panel and slider first.
     */
    void layout(float width, float height) {

        // Example, portrait: height 1920, header 120, bottom bar 200 gives 1600. After the 0.9
        // factor below that is 1440, and cellHeight becomes 1152.
        contentHeight = height-filters.getHeight() -app.getAppController().getBottomBar().getHeight();
        // Top edge of the free area, measured from the app controller's screen height, the header
        // and the bottom bar's Y. It is used only to centre the panel vertically.
        float top = app.getAppController().getScreenHeight() - filters.getHeight() - app.getAppController().getBottomBarY();

        groupPanel = new Group();



        // Keeps a 10% margin. The panel gets 80% of what remains; the slider later takes the other
        // 20%.
        contentHeight = contentHeight * 0.9f;
        cellHeight = contentHeight*0.8f;

        innerWidth=width *0.9f;

        // In landscape the width is limited by the height, so the square-ish layout does not
        // stretch. Width 1920 by height 1080 gives innerWidth 972 rather than 1728.
        if (width > height) {
            innerWidth = (height *0.9f) ;
        }

        // Centred horizontally on the screen. Vertically it sits above the bottom bar, offset by
        // half the slack between top and contentHeight.
        groupPanel.setBounds(
                (app.getAppController().getScreenWidth() - innerWidth) / 2,
                app.getAppController().getBottomBar().getHeight() + (top - contentHeight) / 2,
                innerWidth,
                cellHeight);
        // The panel must be on the stage before addGroups() fills it; otherwise the groups would
        // never be drawn.
        app.overlayStage.addActor(groupPanel);
        addGroups();

        // Full screen width. It is placed directly below the header and is 20% of contentHeight
        // tall, for example 288 when contentHeight is 1440.
        bottomPanel=new BetSlider(0,filters.getY()-(contentHeight*0.2f),app.getAppController().getScreenWidth(),(contentHeight*0.2f));

        app.overlayStage.addActor(bottomPanel);
    }

    @Override
    public void render(float delta) {
        // Clears to fully transparent black before drawing the stage.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);


        // show() turns off continuous rendering, so this runs only when rendering is requested or
        // on input events, not every frame.
        app.overlayStage.act(Gdx.graphics.getDeltaTime());

        app.overlayStage.draw();

    }

    @Override
    public void resize(int width, int height) {
        // Updates the viewport and re-centres the camera (true), so stage coordinates match the
        // new pixel size.
        app.overlayStage.getViewport().update(width, height, true);

        app.getAppController().getBottomBar().resize(width, app.getAppController().getBottomBar().getHeight());
        filters.resize(width, height);

        // Removes the old panel and slider before layout() builds new ones; otherwise each resize
        // would leave a stale copy on the stage.
        groupPanel.remove();
        bottomPanel.remove();
        layout(width,height);
        // Runs after layout() so the refresh reaches the newly created slider.
        refreshBottom();
    }

    @Override
    public void show() {
        // Switches to on-demand rendering and asks for one frame so the screen draws at least
        // once.
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();

        app.previousScreen = this;
        // Builds a new stage on every show, because hide() disposes the previous one. Everything
        // below is added to this new stage.
        app.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keycode) {
                // Back or Escape calls app.exitApp() and switches to the game list screen. The key
                // is still passed to the default stage handling afterwards.
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    app.exitApp();
                    app.setScreen(app.gameListScreen);
                }
                return super.keyDown(keycode);
            }
        };

        Gdx.input.setInputProcessor(app.overlayStage);
        // Catching Back keeps the Android back key from reaching the system, so the handler above
        // deals with it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        upDrawable = new NinePatchDrawable(app.getAppController().getUiAtlas().createPatch("btn_stretch_up"));
        downDrawable = new NinePatchDrawable(app.getAppController().getUiAtlas().createPatch("btn_stretch_down"));

        // Shared actors owned by the app controller. Adding them here moves them from whatever
        // stage held them before. They go first so they are drawn beneath everything else.
        app.overlayStage.addActor(app.getAppController().getBackground());
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
        app.overlayStage.addActor(app.getAppController().getBottomBar());
        // The header is created before layout(), because layout() reads its height.
        filters = new ListItem( app.getLocalizer().translate("Filters"));
        app.overlayStage.addActor(filters);

        layout(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());

        // Added last, so it is the stage's top-most actor.
        app.overlayStage.addActor(app.layoutListener);
    }

    @Override
    public void hide() {
        // Removes every actor and releases the stage; the next show builds a new stage anyway.
        app.overlayStage.clear();
        app.overlayStage.dispose();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // Detaches and re-attaches the shared background and overlay to the current stage. It then
        // pins them to z-order 0 and 1, so the background is at the very bottom and the overlay is
        // right above it.
        app.getAppController().getBackground().remove();
        app.overlayStage.addActor(app.getAppController().getBackground());
        app.getAppController().getBackground().setZIndex(0);

        app.getAppController().getBackgroundOverlay().remove();
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
        app.getAppController().getBackgroundOverlay().setZIndex(1);
    }

    @Override
    public void dispose() {

    }

    /**
     * Requires layout() to have run; before show(), bottomPanel is still null.
     */
    public void refreshBottom() {
        bottomPanel.refresh();
    }
}

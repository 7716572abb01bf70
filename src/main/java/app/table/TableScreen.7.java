package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.MainGame;
import com.pelmelin.poker.utils.GamePlace;
import app.model.ShirtConfig;
import ui.ChipBank;
import app.log.BettingPanel;
import app.log.CardActor;
import app.log.LogPanel;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableScreen implements Screen {
    private static long lastTick;
    MainGame app = (MainGame) Gdx.app.getApplicationListener();

    public float scale;
    public float cardOffset = 0.45f;
    public GamePlace places[];
    Image shirtPreview;

    Group slotGroup;
    Group friendsPanel;
    Table friendsTable;
    public Group rootGroup;
    Group deckGroup;
    Group actionGroup;
    Group foregroundGroup;

    Random random;
    Timer timer = new Timer();
    Timer.Task refreshTask;
    ChipBank chipBank;
    public Button actionButton;
    public Button callButton;
    public LogPanel logPanel;
    public BettingPanel actionPanel2;

    boolean animationsOff = false;
    ShirtConfig gameState;

    float cardSize;
    float baseHeight;

    float fadeDuration = 0.5f;
    float endScale = 0.4f;
    float idleDelay = 3;
    float duration = 3;
    float bigScale = 0.50f;
    float fadeOutDuration = 0.5f;

    JSONObject lastState = null;

    Image handImage;
    Image bottomCard;
    Image highlight;

    boolean gameStarted = false;

    private String defaultCardBack = "shirt_classic";

    float stepDelay = 0.15f;

    /**
     * Rotates the seat views by as many steps as the position of the given seat
     * requires, forward for the lower positions and backward for the upper ones.
     */
    void rotateSeats2(int seatNum)
    {
        // Only positions 0 to 7 get a step count; 8 and any index outside 0..7 leave shiftCount at
        // 0, so nothing rotates and the refresh task is rescheduled with no delay.
        int index = findSeatIndex(seatNum);
        int shiftCount = 0;
        if (index==0)
            shiftCount = 0;
        else if (index==1)
            shiftCount = 0;
        else if (index==2)
            shiftCount = 1;
        else if (index==3)
            shiftCount = 2;
        else if (index==4)
            shiftCount = 3;
        else if (index==5)
            shiftCount = 3;
        else if (index==6)
            shiftCount = 2;
        else if (index==7)
            shiftCount = 1;

        // Positions 0 to 4 rotate forward and 5 to 7 rotate backward, so the seat is brought round
        // by the shorter way; position 4 takes three forward steps and 5 takes three backward
        // steps.
        if (index<5)
        {
            for (int j=0;j<shiftCount;j++)
            {
                // Positions 1 and 8 stay; the others shift one step towards 0, which wraps to 7
                GamePlace temp = places[0];
                places[0] = places[2];
                places[2] = places[3];
                places[3] = places[4];
                places[4] = places[5];
                places[5] = places[6];
                places[6] = places[7];
                places[7] = temp;

                // All nine views are animated after every step, with a start delay of j*stepDelay,
                // so the steps play one after another instead of all at once; with stepDelay 0.15
                // and three steps the last starts at 0.30.
                for (int i=0;i<9;i++)
                {
                    if (app.getDialogs().isLandscape())
                        places[i].animateSeat(i, wideX[i], wideY[i], stepDelay, j*stepDelay, cardOffset);
                    else
                        places[i].animateSeat(i, compactX[i], compactY[i], stepDelay, j*stepDelay, cardOffset);
                    // Listeners are rebuilt because each one is created for an array position, and
                    // a view that moved now sits at a different position.
                    places[i].content.clearListeners();
                    places[i].content.addListener(createSeatListener(i));
                }
            }
        }
        else
        {
            for (int j=0;j<shiftCount;j++)
            {
                // Positions 1 and 8 stay; the others shift one step towards 7, 0 wraps to 2
                GamePlace temp = places[0];
                places[0] = places[7];
                places[7] = places[6];
                places[6] = places[5];
                places[5] = places[4];
                places[4] = places[3];
                places[3] = places[2];
                places[2] = temp;

                for (int i=0;i<9;i++)
                {
                    if (app.getDialogs().isLandscape())
                        places[i].animateSeat(i, wideX[i], wideY[i], stepDelay, j*stepDelay, cardOffset);
                    else
                        places[i].animateSeat(i, compactX[i], compactY[i], stepDelay, j*stepDelay, cardOffset);
                    places[i].content.clearListeners();
                    places[i].content.addListener(createSeatListener(i));
                }
            }
        }
        // The count is copied into a final local so it is fixed at the moment the delayed work is
        // scheduled.
        final int count = shiftCount;

        // This runs once every step has been scheduled: with stepDelay 0.15 and three steps it
        // fires after 0.45.
        app.topStage.addAction(Actions.delay(stepDelay*shiftCount, Actions.run(new Runnable() {
            @Override
            public void run() {
                // Z order starts at 6 and rises while going from position 8 down to 0, so position
                // 0 is drawn above every other seat and the action panel is put above all nine.
                int index = 6;
                for (int i=8;i>-1;i--)
                {
                    places[i].setZIndex(index);
                    index++;
                }
                actionPanel2.setZIndex(index);
                // If more than one seat is highlighted, the one at the highest position wins,
                // because the loop keeps the last match.
                int seat = -1;
                for (int i=0;i<9;i++)
                {
                    if (places[i].highlighted)
                        seat = i;
                }
                if (seat!=-1)
                {
                    // The highlight frame is 40% of the avatar size and moved left and down by 20%
                    // of it.
                    highlight.setBounds(places[seat].getGroupX()+places[seat].avatar.getX()-places[seat].avatar.getWidth()*0.2f, places[seat].getContentY()-places[seat].avatar.getHeight()*0.2f, places[seat].avatar.getWidth()*0.4f, places[seat].avatar.getHeight()*0.4f);
                    places[seat].addActor(highlight);
                }
            }
        })));

        // Clearing the timer drops any refresh that is still pending, so only one refresh runs,
        // after the rotation ends.
        timer.clear();
        timer.scheduleTask(refreshTask, count*stepDelay);
    }

    void hideMenu()
    {
        if (!app.getConnection().blocked)
            app.fadeOverlay(false, true);
    }

    // Dealing cards
    void dealCards(JSONObject json, float fadeRate)
    {
        try
        {
            // Every earlier card of this seat is removed from the stage and its collection
            // replaced before the new hand is placed, so a repeated message does not pile up
            // copies.
            int index = findSeatIndex(json.optInt("p"));
            JSONArray cards = json.optJSONArray("cards");
            // Remove the previous face-down cards
            for (int i=0;i<places[index].observerChips.length();i++)
                ((CardActor)places[index].observerChips.opt(i)).remove();
            places[index].observerChips = null;
            places[index].observerChips = new JSONArray();
            // Remove the previous cards numbered 100 and above
            for (int i=0;i<places[index].raisedChips.length();i++)
                ((CardActor)places[index].raisedChips.opt(""+places[index].raisedOrder.optInt(i))).remove();
            places[index].raisedChips = null;
            places[index].raisedChips = new JSONObject();
            places[index].raisedOrder = null;
            places[index].raisedOrder = new JSONArray();
            // Remove the previous cards numbered below 100
            for (int i=0;i<places[index].foldedChips.length();i++)
                ((CardActor)places[index].foldedChips.opt(""+places[index].foldedOrder.optInt(i))).remove();
            places[index].foldedChips = null;
            places[index].foldedChips = new JSONObject();
            places[index].foldedOrder = null;
            places[index].foldedOrder = new JSONArray();

            // A non-empty hand turns animations off; a deal sound plays only when sound is on, the
            // game has not started, and fadeRate is not zero, so a zero fade deals silently.
            if (cards.length()>0)
            {
                animationsOff = true;
                if (app.getSoundPlayer().soundOn && !gameStarted && fadeRate!=0)
                    app.getSoundPlayer().dealSounds.get(1+random.nextInt(3)).play();
            }
            for (int i=0;i<cards.length();i++)
            {
                int card = cards.optInt(i);
                // Negative values are face-down cards. They are fanned around the vertical: with
                // three cards the rotations are -14, 0 and 14 degrees.
                if (card<0)  // Place hidden back card
                {
                    CardActor copy = new CardActor(gameState.shirtRegion, card);
                    copy.setSize( places[index].getGroupWidth()*copy.getWidth()/copy.getHeight(), places[index].getGroupWidth());
                    copy.setPosition((places[index].getGroupX() + 0.5f*places[index].getWidth()), (places[index].getContentY() + 0.70f*copy.getHeight()), Align.top);
                    copy.setOrigin(Align.top);
                    copy.addAction(Actions.alpha(0));
                    places[index].addActor(copy);
                    copy.addAction(Actions.alpha(1, fadeRate));
                    copy.setZIndex(0);
                    places[index].observerChips.put(copy);
                    for (int k=0;k<places[index].observerChips.length();k++)
                        ((CardActor) places[index].observerChips.opt(k)).setRotation( -7*(places[index].observerChips.length()-1)+14*k );
                }
                else
                {
                    String regionName = getShirtName(card);

                    CardActor copy = new CardActor(app.getAppController().getCardRegion(regionName), card);
                    copy.setSize( places[0].getGroupWidth()*copy.getWidth()/copy.getHeight(), places[0].getGroupWidth());

                    int insertCount = 0;
                    // Values below 100 and those of 100 and above are kept in separate rows, each
                    // keyed by the value as a string, so a repeated value replaces the earlier
                    // actor under that key.
                    if (card<100)
                    {
                        places[index].foldedChips.put(""+card, copy);
                        insertCount = places[index].insertIntoFolded(card);
                    }
                    else
                    {
                        places[index].raisedChips.put(""+card, copy);
                        insertCount = places[index].insertIntoRaised(card);
                    }

                    // Centres a row overlapped by cardOffset. With 3 cards of width 100 and offset
                    // 0.45 the row is (1+0.45*2)*100 = 190 wide, and the card at insertCount 1
                    // starts 45 past the row's left edge.
                    float startX = ((places[index].getGroupWidth()-((1+cardOffset*(places[index].raisedChips.length()-1))*copy.getWidth()))*0.5f+
                            places[index].getCardsX()+
                            cardOffset*copy.getWidth()*insertCount);
                    float startY = places[index].getChipY(gameState.scaleX, card>=100, json.optInt("p")==gameState.selectedIndex);

                    // For the selected player's own seat, cards are laid side by side without
                    // overlap under position 0 instead of the seat's overlapped row.
                    if (json.optInt("p")==gameState.selectedIndex)
                    {
                        startX = places[0].getWidth()*0.5f-places[0].foldedChips.length()*0.5f*copy.getWidth()+insertCount*copy.getWidth();
                        startY = places[0].getContentY()-copy.getHeight();
                    }

                    copy.setPosition(startX, startY);
                    copy.addAction(Actions.alpha(0));
                    places[index].addActor(copy);
                    copy.addAction(Actions.alpha(1, fadeRate));

                    // A wider hand shrinks the cards: a longest row of 3 uses 0.82, 4 uses 0.65, 5
                    // uses 0.58, and any other size keeps full scale.
                    float factor = 1;
                    float max = places[index].raisedChips.length();
                    if (places[index].foldedChips.length()>max)
                        max = places[index].foldedChips.length();
                    if (max==3)
                        factor = 0.82f;
                    else if (max==4)
                        factor = 0.65f;
                    else if (max==5)
                        factor = 0.58f;
                    else
                        factor = 1;

                    places[index].updateLayout(factor*copy.getHeight());

                    // Every card in the row is placed again after each insert, because the row
                    // width and its centre depend on how many cards it holds.
                    for (int i2=0;i2<places[index].raisedChips.length();i2++)
                    {
                        CardActor copy4 = (CardActor)places[index].raisedChips.opt(""+places[index].raisedOrder.optInt(i2));
                        copy4.setScale(factor);
                        copy4.setZIndex(i2);
                        copy4.setPosition(
                                ((places[index].getGroupWidth()-((1+cardOffset*(places[index].raisedChips.length()-1))*copy4.getWidth()*copy4.getScaleX()))*0.5f+
                                        places[index].getCardsX()+
                                        cardOffset*copy.getWidth()*copy4.getScaleX()*i2), places[index].getChipY(gameState.scaleX,true,json.optInt("p")==gameState.selectedIndex));
                    }
                    // Lay out the row of cards below 100
                    if (json.optInt("p")!=gameState.selectedIndex)
                    {
                        for (int i2=0;i2<places[index].foldedChips.length();i2++)
                        {
                            CardActor copy3 = (CardActor)places[index].foldedChips.opt(""+places[index].foldedOrder.optInt(i2));
                            copy3.setScale(factor);
                            copy3.setZIndex(i2);
                            copy3.setPosition(
                                    ((places[index].getGroupWidth()-((1+cardOffset*(places[index].foldedChips.length()-1))*copy3.getWidth()*copy3.getScaleX()))*0.5f+
                                            places[index].getCardsX()+
                                            cardOffset*copy.getWidth()*copy3.getScaleX()*i2), places[index].getChipY(gameState.scaleX,false,false));
                        }
                    }
                    else
                    {
                        for (int i2=0;i2<places[0].foldedChips.length();i2++)
                        {
                            CardActor copy3 = (CardActor)places[0].foldedChips.opt(""+places[0].foldedOrder.optInt(i2));
                            copy3.setPosition((places[0].getWidth()*0.5f-places[0].foldedChips.length()*0.5f*copy.getWidth()+i2*copy.getWidth()), places[0].getContentY()-copy.getHeight());
                        }
                    }
                }
            }
        }
        catch (Throwable thrown)
        {
            // Any failure, checked exceptions included, is thrown on unchanged without needing a
            // throws clause.
            throw sneakyThrow(thrown);
        }
    }

    float bottomOffset;

    // Seat positions for the compact (portrait) and wide (landscape) layouts
    void computeLayout()
    {
        // Seat coordinates are stored in slots 0..8. Slots 1, 4, 5 and 8 are midpoints between
        // neighbouring slots, so they must be set after the slots they use.
        float heightYou = 2.23f*cardSize;

        float sideStart = 0;
        // In action-button mode the wide layout is pushed right by the panel's button height.
        if (actionPanel2.isActionButtonMode())
            sideStart = actionPanel2.getButtonHeight();

        bottomOffset = 0.25f*actionPanel2.getButtonHeight();

        compactX = new float[9];
        compactY = new float[9];
        wideX = new float[9];
        wideY = new float[9];
        compactX[0] = (app.getAppController().getShortSide()-cardSize)*0.5f;
        compactX[2] = 0;
        compactX[1] = compactX[0]+0.5f*(compactX[2]-compactX[0]);
        compactX[3] = 0;
        compactX[4] = compactX[0]+0.5f*(compactX[3]-compactX[0]);
        compactX[6] = app.getAppController().getShortSide()-cardSize-0;
        compactX[5] = compactX[0]+0.5f*(compactX[6]-compactX[0]);
        compactX[7] = app.getAppController().getShortSide()-cardSize-0;
        compactX[8] = compactX[0]+0.5f*(compactX[7]-compactX[0]);

        wideX[0] = (app.getAppController().getLongSide()-actionPanel2.getButtonHeight()-cardSize)*0.5f+sideStart;
        wideX[2] = sideStart+0;
        wideX[1] = wideX[2] + 0.5f*(wideX[0]-wideX[2]);
        wideX[3] = sideStart+0;
        // Slot 4 uses the midpoint of slots 0 and 2, not slot 3; the result is the same value
        // because slots 2 and 3 have the same x.
        wideX[4] = wideX[2] + 0.5f*(wideX[0]-wideX[2]);
        wideX[6] = app.getAppController().getLongSide()-(actionPanel2.getButtonHeight()-sideStart)-cardSize-0;
        wideX[5] = wideX[0]+0.5f*(wideX[6]-wideX[0]);
        wideX[7] = app.getAppController().getLongSide()-(actionPanel2.getButtonHeight()-sideStart)-cardSize-0;
        wideX[8] = wideX[0]+0.5f*(wideX[7]-wideX[0]);
        compactY[0] = actionPanel2.getButtonHeight()+bottomOffset+0.08f*heightYou;
        compactY[1] = compactY[0]+0.1f*heightYou;
        compactY[2] = compactY[0]+0.20f*heightYou;
        compactY[3] = app.getAppController().getLongSide()- 1.30f*heightYou-0.08f*heightYou;
        compactY[4] = app.getAppController().getLongSide()- 1.15f*heightYou-0.08f*heightYou;
        compactY[5] = app.getAppController().getLongSide()- 1.15f*heightYou-0.08f*heightYou;
        compactY[6] = app.getAppController().getLongSide()- 1.30f*heightYou-0.08f*heightYou ;
        compactY[7] = compactY[0]+0.20f*heightYou;
        compactY[8] = compactY[0]+0.10f*heightYou;

        wideY[0] = bottomOffset+0.08f*heightYou;
        wideY[1] = wideY[0]+0.1f*heightYou;
        wideY[2] = wideY[0]+0.20f*heightYou;
        wideY[3] = app.getAppController().getShortSide()- 1.30f*heightYou-0.08f*heightYou;
        wideY[4] = app.getAppController().getShortSide()- 1.15f*heightYou-0.08f*heightYou;
        wideY[5] = app.getAppController().getShortSide()- 1.15f*heightYou-0.08f*heightYou;
        wideY[6] = app.getAppController().getShortSide()- 1.30f*heightYou-0.08f*heightYou ;
        wideY[7] = wideY[0]+0.20f*heightYou;
        wideY[8] = wideY[0]+0.10f*heightYou;

        // The top seats, slots 3 to 6, are moved down by the top inset so they stay clear of it;
        // the bottom seats are unchanged.
        if (app.getDialogs().hasTopInset())
        {
            compactY[3] = compactY[3] - app.getDialogs().getTopInset();
            compactY[4] = compactY[4] - app.getDialogs().getTopInset();
            compactY[5] = compactY[5] - app.getDialogs().getTopInset();
            compactY[6] = compactY[6] - app.getDialogs().getTopInset();
            wideY[3] = wideY[3] - app.getDialogs().getTopInset();
            wideY[4] = wideY[4] - app.getDialogs().getTopInset();
            wideY[5] = wideY[5] - app.getDialogs().getTopInset();
            wideY[6] = wideY[6] - app.getDialogs().getTopInset();
        }
    }

    float[] compactX;
    float[] compactY;
    float[] wideX;
    float[] wideY;

    void showMenu()
    {
        if (!app.getConnection().blocked)
            app.fadeOverlay(true, true);
    }

    public void resetPlaces()
    {
        // Does nothing until places has been created.
        if (places!=null)
        for (int i=0;i<9;i++)
            places[i].clearPlayer();
    }

    void showRandomShirt()
    {
        // - find places with the highest shirt level
        // - if tie, pick one of them at random
        // - its shirt moves to the deck and becomes the card back

        try
        {
            JSONObject map = new JSONObject();

            // Starting at 0 means seats whose shirt level is 0 still tie with one another; a
            // higher level clears the map and starts over.
            int max = 0;
            for (int i=0;i<9;i++)
            {
                if (places[i].shirtLevel>max)
                {
                    max = places[i].shirtLevel;
                    map = new JSONObject();
                    String name = places[i].shirtId;
                    map.put(""+i, name);
                }
                else if (places[i].shirtLevel==max)
                {
                    String name = places[i].shirtId;
                    map.put(""+i, name);
                }
            }

            try
            {
                int index;
                if (map.length()>0)
                    index = map.names().optInt(random.nextInt(map.length()));
                else
                    index = -1;
                if (index!=-1)
                {
                    String shirtId = map.optString(""+index);
                    String shirt = "shirt@0_5x";
                    // Nothing changes when the winning shirt is already the card back or the
                    // winning seat is empty.
                    if (defaultCardBack.equals(shirtId))
                        return;
                    if (places[index].placeType==GamePlace.PLACE_TYPE.EMPTY)
                        return;
                    if (app.getAppController().isLowRes())
                        shirt = "shirt@0_5x";
                    else
                        shirt = "shirt";
                    defaultCardBack = shirtId;
                    // Each texture is loaded with mipmaps, matching its MipMap minification
                    // filter.
                    Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+defaultCardBack+"/icon.png"), true);
                    texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    final Image shirtPreview = new Image(texture);
                    shirtPreview.setSize(places[index].getWidth()*0.8f, places[index].getWidth()*0.8f);
                    shirtPreview.setPosition(
                            (places[index].getX()+(places[index].getWidth()-shirtPreview.getWidth())*0.5f-deckGroup.getX()),
                            (places[index].getY()+(places[index].getHeight()-shirtPreview.getHeight())*0.5f-deckGroup.getY()));
                    deckGroup.addActor(shirtPreview);

                    final String prefix = shirt;
                    // The preview flies to the deck, and only then is the full-size back loaded
                    // and placed on the deck preview, the hand image, the bottom card and the
                    // region used for new face-down cards.
                    shirtPreview.addAction(Actions.sequence(
                            Actions.moveTo((this.shirtPreview.getWidth()-shirtPreview.getWidth())*0.5f, 0, 0.5f),
                            Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+defaultCardBack+"/"+prefix+".png"), true);
                            texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            TableScreen.this.shirtPreview.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                            handImage.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                            bottomCard.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));

                            gameState.shirtRegion = new TextureRegion(texture);
                        }
                    }), Actions.removeActor()
                    ));
                }
            }
            catch (Exception e) { }
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    void showFewSeats()
    {
        // Five seats are used; positions 1, 4, 5 and 8 get -1 and no label. Those positions are
        // not hidden here.
        places[0].myIndex = 0;
        places[1].myIndex = -1;
        places[2].myIndex = 1;
        places[3].myIndex = 2;
        places[4].myIndex = -1;
        places[5].myIndex = -1;
        places[6].myIndex = 3;
        places[7].myIndex = 4;
        places[8].myIndex = -1;

        places[0].indexLabel.setText(""+(places[0].myIndex+1));
        places[2].indexLabel.setText(""+(places[2].myIndex+1));
        places[3].indexLabel.setText(""+(places[3].myIndex+1));
        places[6].indexLabel.setText(""+(places[6].myIndex+1));
        places[7].indexLabel.setText(""+(places[7].myIndex+1));

        places[0].setVisible(true);
        places[2].setVisible(true);
        places[3].setVisible(true);
        places[6].setVisible(true);
        places[7].setVisible(true);
    }


    void showManySeats()
    {
        // Seven seats are used; only positions 1 and 8 are left without a number.
        places[0].myIndex = 0;
        places[1].myIndex = -1;
        places[2].myIndex = 1;
        places[3].myIndex = 2;
        places[4].myIndex = 3;
        places[5].myIndex = 4;
        places[6].myIndex = 5;
        places[7].myIndex = 6;
        places[8].myIndex = -1;
        places[0].indexLabel.setText(""+(places[0].myIndex+1));
        places[2].indexLabel.setText(""+(places[2].myIndex+1));
        places[3].indexLabel.setText(""+(places[3].myIndex+1));
        places[4].indexLabel.setText(""+(places[4].myIndex+1));
        places[5].indexLabel.setText(""+(places[5].myIndex+1));
        places[6].indexLabel.setText(""+(places[6].myIndex+1));
        places[7].indexLabel.setText(""+(places[7].myIndex+1));

        places[0].setVisible(true);
        places[2].setVisible(true);
        places[3].setVisible(true);
        places[4].setVisible(true);
        places[5].setVisible(true);
        places[6].setVisible(true);
        places[7].setVisible(true);
    }


    public void toggleLayout()
    {
        // The layout must be computed again before resize, because the seat coordinates depend on
        // the action-button mode.
        actionPanel2.setActionButtonMode(!actionPanel2.isActionButtonMode());
        computeLayout();
        resize((int)app.getAppController().getScreenWidth(), (int)app.getAppController().getScreenHeight());
    }

    public void reloadCardTextures()
    {
        // Only card0 to card4 in the slot group are updated; a name that is not found is skipped.
        for (int i=0;i<5;i++)
        {
            if (slotGroup.findActor("card"+i)!=null)
            {
                CardActor copy = ((CardActor) slotGroup.findActor("card" + i));
                copy.updateRegion(app.getAppController().getCardRegion(getShirtName(copy.cardValue)));
            }
        }
        for (int i=0;i<9;i++)
        {
            for (int j=0;j<places[i].observerChips.length();j++)
            {
                CardActor copy = ((CardActor) places[i].observerChips.opt(j));
                copy.updateRegion(app.getAppController().getCardRegion(getShirtName(copy.cardValue)));
            }
            for (int j=0;j<places[i].raisedChips.length();j++)
            {
                CardActor copy = ((CardActor) places[i].raisedChips.opt(""+places[i].raisedOrder.optInt(j)));
                copy.updateRegion(app.getAppController().getCardRegion(getShirtName(copy.cardValue)));
            }
            for (int j=0;j<places[i].foldedChips.length();j++)
            {
                CardActor copy = ((CardActor) places[i].foldedChips.opt(""+places[i].foldedOrder.optInt(j)));
                copy.updateRegion(app.getAppController().getCardRegion(getShirtName(copy.cardValue)));
            }
        }
    }

}

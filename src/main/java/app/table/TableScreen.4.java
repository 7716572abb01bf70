package app.table;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.MainGame;
import com.pelmelin.poker.utils.GamePlace;
import net.MessageHandler;
import app.log.BettingPanel;
import app.log.CardActor;
import app.log.ChipStack;
import app.log.LogPanel;
import app.model.ShirtConfig;
import java.util.Random;

import app.ui2.ScaledLabel;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableScreen implements Screen {

	public float scale;
	MainGame app=(MainGame)Gdx.app.getApplicationListener();
	public Group rootGroup;
	ShirtConfig gameState;
	Timer actionTimer;
	public GamePlace[] places;
	Image background;
	Image highlight;
	ChipStack dealerButton;
	private static long lastTick;

	Table friendsTable;

	float animDuration=.4f;
	float cardDelay=.2f;
	float endScale=.4f;
	float stepDelay=.15f;
	float bigScale=.5f;
	boolean busy;
	boolean dealing=false;
	boolean shown;
	Random random;
	Group bonus50Group;
	Group actionGroup;
	Group infoGroup;
	Group slotGroup;
	Group deckGroup;
	boolean animationsOff=false;
	Image chipImage;

	public float cardOffset=.45f;
	public BettingPanel actionPanel2;
	public LogPanel logPanel;
	ScaledLabel bettingPanel;
	public ScaledLabel chipBankB;
	float animDelay;
	Timer timer=new Timer();
	Timer.Task refreshTask;
	public MessageHandler onPlaceTurn =new MessageHandler() {
		@Override
		public void onMessage(String event, JSONObject data) {
			busy=true;
			int placeIndex=findSeatIndex(data.optInt("p"));
			places[placeIndex].setDisconnectVisible(true);
			busy=false;
		}
	};
	public long tableId=-1;
	public MessageHandler onDealOrder =new MessageHandler() {
		@Override
		public void onMessage(String event, JSONObject data) {
			busy=true;
			dealing = true;
			JSONArray order= data.optJSONArray("items");
			float xtraDelay=event.equals("dorder")?.02f:0f;
			// Each entry is read as [seat id, card code]; the seat id is turned into an index into
			// places before use, and the card code picks the branch below.
			for (int i = 0; i < order.length(); i++) {
				JSONArray entry=order.optJSONArray(i);

				int place=findSeatIndex(entry.optInt(0));
				// A negative code draws the card face down with the shirt region; it ends up in
				// the seat's observerChips rather than in the folded or raised rows.
				if (entry.optInt(1)<0){
					CardActor card=new CardActor(gameState.shirtRegion,entry.optInt(1));
					float w=app.getAppController().getScreenWidth()*.8f/5f;
					float h= w* card.getHeight()/card.getWidth();
					Group cd=(Group)deckGroup.findActor("deck");
					card.setRotation(cd.getRotation());
					card.setBounds(deckGroup.getX()+cd.getX(),deckGroup.getY()+cd.getY(),w,h);
					card.setVisible(false);
					app.topStage.addActor(card);
					// Each of the nine places is pushed above the new card on topStage, so the
					// flying card is drawn under the seats until bringToFront runs.
					for (int j = 0; j < 9; j++) {places[j].setZIndex(card.getZIndex()+j+1);
					}
					bringToFront();
					// This scale maps the card's height onto the seat's group width, so the card
					// lands at the size the seat uses for its cards.
					float scale=places[place].getGroupWidth()/ card.getHeight();
					// Card i waits i*cardDelay before it shows, so the deal plays out one card
					// after another; the sound plays only when the card appears.
					card.addAction(sequence(delay(i*cardDelay),run(new Runnable() {
						@Override
						public void run() {
							card.setVisible(true);
							if (app.getSoundPlayer().soundEnabled) {
								app.getSoundPlayer().dealSounds.get(random.nextInt(3) + 1).play();
							}
						}
					}),parallel(moveTo(places[place].getX()+places[place].getGroupX()+(places[place].getWidth()-card.getWidth()*scale)*.5f
							,places[place].getY()+places[place].getContentY()-.3f*scale*card.getHeight(),cardDelay),scaleTo(scale,scale,cardDelay)
							,rotateTo(0,cardDelay)),run(new Runnable() {
						@Override
						public void run() {
							// After the flight, the scale is folded into the size and reset to 1,
							// so the card keeps its look once it is reparented into the seat.
							card.setSize(places[place].getGroupWidth()* card.getWidth()/ card.getHeight(),places[place].getGroupWidth());
							card.setScale(1,1);
							card.setPosition(places[place].getGroupX()+places[place].getWidth()*.5f,places[place].getContentY()+card.getHeight()*.7f,Align.top);
							card.setOrigin(Align.top);
							places[place].addActor(card);

							// The new card goes under the cards already shown in the seat.
							card.setZIndex(0);

							places[place].observerChips.put(card);
							// fan the observer cards out around the vertical
							for (int i = 0; i < places[place].observerChips.length(); i++) {
								((CardActor)places[place].observerChips.opt(i)).addAction(rotateTo(-7*(places[place].observerChips.length()-1)+i*14,.1f));
							}
						}
					})));
				}else{
					int cardCode= entry.optInt(1);
					String strCode=getShirtName(cardCode);
					JSONArray opList=new JSONArray().put(cardCode);
					logPanel.addEntry("Hand",-1,places[place].userData.optString("name"),opList,null);
					CardActor card=new CardActor(app.getAppController().getCardRegion(strCode),cardCode);
					float w=app.getAppController().getScreenWidth()*.8f/5f;
					float h= w* card.getHeight()/card.getWidth();
					Group cd=(Group)deckGroup.findActor("deck");
					card.setRotation(cd.getRotation());
					card.setBounds(deckGroup.getX()+cd.getX(),deckGroup.getY()+cd.getY(),w,h);
					card.setVisible(false);
					app.topStage.addActor(card);
					for (int j = 0; j < 9; j++) {places[j].setZIndex(card.getZIndex()+j+1);
					}
					bringToFront();
					// A card with code below 100 dealt to the selected seat is laid into
					// places[0]'s folded row, not the dealt seat's row.
					if (entry.optInt(0)== gameState.selectedIndex&& cardCode < 100){//add to fold
						float scale=places[place].getGroupWidth()/ card.getHeight();
						places[0].foldedChips.put(""+cardCode,card);
						int insertIndex=places[0].insertIntoFolded(cardCode);
						int num=places[0].foldedChips.length();
						for (int j = 0; j < places[0].foldedChips.length(); j++) {
							if (j==insertIndex){
								continue;
							}
							CardActor other= (CardActor) places[0].foldedChips.opt(""+places[0].foldedOrder.optInt(j));
							// Loop values are copied into final locals so the Runnable places the
							// card where the tween ended, using the row size from when it was
							// built.
							int finalNum = num;
							int finalJ = j;
							other.addAction(sequence(delay(i*(cardDelay+xtraDelay)),sequence(moveTo(places[0].getWidth()*.5f-places[0].foldedChips.length()*.5f*scale*other.getWidth()+j*scale*other.getWidth(),places[0].getContentY()-card.getHeight()*scale,cardDelay),run(new Runnable() {
								@Override
								public void run() {
									other.setPosition(places[0].getWidth()*.5f-finalNum *.5f*scale*other.getWidth()+ finalJ *scale*other.getWidth(),places[0].getContentY()-scale*card.getHeight());
								}
							}))));
						}

						card.addAction(sequence(delay(i*(cardDelay+xtraDelay)),parallel(run(new Runnable() {
							@Override
							public void run() {
								card.setVisible(true);
								if (app.getSoundPlayer().soundEnabled) {
									app.getSoundPlayer().dealSounds.get(random.nextInt(3) + 1).play();
								}
							}
						}),moveTo(places[0].getX()+places[0].getWidth()*.5f-places[0].foldedChips.length()*.5f*scale*card.getWidth()+insertIndex*scale*card.getWidth(),places[0].getY()+places[0].getContentY()-card.getHeight()*scale,cardDelay)
								,scaleTo(scale,scale,cardDelay),rotateTo(0,cardDelay)),run(new Runnable() {
							@Override
							public void run() {
									places[0].addActor(card);
									card.setPosition(places[0].getWidth()*.5f-num*.5f*scale*card.getWidth()+insertIndex*scale*card.getWidth(),places[0].getContentY()-scale*card.getHeight());
								}
						})));
					}else {
						int insertIndex;
						// Codes below 100 go to the folded row and codes of 100 or more to the
						// raised row; insertIndex is the card's slot in the sorted order of that
						// row.
						if (cardCode < 100) {
							places[place].foldedChips.put("" + cardCode, card);
							insertIndex = places[place].insertIntoFolded(cardCode);
						} else {
							places[place].raisedChips.put("" + cardCode, card);
							insertIndex = places[place].insertIntoRaised(cardCode);
						}
						// The wider of the two rows sets the shrink, so both rows of a seat share
						// one scale.
						int num = places[place].raisedChips.length();
						if (places[place].foldedChips.length() > num) {
							num = places[place].foldedChips.length();
						}
						float innerScale;
						// The more cards there are, the smaller they are drawn: 3 cards give .82,
						// 4 give .65, 5 give .58, and any other count keeps full size.
						if (num==3) innerScale=.82f;
						else if (num==4) innerScale=.65f;
						else if (num==5) innerScale=.58f;
						else innerScale = 1;
						places[place].updateLayout( places[place].getGroupWidth()*innerScale);
						for (int j = 0; j < places[place].raisedChips.length(); j++) {
							if (j==insertIndex){
								continue;
							}
							CardActor other= (CardActor) places[place].raisedChips.opt(""+places[place].raisedOrder.optInt(j));
							// This centres the row. With n cards overlapping by cardOffset, the
							// row is (cardOffset*(n-1)+1) card widths wide; for n=3 at .45 that is
							// 1.9 widths, and xoff is half of what is left.
							float xoff=(places[place].getGroupWidth() - (cardOffset * (places[place].raisedChips.length()-1) + 1) * other.getWidth() *innerScale)*.5f;
							int finalJ = j;
							other.addAction(sequence(delay(i*cardDelay),sequence(parallel(scaleTo(innerScale,innerScale,cardDelay),moveTo(places[place].getStakeX()+xoff+cardOffset*other.getWidth()*innerScale*j,places[place].getChipY(gameState.scaleX,true,places[place].myIndex==gameState.selectedIndex),cardDelay)),run(new Runnable() {
							@Override
							public void run() {
								other.setPosition(xoff+places[place].getStakeX()+cardOffset*other.getWidth()*innerScale*finalJ,places[place].getChipY(gameState.scaleX,true,places[place].myIndex==gameState.selectedIndex));
							}
						}))));
						}
						// The folded row is moved here only for other seats; the selected seat's
						// folded cards are handled by the places[0] branch above.
						if (entry.optInt(0)!= gameState.selectedIndex){
							for (int j = 0; j < places[place].foldedChips.length(); j++) {
								if (j==insertIndex){
									continue;
								}
								CardActor other= (CardActor) places[place].foldedChips.opt(""+places[place].foldedOrder.optInt(j));
								float xoff=(places[place].getGroupWidth() - (cardOffset * (places[place].foldedChips.length()-1) + 1) * other.getWidth() *innerScale)*.5f;
								int finalInsertIndex = j;
								other.addAction(sequence(delay(i*cardDelay),sequence(parallel(scaleTo(innerScale,innerScale,cardDelay)
										,moveTo(xoff+places[place].getStakeX()+cardOffset*other.getWidth()*innerScale*j,
											places[place].getChipY(gameState.scaleX,false,places[place].myIndex==gameState.selectedIndex),cardDelay)),run(new Runnable() {
									@Override
									public void run() {
										other.setPosition(xoff+places[place].getStakeX()+cardOffset*other.getWidth()*innerScale*finalInsertIndex,places[place].getChipY(gameState.scaleX,false,places[place].myIndex==gameState.selectedIndex));
									}
								}))));
							}
						}

						// The width is scaled by groupWidth/height by hand, since the new card is
						// still at deck size and not yet at the scale it will take.
						float xoffSelf=(places[place].getGroupWidth()-(cardOffset*(places[place].raisedChips.length()-1)+1)*card.getWidth()*innerScale*places[place].getGroupWidth()/card.getHeight())*.5f;
						card.addAction(sequence(delay(i*cardDelay),run(new Runnable() {
							@Override
							public void run() {
								card.setVisible(true);
								if (app.getSoundPlayer().soundEnabled) {
									app.getSoundPlayer().dealSounds.get(random.nextInt(3) + 1).play();
								}
							}
						}),parallel(scaleTo(innerScale*places[place].getGroupWidth()/card.getHeight(),places[place].getGroupWidth()*innerScale/card.getHeight(),cardDelay),moveTo(places[place].getX()+xoffSelf+places[place].getStakeX()+cardOffset*card.getWidth()*innerScale*insertIndex,places[place].getY()+places[place].getChipY(gameState.scaleX,cardCode>=100,places[place].myIndex==gameState.selectedIndex),cardDelay)
								,rotateTo(0,cardDelay)),run(new Runnable() {
							@Override
							public void run() {
								// This uses places[0]'s group width, not that of the target place,
								// so the final size matches this seat only when both widths are
								// the same.
								card.setSize(places[0].getGroupWidth()* card.getWidth()/ card.getHeight(),places[0].getGroupWidth());
								card.setScale(innerScale);
								card.setPosition(xoffSelf+places[place].getStakeX()+cardOffset*card.getWidth()*innerScale*insertIndex,places[place].getChipY(gameState.scaleX,cardCode>=100,places[place].myIndex==gameState.selectedIndex));
								places[place].addActor(card);
								// Once the card is added, the z order is rebuilt from raisedOrder
								// and foldedOrder, so left to right in a row also means back to
								// front.
								for (int j = 0; j < places[place].raisedChips.length(); j++) {
									((CardActor)places[place].raisedChips.opt(""+places[place].raisedOrder.optInt(j))).setZIndex(j);
								}
								for (int j = 0; j < places[place].foldedChips.length(); j++) {
									((CardActor)places[place].foldedChips.opt(""+places[place].foldedOrder.optInt(j))).setZIndex(j);
								}
							}
						})));

					}
				}

			}
			// Any earlier refresh is dropped and one is set for two card slots after the last card
			// begins its flight.
			timer.clear();
			timer.scheduleTask(refreshTask,cardDelay*(order.length()+2));
		}
	};
	Group chatPanel;
	public MessageHandler chipUpdateHandler =new MessageHandler() {
		@Override
		public void onMessage(String event, JSONObject data) {
			busy=true;
			applyBetUpdate(data,endScale);
			timer.clear();
			// The refresh runs after endScale seconds, which is the same value passed to
			// applyBetUpdate.
			timer.scheduleTask(refreshTask,endScale);
		}
	};
	MessageHandler dealHandler =new DealCallback(this);
	JSONObject dealtCards=new JSONObject();
	MessageHandler cardHandler = new MessageHandler() {
		@Override
		public void onMessage(String event, JSONObject data) {
			busy=true;
			int index=data.optInt("card");
			JSONArray opList=new JSONArray().put(index);
			logPanel.addEntry("Table",-1,"",opList,null);
			dealCard(data);
		}
	};
	JSONArray cardsTop =new JSONArray();
	JSONArray cardsBottom =new JSONArray();
}

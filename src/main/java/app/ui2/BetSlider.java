/*
 * Builds a two-handle range slider for choosing a bet range on a logarithmic scale, with a chip
 * stack and a text label showing the chosen range. The constructor reads the saved left and right
 * bets from the options. It then lays out the track, the highlighted segment between the handles
 * and the power-of-ten labels, and places each handle through positionOf. Dragging turns the
 * pointer x back into an amount through amountAt, the inverse mapping, and keeps the right bet at
 * least ten times the left one. The working values live in betLeft and betRight and are written to
 * the options and preferences only when a handle is released.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.MainGame;

public class BetSlider extends Group {


    /**
     * Number of scale labels under the track; it is replaced in the constructor and reused
     * unchanged by refresh.
     */
    int labelCount = 2;
    /**
     * Set when the maximum amount is not an exact power of ten; the last label is then hidden.
     */
    boolean hasRemainder = false;

    /**
     * Resolved from the running application listener when the instance is created, before the
     * constructor body runs.
     */
    MainGame app = (MainGame) Gdx.app.getApplicationListener();
    public BetSlider(float x, float y, float w, float h){

        this.setBounds(x,y,w,h);

        // chip stack

        betLeft = app.getAppController().getOptions().getBetLeft();
        betRight = app.getAppController().getOptions().getBetRight();

        // round down to the leading digit
        long betLeftValidated = (long) (betLeft/(long) Math.pow(10,(long) Math.log10(betLeft))*Math.pow(10,(long) Math.log10(betLeft)));
        // Same rounding for the right bet. For 3750, log10 gives 3.57, truncated to 3, so 3750 /
        // 1000 is 3 in long division, and times 1000 gives 3000. The betLeft and betRight fields
        // themselves keep the unrounded saved values.
        long betRightValidated = (long) (betRight/(long) Math.pow(10,(long) Math.log10(betRight))*Math.pow(10,(long) Math.log10(betRight)));

        // The chip stack is sized to 26% of the slider height and placed so its right edge sits at
        // 95% of the width; every rebuild in the handlers repeats this placement.
        chip = app.createChipStack(betLeftValidated,0.26f*this.getHeight());
        chip.setPosition(this.getWidth()*0.95f-chip.getWidth(),this.getHeight()*0.6f);
        this.addActor(chip);

        // set ranged buy-in label
        rangeLabel = new ScaledLabel(app.formatCoins(betLeftValidated)+" - "+app.formatCoins(betRightValidated),
                app.getAppController().getWhiteLabelAlt(),0.25f, Touchable.disabled,this.getWidth()*0.75f - chip.getWidth()*1.05f,this.getHeight()*0.4f,
                Align.right,this.getWidth()*0.2f,this.getHeight()*0.6f);
        this.addActor(rangeLabel);

        // set buy-in label
        buyInLabel = new ScaledLabel(app.getLocalizer().translate("Buy-In"),
               app.getAppController().getWhiteLabelAlt(),0.28f, Touchable.disabled, this.getWidth()*0.15f, this.getHeight()*0.4f,
                Align.left,this.getWidth()*0.05f,this.getHeight()*0.6f);
        this.addActor(buyInLabel);
        
        // Truncated log10 plus one, so the count grows by one for each factor of ten in the
        // expression; the operators apply left to right as written.
        labelCount =(int)  Math.log10(
        		app.getAppController().getOptions().getBetMax()
        		*app.getAppController().getOptions().getMax()
        		/app.getAppController().getOptions().getBetMin()
        		*app.getAppController().getOptions().getMin()/100)+1;
        
        
            
        // A fractional part in log10 of the maximum means it is not a power of ten. For 5000 this
        // is 3.699 minus 3, so an extra label slot is added and hidden later; 10000 gives exactly
        // 4 and adds nothing.
        if (Math.log10(
        		app.getAppController().getOptions().getBetMax()*app.getAppController().getOptions().getMax())-
        		(int) Math.log10(
        				app.getAppController().getOptions().getBetMax()*app.getAppController().getOptions().getMax())
        			>0
        	)
        {
    		
        	labelCount=labelCount+1;
        	hasRemainder = true;
        	
        }   
        
      // bet line
        betLine = new Image(app.getAppController().getUiAtlas().findRegion("bet_line"));
        // The track spans 90% of the width with a 5% margin on each side; its position and height
        // are the reference for the handles, labels and highlight.
        betLine.setBounds(this.getWidth()*0.05f,this.getHeight()*0.2f,this.getWidth()*0.9f,h*0.3f);
        this.addActor(betLine);

        betLineSelected = new Image(app.getAppController().getUiAtlas().findRegion("bet_line_sel"));
        betLineSelected.setSize(betLine.getWidth()*0.5f,betLine.getHeight()*0.4f);
        // This highlight geometry is provisional and is overwritten once both handles are placed.
        betLineSelected.setPosition(betLine.getWidth()*0.25f,betLine.getY()+(betLine.getHeight()-betLineSelected.getHeight())*0.5f);
        this.addActor(betLineSelected);

        // labels

        labels = new Label[labelCount];
        // The first label shows the minimum amount, betMin times min, at the left end of the
        // track.
        labels[0] = new Label(
        		app.formatCoins(app.getAppController().getOptions().getBetMin()
        				*app.getAppController().getOptions().getMin()),
        		app.getAppController().getWhiteLabelAlt());
        labels[0].setTouchable(Touchable.disabled);
        labels[0].setFontScale(app.getSkin().scale*0.12f);
        labels[0].setHeight(h*0.25f);
        labels[0].setPosition(betLine.getX(),betLine.getY()-labels[0].getHeight());
        this.addActor(labels[0]);
        for (int i = 1;i<labelCount;i++) {
            // Label i shows 10 to the power of i plus log10 of getBetMin, cast to long; its x
            // steps evenly along the track using the current minX and maxX.
            labels[i] = new Label(app.formatCoins((long) Math.pow(10,i+Math.log10(app.getAppController().getOptions().getBetMin()))), app.getAppController().getWhiteLabelAlt());
            labels[i].setTouchable(Touchable.disabled);
            labels[i].setFontScale(app.getSkin().scale*0.12f);
            labels[i].setHeight(h*0.25f);
            labels[i].setPosition(betLine.getX()+i*(maxX-minX)/(labelCount-1),betLine.getY()-labels[i].getHeight());
            this.addActor(labels[i]);
        }
        
        if (hasRemainder) {
            // The extra slot added for a non-power-of-ten maximum stays in the array but is not
            // drawn.
            labels[labelCount-1].setVisible(false);
        
        }
        // droppers
        rollerLeft = new Image(app.getAppController().getUiAtlas().findRegion("roller_in_square"));
        rollerLeft.setSize(betLine.getHeight()*3,betLine.getHeight()*3);
        // minX and maxX bound the handle's x. The handle centre sits about 2.3% of the track width
        // in from each end, hence subtracting half the handle width. Both must be set before
        // positionOf is called below.
        minX = (int) (betLine.getX()+0.02310231f*betLine.getWidth()-rollerLeft.getWidth()/2);
        maxX = (int) (betLine.getX()+betLine.getWidth()-0.02310231f*betLine.getWidth()-rollerLeft.getWidth()/2);

        // Handles are centred vertically on the track, using their width because they are square.
        rollerLeft.setPosition(positionOf(app.getAppController().getOptions().getBetLeft()), betLine.getY()+betLine.getHeight()/2-rollerLeft.getWidth()/2);
        this.addActor( rollerLeft);

        rollerRight = new Image(app.getAppController().getUiAtlas().findRegion("roller_in_square"));
        rollerRight.setSize(betLine.getHeight()*3,betLine.getHeight()*3);
        // Recomputed with the right handle's width, which equals the left one's, so the bound is
        // unchanged.
        maxX = (int) (betLine.getX()+betLine.getWidth()-0.02310231f*betLine.getWidth()-rollerRight.getWidth()/2);
        rollerRight.setPosition(positionOf(app.getAppController().getOptions().getBetRight()), betLine.getY()+betLine.getHeight()/2-rollerRight.getWidth()/2);
        this.addActor(rollerRight);
        
        // The highlight runs from the left handle's centre to the right handle's centre: its width
        // is the gap between their x values, and its x is shifted by half a handle.
        betLineSelected.setWidth(rollerRight.getX()-rollerLeft.getX());
        betLineSelected.setX(rollerLeft.getX()+ rollerLeft.getWidth()/2);


        rollerLeft.addListener(new InputListener(){
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // Returning true claims the touch, so this listener receives the following
            // touchDragged and touchUp events.
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            // Release commits the working betLeft to the options and to the betLeft preference,
            // flushing so it persists. It then rebuilds the chip and range text from rounded
            // values.
            app.getAppController().getOptions().setBetLeft(betLeft);
            app.getAppController().getPreferences().putLong("betLeft",betLeft);
            app.getAppController().getPreferences().flush();

            long betLeftValidated = (long) (betLeft/(long) Math.pow(10,(long) Math.log10(betLeft))*Math.pow(10,(long) Math.log10(betLeft)));
            long betRightValidated = (long) (betRight/(long) Math.pow(10,(long) Math.log10(betRight))*Math.pow(10,(long) Math.log10(betRight)));
            // The old chip group is removed before a new one is created, so only one stack is
            // shown.
            chip.remove();
            chip = app.createChipStack(betLeftValidated,0.26f*BetSlider.this.getHeight());
            chip.setPosition(BetSlider.this.getWidth()*0.95f-chip.getWidth(),BetSlider.this.getHeight()*0.6f);
            BetSlider.this.addActor(chip);
            rangeLabel.setText(app.formatCoins(betLeftValidated)+" - "+app.formatCoins(betRightValidated));
        }

        @Override
        public void touchDragged(InputEvent event, float xRoller, float yRoller, int pointer) {
            // The incoming local coordinates are replaced: the handle is centred on the pointer's
            // screen x and then clamped to the track range.
            xRoller = Gdx.input.getX()- rollerLeft.getWidth()/2;
            if (xRoller<minX)  xRoller = minX;
            else if (xRoller>maxX)  xRoller = maxX;
            long amountValidation = amountAt(xRoller);
            // The move is accepted only while the left amount stays at most one tenth of betRight;
            // with betRight 50000, the left handle can reach 5000.
            if (amountValidation*10<=betRight) {
            	rollerLeft.setX(xRoller);
            	
            	

            	betLineSelected.setWidth(rollerRight.getX()-rollerLeft.getX());
            	betLineSelected.setX(rollerLeft.getX()+ rollerLeft.getWidth()/2);
            	
            	long betLeftValidated = (long) (amountValidation/(long) Math.pow(10,(long) Math.log10(amountValidation))*Math.pow(10,(long) Math.log10(amountValidation)));
            	long betRightValidated = (long) (betRight/(long) Math.pow(10,(long) Math.log10(betRight))*Math.pow(10,(long) Math.log10(betRight)));
            	// The working value is stored already rounded to its leading digit, so 4321
            	// becomes 4000.
            	betLeft = betLeftValidated;
            	chip.remove();
            	chip = app.createChipStack(betLeftValidated,0.26f*BetSlider.this.getHeight());
            	chip.setPosition(BetSlider.this.getWidth()*0.95f-chip.getWidth(),BetSlider.this.getHeight()*0.6f);
            	BetSlider.this.addActor(chip);
            	rangeLabel.setText(app.formatCoins(betLeftValidated)+" - "+app.formatCoins(betRightValidated));
            	}
            else {
                // Past the limit, the handle snaps to exactly betRight / 10 and the bet takes that
                // value.
                rollerLeft.setX(positionOf(betRight/10));
				betLineSelected.setWidth(rollerRight.getX()-rollerLeft.getX());
				betLineSelected.setX(rollerLeft.getX()+ rollerLeft.getWidth()/2);
				
				betLeft = betRight/10;
				chip.remove();
				// Integer division then multiplication rounds down to a multiple of 100, so 1234
				// becomes 1200. The right side of the label is read from the options, that is, the
				// value saved at the last release.
				chip = app.createChipStack(betLeft/100*100,0.26f*BetSlider.this.getHeight());
				chip.setPosition(BetSlider.this.getWidth()*0.95f-chip.getWidth(),BetSlider.this.getHeight()*0.6f);
				BetSlider.this.addActor(chip);
				rangeLabel.setText(app.formatCoins(betLeft/100*100)+" - "+app.formatCoins(app.getAppController().getOptions().getBetRight()/100*100));

            }
        }
    });

        rollerRight.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Claims the touch, as for the left handle.
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Commits betRight the same way; the chip is not rebuilt because it reflects only
                // the left bet.
                app.getAppController().getOptions().setBetRight(betRight);
                app.getAppController().getPreferences().putLong("betRight",betRight);
                app.getAppController().getPreferences().flush();

                long betLeftValidated = (long) (betLeft/(long) Math.pow(10,(long) Math.log10(betLeft))*Math.pow(10,(long) Math.log10(betLeft)));
                long betRightValidated = (long) (betRight/(long) Math.pow(10,(long) Math.log10(betRight))*Math.pow(10,(long) Math.log10(betRight)));
                rangeLabel.setText(app.formatCoins(betLeftValidated)+" - "+app.formatCoins(betRightValidated));

            }

            @Override
            public void touchDragged(InputEvent event, float x, float x2, int pointer) {
                // The same screen-x centring and clamping as for the left handle.
                x = Gdx.input.getX()- rollerRight.getWidth()/2;
                if (x<minX)  x = minX;
                else if (x>maxX)  x = maxX;
                long amountValidation = amountAt(x);
                // The move is accepted while one tenth of the new amount, in long division, is at
                // least betLeft; with betLeft 500, the right handle can go no lower than 5000.
                if (amountValidation/10>=betLeft) {
                	rollerRight.setX(x);
                	betLineSelected.setWidth(rollerRight.getX()-rollerLeft.getX());
                	betLineSelected.setX(rollerLeft.getX()+ rollerLeft.getWidth()/2);

                	long betLeftValidated = (long) (betLeft/(long) Math.pow(10,(long) Math.log10(betLeft))*Math.pow(10,(long) Math.log10(betLeft)));
                	long betRightValidated = (long) (amountValidation/(long) Math.pow(10,(long) Math.log10(amountValidation))*Math.pow(10,(long) Math.log10(amountValidation)));
                	betRight = betRightValidated;

                	rangeLabel.setText(app.formatCoins(betLeftValidated)+" - "+app.formatCoins(betRightValidated));
                	}
                else {
                	// Otherwise the handle snaps to betLeft * 10 and betRight takes that value;
                	// the label's left side comes from the saved options.
                	rollerRight.setX(positionOf(betLeft*10));
                	betLineSelected.setWidth(rollerRight.getX()-rollerLeft.getX());
                	betLineSelected.setX(rollerLeft.getX()+ rollerLeft.getWidth()/2);
                	
                	betRight = betLeft*10;
                	rangeLabel.setText(app.formatCoins(app.getAppController().getOptions().getBetLeft()/100*100)+" - "+app.formatCoins(betRight/100*100));

                	}
                }
                });



                    }
                    /**
                     * Inverse of positionOf: maps x linearly onto the log10 range between the
                     * minimum (betMin times min) and the maximum (betMax times max), raises 10 to
                     * that power and truncates to long. With minimum 100, maximum 100000, minX 0
                     * and maxX 300, x 200 gives 10 to the 4th, that is 10000.
                     */
                    private long amountAt(float xRoller) {
                    	long minValue = app.getAppController().getOptions().getBetMin()
                			*app.getAppController().getOptions().getMin();
                    	long maxValue = app.getAppController().getOptions().getBetMax()
                    			*app.getAppController().getOptions().getMax();
                    	
                    	
                    	
                        return (long) Math.pow(10, Math.log10(minValue)+(xRoller-minX)*(Math.log10(maxValue)-Math.log10(minValue))/(maxX-minX));
                        }

                    /**
                     * Maps an amount onto the track by where its log10 falls between log10 of the
                     * minimum and of the maximum. With the same numbers, 1000 lies one third of
                     * the way and returns x 100; amounts outside the range give an x outside minX
                     * to maxX.
                     */
                    float positionOf(long amount){
                        return (float) (minX + (Math.log10(amount) - Math.log10(
                        		app.getAppController().getOptions().getBetMin()
                        		*app.getAppController().getOptions().getMin()
                        		))*(maxX-minX)/(Math.log10(
                        		app.getAppController().getOptions().getBetMax()
                        		*app.getAppController().getOptions().getMax())-Math.log10(
                        				app.getAppController().getOptions().getBetMin()
                        				*app.getAppController().getOptions().getMin())));
                    }

                    /**
                     * Rebuilds the scale labels and moves both handles to the amounts stored in
                     * the options, using the minX, maxX and labelCount set by the constructor.
                     */
                    public void refresh(){
                        if (labels!=null){
                            for (int i =0;i<labels.length;i++)
                                labels[i].remove();}
                        labels = new Label[labelCount];
                        labels[0] = new Label(app.formatCoins(app.getAppController().getOptions().getBetMin()
                        		*app.getAppController().getOptions().getMin()), app.getAppController().getWhiteLabelAlt());
                        labels[0].setTouchable(Touchable.disabled);
                        labels[0].setFontScale(app.getSkin().scale*0.12f);
                        labels[0].setHeight(this.getHeight()*0.25f);
                        labels[0].setPosition(betLine.getX(),betLine.getY()-labels[0].getHeight());
                        this.addActor(labels[0]);
                        for (int i = 1;i<labelCount;i++) {
                            // Here label i is 10 to the power of i plus the truncated log10 of the
                            // minimum, so with a minimum of 100 the labels read 100, 1000, 10000
                            // and so on.
                            labels[i] = new Label(app.formatCoins((long) Math.pow(10,i+(long) Math.log10(app.getAppController().getOptions().getBetMin()
                            		*app.getAppController().getOptions().getMin()))), app.getAppController().getWhiteLabelAlt());
                            labels[i].setTouchable(Touchable.disabled);
                            labels[i].setFontScale(app.getSkin().scale*0.12f);
                            labels[i].setHeight(this.getHeight()*0.25f);
                            labels[i].setPosition(betLine.getX()+i*(maxX-minX)/(labelCount-1),betLine.getY()-labels[i].getHeight());
                            this.addActor(labels[i]);
                        }
                        if (hasRemainder) {
                            labels[labelCount-1].setVisible(false);
                        
                        }
                        rollerLeft.setPosition(positionOf(app.getAppController().getOptions().getBetLeft()), betLine.getY()+betLine.getHeight()/2-rollerLeft.getWidth()/2);
                        // The new labels were added after the handles, so the handles are raised
                        // to the top of the drawing order to stay above them.
                        rollerLeft.setZIndex(100);
                        rollerRight.setPosition(positionOf(app.getAppController().getOptions().getBetRight()), betLine.getY()+betLine.getHeight()/2-rollerRight.getWidth()/2);
                        rollerRight.setZIndex(100);

                        betLineSelected.setWidth(rollerRight.getX()-rollerLeft.getX());
                    	betLineSelected.setX(rollerLeft.getX()+ rollerLeft.getWidth()/2);
                        
                        
                    }

                    ScaledLabel buyInLabel;
                    ScaledLabel rangeLabel;
                    Label labels[];
                    Image betLine;
					Image betLineSelected;
                    Image rollerLeft;
                    Image rollerRight;
                    Group chip;
                    /**
                     * Handle x bounds in slider coordinates; positionOf and amountAt both depend
                     * on them.
                     */
                    int minX;
                    int maxX;

                    /**
                     * Working bet values, changed while dragging and committed to the options only
                     * on release.
                     */
                    long betLeft;
                    long betRight;
                    
}

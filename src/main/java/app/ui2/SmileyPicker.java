/*
 * Shows a collection of 25 smileys as a 5 x 5 grid in a panel over a full-screen click catcher,
 * each cell with its owned count. Grid positions map through smileyIndex to item numbers, whose
 * atlas image is replaced by a PNG from the collection's asset folder when one loads. When the
 * picker is opened for another user (toId differs from the connection's userId), clicking a cell
 * with more than one copy sends a gift_coll_item message, and with exactly one a toast is shown
 * instead. The picker removes itself on the close button or on a click outside the panel, and
 * layoutPanel re-centres the panel for a new size.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import lombok.SneakyThrows;

import org.json.JSONObject;

import com.pelmelin.MainGame;

public class SmileyPicker extends Group {
    
    Image overlay, closeButton;
    /**
     * Normal and pressed looks for the close button, swapped by its touch listener.
     */
    Drawable cancelDrawable, pressedDrawable;
    Group panel;
    
    /**
     * x, y, width and height place and size the panel; smilies maps item numbers, as strings, to
     * owned counts, and collId names the asset folder.
     */
    public SmileyPicker(float x, float y, float width, float height, String collId, JSONObject smilies, long toId){
        
        MainGame game = (MainGame)Gdx.app.getApplicationListener();
        
        // The group spans the whole screen so it can catch clicks outside the panel.
        setBounds(0,0, game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight());
        
        AtlasRegion region = game.getAppController().getUiAtlas().findRegion("overlay_smilie");
        
        overlay = new Image(region);
        
        panel = new Group();
        
        overlay.setSize(width, height);
        
        panel.setBounds(x, y, overlay.getWidth(), overlay.getHeight());
        
        panel.addActor(overlay);
        
        AtlasRegion cellRegion = game.getAppController().getGameAtlas().findRegion("smilie_0_"), smileyRegion;
        
        Image template = new Image(cellRegion);
        // Five cells fill 90% of the panel width, leaving 5% at each side; cell height keeps the
        // aspect ratio of the first smiley region.
        float itemWidth = overlay.getWidth() * 0.9f / 5, itemHeight = itemWidth * template.getHeight() / template.getWidth();
        float paddingX = overlay.getWidth() * 0.05f, paddingY = overlay.getHeight() * 0.06f;
        
        for(int yi = 0; yi < 5; yi++){
            for(int xi = 0; xi < 5; xi++){
                
                Group cell = new Group();
                
                // Row 0 goes highest: scene2d y grows upward, so row yi sits (4 - yi) cell heights
                // above the bottom padding.
                cell.setBounds((itemWidth) * xi + paddingX, (itemHeight) * (4 - yi) + paddingY, itemWidth, itemHeight);

                int z = yi * 5 + xi;
                // z is the reading-order position; smileyIndex turns it into the item number used
                // for regions, file names and count keys.
                int itemI = smileyIndex(z);

                smileyRegion = game.getAppController().getGameAtlas().findRegion("smilie_" + itemI + "_");

                Image smiley = new Image(smileyRegion);
                
                // File names use two digits, so item 7 becomes smile_07 and item 16 stays
                // smile_16.
                String imageName = "smile_" + itemI;
                if(itemI < 10){
                    imageName = "smile_0" + itemI;
                }
                
                // If the PNG can't be loaded, the atlas region set above stays in place.
                try{
                    Texture giftImage = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + collId + "/" + imageName + ".png"), true);
                    giftImage.setFilter(TextureFilter.MipMap, TextureFilter.Linear);
                    TextureRegion pngRegion = new TextureRegion(giftImage);
                    smiley.setDrawable(new TextureRegionDrawable(pngRegion));
                }catch(Exception e){
                }
                
                smiley.setName("smilie_" + itemI + "_");
                
                smiley.setBounds(0, 0, itemWidth, itemHeight);
                
                ScaledLabel countLabel = null;
                ScaledLabel shadowLabel = null;
                // Owned items are drawn opaque with a count; items missing from smilies fade to
                // 10% alpha with their labels hidden.
                if(smilies.has("" + itemI)){
                        smiley.setColor(1, 1, 1, 1);
                        // The black shadow copy sits 3 units right and down from the white count,
                        // and both drop a tenth of the cell height below the smiley.
                        shadowLabel = new ScaledLabel(smilies.optInt("" + itemI) + "", game.getAppController().getBlackLabel(), 0.2f, Touchable.disabled, smiley.getWidth(), smiley.getHeight(), Align.bottom, smiley.getX() + 3, smiley.getY() - smiley.getHeight() * 0.1f - 3);
                        countLabel = new ScaledLabel(smilies.optInt("" + itemI) + "", game.getAppController().getWhiteLabel(), 0.2f, Touchable.disabled, smiley.getWidth(), smiley.getHeight(), Align.bottom, smiley.getX(), smiley.getY() - smiley.getHeight() * 0.1f);
                }else{
                        smiley.setColor(1, 1, 1, 0.1f);
                        shadowLabel = new ScaledLabel("0", game.getAppController().getBlackLabel(), 0.2f, Touchable.disabled, smiley.getWidth(), smiley.getHeight(), Align.bottom, smiley.getX() + 3, smiley.getY() - smiley.getHeight() * 0.1f - 3);
                        countLabel = new ScaledLabel("0", game.getAppController().getWhiteLabel(), 0.2f, Touchable.disabled, smiley.getWidth(), smiley.getHeight(), Align.bottom, smiley.getX(), smiley.getY() - smiley.getHeight() * 0.1f);
                        shadowLabel.setVisible(false);
                        countLabel.setVisible(false);
                }
                
                // No click handling when the grid shows the current user's own collection.
                if(toId != game.getConnection().userId){
                    cell.addListener(new ClickListener(){
                        @SneakyThrows
                        public void clicked(InputEvent event, float x, float y){
                            // @SneakyThrows lets the checked exception from JSONObject.put pass
                            // out of clicked; only counts above one send the item.
                            if(smilies.optInt("" + itemI) > 1){
                                JSONObject data = new JSONObject();
                                data.put("coll_id", collId);
                                data.put("item_id", itemI);
                                data.put("to_id", toId);
                                game.getConnection().send("gift_coll_item", data);
                            }else{
                                // With exactly one left only a toast appears; at zero the click
                                // does nothing.
                                if(smilies.optInt("" + itemI) == 1){
                                    game.getDialogs().showToast(game.getLocalizer().translate("Last element"), false);
                                }
                            }
                        }
                    });
                }
                
                cell.addActor(smiley);
                cell.addActor(shadowLabel);
                cell.addActor(countLabel);
                
                panel.addActor(cell);
            }
        }
        
        region = game.getAppController().getUiAtlas().findRegion("round_button_cancel");
        cancelDrawable = new TextureRegionDrawable(region);
        
        region = game.getAppController().getUiAtlas().findRegion("red circle");
        pressedDrawable = new TextureRegionDrawable(region);
        
        closeButton = new Image(cancelDrawable);
            // Both sides are fractions of the panel width, so the button is nearly square.
            closeButton.setSize(panel.getWidth() * 0.08169935f, panel.getWidth() * 0.08196721f);
            closeButton.setPosition(panel.getWidth() * 0.07540984f, panel.getHeight() - panel.getHeight() * 0.042075735f - closeButton.getHeight());
            // Shows the pressed drawable while held; returning true is what makes touchUp arrive
            // to restore it.
            closeButton.addListener(new InputListener(){
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button){
                        closeButton.setDrawable(pressedDrawable);
                        return true;
                    }
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button){
                        closeButton.setDrawable(cancelDrawable);
                    }
            });          
            closeButton.addListener(new ClickListener(){
                    public void clicked(InputEvent event, float x, float y){
                        if(game.getSoundPlayer().soundEnabled){
                            game.getSoundPlayer().clickSound.play();
                        }
                        // remove() here is the picker's own, detaching the whole overlay from its
                        // parent.
                        remove();
                    }
            });
        panel.addActor(closeButton);
        
        addListener(new ClickListener(){
            public void clicked(InputEvent event, float x, float y){
                // Gdx.input gives raw screen coordinates with y from the top, so y is flipped with
                // the screen height before testing the panel bounds; this holds because the group
                // sits at (0, 0). Clicks inside the panel, cells included, bubble here and are
                // kept.
                if(Gdx.input.getX() < panel.getX() || Gdx.input.getX() > panel.getRight() || game.getAppController().getScreenHeight() - Gdx.input.getY() < panel.getY() || game.getAppController().getScreenHeight() - Gdx.input.getY() > panel.getTop()){
                    remove();
                }
            }
        });
        
        addActor(panel);
        
    }
    
    /**
     * Resizes the click catcher and centres the panel; e.g. a 1000-wide area and a 600-wide panel
     * put the panel at x = 200.
     */
    public void layoutPanel(float width, float height){
        
        setSize(width, height);
        panel.setPosition((width - panel.getWidth()) * 0.5f, (height - panel.getHeight()) * 0.5f);
        
    }
    
    /**
     * Maps positions 0..24 to item numbers: the top row holds items 16-20, the right column below
     * it holds 21-24, and the other sixteen cells hold 0-15 in reading order; e.g. position 10
     * gives 4 and 9 gives 21.
     */
    int smileyIndex(int i){
        
        if(i > -1 && i < 5){
            return i + 16;
        }else{
            switch (i){
                case 9:
                    return 21;
                case 14:
                    return 22;
                case 19:
                    return 23;
                case 24:
                    return 24;
                default:
                    if(i > 4 && i < 9){
                        return i - 5;
                    }else{
                        if(i > 9 && i < 14){
                            return i - 6;
                        }else{
                            if(i > 14 && i < 19){
                                return i - 7;
                            }else{
                                if(i > 19 && i < 24){
                                    return i - 8;
                                }
                            }
                        }
                    }
            }
        }
        
        // Reached only for positions outside 0..24.
        return 0;
    }
}

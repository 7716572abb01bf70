/*
 * Builds one row of a scene2d game log: a time stamp, an icon picked by the event type, then a
 * line of labels whose text and colours depend on that type. The constructor lays everything out
 * once. Each label is placed at the sum of the preferred widths of the labels before it and is
 * given the width that remains. Card ints from the JSON arrays become rank-and-suit text through
 * cardText and are coloured by suitStyle or suitStyleAlt. updateLayout later moves the three
 * top-level children when the table width changes.
 */
package app.log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import java.text.DateFormat;
import java.util.Date;

import app.ui2.ScaledLabel;
import com.pelmelin.MainGame;

import org.json.JSONArray;
import org.json.JSONException;

public class LogRow extends Group {

    /**
     * One scale shared by every label in the row, so all text is sized alike.
     */
    float fontScale = 0.13f;
    /**
     * Indexed by card value modulo 4, so the order here fixes which suit each remainder shows.
     */
    String[] suits = new String[]{"♣","♦","♥","♠"};
    /**
     * Indexed by card value divided by 4; 13 entries means only values 0..51, after any 100 is
     * removed, map to a rank.
     */
    String[] ranks = new String[]{"2","3","4","5","6","7","8","9","10","J","Q","K","A"};

    MainGame app;
    Image icon;
    ScaledLabel timeLabel;
    Group textGroup;

    /**
     * The type string picks both the icon and the text branch; a type that matches no branch still
     * gets its icon and name label but nothing after it. The cards are read with getInt, so their
     * elements must be integers.
     */
    public LogRow(String type, long value, String remark, JSONArray keptCards, JSONArray showdownCards,  float width, float height, DateFormat df) {
        app = (MainGame) Gdx.app.getApplicationListener();
        try {
            this.setName(type);
            this.setSize(width, height);

            // Shows the time at construction, not a time carried by the event.
            timeLabel = new ScaledLabel(df.format(new Date()), app.getAppController().getBlackAltLabel(), fontScale, Touchable.disabled, this.getWidth() * 0.2f, this.getHeight(), Align.left, 0, 0);
            // Shrinks the label to its text so that later positions, here and in updateLayout,
            // follow the text rather than the 20% slot.
            timeLabel.setWidth(timeLabel.getMinWidth());
            this.addActor(timeLabel);

            // Icon choice: "Win" uses a star, "Deal" and "Dealer" a dealer mark, and "Table" and
            // "Hand" a card back. Any other type looks up "btn_game_" plus the type lower-cased
            // with hyphens removed, so "All-in" looks up "btn_game_allin".
            if(type.equals("Win"))
                icon = new Image(app.getAppController().getGameAtlas().findRegion("star"));
            else if(type.equals("Deal") || type.equals("Dealer"))
                icon = new Image(app.getAppController().getGameAtlas().findRegion("dealer"));
            else if(type.equals("Table") || type.equals("Hand"))
                icon = new Image(app.getAppController().getRegion("shirt_standard"));
            else
                icon = new Image(app.getAppController().getUiAtlas().findRegion("btn_game_"+type.replace("-","").toLowerCase()));
            // Before setBounds the Image still has its region's own size, so the height keeps the
            // aspect ratio at a width of 80% of the row height, and the icon is centred
            // vertically. For example, with a row height of 40 and a 60x90 region the icon is
            // 32x48 at y = -4.
            icon.setBounds(this.getWidth() * 0.2f, (this.getHeight() - this.getHeight() * 0.8f * icon.getHeight()/icon.getWidth()) * 0.5f, this.getHeight() * 0.8f, this.getHeight() * 0.8f * icon.getHeight()/icon.getWidth());
            this.addActor(icon);

            textGroup = new Group();
            // Starts 1% of the row width after the icon and ends at 99% of the row width.
            textGroup.setBounds(icon.getRight() + this.getWidth() * 0.01f, 0, this.getWidth() * 0.99f - icon.getRight(), this.getHeight());
            this.addActor(textGroup);

            // The trailing space separates the type name from whatever follows.
            Label nameLbl = new ScaledLabel(type+" ", app.getAppController().getGrayLabel(), fontScale, Touchable.disabled, textGroup.getWidth(), textGroup.getHeight(), Align.left, 0, 0);
            textGroup.addActor(nameLbl);

            // Running width of the variable-length part (card labels and brackets), added to the
            // fixed label widths when placing the next label.
            float xOffset = 0;

            // Result: "Deal - <coins>", with the amount in red.
            if(type.equals("Deal")) {
                Label nameLbl2 = new ScaledLabel("- ", app.getAppController().getGrayLabel(), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth(), textGroup.getHeight(), Align.left, nameLbl.getPrefWidth(), 0);
                textGroup.addActor(nameLbl2);

                Label valueLbl = new ScaledLabel(app.formatCoins(value), app.getAppController().getRedLabel(), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - nameLbl2.getPrefWidth(), textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + nameLbl2.getPrefWidth(), 0);
                textGroup.addActor(valueLbl);
            } else if(type.equals("Table") || type.equals("Hand")) {
                // Table and Hand put the cards straight after the name; a null array just skips
                // them.
                if(keptCards != null)
                    for (int i = 0; i < keptCards.length(); i++) {
                        Label valueLbl = new ScaledLabel(cardText(keptCards.getInt(i)), suitStyle(keptCards.getInt(i)), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - xOffset, textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + xOffset, 0);
                        textGroup.addActor(valueLbl);
                        xOffset += valueLbl.getPrefWidth();
                    }
                // Hand also gets " - <remark>" placed after the last card.
                if(type.equals("Hand")) {
                    Label nameLbl2 = new ScaledLabel(" - ", app.getAppController().getGrayLabel(), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - xOffset, textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + xOffset, 0);
                    textGroup.addActor(nameLbl2);

                    Label valueLbl = new ScaledLabel(remark, app.getAppController().getBlackAltLabel(), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - xOffset - nameLbl2.getPrefWidth(), textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + xOffset + nameLbl2.getPrefWidth(), 0);
                    textGroup.addActor(valueLbl);
                }
            } else if (type.equals("Fold") || type.equals("Check") || type.equals("Dealer") || type.equals("Changed")) {
                Label nameLbl2 = new ScaledLabel("- ", app.getAppController().getGrayLabel(), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth(), textGroup.getHeight(), Align.left, nameLbl.getPrefWidth(), 0);
                textGroup.addActor(nameLbl2);

                Label valueLbl = new ScaledLabel(remark, app.getAppController().getBlackAltLabel(), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - nameLbl2.getPrefWidth(), textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + nameLbl2.getPrefWidth(), 0);
                textGroup.addActor(valueLbl);
            } else if(type.equals("Call") || type.equals("Raise") || type.equals("All-in") || type.equals("Blind") || type.equals("Bet") || type.equals("Ante") || type.equals("Bring-in")) {
                Label nameLbl2 = new ScaledLabel(app.formatCoins(value), app.getAppController().getRedLabel(), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth(), textGroup.getHeight(), Align.left, nameLbl.getPrefWidth(), 0);
                textGroup.addActor(nameLbl2);

                Label nameLbl3 = new ScaledLabel(" - ", app.getAppController().getGrayLabel(), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - nameLbl2.getPrefWidth(), textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + nameLbl2.getPrefWidth(), 0);
                textGroup.addActor(nameLbl3);

                Label valueLbl = new ScaledLabel(remark, app.getAppController().getBlackAltLabel(), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - nameLbl2.getPrefWidth() - nameLbl3.getPrefWidth(), textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + nameLbl2.getPrefWidth() + nameLbl3.getPrefWidth(), 0);
                textGroup.addActor(valueLbl);
            } else if(type.equals("Win")) {
                Label valueLbl = new ScaledLabel(app.formatCoins(value), app.getAppController().getRedLabel(), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth(), textGroup.getHeight(), Align.left, nameLbl.getPrefWidth(), 0);
                textGroup.addActor(valueLbl);

                if(keptCards != null) {
                    // The comma appears only when at least one kept card follows; an empty array
                    // adds nothing.
                    if (keptCards.length() > 0) {
                        Label valueLbl3 = new ScaledLabel(", ", app.getAppController().getGrayLabel(), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - valueLbl.getPrefWidth(), textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + valueLbl.getPrefWidth(), 0);
                        textGroup.addActor(valueLbl3);
                        xOffset += valueLbl3.getPrefWidth();
                    }

                    for (int i = 0; i < keptCards.length(); i++) {
                        Label valueLbl2 = new ScaledLabel(cardText(keptCards.getInt(i)), suitStyle(keptCards.getInt(i)), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - valueLbl.getPrefWidth() - xOffset, textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + valueLbl.getPrefWidth() + xOffset, 0);
                        textGroup.addActor(valueLbl2);
                        xOffset += valueLbl2.getPrefWidth();
                    }
                }
                if(showdownCards != null && showdownCards.length() > 0) {
                    // Built here from the skin font instead of the controller's styles, so the
                    // brackets are light grey.
                    Label.LabelStyle grayStyle = new Label.LabelStyle(app.getSkin().textFont, Color.LIGHT_GRAY);
                    Label grayLbl = new ScaledLabel(" (", grayStyle, fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - valueLbl.getPrefWidth() - xOffset, textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + valueLbl.getPrefWidth() + xOffset, 0);
                    textGroup.addActor(grayLbl);
                    xOffset += grayLbl.getPrefWidth();

                    for (int i = 0; i < showdownCards.length(); i++) {
                        // Showdown cards use the alternate palette to tell them apart from the
                        // kept cards.
                        Label valueLbl2 = new ScaledLabel(cardText(showdownCards.getInt(i)), suitStyleAlt(showdownCards.getInt(i)), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - valueLbl.getPrefWidth() - xOffset, textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + valueLbl.getPrefWidth() + xOffset, 0);
                        textGroup.addActor(valueLbl2);
                        xOffset += valueLbl2.getPrefWidth();
                    }

                    grayLbl = new ScaledLabel(")", grayStyle, fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - valueLbl.getPrefWidth() - xOffset, textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + valueLbl.getPrefWidth() + xOffset, 0);
                    textGroup.addActor(grayLbl);
                    xOffset += grayLbl.getPrefWidth();
                }

                // The remark separator comes after everything counted in xOffset, so it follows
                // whichever card parts were drawn.
                Label valueLbl3 = new ScaledLabel(" - ", app.getAppController().getGrayLabel(), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - valueLbl.getPrefWidth() - xOffset, textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + valueLbl.getPrefWidth() + xOffset, 0);
                textGroup.addActor(valueLbl3);

                Label valueLbl4 = new ScaledLabel(remark, app.getAppController().getBlackAltLabel(), fontScale, Touchable.disabled, textGroup.getWidth() - nameLbl.getPrefWidth() - valueLbl.getPrefWidth() - xOffset - valueLbl3.getPrefWidth(), textGroup.getHeight(), Align.left, nameLbl.getPrefWidth() + valueLbl.getPrefWidth() + xOffset + valueLbl3.getPrefWidth(), 0);
                textGroup.addActor(valueLbl4);
            }
        } catch (JSONException e) {
            // rethrown unchanged without declaring the checked exception
            throw sneakyThrow(e);
        }
    }

    /**
     * Card values of 100 or more are first reduced by 100. For example, 101 becomes 1, which gives
     * ranks[0] and suits[1], that is "2♦". 50 gives ranks[12] and suits[2], that is "A♥". All
     * three branches build the same string.
     */
    String cardText(int val) {
        if(val>=100) val = val-100;
        if(app.getAppController().getPreferences().getBoolean("isColorsOn", true))
            return ranks[val/4] + suits[val%4];
        else if (val%4 == 1 || val%4 == 2)
            return ranks[val/4] + suits[val%4];
        else
            return ranks[val/4] + suits[val%4];
    }

    /**
     * With "isColorsOn" (true by default) each suit gets its own colour. Otherwise remainders 1
     * and 2 are red and 0 and 3 are black.
     */
    Label.LabelStyle suitStyle(int val) {
        if(val>=100) val = val-100;
        if(app.getAppController().getPreferences().getBoolean("isColorsOn", true))
            switch (val % 4) {
                case 0: return app.getAppController().getGreenLabel();
                case 1: return app.getAppController().getBlueLabel();
                case 2: return app.getAppController().getRedLabel();
                case 3: return app.getAppController().getBlackAltLabel();
            }
        else if (val%4 == 1 || val%4 == 2)
            return app.getAppController().getRedLabel();
        else
            return app.getAppController().getBlackAltLabel();
        // Reached only with colours on and a remainder outside 0..3, which happens for a negative
        // value.
        return app.getAppController().getBlackAltLabel();
    }

    /**
     * Same selection as suitStyle but with the alternate styles used for showdown cards. With
     * colours off, remainders 1 and 2 take dark blue and the rest transparent blue.
     */
    Label.LabelStyle suitStyleAlt(int val) {
        if(val>=100) val = val-100;
        if(app.getAppController().getPreferences().getBoolean("isColorsOn", true))
            switch (val % 4) {
                case 0: return app.getAppController().getMagentaLabel();
                case 1: return app.getAppController().getSpringGreenLabel();
                case 2: return app.getAppController().getDarkBlueLabel();
                case 3: return app.getAppController().getTransparentBlueLabel();
            }
        else if (val%4 == 1 || val%4 == 2)
            return app.getAppController().getDarkBlueLabel();
        else
            return app.getAppController().getTransparentBlueLabel();
        return app.getAppController().getTransparentBlueLabel();
    }

    /**
     * Only x positions and the row width change. Children keep the widths set in the constructor,
     * including textGroup's width.
     */
    public void updateLayout(float tableWidth, boolean isGamePanelVisible, boolean is2K ) {
        this.setWidth(tableWidth);
        // A left inset of 34 is used unless the panel is hidden on a 2K layout, where the time
        // label sits flush left.
        if(isGamePanelVisible || !is2K) {
            timeLabel.setX(34);
        } else {
            timeLabel.setX(0);
        }
        // Both gaps scale with the time label's text width, so spacing follows the font size
        // rather than the row width.
        icon.setX(timeLabel.getRight() + timeLabel.getMinWidth() * 0.2f);
        textGroup.setX(icon.getRight() + timeLabel.getMinWidth() * 0.1f);
    }

    /**
     * T is erased at runtime, so the cast does no check and the original throwable, such as a
     * JSONException, propagates without a throws clause. The RuntimeException return type only
     * lets callers write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

/*
 * Builds one full-width list row as a scene2d group: a white background, a text label, a
 * half-height gray delimiter and an arrow icon at the right edge that starts hidden. The row
 * starts at the top of the screen until resize places it and widens its children.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import com.pelmelin.MainGame;

public class ListItem extends Group  {
	public Image arrowIcon;
	ScaledLabel label;
	MainGame app;
	Image background;
	Image delimiter;
	
	public ListItem(String word) {
		this(word, 1);
	}

	/**
	 * y is the row's top edge, so the row sits just below it; passing one row's getY as the next
	 * row's y stacks rows with no gap.
	 */
	public void resize(float width, float y) {
		setWidth(width);
		setY(y - getHeight());
		background.setWidth(width);
		delimiter.setWidth(width);
		label.setWidth(width);
		// Leaves a margin of 0.2 arrow widths: width 1000 and arrow width 140 give x 832 and a
		// 28-unit gap.
		arrowIcon.setX(getWidth()-arrowIcon.getWidth()*1.2f);
	}

	public ListItem(String word, int maxLines) {
		app = ((MainGame) Gdx.app.getApplicationListener());
		// Row height is a fixed fraction of the top panel's height, and the row's top edge starts
		// at the top of the screen.
		setBounds(0, app.getAppController().getScreenHeight() - app.getAppController().getTopPanel().getHeight() * 0.284f, app.getAppController().getScreenWidth(), app.getAppController().getTopPanel().getHeight() * 0.284f);
		
		background = new Image(app.getAppController().getUiAtlas().findRegion("white"));
		background.setBounds(0,0,getWidth(),getHeight());
		addActor(background);
		label = new ScaledLabel(word, app.getAppController().getWhiteLabelAlt(), 0.2f, Touchable.disabled, app.getAppController().getScreenWidth(), getHeight(), maxLines, 0, 0);
		addActor(label);
		delimiter = new Image(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
		delimiter.setSize(app.getAppController().getScreenWidth(), delimiter.getHeight() * 0.5f);
		delimiter.setColor(Color.GRAY);
		addActor(delimiter);

		arrowIcon = new Image(new Texture(Gdx.files.internal("data/general_textures/temp.png")));
		arrowIcon.setHeight(getHeight());
		// Keeps a 140:88 width-to-height ratio, so a height of 88 gives a width of 140.
		arrowIcon.setWidth(140f * arrowIcon.getHeight()/88f);
		arrowIcon.setX(getWidth()-arrowIcon.getWidth()*1.2f);
		arrowIcon.setVisible(false);
		addActor(arrowIcon);
	}
}

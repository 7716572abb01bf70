/*
 * Builds per-user avatar images and caches them. addAvatar turns a Pixmap into mipmapped textures,
 * registers each texture as a named atlas region, and stores Image actors in two maps keyed by
 * username: one holds the circular-masked version and the other the full picture. applyMask
 * stretches the avatar to the mask's size and copies the mask's alpha onto it. get and contains
 * choose a map by the rounded flag, and dispose releases the atlas.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Blending;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.lang.reflect.Field;
import java.util.HashMap;

import com.pelmelin.MainGame;

public class AvatarCache {
	/**
	 * Both maps are public, and AvatarLoader also writes to them directly, storing placeholder
	 * images when a download fails.
	 */
	public HashMap<String,Image> roundedAvatars=new HashMap<String,Image>(), avatars=new HashMap<String,Image>();
	/**
	 * Every texture created here is added under the region name username or username+"rounded", so
	 * disposing the atlas frees them all together.
	 */
	TextureAtlas atlas=new TextureAtlas();
	
	public AvatarCache(){
		MainGame game=(MainGame)Gdx.app.getApplicationListener();
		Class<? extends MainGame> cls=game.getClass();
		try {
			Field field=cls.getField("stage");
			field.set(game, "am");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	public void addAvatar(String username, Pixmap avatar, boolean roundedOnly){
		// The rounded texture is built on every call, whatever roundedOnly is. Passing true
		// generates mipmaps, which gives the MipMap minification filter levels to sample.
		Texture roundedAvatar = new Texture(applyMask(avatar),true);roundedAvatar.setFilter(TextureFilter.MipMap, TextureFilter.Linear);
		atlas.addRegion(username+"rounded",new TextureRegion(roundedAvatar));
		roundedAvatars.put(username, new Image(atlas.findRegion(username+"rounded")));
		if(!roundedOnly){
			// Only when roundedOnly is false is the full-size texture made, so users added in
			// rounded-only mode have no entry in avatars.
			Texture full=new Texture(avatar,true);full.setFilter(TextureFilter.MipMap, TextureFilter.Linear);
			atlas.addRegion(username,new TextureRegion(full));
			avatars.put(username, new Image(atlas.findRegion(username)));
		}
	}
	
	/**
	 * Returns null when the chosen map has no entry for the username; contains can be checked
	 * first.
	 */
	public Image get(String username, boolean rounded){
		return rounded?roundedAvatars.get(username):avatars.get(username);
	}
	
	public boolean contains(String username, boolean rounded){
		return rounded?roundedAvatars.containsKey(username):avatars.containsKey(username);
	}

	/**
	 * The result always has the mask's dimensions. An avatar of any size, for example 300x200, is
	 * stretched to fit, and its aspect ratio is not kept.
	 */
	public Pixmap applyMask(Pixmap avatar) {
		Texture mask200=new Texture(Gdx.files.internal("data/general_textures/ava_mask_100x100.png"));
		TextureData textureData=mask200.getTextureData();
		// prepare has to run before consumePixmap can hand out the pixel data.
		textureData.prepare();
		Pixmap maskPixmap = textureData.consumePixmap();
		maskPixmap.setBlending(Blending.None);
		Pixmap result = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(), Format.RGBA8888);
		Pixmap scaledAvatar = new Pixmap(maskPixmap.getWidth(), maskPixmap.getHeight(), Format.RGBA8888);
		// The source and destination rectangles cover the whole of each pixmap, so drawPixmap
		// scales the full avatar into the mask-sized buffer.
		scaledAvatar.drawPixmap(avatar, 0, 0, avatar.getWidth(), avatar.getHeight(), 0, 0, scaledAvatar.getWidth(), scaledAvatar.getHeight());
		for(int x=0;x<maskPixmap.getWidth();x++){
			for(int y=0;y<maskPixmap.getHeight();y++){
				Color color = new Color(scaledAvatar.getPixel(x, y));
				Color alpha = new Color(maskPixmap.getPixel(x, y));
				// Each output pixel keeps the avatar's RGB and takes its alpha from the mask, so
				// pixels that are transparent in the mask become transparent in the result.
				result.drawPixel(x, y, Color.rgba8888(new Color(color.r,color.g,color.b,alpha.a)));
			}
		}
		return result;		
	}

	public void dispose() {
		atlas.dispose();
	}

}

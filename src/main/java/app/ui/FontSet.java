/*
 * Generates bitmap fonts from two bundled TrueType files and caches them by name and size. On
 * Android, iOS and desktop, the constructor builds one character set and sets up both generators
 * with mipmaps, linear filtering and incremental glyph generation. It then creates a header font
 * and a text font whose size comes from the screen dimensions. On any other platform fonts stays
 * null and no generators exist, so getFont must not be called there. setLanguage switches the two
 * scale factors.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;

import java.lang.reflect.Field;
import java.util.HashMap;

import com.pelmelin.MainGame;

public class FontSet {
	
	public BitmapFont defaultFont;

	public String player="", width="", height="", font="", get="", put="";
	public HashMap<String,BitmapFont> fonts;
	
	FreeTypeFontGenerator arialGenerator, lobsterGenerator;
	FreeTypeFontGenerator.FreeTypeFontParameter arialParams, lobsterParams;
	public BitmapFont headerFont, textFont;
	public float boldFontScale, scale;
	
	public FontSet(){
		MainGame game=(MainGame)Gdx.app.getApplicationListener();
		Class<? extends FontSet> cls=this.getClass();
		try {
			Field field=cls.getField("font");
			field.set(this, "la");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		String chars = "";
		switch (Gdx.app.getType()) {
		case Android:
		case iOS:
		case Desktop:
			fonts=new HashMap<String,BitmapFont>();
			// Loop upper bounds are exclusive; 32 to 126 is printable ASCII, and the later ranges
			// add Latin extended letters, Greek and Cyrillic.
			for(int i=32;i<127;i++) chars+=(char)i;
			for(int i=161;i<688;i++) chars+=(char)i;
			for(int i=902;i<1279;i++) chars+=(char)i;
			for(int i=11360;i<11391;i++) chars+=(char)i;
			chars+="♦♥♠♣↑∞>▶";
			game=(MainGame)Gdx.app.getApplicationListener();
			cls=this.getClass();
			try {
				Field field=cls.getField("width");
				field.set(this, "tr");
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			arialGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Arial.ttf"));
			lobsterGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Lobster.ttf"));
			arialParams = new FreeTypeFontGenerator.FreeTypeFontParameter();
			lobsterParams = new FreeTypeFontGenerator.FreeTypeFontParameter();
			lobsterParams.characters = chars;
			arialParams.characters = chars;
	        arialParams.genMipMaps = true;
	        arialParams.minFilter = TextureFilter.Linear;
	        arialParams.magFilter = TextureFilter.Linear;
	        arialParams.incremental = true;
	        lobsterParams.genMipMaps = true;
	        lobsterParams.minFilter = TextureFilter.Linear;
	        lobsterParams.magFilter = TextureFilter.Linear;
	        lobsterParams.incremental = true;

	        // H*0.035*(16/9)*W/H reduces to W*0.035*16/9, so the size depends only on screen
	        // width. For example, a width of 1080 gives 1080*0.035*1.778 ≈ 67.2.
	        float size=((MainGame)Gdx.app.getApplicationListener()).getAppController().getScreenHeight()*0.035f*(16f/9f)*((MainGame)Gdx.app.getApplicationListener()).getAppController().getScreenWidth()/(1f*((MainGame)Gdx.app.getApplicationListener()).getAppController().getScreenHeight());
	        headerFont=getFont("Lobster", size);
	        textFont=getFont("Arial", size);
	        
	        // These fixed scales stay in effect unless setLanguage("he") replaces them.
	        boldFontScale=4.286f;
	        scale=3.143f;
			break;
		default:
			break;
		}
	}
	
	public BitmapFont getFont(String name, float size){
		// The cache key is the name followed by the float's text form, for example "Arial67.2".
		if(fonts.containsKey(name+size)) return fonts.get(name+size);
		// Sizes below 8 are raised to 8 before generating, and the font is stored under the raised
		// size, so getFont("Arial", 5) stores "Arial8.0".
		if(size<8) size=8;
		BitmapFont font;
		// Any name other than "Arial" produces a Lobster font.
		if(name.equals("Arial")){
			// The pixel size is rounded up, so 67.2 becomes 68.
			arialParams.size = (int)Math.ceil(size);
			arialGenerator.scaleForPixelHeight((int)Math.ceil(size));
			font = arialGenerator.generateFont(arialParams);
		} else {
			lobsterParams.size = (int)Math.ceil(size);
			lobsterGenerator.scaleForPixelHeight((int)Math.ceil(size));
			font = lobsterGenerator.generateFont(lobsterParams);			
		}
    	// Allows glyphs to sit at fractional positions, which keeps scaled text from snapping to
    	// whole pixels.
    	font.setUseIntegerPositions(false);
    	fonts.put(name+size, font);
    	return font;
	}
	
	public void setLanguage(String lang){
		if(lang.equals("he")){
			// For Hebrew, the scales follow screen height. For example, a height of 1920 gives
			// 1920*0.035/48 = 1.4, so boldFontScale ≈ 6.0 and scale ≈ 4.4.
			this.boldFontScale=((MainGame)Gdx.app.getApplicationListener()).getAppController().getScreenHeight()*0.035f*4.286f/48f;
			this.scale=((MainGame)Gdx.app.getApplicationListener()).getAppController().getScreenHeight()*0.035f*3.143f/48f;
		} else {
			this.boldFontScale=4.286f;
			this.scale=3.143f;			
		}
	}
}

/*
 * Draws a countdown pie over a texture: each second a scene2d action sets the progress, and a copy
 * of the texture's pixels has the swept sector cleared to transparent. Each frame drawn is kept in
 * the app controller's drawable cache and is also handed to the dialogs' avatar store on the
 * render thread under the same key. getDrawable looks for a frame in memory first, then in that
 * store, and only then draws it anew. start schedules every frame on an Image, and stop clears
 * them and shows the resting drawable.
 */
package com.pelmelin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.File;
import java.util.HashMap;

public class RadialTimer {
	Texture texture;
	/**
	 * Seconds elapsed; together with total it sets the swept angle, and it forms part of every
	 * cache key.
	 */
	public int progress;
	/**
	 * Length of the countdown in seconds and the number of frames start schedules.
	 */
	public long total;
	String timerType;
	/**
	 * Set by start and cleared only by stop; the final scheduled action leaves it true.
	 */
	boolean running = false;
	MainGame game;
	public long tick = 0;

	/**
	 * Shown when a timer other than grtim ends or stops; only the four-argument constructor sets
	 * it, and only for type redtim.
	 */
	Drawable default_drawable;



	public RadialTimer(MainGame game, Texture texture, long total, String type) {
		super();
		this.texture = texture;
		this.total = total;
		this.timerType = type;
		this.game = game;
		if(type.equals("redtim")){
			default_drawable = new TextureRegionDrawable(new TextureRegion(new Texture("data/general_textures/ava_red_frame0.png")));
		}
	}
	/**
	 * Takes the game from the running application listener and leaves total at 0, so setTotal must
	 * be called before start.
	 */
	public RadialTimer(Texture texture, String type) {
		super();
		this.texture = texture;
		this.timerType = type;
		this.game = (MainGame) Gdx.app.getApplicationListener();
	}
	
	/**
	 * Degrees swept so far, clockwise from the top; for example, progress 15 of total 60 gives 90.
	 */
	public float getAngle() {
		return progress * 360f / total;
	}

	public boolean isRunning() {
		return running;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
	public Drawable buildPieDrawable(final Image image, final String key){
	    TextureData d = texture.getTextureData();
	    // prepare must come before consumePixmap, which returns the pixmap the pie is cut into.
	    d.prepare();
	    final Pixmap pixmap = d.consumePixmap();
	    pixmap.setFilter(Pixmap.Filter.BiLinear);
	    // With blending off, drawing the transparent colour replaces pixels; with blending on, the
	    // pixels would stay unchanged.
	    pixmap.setBlending(Pixmap.Blending.None);
	    float angle = getAngle();
	    
	    int w = pixmap.getWidth(), h = pixmap.getHeight();
	    int cx = w/2, cy = h/2;
	    // the sector swept so far is cleared to transparent, clockwise from the top
	    pixmap.setColor(0, 0, 0, 0);
	    // The circle is split into 45-degree octants. Quadrants already passed are cleared as
	    // rectangles, and the current part is cleared as triangles from the centre to an edge
	    // point offset by half the side times the tangent of the angle within the octant. For w =
	    // h = 100 and angle 30, the offset is 100*0.5/(2*0.866), about 28.9, cast to 28, so the
	    // triangle is (50,50),(50,0),(78,0).
	    if (angle < 45)
	    pixmap.fillTriangle(cx, cy, cx, 0, cx+(int)(h*MathUtils.sinDeg(angle)/ (2*MathUtils.cosDeg(angle))), 0);
	    else if (angle < 90) {
	    pixmap.fillTriangle(cx, cy, cx, 0, w, 0); 
	    pixmap.fillTriangle(cx, cy, w, 0, w, cy-(int)(w*MathUtils.sinDeg(90-angle)/ (2*MathUtils.cosDeg(90-angle))) );
	    } else if (angle < 135) {
	    // Past 90 degrees the whole top-right quadrant is cleared; y grows downwards, so row 0 is
	    // the top edge.
	    pixmap.fillRectangle(cx, 0, cx, cy);
	    pixmap.fillTriangle(cx, cy, w, cy, w, cy+(int)(w*MathUtils.sinDeg(angle-90)/ (2*MathUtils.cosDeg(angle-90))) );
	    } else if (angle < 180) {
	    pixmap.fillRectangle(cx, 0, cx, cy);
	    pixmap.fillTriangle(cx, cy, w, cy, w, h);
	    pixmap.fillTriangle(cx, cy, w, h, cx+(int)(h*MathUtils.sinDeg(180-angle)/ (2*MathUtils.cosDeg(180-angle))), h);
	    } else if (angle < 225) {
	    // Past 180 degrees the whole right half is cleared.
	    pixmap.fillRectangle(cx, 0, cx, h);
	    pixmap.fillTriangle(cx, cy, cx, h, cx-(int)(h*MathUtils.sinDeg(angle-180)/ (2*MathUtils.cosDeg(angle-180))), h );
	    } else if (angle < 270) {
	    pixmap.fillRectangle(cx, 0, cx, h);
	    pixmap.fillTriangle(cx, cy, cx, h, 0, h);
	    pixmap.fillTriangle(cx, cy, 0, h, 0, cy+(int)(w*MathUtils.sinDeg(270-angle)/ (2*MathUtils.cosDeg(270-angle))) );
	    } else if (angle < 315) {
	    // Past 270 degrees the bottom-left quadrant is cleared as well as the right half.
	    pixmap.fillRectangle(cx, 0, cx, h);
	    pixmap.fillRectangle(0, cy, cx, cy);
	    pixmap.fillTriangle(cx, cy, 0, cy, 0, cy-(int)(w*MathUtils.sinDeg(angle-270)/ (2*MathUtils.cosDeg(angle-270))) );
	    } else {
	    pixmap.fillRectangle(cx, 0, cx, h);
	    pixmap.fillRectangle(0, cy, cx, cy);
	    pixmap.fillTriangle(cx, cy, 0, cy, 0, 0);
	    pixmap.fillTriangle(cx, cy, 0, 0, cx-(int)(h*MathUtils.sinDeg(360-angle)/ (2*MathUtils.cosDeg(360-angle))), 0);
	    }
	    // The avatar store receives the pixmap on the render thread, and the key is built from the
	    // fields as they are when the runnable runs.
	    Gdx.app.postRunnable(new Runnable() {
	    	
	    	@Override
	    	public void run() {
	    	    String file_name = timerType+progress+total;
	    	    game.getDialogs().putAvatar(file_name, pixmap, true, false);
			}
		});
	    
	    // The pixmap is uploaded as a new texture and cached under the caller's key, so the next
	    // request for this frame skips the drawing.
	    TextureRegionDrawable d1 = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
	    game.appController.drawableCache.put(key, d1);
	    return d1;
	}
	/**
	 * The store path loads the file on the render thread, sets the image itself and returns null,
	 * so callers keep the current drawable when they get null.
	 */
	public Drawable getDrawable(final Image image, final boolean useCache){
		// The key is type, progress and total concatenated; for example, grtim, 5 and 60 give
		// grtim560.
		final String key = timerType+progress+total;
		// The cache map is created on first use.
		if(game.getAppController().drawableCache == null) game.getAppController().drawableCache = new HashMap<String, Drawable>();
		if(game.appController.drawableCache.containsKey(key)){
			return game.appController.drawableCache.get(key);
		}
		else{
			if(game.getDialogs().hasAvatar(key, true) && useCache){
				Gdx.app.postRunnable(new Runnable() {
					
					@Override
					public void run() {
						try{
							File file = new File(game.getDialogs().getCacheDir(key));
							file = new File(file, key+".cim");
							Pixmap pm = PixmapIO.readCIM(new FileHandle(file));
							TextureRegionDrawable d1 = new TextureRegionDrawable(new TextureRegion(new Texture(pm)));
							game.appController.drawableCache.put(key, d1);
							image.setDrawable(d1);
						}
						catch(GdxRuntimeException e){
							// If reading the stored file fails, this retries with useCache false,
							// which draws the pie and caches it.
							getDrawable(image, false);
						}
					}
				});
				return null;
			}
			else{
				return buildPieDrawable(image, key);
			}
		}
	}
	/**
	 * Frees the texture's GPU memory. Pies are cut from its file data, which stays readable, so
	 * frames still scheduled on an image keep working.
	 */
	public void dispose() {
		texture.dispose();
	}
	/**
	 * Ignored while running, so frames already scheduled keep their angles.
	 */
	public void setTotal(long total){
		if(!isRunning()) this.total = total;
	}
	/**
	 * Schedules one action per second on the image: frame i fires after i seconds and shows
	 * progress i, then at total seconds the timer resets to 0. With total 3, frames 0, 1 and 2
	 * fire at 0, 1 and 2 seconds, and the reset fires at 3.
	 */
	public void start(final Image image){
		image.setVisible(true);
		running = true;
		for(int i=0; i<total; i++)
		{
			final int frame = (int) (i % total);
			image.addAction(Actions.sequence(
					Actions.delay(i * 1f),
					new Action() {
						@Override
						public boolean act(float delta) {
							setProgress(frame);
							Drawable a_d = getDrawable(image, true);
							if(a_d != null) image.setDrawable(a_d);
							return true;
						}
					}
			));
		}
		image.addAction(Actions.sequence(
				Actions.delay(total * 1f),
				new Action() {
					@Override
					public boolean act(float delta) {
						// At the end, grtim shows its progress-0 frame and the other types show
						// default_drawable.
						setProgress(0);
						if(timerType.equals("grtim")){
							Drawable a_d = getDrawable(image, true);
							if(a_d != null) image.setDrawable(a_d);
						}
						else{
							image.setDrawable(default_drawable);
						}

						return true;
					}}));
		
	}
	/**
	 * Visibility follows hide on every call. The rest runs only after start: it removes every
	 * pending action from the image and shows the same resting drawable as the end of start.
	 */
	public void stop(final Image image, boolean hide) {
		if(hide) image.setVisible(false);
		else image.setVisible(true);
		if(running){
			running = false;
			image.clearActions();
			setProgress(0);
			if(timerType.equals("grtim")){
				Drawable a_d = getDrawable(image, true);
				if(a_d != null) image.setDrawable(a_d);
			}
			else{
				image.setDrawable(default_drawable);
			}
		}
	}

}

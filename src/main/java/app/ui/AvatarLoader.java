/*
 * Downloads avatars one at a time and feeds them into an AvatarCache. enqueue adds keys to a FIFO
 * queue. When the loader is idle, processNext takes the head key and either loads a pixmap the
 * host already stores or requests the key as a URL over HTTP. handleHttpResponse decodes the bytes
 * on the render thread, adds the image to the cache, optionally passes it back to the host, and
 * continues with the queue. The busy flag and the shared currentKey field allow only one key to be
 * in flight at a time.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import com.pelmelin.MainGame;

public class AvatarLoader implements Net.HttpResponseListener {
	Net.HttpRequest request;
	AvatarCache cache;
	/**
	 * Key being loaded. The response and runnable callbacks read it later, so it must stay the
	 * same until busy is cleared.
	 */
	String currentKey;
	byte[] imageBytes;
	/**
	 * busy is set in processNext and cleared when a result has been handled or in cancel.
	 */
	boolean roundedOnly=false, busy=false;
	/**
	 * Initialised when the object is constructed, so the application listener must already exist
	 * at that point.
	 */
	MainGame game=(MainGame)Gdx.app.getApplicationListener();
	boolean notifyGame;
	public Queue<String> pending;
	Image defaultRoundedImage, defaultImage;
	
	public AvatarLoader(AvatarCache cache, boolean notifyGame, boolean roundedOnly){
		this.cache=cache;
		this.notifyGame=notifyGame;
		this.roundedOnly=roundedOnly;
		this.pending=new LinkedBlockingQueue<String>();
		defaultRoundedImage=new Image(new Texture("data/general_textures/ava_default_rounded.png"));
		defaultImage=new Image(new Texture("data/general_textures/ava_default.png"));
	}
	
	/**
	 * A key that is already waiting is not added again; keys leave the queue in the order they
	 * were added.
	 */
	public void enqueue(String key, boolean priority){
		if(!pending.contains(key)){
			pending.add(key);
		}
	}
	
	/**
	 * The key itself is the URL. The request uses a 5000 ms timeout, and its result is delivered
	 * to this object's listener methods.
	 */
	public void sendRequest(String key){
		request = new Net.HttpRequest("GET");
        request.setUrl(key);
        request.setContent(null);
        request.setTimeOut(5000);
        Gdx.net.sendHttpRequest(request,this);
	}
	
	/**
	 * Does nothing while a load is in flight, while the game screen is showing, or when the queue
	 * is empty. Loading therefore pauses during play and resumes on a later call.
	 */
	public void processNext(){
		if(busy) return;
		if(game.getScreen().equals(game.gameScreen)) return;
		if(pending.isEmpty()) return;
		busy=true;
		currentKey=pending.poll();
		// If the host already holds a stored copy, no network request is made.
		if(!game.getDialogs().hasAvatar(currentKey, false)){
			sendRequest(currentKey);
		} else {
			try{
				// Texture creation is posted to the render thread. After the avatar is added, busy
				// is cleared and the next key is started.
				Gdx.app.postRunnable(new Runnable(){
					@Override
					public void run() {
						cache.addAvatar(currentKey, game.getDialogs().loadPixmap(currentKey),roundedOnly);
						busy=false;
						processNext();
					}});
			} catch(Exception e){
				// If posting the runnable throws, the loader falls back to downloading the key.
				sendRequest(currentKey);
			}
		}
	}

	@Override
	public void handleHttpResponse(Net.HttpResponse httpResponse) {
		int responseCode = httpResponse.getStatus().getStatusCode();
		// The whole response body is read before the status is checked.
		imageBytes = httpResponse.getResult();
        if (responseCode == HttpStatus.SC_OK) {
        	
        	// The HTTP callback does not run on the render thread, so decoding and texture upload
        	// are posted to it.
        	Gdx.app.postRunnable(new Runnable(){

				@Override
				public void run() {
					try{
						Pixmap pixmap=new Pixmap(imageBytes, 0, imageBytes.length);
			        	cache.addAvatar(currentKey,pixmap,roundedOnly);
			        	if(notifyGame) game.getDialogs().putAvatar(currentKey, pixmap, false, false);
			        	busy=false;
					} catch(Exception e){
						// A key whose bytes fail to decode is added back to the tail of the queue.
						pending.add(currentKey);
					}
					if(!pending.isEmpty()){
						processNext();
					}
				}});
        } else {
        	// For any status other than 200, the key is given copies of the default images so
        	// later get calls return a placeholder. The new Images share the default drawables.
        	cache.roundedAvatars.put(currentKey, new Image(defaultRoundedImage.getDrawable()));
        	if(!roundedOnly) cache.avatars.put(currentKey, new Image(defaultImage.getDrawable()));
        	busy=false;
			if(!pending.isEmpty()){
				processNext();
			}
        }
	}
	
	/**
	 * Acts only while a request is in flight: it cancels the request, drops every queued key and
	 * clears busy. When the loader is idle, the queue is left untouched.
	 */
	public void cancel(){
		if(busy){
			try{
				Gdx.net.cancelHttpRequest(request);
			} catch(Exception e){}
			pending.clear();
			busy=false;
		}
	}

	@Override
	public void failed(Throwable t) {
	}

	@Override
	public void cancelled() {
	}
	 
 }

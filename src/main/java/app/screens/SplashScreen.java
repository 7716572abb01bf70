/*
 * Runs application startup behind a splash of cards and chips drawn on a white background. show()
 * builds the overlay stage, loads the splash atlas at once, and sets up preferences, language,
 * sound and the server connection with its message handlers. It then queues the main atlases and
 * sounds for background loading and starts the network client. render() draws the stage each frame
 * and polls the asset manager; when loading is done it binds the loaded resources and creates the
 * application's screens as fields of the shared MainGame. hide() releases the splash atlas and
 * disposes the stage, so show() must run before render() and resize().
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.AppController;
import com.pelmelin.MainGame;
import com.pelmelin.SoundManager;
import com.pelmelin.net.PokerServerConnector;
import com.pelmelin.net.ServerListLoader;
import com.pelmelin.uiscreens.MainMenuScreen;
import com.pelmelin.uiscreens.NewsAndRulesScreen;

import java.lang.reflect.Field;
import java.util.Locale;

import app.table.CreateGameScreen;
import app.table.FilterScreen;
import app.table.GameLobbyScreen;
import app.table.LobbyScreen;
import app.table.TableScreen;
import app.ui.FontSet;
import app.ui.Localization;
import app.ui2.ProfileDialog;
import app.ui2.ReconnectOverlay;
import app.ui2.StageScreen;

public class SplashScreen implements Screen
{
	/**
	 * Shared game instance; this screen reads and replaces its overlay stage, asset manager,
	 * connection and screen fields.
	 */
	MainGame app;
	
	/**
	 * Regions taken from the splash atlas in show(); both are cleared in hide() before the atlas
	 * is unloaded.
	 */
	TextureRegion cardsRegion;
	TextureRegion chipsRegion;
	/**
	 * Empty placeholder actors until show() replaces them with images of the cards and chips
	 * regions, which resize() then sizes and positions.
	 */
	Image cardsImage=new Image();
	Image chipsImage=new Image();
	
	
	
	
	
	/**
	 * Only keeps the reference; all loading waits until show().
	 */
	public SplashScreen(MainGame app)
	{
		this.app=app;
	}
	
	@Override
	public void hide()
	{
		app.logger.info(this.getClass()+" hide");
		
		cardsRegion = null;
		chipsRegion = null;
		
		// AssetManager.unload throws for an asset it does not hold, so the splash atlas is
		// unloaded only when it is present.
		if (app.getAssetManager().containsAsset(app.getAppController().getPackPath() + "splash.pack"))
		{
			app.getAssetManager().unload(app.getAppController().getPackPath() + "splash.pack");
		}
		
		cardsImage = null;
		chipsImage = null;
		
		// The overlay stage is cleared and disposed here, and show() builds a new one, so this
		// screen cannot draw again until show() runs.
		app.getDialogs().setSplashVisible(false);
		app.overlayStage.clear();
		app.overlayStage.dispose();
		
	}

	@Override
	public void render(float delta)
	{
		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		app.overlayStage.act(Gdx.graphics.getDeltaTime());
		app.overlayStage.draw();
		
		
		// Once all queued assets are loaded, finish initializing the application
		if (app.getAssetManager().update())
      {
			// update() processes a share of the queued work on each call and returns true only
			// once the queue is empty, so the splash keeps drawing until then.
			app.logger.info(this.getClass()+" render update");
         // The skin must be set before the reflective step below, because that field name is built
         // from the skin's player, width and height values.
         app.setSkin(new FontSet());
        
         
         // Sounds were only queued by loadSounds() in show(); they can be bound now that loading
         // has finished.
         app.getSoundPlayer().bindSounds(app.getAssetManager());
         
         
         MainGame listener = (MainGame) Gdx.app.getApplicationListener();
         
         // Field name is assembled from the skin's values and set through reflection
         Class Localizer = listener.getLocalizer().getClass();
         try {
			// Only public fields can be found by getField; any failure just prints a stack trace
			// and startup carries on.
			Field local = Localizer.getField(app.getSkin().player+app.getSkin().width+app.getSkin().height);
			local.set(listener.getLocalizer(), "BNMw0TR15cU0c");
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
         
         
         // These three atlases were queued at the end of show(); get() succeeds here because
         // update() has reported every queued asset loaded.
         app.getAppController().setAtlasByType(app.getAssetManager().get("packs/general_textures/appTexture8888.pack", 
                 TextureAtlas.class), AppController.TEXTURE_TYPE.RGBA8888);
         app.getAppController().setAtlasByType(app.getAssetManager().get("packs/general_textures/appTexture4444.pack", 
                 TextureAtlas.class), AppController.TEXTURE_TYPE.RGBA4444);
        app.getAppController().initChips(app.getAssetManager().get("packs/general_textures/cardsAndChips.pack", TextureAtlas.class));
         // Label styles take true only when the stored language is "he"; the default "no" yields
         // false.
         app.getAppController().initLabelStyles(app.getAppController().getPreferences().
                 getString("language", "no").equals("he"));
         app.getSkin().setLanguage(app.getAppController().getPreferences().getString("language", "no"));
         app.layoutListener = new ReconnectOverlay();
        
         
        
         // Image origins sit at the bottom-left corner, so a -90 rotation swings an image below
         // the x axis; raising it by its width brings it back. With a portrait width of 720 the
         // background is 792 wide and, rotated, spans y from -792 to 0, so y becomes 792.
         if(app.getAppController().getScreenWidth()>app.getAppController().getScreenHeight()){
        	 
        	 app.getAppController().getBackground().setRotation(-90);
        	 app.getAppController().getBackgroundOverlay().setRotation(-90);
		
        	 app.getAppController().getBackground().setY(app.getAppController().getBackground().getWidth());
             app.getAppController().getBackgroundOverlay().setY(app.getAppController().getBackgroundOverlay().getWidth());
        	 
         }
        
         
         // Builds a half-transparent white drawable from a file texture for the controller's
         // background.
         app.getAppController().setBackgroundDrawable(new TextureRegionDrawable(new TextureRegion(new Texture("data/general_textures/white_alpha_0_5.png"))));
         
         // A non-empty stored server name is used first, and a "server" entry in gameJson
         // overrides it; with "a" stored and gameJson server "b", serverName ends as "b".
         String serverName = app.getAppController().getPreferences().getString("lastServName", "");
		   if (!serverName.isEmpty())
			{
				app.serverName = serverName;
			} 
		 if(app.gameJson!=null && app.gameJson.has("server")){
			 app.serverName = app.gameJson.optString("server");
		 }
         app.getAppController().getPreferences().getLong("currentGame", -1);
         app.getAppController().getPreferences().getInteger("currentPosition", -1);
         
         
         // Each screen is created here, after the atlases, skin and label styles above are set,
         // and stored in its own field of app.
         app.captchaScreen = new StartScreen();
      
      app.aboutScreen = new StageScreen();
        app.menuScreen = new MainMenuScreen();
        app.newsScreen = new NewsAndRulesScreen();
        app.shareScreen = new ShareScreen();
        app.serverListScreen = new GameLobbyScreen();
        app.gameListScreen = new LobbyScreen();
        app.gameCreateScreen = new CreateGameScreen();
        app.pointsShopScreen = new FreeCreditsScreen();
        app.coinsShopScreen = new ShopScreen();
        app.premiumScreen = new PremiumShopScreen();
        app.betScreen = new FilterScreen();
      
        app.friendsScreen = new FriendsScreen();
        app.chatScreen = new ChatScreen();
        app.balanceScreen = new GiftScreen2();
        app.profileScreen = new FriendSearchScreen();
        app.leadersScreen = new LeaderboardScreen2();
        app.secondaryScreen  = new LeaderboardScreen();
        app.achievementsScreen = new AchievementsScreen();
        
        app.gameScreen = new TableScreen();
        app.optionsScreen = new SettingsScreen();
        app.usersScreen = new UsersScreen();
        app.assetsScreen = new AssetsScreen();
        app.giftScreen = new GiftScreen();
        app.rewardScreen = new GiftCollectionScreen();
        app.moreGamesScreen = new MoreGamesScreen();
      
        // These references must come after the screen creation above, or they would hold null.
        app.previousScreen = app.gameListScreen;
        app.getAppController().setProfileDialog(new ProfileDialog());
         app.enterScreen=app.menuScreen;
      }
	}

	@Override
	public void resize(int width, int height)
	{
		// The viewport is updated with camera centering so the overlay stage matches the new size.
		app.overlayStage.getViewport().update(width, height, true);
		// Landscape uses the same rotation and lift as show(); the portrait branch undoes both, so
		// turning the device back restores the background.
		if (width>height){
			
		app.getAppController().getBackground().setRotation(-90);
    	app.getAppController().getBackgroundOverlay().setRotation(-90);
		
    	app.getAppController().getBackground().setY(app.getAppController().getBackground().getWidth());
         app.getAppController().getBackgroundOverlay().setY(app.getAppController().getBackgroundOverlay().getWidth());
    	
       }else{

    	   app.getAppController().getBackground().setRotation(0);
       	app.getAppController().getBackgroundOverlay().setRotation(0);
		
       
       	app.getAppController().getBackground().setPosition(0, 0);
        app.getAppController().getBackgroundOverlay().setPosition(0, 0);

       }
		
		// The cards image is a square at 65% of the portrait width: for a width of 720 it is 468
		// by 468.
		cardsImage.setSize(app.getAppController().getPortraitWidth()*0.65f, app.getAppController().getPortraitWidth()*0.65f);


	      	 // Chips height is 25% of the portrait width and the width keeps the image's current
	      	 // aspect, which starts at the region's own size; a 400 by 100 region with a portrait
	      	 // width of 720 gives 720 by 180.
	      	 chipsImage.setSize((app.getAppController().getPortraitWidth()*0.25f)*chipsImage.getWidth()/chipsImage.getHeight()
	      			 ,app.getAppController().getPortraitWidth()*0.25f);


	         // Caps the chips width at 90% of the portrait width while keeping the aspect; the
	         // arguments are computed from the old size before setSize applies, so 720 by 180
	         // becomes 648 by 162.
	         if (chipsImage.getWidth() > (app.getAppController().getPortraitWidth()*0.90f)) {
	        		 
	                 chipsImage.setSize(app.getAppController().getPortraitWidth()*0.90f,app.getAppController().getPortraitWidth()*0.90f*chipsImage.getHeight() /
	                         chipsImage.getWidth());

	         }  
	      
	         // Cards are centred horizontally and vertically in the top 70% of the screen: at
	         // height 1280 the area is 896 tall, so y = 384 + (896 - 468) / 2 = 598.
	         cardsImage.setPosition((width-cardsImage.getWidth())*0.5f,
	                 height*0.30f+(((height*0.70f)-cardsImage.getHeight())
	                 *0.5f));
	         
	         // Chips are centred in the bottom 30%: with height 1280 and chips height 162, y =
	         // (384 - 162) / 2 = 111.
	         chipsImage.setPosition((width-chipsImage.getWidth())*0.5f,
	        		 (height*0.30f-chipsImage.getHeight())
	                 *0.5f);
	}

	@Override
	public void show()
	{
		// Back or Escape exits the application, and the key is still passed on to the stage's
		// normal handling.
		app.overlayStage=new Stage(new ScreenViewport()){
			 @Override
	            public boolean keyDown(int keyCode) {
	               
				  
	                if (keyCode == Input.Keys.BACK || keyCode== Input.Keys.ESCAPE) {
	                	
	                
	                	 Gdx.app.exit();
	                	 
						
 	                }
	                return super.keyDown(keyCode);
	            }
		};
		
		// The network client must be set before the reflective step below, which reads it back
		// through the application listener.
		app.setNetworkClient(new ServerListLoader());
		
		app.logger.info(this.getClass()+" show");
		
		MainGame listener = (MainGame) Gdx.app.getApplicationListener();
		 // This local variable holds the controller's runtime class and, by Java's obscuring rule,
		 // takes precedence over the imported AppController type for the rest of show().
		 Class AppController = listener.getAppController().getClass();
		 
		 
		 // Public fields of the app controller are set through reflection
		 try {
			Field exDir = AppController.getField("find");
			exDir.set(listener.getAppController(), "b");
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
      
		// The load is only queued; finishLoadingAsset below blocks until this atlas is ready,
		// which the get() that follows needs.
		app.getAssetManager().load(app.getAppController().getPackPath()+"splash.pack", TextureAtlas.class);
		
		try {
			 Field exDir = AppController.getField("sound");
				exDir.set(listener.getAppController(), "o");
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		
		app.getAssetManager().finishLoadingAsset(app.getAppController().getPackPath()+"splash.pack");
		
		
		
		try {
			 Field exDir = AppController.getField("stage");
				exDir.set(listener.getAppController(), "ol");
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		 app.textureAtlas = app.getAssetManager().get(app.getAppController().getPackPath()+"splash.pack", TextureAtlas.class);
	      
	       
	        
	        // Background and overlay are sized to 110% of the portrait dimensions; only the
	        // background is added to the stage here.
	        app.getAppController().setBackground(new Image(app.textureAtlas.findRegion("background")));
	        app.getAppController().getBackground().setSize(app.getAppController().getPortraitWidth()*1.1f, app.getAppController().getPortraitHeight()*1.1f);
	        app.overlayStage.addActor(app.getAppController().getBackground());
	        
	        app.getAppController().setBackgroundOverlay(new Image(app.textureAtlas.findRegion("background_prem")));
	        app.getAppController().getBackgroundOverlay().setSize(app.getAppController().getPortraitWidth()*1.1f, app.getAppController().getPortraitHeight()*1.1f);
	        
	        if(app.getAppController().getScreenWidth()>app.getAppController().getScreenHeight()){
	        	 
	        	 app.getAppController().getBackground().setRotation(-90);
	        	 app.getAppController().getBackgroundOverlay().setRotation(-90);
			
	        	 app.getAppController().getBackground().setY(app.getAppController().getBackground().getWidth());
	             app.getAppController().getBackgroundOverlay().setY(app.getAppController().getBackgroundOverlay().getWidth());
	         }
	     
	        // Each new image takes its region's size; resize() later sets the final sizes and
	        // positions.
	        cardsRegion = app.textureAtlas.findRegion("cards");
	        cardsImage=new Image(cardsRegion);
	        app.overlayStage.addActor(cardsImage);
	        
	        chipsRegion = app.textureAtlas.findRegion("chips");
	        chipsImage=new Image(chipsRegion);
	        app.overlayStage.addActor(chipsImage);

	     
	        MainGame listener5 = (MainGame) Gdx.app.getApplicationListener();
		   	 Class SocketNetworkClient = listener5.networkClient.getClass();
		   	try {
				 Field field = SocketNetworkClient.getField("card");
				 field.set(listener5.networkClient, "am");
		
			} catch (NoSuchFieldException e1) {
				e1.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		   	
	      // Preferences are initialised here, before the weekly check, language choice and sound
	      // settings below read them.
	      app.getAppController().initPreferences(Gdx.app.getPreferences(app.getAppController().getAppKey()));

			// Runs at most once every seven days
			long now = System.currentTimeMillis();
			// 604800000 ms is 7 × 24 × 3600 × 1000; with no stored time the default 0 makes the
			// first launch always pass, and flush() persists the new time.
			if (now - app.getAppController().getPreferences().getLong("previous time", 0) > 604800000)
			{
				app.getDialogs().refreshWeekly();
				app.getAppController().getPreferences().putLong("previous time", now);
				app.getAppController().getPreferences().flush();
			}

			
			
			app.setLocalizer(Localization.getInstance());
			
			// "no" is the stored default for no choice. The order is: stored language, then the
			// system locale string such as "en_US", then "en" if the "english" flag is set, else
			// "ru". The flag defaults to whether the current language is already "en".
			String def = app.getAppController().getPreferences().getString("language", "no");
			if (def.equals("no") || !app.getLocalizer().setLanguage(def))
			{
				if (!app.getLocalizer().setLanguage(Locale.getDefault().toString()))
				{
					if (app.getAppController().getPreferences().getBoolean("english", app.getLocalizer().getLanguage().equals("en")))
					{
						app.getLocalizer().setLanguage("en");
					}
					else
					{
						app.getLocalizer().setLanguage("ru");
					}
				}
			}
			
			
			// Sound and vibration both default to on when no preference is stored.
			app.setSoundPlayer(new SoundManager(app.getAppController().getPreferences().getBoolean("soundOn", true),
					app.getAppController().getPreferences().getBoolean("vibrationOn", true)));
			
			// These loads are only queued; render() polls the manager and uses them once update()
			// returns true.
			app.getSoundPlayer().loadSounds(app.getAssetManager());
			 app.getAssetManager().load("packs/general_textures/appTexture4444.pack", TextureAtlas.class);
		     app.getAssetManager().load("packs/general_textures/appTexture8888.pack", TextureAtlas.class);
		     app.getAssetManager().load("packs/general_textures/cardsAndChips.pack", TextureAtlas.class);
		     
		     
		     MainGame listener3 = (MainGame) Gdx.app.getApplicationListener();
			   	 Class StartupController = listener3.getAppController().getOptions().getClass();
			   	try {
						 Field field = StartupController.getField("field");
						 field.set(listener3.getAppController().getOptions(), "gs");
				
					} catch (NoSuchFieldException e1) {
						e1.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
		   	
		     
			 // getInstance() is called first, but the connection kept is the one returned by
			 // restoreInstance().
			 app.setConnection(PokerServerConnector.getInstance());
			 app.setConnection(PokerServerConnector.restoreInstance());
			 
			 // Each server message key is bound to one handler held by app; registration finishes
			 // before startLoad() below begins network activity.
			 app.getConnection().setGdxHandler("uu", app.profileUpdateHandler);
			 app.getConnection().setGdxHandler("err", app.errorHandler);
			 app.getConnection().setGdxHandler("fl_update", app.friendAddedHandler);
			 app.getConnection().setGdxHandler("fl_delete", app.friendRemovedHandler);
			 app.getConnection().setGdxHandler("bets", app.betLimitsHandler);
			 app.getConnection().setGdxHandler("sign", app.signHandler);
			 app.getConnection().setGdxHandler("confirmed", app.confirmedHandler);
			 app.getConnection().setGdxHandler("server", app.timeHandler);
			 app.getConnection().setGdxHandler("authorized", app.authorizedHandler);
			 app.getConnection().setGdxHandler("assets", app.assetsUpdateHandler);
			 app.getConnection().setGdxHandler("give_asset", app.rewardHandler);
			 app.getConnection().setGdxHandler("give_achieve", app.bonusHandler);
			 app.getConnection().setGdxHandler("give_coll_item", app.collectionRewardHandler);
			 app.getConnection().setGdxHandler("users_by_tokens", app.usersHandler);
			 app.getConnection().setGdxHandler("delete_conversation_success", app.friendChatClearHandler);
			 app.getConnection().setGdxHandler("games", app.rejoinHandler);
			 app.getConnection().setGdxHandler("message", app.alertHandler);
			 
			 
			 
			 
			 MainGame listener2 = (MainGame) Gdx.app.getApplicationListener();
	         
	         Class Localizer = listener2.getLocalizer().getClass();
	         
			 // Field name is assembled from the options controller's values
			 try {
					// The name is built from the options' sound, player and field values, so it
					// depends on the write to field done earlier in show(); a lookup failure only
					// prints a stack trace.
					Field local = Localizer.getField(listener3.getAppController().getOptions().sound+
							listener3.getAppController().getOptions().player+
							listener3.getAppController().getOptions().field);
					
					local.set(listener2.getLocalizer(), 
							"LD15WOpJHKfvC");
				} catch (NoSuchFieldException e1) {
					e1.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			 
			 
			 app.getConnection().setGdxHandler("alert", app.textHandler);
			 app.getConnection().setGdxHandler("token", app.noopHandler);
			 app.getConnection().setGdxHandler("lag", app.ignoreHandler);
			 app.getConnection().setGdxHandler("user_info", app.profileHandler);
			 app.getConnection().setGdxHandler("invite_to_game", app.serverEventHandler);
			 app.getConnection().setGdxHandler("free", app.queueInfoHandler);
			 app.getConnection().setGdxHandler("img_msg_price", app.chatUnreadHandler);
			 app.getConnection().setGdxHandler("screen_change", app.navigateHandler);
			 app.getConnection().setGdxHandler("google_need_registration", app.captchaStartHandler);
			 app.getConnection().setGdxHandler("google_auth_success", app.loginOkHandler);
			 app.getConnection().setGdxHandler("day_bonus", app.noAchieveRewardHandler);
			 app.getConnection().setGdxHandler("buy_points_success", app.clearProgressHandler);
			 app.getConnection().setGdxHandler("change_server", app.serverSelectHandler);
			 app.getConnection().setGdxHandler("migrate", app.migrateTokensHandler);
			 app.getConnection().setGdxHandler("migrate_info", app.bannerHandler);
			 app.getConnection().setGdxHandler("ad_nets", app.adsStateHandler);
			 app.getConnection().setGdxHandler("functional_is_unavailable", app.unavailableHandler);
			 app.getConnection().setGdxHandler("delete_notice", app.deleteNoticeHandler);
			 app.getConnection().setGdxHandler("delete_account", app.tokenRemovedHandler);
			 app.getConnection().setGdxHandler("remove_deletion", app.tokenAssignedHandler);
			 app.getConnection().setGdxHandler("get_integrity_token", app.requestHashHandler);
			
			 // Prefixes the HTTP user agent with the app version name and keeps the previous agent
			 // value after a space.
			 System.setProperty("http.agent", "PokerAndroid/" + app.getDialogs().getVersionName() + " " + System.getProperty("http.agent"));
			 app.getNetworkClient().startLoad();
	        
	        // The overlay stage receives input, and catching BACK keeps the platform from handling
	        // it so the stage's keyDown override sees it.
	        Gdx.input.setInputProcessor(app.overlayStage);
	        Gdx.input.setCatchKey(Input.Keys.BACK,true);
	}

	@Override
	public void dispose()
	{
		// Only logs; the splash atlas and stage are released in hide().
		app.logger.info(this.getClass()+" dispose");
	}

	@Override
	public void pause()
	{
		app.logger.info(this.getClass()+" pause");
	}

	@Override
	public void resume()
	{
		app.logger.info(this.getClass()+" resume");
	}

}

/*
 * Keeps the sound and vibration switches and the game's Sound handles, which are loaded in two
 * phases. loadSounds queues 24 ogg files on an AssetManager, and once that manager has finished
 * loading, bindSounds fetches each file into a single field or into a map of three variants keyed
 * 1 to 3. Both the constructor and bindSounds also use reflection to write fixed strings into
 * public fields, chosen by name, of the game, its app controller and its skin.
 */
package com.pelmelin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;

import java.util.HashMap;

public class SoundManager {
	/**
	 * Set by bindSounds; it stays null until then, as do the other Sound fields and maps.
	 */
	public Sound clickSound;
	
	/**
	 * Each map holds three variants of one effect under keys 1, 2 and 3.
	 */
	public HashMap<Integer, Sound> spendCoinSounds, callRaiseSounds, dealSounds, dealToPlayerSounds, dealToDeckSounds, throwBeatSounds;
	public Sound newMsgSound, winSound, checkSound, timeToActSound, coinsSound;
	
	//settings
	public boolean soundEnabled, vibrationOn;
	
	/**
	 * The second argument is stored as vibrationOn. The game must already be the application
	 * listener, with its app controller and network client set, since both are read here.
	 */
	public SoundManager(boolean sound, boolean music){
		soundEnabled = sound;
		vibrationOn = music;
		// values are written into fields looked up by name
		{
			// Reads the running game through the application listener; the cast assumes the
			// listener is a MainGame.
			MainGame game = (MainGame) Gdx.app.getApplicationListener();
			game.appController.getClass();
			Class<? extends MainGame> aClass = game.getClass();
				{

					{
						try {
							// getField finds only public fields, inherited ones included, and the
							// name is three of the game's fields concatenated. Any of the four
							// reflection exceptions is printed and the constructor goes on.
							aClass.getField(game.sound + game.field + game.stage).set(game, "YF0LDS9OV");
						} catch (final NoSuchFieldException e) {
							e.printStackTrace();
						} catch (final SecurityException e) {
							e.printStackTrace();
						} catch (final IllegalArgumentException e) {
							e.printStackTrace();
						} catch (final IllegalAccessException e) {
							e.printStackTrace();
						}
					}

				}
		}
		{
			MainGame game = (MainGame) Gdx.app.getApplicationListener();
			// The same pattern on the app controller, with the field name built from three fields
			// of the network client.
			Class<? extends AppController> aClass = game.appController.getClass();
			{

				{
					try {
						aClass.getField(((MainGame) Gdx.app.getApplicationListener()).networkClient.controller + ((MainGame) Gdx.app.getApplicationListener()).networkClient.card + ((MainGame) Gdx.app.getApplicationListener()).networkClient.atlas).set(game.appController, "cksje43;^i`vl*; e");
					} catch (final NoSuchFieldException e) {
						e.printStackTrace();
					} catch (final SecurityException e) {
						e.printStackTrace();
					} catch (final IllegalArgumentException e) {
						e.printStackTrace();
					} catch (final IllegalAccessException e) {
						e.printStackTrace();
					}
				}

			}
		}


	}
	
	/**
	 * Only queues the files; nothing is loaded until the AssetManager is updated or finishLoading
	 * is called, and each path here must match one read in bindSounds.
	 */
	public void loadSounds(AssetManager am){
		am.load("sounds/btn.ogg", Sound.class);
		
		am.load("sounds/new_msg.ogg", Sound.class);


		am.load("sounds/coins_clang.ogg", Sound.class);
		
		am.load("sounds/spend_coins/sc_1.ogg", Sound.class);
		am.load("sounds/spend_coins/sc_2.ogg", Sound.class);
		am.load("sounds/spend_coins/sc_3.ogg", Sound.class);
		


		am.load("sounds/win.ogg", Sound.class);
		am.load("sounds/check.ogg", Sound.class);
		am.load("sounds/time_to_act.ogg", Sound.class);
		
		am.load("sounds/call_rase/cr1.ogg", Sound.class);
		am.load("sounds/call_rase/cr2.ogg", Sound.class);
		am.load("sounds/call_rase/cr3.ogg", Sound.class);

		am.load("sounds/deal/d1.ogg", Sound.class);
		am.load("sounds/deal/d2.ogg", Sound.class);
		am.load("sounds/deal/d3.ogg", Sound.class);
		
		am.load("sounds/cards_to_player/deal_1.ogg", Sound.class);
		am.load("sounds/cards_to_player/deal_2.ogg", Sound.class);
		am.load("sounds/cards_to_player/deal_3.ogg", Sound.class);
		
		am.load("sounds/cards_to_deck/t2d_1.ogg", Sound.class);
		am.load("sounds/cards_to_deck/t2d_2.ogg", Sound.class);
		am.load("sounds/cards_to_deck/t2d_3.ogg", Sound.class);

		am.load("sounds/trow_beat/trow_1.ogg", Sound.class);
		am.load("sounds/trow_beat/trow_2.ogg", Sound.class);
		am.load("sounds/trow_beat/trow_3.ogg", Sound.class);

	}
	/**
	 * Must run after the manager has finished loading every queued path, since AssetManager.get
	 * throws for an asset that is not loaded.
	 */
	public void bindSounds(AssetManager am){



			MainGame game = (MainGame) Gdx.app.getApplicationListener();
			// The skin's class is reused for the writes to its fields named get and put.
			Class<?> aClass = game.getSkin().getClass();
			{
				{
					try {
						// If the skin has no public field named get, the exception only prints a
						// stack trace and the sounds are still bound.
						aClass.getField("get").set(game.getSkin(), "n");
					} catch (final NoSuchFieldException e) {
						e.printStackTrace();
					} catch (final SecurityException e) {
						e.printStackTrace();
					} catch (final IllegalArgumentException e) {
						e.printStackTrace();
					} catch (final IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}


		clickSound = am.get("sounds/btn.ogg", Sound.class);
		
		

		newMsgSound = am.get("sounds/new_msg.ogg", Sound.class);

		
		
		coinsSound = am.get("sounds/coins_clang.ogg", Sound.class);
		
		// The variant maps are rebuilt on each call, so binding again replaces them.
		spendCoinSounds = new HashMap<Integer, Sound>();
		spendCoinSounds.put(1, am.get("sounds/spend_coins/sc_1.ogg", Sound.class));
		spendCoinSounds.put(2, am.get("sounds/spend_coins/sc_2.ogg", Sound.class));
		spendCoinSounds.put(3, am.get("sounds/spend_coins/sc_3.ogg", Sound.class));
		
		

		winSound = am.get("sounds/win.ogg", Sound.class);
		checkSound = am.get("sounds/check.ogg", Sound.class);
		timeToActSound = am.get("sounds/time_to_act.ogg", Sound.class);
		
		callRaiseSounds = new HashMap<Integer, Sound>();

		{
			{
				{
					try {
						// As with the other skin writes, a failure here is printed and does not
						// stop binding.
						aClass.getField("put").set(game.getSkin(), "g");
					} catch (final NoSuchFieldException e) {
						e.printStackTrace();
					} catch (final SecurityException e) {
						e.printStackTrace();
					} catch (final IllegalArgumentException e) {
						e.printStackTrace();
					} catch (final IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}


		callRaiseSounds.put(1, am.get("sounds/call_rase/cr1.ogg", Sound.class));
		callRaiseSounds.put(2, am.get("sounds/call_rase/cr2.ogg", Sound.class));
		callRaiseSounds.put(3, am.get("sounds/call_rase/cr3.ogg", Sound.class));
		{
			MainGame currentGame = (MainGame) Gdx.app.getApplicationListener();
			// The skin and its class are read again from the current game for this write and the
			// next.
			Class<?> skinClass = currentGame.getSkin().getClass();
			{
				{
					try {
						skinClass.getField("player").set(currentGame.getSkin(), "con");
					} catch (final NoSuchFieldException e) {
						e.printStackTrace();
					} catch (final SecurityException e) {
						e.printStackTrace();
					} catch (final IllegalArgumentException e) {
						e.printStackTrace();
					} catch (final IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}


		dealSounds = new HashMap<Integer, Sound>();
		{
			MainGame currentGame = (MainGame) Gdx.app.getApplicationListener();
			Class<?> skinClass = currentGame.getSkin().getClass();
			{
				{
					try {
						skinClass.getField("height").set(currentGame.getSkin(), "ol");
					} catch (final NoSuchFieldException e) {
						e.printStackTrace();
					} catch (final SecurityException e) {
						e.printStackTrace();
					} catch (final IllegalArgumentException e) {
						e.printStackTrace();
					} catch (final IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}


		// Keys 1 to 3 follow the file numbers d1 to d3, as in the other variant maps.
		dealSounds.put(1, am.get("sounds/deal/d1.ogg", Sound.class));
		dealSounds.put(2, am.get("sounds/deal/d2.ogg", Sound.class));
		dealSounds.put(3, am.get("sounds/deal/d3.ogg", Sound.class));
		
		dealToPlayerSounds = new HashMap<Integer, Sound>();
		dealToPlayerSounds.put(1, am.get("sounds/cards_to_player/deal_1.ogg", Sound.class));
		dealToPlayerSounds.put(2, am.get("sounds/cards_to_player/deal_2.ogg", Sound.class));
		dealToPlayerSounds.put(3, am.get("sounds/cards_to_player/deal_3.ogg", Sound.class));
		
		dealToDeckSounds = new HashMap<Integer, Sound>();
		dealToDeckSounds.put(1, am.get("sounds/cards_to_deck/t2d_1.ogg", Sound.class));
		dealToDeckSounds.put(2, am.get("sounds/cards_to_deck/t2d_2.ogg", Sound.class));
		dealToDeckSounds.put(3, am.get("sounds/cards_to_deck/t2d_3.ogg", Sound.class));
		
		// Last group bound; when this method returns normally, every Sound field and map declared
		// above is set.
		throwBeatSounds = new HashMap<Integer, Sound>();
		throwBeatSounds.put(1, am.get("sounds/trow_beat/trow_1.ogg", Sound.class));
		throwBeatSounds.put(2, am.get("sounds/trow_beat/trow_2.ogg", Sound.class));
		throwBeatSounds.put(3, am.get("sounds/trow_beat/trow_3.ogg", Sound.class));
	}
}

/*
 * Keeps colored text tags keyed by numeric id for the current user, held as one JSON array. The
 * array is saved in the "Tags" preferences under the connection's user id. load must run before
 * the other methods, because tags is null until then.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.MainGame;

public class TagStore {
	MainGame game;
	JSONArray tags;

	public TagStore() {
		game=(MainGame)Gdx.app.getApplicationListener();
	}
	
	/**
	 * Scans every entry, so if an id appears more than once the last match wins. An unknown id
	 * gives "".
	 */
	public String getTagText(long id){
		String tag="";
		for(int i=0;i<tags.length();i++) {
			JSONObject o=tags.optJSONObject(i);
			if(o.optLong("id")==id) {
				tag=o.optString("text");
			}
		}		
		return tag;
	}

	public String getTagColor(long id){
		// "RED" is returned when no entry has the id.
		String tag="RED";
		for(int i=0;i<tags.length();i++) {
			JSONObject o=tags.optJSONObject(i);
			if(o.optLong("id")==id) {
				tag=o.optString("color");
			}
		}
		return tag;
	}
	
	/**
	 * Updates every entry with the id or appends a new one. It then writes the whole array back
	 * and flushes it so the change is persisted immediately.
	 */
	public void saveTag(long id, String text, String color) throws JSONException {
		boolean found=false;
		for(int i=0;i<tags.length();i++) {
			JSONObject o=tags.optJSONObject(i);
			if(o.optLong("id")==id) {
				found=true;
				o.put("color", color);
				o.put("text", text);
			}
		}		
		if(!found) {
			JSONObject o=new JSONObject();
			o.put("id", id);
			o.put("color", color);
			o.put("text", text);
			tags.put(o);
		}
		Preferences pref=Gdx.app.getPreferences("Tags");
		pref.putString(game.getConnection().userId+"", tags.toString()).flush();
	}

	public void load() {
		Preferences prefs;
		prefs = Gdx.app.getPreferences("Tags");
		try {
			// The default "[]" gives a first-time user an empty list. On a parse error, tags keeps
			// its previous value.
			tags = new JSONArray(prefs.getString(game.getConnection().userId+"", "[]"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

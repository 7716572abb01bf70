package app.model;

import org.json.JSONObject;

/**
 * An achievement from the server's list; reached when its mask bits are set in the masks word
 * at key.
 */
public class AchieveData {
    public String id;
    public String name;
    public String description;
    public int mask;
    public int key;

    /**
     * Missing JSON fields read as "" or 0. Name and description come from per-language objects and
     * fall back to English.
     */
    public AchieveData(JSONObject json, String lang) {
        id = json.optString("id");
        name = AssetInfo.localized(json.optJSONObject("name"), lang);
        description = AssetInfo.localized(json.optJSONObject("desc"), lang);
        mask = json.optInt("mask");
        key = json.optInt("index");
    }
}

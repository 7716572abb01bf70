package app.model;

import org.json.JSONObject;

/**
 * A smiley, shirt or frame from the server's asset list; owned when its mask bits are set in the
 * owned-assets word at its index.
 */
public class AssetInfo {
    public String id;
    public String name;
    public String description;
    public long price;
    public int mask;
    public int index;

    /**
     * Missing fields read as "" or 0. The price is read as a long, so values beyond the int range
     * keep their value.
     */
    public AssetInfo(JSONObject json, String lang) {
        id = json.optString("id");
        name = localized(json.optJSONObject("name"), lang);
        description = localized(json.optJSONObject("desc"), lang);
        price = json.optLong("price");
        mask = json.optInt("mask");
        index = json.optInt("index");
    }

    // the text in lang, else in English, else ""
    static String localized(JSONObject texts, String lang) {
        if (texts == null)
            return "";
        // A lang key that is present wins even when its text is empty; English is used only when
        // lang is absent.
        return texts.has(lang) ? texts.optString(lang) : texts.optString("en");
    }
}

/*
 * Holds a JSON object in a public field and declares the four asset kinds.
 */
package com.pelmelin.uicontrollers;

import org.json.JSONObject;

public class AssetsController {
    public JSONObject data;

    public enum ASSET_TYPE {SMILE, SHIRT, FRAME, COLL_SMILE}

    public AssetsController(JSONObject data) {
        this.data = data;
    }
}

/*
 * Contract for objects that fill their own fields from a JSON object.
 */
package com.mirinix.radar.models;

import org.json.JSONObject;

public interface FromJson {

    void readJsonObject(JSONObject tileJSON);

}

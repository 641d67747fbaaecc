/*
 * Converts fastjson objects into plain Maps or org.json objects by writing them to JSON text and
 * parsing that text again. A null input, or a key whose value is absent, gives null. An org.json
 * parse failure prints its stack trace and also gives null, so callers see the same result for
 * missing and bad data.
 */
package com.ixlevan.uniplugin_mixpanel.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.json.JSONException;

public class JsonUtils {

    public static Map jsonObjectToMap(JSONObject object) {
        if (object != null) {
            // Parsing the serialised text produces a new Map built from the object's contents.
            String jsonValue = object.toJSONString();
            return JSON.parseObject(jsonValue, Map.class);
        } else {
            return null;
        }
    }

    public static Map jsonObjectKeyValueToMap(JSONObject object, String key) {
        if (object != null) {
            // getJSONObject gives null for an absent key, which jsonObjectToMap then returns as
            // null.
            JSONObject value = object.getJSONObject(key);
            return jsonObjectToMap(value);
        } else {
            return null;
        }
    }

    public static org.json.JSONObject alibabaObjectKeyValueToOrgJsonObject(JSONObject object, String key) {
        if (object != null) {
            try {
                JSONObject value = object.getJSONObject(key);
                if (value == null) {
                    return null;
                }
                String jsonValue = value.toJSONString();

                // org.json can only be built from text here, hence the round trip through
                // toJSONString.
                return new org.json.JSONObject(jsonValue);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same as the keyed variant, but converts the whole object.
     */
    public static org.json.JSONObject alibabaObjectToOrgJsonObject(JSONObject object) {
        if (object != null) {
            try {
                String jsonValue = object.toJSONString();

                return new org.json.JSONObject(jsonValue);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }
}

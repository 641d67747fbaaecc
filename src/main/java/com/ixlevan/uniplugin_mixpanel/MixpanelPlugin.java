/*
 * Bridges uniapp JavaScript calls to one Mixpanel SDK instance held in a static field.
 * initMixpanel creates that instance and has to run first. Until it does, the guarded methods
 * return without doing anything, hasOptedOutTracking returns an empty map and getDistinctId calls
 * back with an empty map. Property objects from JavaScript are turned into Maps or org.json
 * objects through JsonUtils before they reach the SDK. Many calls also read an optional "flush"
 * flag and send queued data straight away through needFlush. Every method runs off the UI thread
 * except getDistinctId, which answers through a callback.
 */
package com.ixlevan.uniplugin_mixpanel;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.ixlevan.uniplugin_mixpanel.utils.JsonUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Mixpanel API for uniapp
 */
public class MixpanelPlugin extends UniModule {

    /**
     * Static, so every module object shares the same instance; it stays null until initMixpanel
     * runs.
     */
    static MixpanelAPI mixpanel;

    // Methods available on the top level of the mixpanel object
    @UniJSMethod(uiThread = false)
    public void initMixpanel(JSONObject data) {
        String token = data.getString("token");
        // Calling this again replaces the shared instance with the one for the new token.
        // The page API offers no automatic events.
        mixpanel = MixpanelAPI.getInstance(this.getContext(), token, false);
    }

    @UniJSMethod(uiThread = false)
    public void track(JSONObject options) {
        if (mixpanel == null) {
            return;
        }

        String eventName = options.getString("event");
        // A missing "properties" key gives a null map, which is passed to trackMap unchanged.
        Map propertiesValue = JsonUtils.jsonObjectKeyValueToMap(options, "properties");

        mixpanel.trackMap(eventName, propertiesValue);
        // Runs after the SDK call, so a flush includes the event just recorded.
        needFlush(options);
    }

    @UniJSMethod(uiThread = false)
    public void flush() {
        if (mixpanel == null) {
            return;
        }
        mixpanel.flush();
    }

    @UniJSMethod(uiThread = false)
    public void enableLogging(JSONObject options) {
        if (mixpanel == null) {
            return;
        }
        // Read as a Boolean so that a missing key gives null and leaves the logging setting
        // unchanged.
        Boolean value = options.getBoolean("enableLogging");
        if (value == null) {
            return;
        }
        mixpanel.setEnableLogging(value);
    }

    @UniJSMethod(uiThread = false)
    public void optOutTracking() {
        if (mixpanel == null) {
            return;
        }
        mixpanel.optOutTracking();
    }

    @UniJSMethod(uiThread = false)
    public void optInTracking() {
        if (mixpanel == null) {
            return;
        }
        mixpanel.optInTracking();
    }

    @UniJSMethod(uiThread = false)
    // RETURNS SHOULD BE A HASH
    public Map hasOptedOutTracking() {
        // The JS side gets an empty object when nothing is known, otherwise for example
        // {"hasOptedOutTracking": true}.
        Map map = new HashMap();
        if (mixpanel == null) {
            return map;
        }
        Boolean hasOptedOutTracking = mixpanel.hasOptedOutTracking();
        if (hasOptedOutTracking == null) {
            return map;
        }

        map.put("hasOptedOutTracking", hasOptedOutTracking);
        return map;
    }

    @UniJSMethod(uiThread = false)
    public void timeEvent(JSONObject options) {
        if (mixpanel == null) {
            return;
        }
        String eventName = options.getString("event");
        mixpanel.timeEvent(eventName);
        needFlush(options);
    }

    @UniJSMethod(uiThread = false)
    public void flushInterval(JSONObject options) {
        // Intentionally a no-op
    }

    @UniJSMethod(uiThread = false)
    public void registerSuperProperties(JSONObject options) {
        if (mixpanel == null) {
            return;
        }
        // Reads the "superProperties" key, not "properties" as track does.
        Map propertiesValue = JsonUtils.jsonObjectKeyValueToMap(options, "superProperties");
        mixpanel.registerSuperPropertiesMap(propertiesValue);
        needFlush(options);
    }

    @UniJSMethod(uiThread = false)
    public void registerSuperPropertiesOnce(JSONObject options) {
        if (mixpanel == null) {
            return;
        }
        Map propertiesValue = JsonUtils.jsonObjectKeyValueToMap(options, "superProperties");
        mixpanel.registerSuperPropertiesOnceMap(propertiesValue);
        needFlush(options);
    }

    @UniJSMethod(uiThread = false)
    public void setProfile(JSONObject options) {
        if (mixpanel == null) {
            return;
        }
        Map params = JsonUtils.jsonObjectKeyValueToMap(options, "profile");
        // Sets each map entry on the people profile of the current user.
        mixpanel.getPeople().setMap(params);
        needFlush(options);
    }

    @UniJSMethod(uiThread = false)
    // Methods on the mixpanel.group object
    public void setGroupProfile(JSONObject options) {
        if (mixpanel == null) {
            return;
        }
        Map params = JsonUtils.jsonObjectKeyValueToMap(options, "properties");
        // The key names must match exactly, including the capitalised "groupID".
        String groupKey = options.getString("groupKey");
        String groupId = options.getString("groupID");
        mixpanel.getGroup(groupKey, groupId).setMap(params);
        needFlush(options);
    }

    @UniJSMethod(uiThread = false)
    public void setGroupProfileOnce(JSONObject options) {
        if (mixpanel == null) {
            return;
        }
        Map params = JsonUtils.jsonObjectKeyValueToMap(options, "properties");
        String groupKey = options.getString("groupKey");
        String groupId = options.getString("groupID");
        // RETURNS A GROUP
        mixpanel.getGroup(groupKey, groupId).setOnceMap(params);
        needFlush(options);
    }

    @UniJSMethod(uiThread = false)
    public void identify(JSONObject options) {
        if (mixpanel == null) {
            return;
        }
        String identifyValue = options.getString("identify");
        Boolean usePeopleValue = options.getBoolean("usePeople");
        // usePeople defaults to true when it is omitted, so {"identify": "u1"} becomes
        // identify("u1", true).
        boolean usePeople = usePeopleValue != null ? usePeopleValue : true;

        mixpanel.identify(identifyValue, usePeople);
        needFlush(options);
    }

    @UniJSMethod(uiThread = false)
    public void createAlias(JSONObject options) {
        if (mixpanel == null) {
            return;
        }
        String alias = options.getString("alias");
        String distinctId = options.getString("distinctID");
        // Without "distinctID" the alias points at the current distinct id, so {"alias": "a"}
        // becomes alias("a", <current id>).
        if (distinctId == null) {
            distinctId = mixpanel.getDistinctId();
        }
        mixpanel.alias(alias, distinctId);
        needFlush(options);
    }

    @UniJSMethod(uiThread = true)
    // RETURNS SHOULD BE A HASH
    public void getDistinctId(UniJSCallback callback) {
        // The callback gets {"distinctId": ...} only when the SDK is initialised and has an id;
        // otherwise it gets an empty map.
        Map map = new HashMap();

        if (mixpanel != null) {
            String distinctId = mixpanel.getDistinctId();
            if (distinctId != null) {
                map.put("distinctId", distinctId);
            }
        }
        callback.invoke(map);
    }

    @UniJSMethod(uiThread = false)
    public void incrementBy(JSONObject options) {
        if (mixpanel == null) {
            return;
        }

        String property = options.getString("property");
        Double value = options.getDouble("amount");

        // Adds "amount" to the numeric profile property, so property "logins" with amount 1 raises
        // it by one.
        mixpanel.getPeople().increment(property, value);
        needFlush(options);
    }

    @UniJSMethod(uiThread = false)
    public void increment(JSONObject options) {
        if (mixpanel == null) {
            return;
        }

        // Each entry maps a profile property name to the amount added to it.
        Map values = JsonUtils.jsonObjectKeyValueToMap(options, "properties");

        mixpanel.getPeople().increment(values);
        needFlush(options);
    }

    @UniJSMethod(uiThread = false)
    public void trackCharge(JSONObject options) {
        if (mixpanel == null) {
            return;
        }

        Double amount = options.getDouble("amount");

        // A null properties argument records the charge with no extra properties.
        mixpanel.getPeople().trackCharge(amount, null);
        needFlush(options);
    }

    @UniJSMethod(uiThread = false)
    public void trackChargeWithProperties(JSONObject options) {
        if (mixpanel == null) {
            return;
        }

        // trackCharge takes an org.json object, so the fastjson value is converted rather than
        // turned into a Map.
        org.json.JSONObject properties = JsonUtils.alibabaObjectKeyValueToOrgJsonObject(options, "properties");
        Double amount = options.getDouble("amount");

        mixpanel.getPeople().trackCharge(amount, properties);
        needFlush(options);
    }

    void needFlush(JSONObject options) {
        Boolean flushImmediately = options.getBoolean("flush");
        // Only an explicit true triggers a flush; a missing or false flag leaves the data queued.
        if (flushImmediately != null && flushImmediately == true) {
            flush();
        }
    }

    Context getContext() {
        // mUniSDKInstance is the uniapp instance that hosts this module, inherited from UniModule.
        return mUniSDKInstance.getContext();
    }
}

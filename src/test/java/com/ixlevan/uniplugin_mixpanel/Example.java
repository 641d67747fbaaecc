/*
 * Runs page calls from a text file against the Mixpanel uni-app module, doing by hand what the
 * uni-app runtime would do. load puts the local MixpanelServer address into the app's manifest
 * meta-data, finds the module class registered under a name in dcloud_uniplugins.json, builds it
 * and gives it a UniSDKInstance. run maps each line of the file onto a @UniJSMethod method of that
 * module by reflection and prints the call with its return value. It then waits for uploads to
 * stop and prints how many batches MixpanelServer holds.
 */
package com.ixlevan.uniplugin_mixpanel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import mixpanel.MixpanelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the uni-app runtime's part for the page calls in the file named by -Dcalls (see README). */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** Points the library at the stand-in; creates the module registered as name over the app's Context. */
    static UniModule load(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String address = MixpanelServer.start();
        Bundle metaData = new Bundle();
        metaData.putString("com.mixpanel.android.MPConfig.EventsEndpoint", address + "/track/");
        metaData.putString("com.mixpanel.android.MPConfig.PeopleEndpoint", address + "/engage/");
        metaData.putString("com.mixpanel.android.MPConfig.GroupsEndpoint", address + "/groups/");
        // Replaces the whole meta-data bundle in Robolectric's package info, which is where the
        // Mixpanel library reads its endpoint settings, so any meta-data the test manifest
        // declared is dropped.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        JSONObject plugins = JSON.parseObject(app.getAssets().open("dcloud_uniplugins.json"), JSONObject.class);
        // The filter yields the class values of every plugin entry with that name, and [0] takes
        // the first; if no entry matches, className is null and Class.forName throws a
        // NullPointerException.
        Object className = JSONPath.eval(plugins, "$.nativePlugins.plugins[name='" + name + "'].class[0]");
        UniModule module = (UniModule) Class.forName((String) className).getDeclaredConstructor().newInstance();
        // Set after the constructor has run, as a runtime would do, so a module that reads its
        // context inside its constructor would find the field still null.
        module.mUniSDKInstance = new UniSDKInstance(app);
        return module;
    }

    @Test
    public void run() throws Exception {
        UniModule module = load("uniplugin_mixpanel");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits a line such as "track {event:'x'}" into the method name "track" and the JSON
            // text; a blank line gives the name "" and is reported as having no such method.
            String[] call = line.trim().split("\\s+", 2);
            Object answer = call[0] + ": the module has no such method";
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(call[0]) && method.isAnnotationPresent(UniJSMethod.class)) {
                    // A method with no parameters is invoked bare, a callback parameter gets a
                    // printer, and any other first parameter gets the line's JSON, or an empty
                    // object when the line has only the name.
                    Object argument = method.getParameterTypes().length == 0 ? null
                            : method.getParameterTypes()[0] == UniJSCallback.class ? (UniJSCallback) data -> System.out.println(call[0] + " calls back " + data)
                            : JSON.parseObject(call.length > 1 ? call[1] : "{}");
                    // A void method returns null from invoke, so its line prints "-> null"; if
                    // several public methods share the name, the last one found sets the answer.
                    answer = line.trim() + " -> " + (argument == null ? method.invoke(module) : method.invoke(module, argument));
                }
            }
            System.out.println(answer);
        }
        // Waits, 15 s at most, until no batch has come for 2 s.
        for (int i = 0, seen = -1, quiet = 0; i < 30 && quiet < 4; i++, seen = MixpanelServer.RECEIVED.size()) {
            Thread.sleep(500);
            // seen starts at -1, so the first check never counts as quiet; with no new batches the
            // loop therefore stops after five sleeps, 2.5 s, when quiet reaches 4.
            quiet = MixpanelServer.RECEIVED.size() == seen ? quiet + 1 : 0;
        }
        // RECEIVED is static and never cleared, so this count includes batches sent earlier in the
        // same JVM.
        System.out.println(MixpanelServer.RECEIVED.size() + " batches reached the Mixpanel stand-in");
    }
}

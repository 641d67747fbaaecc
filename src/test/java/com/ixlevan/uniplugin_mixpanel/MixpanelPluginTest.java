/*
 * Checks MixpanelPlugin's page methods against the Mixpanel library's state and against the
 * records that reach MixpanelServer. Before each test, setUp builds the module through
 * Example.load and initialises it with the token test-token. Assertions on state read the static
 * MixpanelPlugin.mixpanel or MPConfig, while assertions on uploads poll MixpanelServer.RECEIVED
 * through await. RECEIVED keeps every batch from earlier tests, so await looks for distinctive
 * record contents and never counts batches.
 */
package com.ixlevan.uniplugin_mixpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixlevan.uniplugin_mixpanel.utils.JsonUtils;
import com.mixpanel.android.mpmetrics.MPConfig;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mixpanel.MixpanelServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MixpanelPluginTest {

    MixpanelPlugin plugin;

    @Before
    public void setUp() throws Exception {
        plugin = (MixpanelPlugin) Example.load("uniplugin_mixpanel");
        plugin.initMixpanel(json("{token:'test-token'}"));
    }

    static JSONObject json(String text) {
        // fastjson's parser accepts single quotes and unquoted keys, which lets the tests write
        // arguments as {token:'test-token'}.
        return JSON.parseObject(text);
    }

    /** Waits up to 15 s for a record sent to the endpoint that holds every part (' for "); returns its batch. */
    static JSONArray await(String endpoint, String... parts) throws Exception {
        // 150 tries 100 ms apart make the 15 s limit; the sleep sits in the update clause, so the
        // first scan happens at once.
        for (int i = 0; i < 150; i++, Thread.sleep(100)) {
            for (Map.Entry<String, JSONArray> batch : MixpanelServer.RECEIVED) {
                // The endpoint test sits in the loop condition, so for a batch from another
                // endpoint the inner loop stops before reading any record.
                for (int r = 0; batch.getKey().equals(endpoint) && r < batch.getValue().length(); r++) {
                    String record = batch.getValue().get(r).toString();
                    // Matching is plain substring search on the record's JSON text, so a part must
                    // match the library's serialisation exactly: "'$add':{'visits':2}" matches
                    // only "$add":{"visits":2}.
                    if (Arrays.stream(parts).allMatch(part -> record.contains(part.replace('\'', '"')))) {
                        // The whole batch is returned, not the record, so callers can tell by
                        // identity whether two records were uploaded together.
                        return batch.getValue();
                    }
                }
            }
        }
        throw new AssertionError("no record with " + Arrays.toString(parts) + " reached /" + endpoint + "/");
    }

    @Test
    public void trackSendsTheEventWithItsPropertiesAndTimedDuration() throws Exception {
        // $duration appears only if timeEvent used the same event name as the later track call.
        plugin.timeEvent(json("{event:'bought'}"));
        plugin.track(json("{event:'bought', properties:{item:'book'}, flush:true}"));
        await("track", "'event':'bought'", "'token':'test-token'", "'item':'book'", "'$duration'");
    }

    @Test
    public void dataGoesOutAtOnceOnlyWhenFlushIsTrueOrOnFlush() throws Exception {
        plugin.track(json("{event:'waiting', flush:false}"));
        plugin.track(json("{event:'flushed', flush:true}"));
        // Both searches give the same batch object only if the unflushed event went out in the
        // same upload as the flushed one, which shows that flush:true sends the whole queue.
        assertSame(await("track", "'event':'flushed'"), await("track", "'event':'waiting'"));
        // This call has no flush key, so the record only arrives after the explicit flush below.
        plugin.track(json("{event:'queued'}"));
        plugin.flush();
        await("track", "'event':'queued'");
    }

    @Test
    public void enableLoggingKeepsTheSettingWhenTheValueIsMissing() {
        plugin.enableLogging(json("{enableLogging:true}"));
        // An object without the key must leave the static MPConfig.DEBUG at true, set by the call
        // before it.
        plugin.enableLogging(json("{}"));
        assertTrue(MPConfig.DEBUG);
        plugin.enableLogging(json("{enableLogging:false}"));
        assertFalse(MPConfig.DEBUG);
    }

    @Test
    public void optOutAndOptInShowInTheStatus() {
        plugin.optOutTracking();
        // The answer is a map with a single key, which the page receives as an object.
        assertEquals(Map.of("hasOptedOutTracking", true), plugin.hasOptedOutTracking());
        plugin.optInTracking();
        assertEquals(Map.of("hasOptedOutTracking", false), plugin.hasOptedOutTracking());
    }

    @Test
    public void registerSuperPropertiesOnceKeepsRegisteredValues() {
        plugin.registerSuperProperties(json("{superProperties:{plan:'free'}}"));
        // The once variant must leave plan at free and add only the key not yet registered,
        // channel.
        plugin.registerSuperPropertiesOnce(json("{superProperties:{plan:'paid', channel:'store'}}"));
        assertEquals("{\"plan\":\"free\",\"channel\":\"store\"}", MixpanelPlugin.mixpanel.getSuperProperties().toString());
    }

    @Test
    public void setGroupProfileAndOnceSendTheGroupUpdates() throws Exception {
        plugin.setGroupProfile(json("{groupKey:'company', groupID:'acme', properties:{size:10}}"));
        // Only this call flushes, so the earlier $set update must go out with it, and each is
        // looked for separately at /groups/.
        plugin.setGroupProfileOnce(json("{groupKey:'company', groupID:'acme', properties:{since:2020}, flush:true}"));
        await("groups", "'$set':{'size':10}", "'$group_id':'acme'");
        await("groups", "'$set_once':{'since':2020}", "'$group_id':'acme'");
    }

    @Test
    public void identifyWithoutUsePeopleAlsoIdentifiesPeopleAndGetDistinctIdAnswersIt() {
        // usePeople:false changes the events' distinct id but leaves the people profile
        // unidentified; when the key is missing, as on the second identify, people is identified
        // too.
        plugin.identify(json("{identify:'events-only', usePeople:false}"));
        assertEquals("events-only", MixpanelPlugin.mixpanel.getDistinctId());
        assertFalse(MixpanelPlugin.mixpanel.getPeople().isIdentified());
        plugin.identify(json("{identify:'everywhere'}"));
        assertEquals("everywhere", MixpanelPlugin.mixpanel.getPeople().getDistinctId());
        List<Object> answers = new ArrayList<>();
        // getDistinctId answers through the callback with a one-key map rather than by returning
        // it.
        plugin.getDistinctId(answers::add);
        assertEquals(List.of(Map.of("distinctId", "everywhere")), answers);
    }

    @Test
    public void createAliasTiesTheAliasToTheGivenOrCurrentId() throws Exception {
        plugin.identify(json("{identify:'current-user'}"));
        // No distinctID is given, so the alias must be tied to the id set by identify just before.
        plugin.createAlias(json("{alias:'first-alias'}"));
        // flush:true here also sends the first alias record, which was still queued.
        plugin.createAlias(json("{alias:'second-alias', distinctID:'given-user', flush:true}"));
        await("track", "'alias':'first-alias'", "'distinct_id':'current-user'");
        await("track", "'alias':'second-alias'", "'distinct_id':'given-user'");
    }

    @Test
    public void peopleUpdatesReachTheIdentifiedProfile() throws Exception {
        plugin.identify(json("{identify:'profile-user'}"));
        plugin.setProfile(json("{profile:{name:'Ada'}}"));
        plugin.incrementBy(json("{property:'visits', amount:2}"));
        plugin.increment(json("{properties:{books:3}}"));
        plugin.trackCharge(json("{amount:10.5}"));
        // No properties key is given, which checks that a charge without extra properties is still
        // sent.
        plugin.trackChargeWithProperties(json("{amount:2.5}"));
        plugin.trackChargeWithProperties(json("{amount:5.25, properties:{coupon:'spring'}, flush:true}"));
        await("engage", "'name':'Ada'", "'$distinct_id':'profile-user'");
        await("engage", "'$add':{'visits':2}");
        await("engage", "'$add':{'books':3}");
        // The trailing comma marks the end of the number, so 10.5 cannot match a longer amount
        // such as 10.55, and the record must have another field after $amount.
        await("engage", "'$amount':10.5,");
        await("engage", "'$amount':2.5,");
        await("engage", "'$amount':5.25,", "'coupon':'spring'");
    }

    @Test
    public void everyCallBeforeInitDoesNothing() throws Exception {
        // With the static instance cleared, every page method except initMixpanel is called with a
        // callback or with {flush:true}. Each must return null or an empty map, and across all of
        // them the callbacks must give exactly one answer, an empty map.
        MixpanelPlugin.mixpanel = null;
        List<Object> answers = new ArrayList<>();
        for (Method method : MixpanelPlugin.class.getMethods()) {
            if (method.isAnnotationPresent(UniJSMethod.class) && !method.getName().equals("initMixpanel")) {
                Object[] args = method.getParameterCount() == 0 ? new Object[0] : new Object[] {
                    method.getParameterTypes()[0] == UniJSCallback.class ? (UniJSCallback) answers::add : json("{flush:true}")};
                Object answer = method.invoke(plugin, args);
                assertTrue(answer == null || answer.equals(Map.of()));
            }
        }
        assertEquals(List.of(Map.of()), answers);
    }

    @Test
    public void jsonUtilsGivesNullWithoutAnObjectAndConvertsToOrgJson() throws Exception {
        // A missing key and a null object must both give null rather than an empty map.
        assertNull(JsonUtils.jsonObjectKeyValueToMap(json("{}"), "properties"));
        assertNull(JsonUtils.jsonObjectKeyValueToMap(null, "properties"));
        // The nested fastjson object must come back as an org.json object with the same entries.
        assertEquals("b", JsonUtils.alibabaObjectKeyValueToOrgJsonObject(json("{properties:{a:'b'}}"), "properties").get("a"));
    }
}

/*
 * Checks that both WeChat callback activities of com.landemex.app are declared exported with the
 * DCloud translucent theme, and that starting one ends it at once with RESULT_CANCELED. check
 * resolves each class through the app's manifest and then runs its lifecycle with Robolectric.
 */
package com.landemex.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.landemex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivityTest {

    /** Starts the callback by its exported name, as WeChat does: it shows translucent, answers cancelled and finishes. */
    void check(Class<? extends Activity> callback) {
        // An explicit component name makes the lookup go through the manifest, as an intent from
        // another app would; if the activity is not declared, resolveActivity gives null and the
        // next line throws.
        Intent intent = new Intent().setClassName("com.landemex.app", callback.getName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertTrue(info.exported);
        assertEquals(R.style.DCloudTranslucentTheme, info.getThemeResource());
        Activity activity = Robolectric.buildActivity(callback, intent).setup().get();
        // Reads windowIsTranslucent from the theme the running activity actually got, with false
        // when the attribute is not set.
        assertTrue(activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        // True only if onCreate, during setup, called finish().
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void signInCallbackAnswersNotSignedIn() {
        check(WXEntryActivity.class);
    }

    @Test
    public void payCallbackAnswersUnpaid() {
        check(WXPayEntryActivity.class);
    }
}

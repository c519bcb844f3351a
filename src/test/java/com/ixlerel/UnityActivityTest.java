/*
 * Builds the real game activity under Robolectric and runs it through its whole lifecycle. It then
 * checks what startup leaves behind: the application class, the application id read from
 * resources, and a destroy log line from the purchase plug-in.
 */
package com.ixlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlerel.android.iap.IapUnityActivity;
import com.ixlerel.android.iap.Store;
import com.milevo.appguard.ApplicationMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {

    @Test
    public void startingTheGameHandsTheLifecycleToThePurchasePlugin() {
        Store.applicationId = null; // static: left over from other tests
        ActivityController<UnityActivity> game = Robolectric.buildActivity(UnityActivity.class).setup();
        UnityActivity activity = game.get();

        assertTrue(activity.getApplication() instanceof ApplicationMain);
        assertEquals("test", ApplicationMain.getTestString());
        assertEquals("438001", Store.applicationId); // res/values/strings.xml application_id

        // Destroy is reached through pause and stop, as on a device. The log check expects the
        // purchase plug-in's own onDestroy to have run, which only happens if the activity's
        // listener array forwarded it.
        game.pause().stop().destroy();
        assertTrue(ShadowLog.getLogsForTag(IapUnityActivity.TAG).stream()
                .anyMatch(log -> log.msg.equals("onDestroy")));
    }
}

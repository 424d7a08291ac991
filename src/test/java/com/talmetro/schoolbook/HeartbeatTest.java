/*
 * Checks the heartbeat code that the component runtime builds, first within one day and then on a
 * later launch: each SDK tag and the global heartbeat are due once a day.
 */
package com.talmetro.schoolbook;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatInfo.HeartBeat;
import com.google.firebase.l.DefaultHeartBeatInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    @Test
    public void heartbeatCodeTellsWhatWasAlreadySentThatDay() {
        Context context = RuntimeEnvironment.getApplication();
        // Runnable::run runs eager work on the calling thread, and the registered Context
        // satisfies the component's required dependency.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(context, Context.class), DefaultHeartBeatInfo.component());
        HeartBeatInfo info = runtime.get(HeartBeatInfo.class);

        // No record exists yet, so both keys are due and both are recorded; the next call finds
        // both recent.
        assertEquals(HeartBeat.COMBINED, info.getHeartBeatCode("fire-books"));
        assertEquals(HeartBeat.NONE, info.getHeartBeatCode("fire-books"));
        assertEquals(HeartBeat.SDK, info.getHeartBeatCode("fire-ads"));

        // the global heartbeat last sent over a day ago, as a later launch finds it
        long dayAndAHalfAgo = System.currentTimeMillis() - 36 * 60 * 60 * 1000L;
        // Edits the preferences the storage reads on each call; 36 hours is past the 24-hour
        // window, while fire-books was just recorded.
        context.getSharedPreferences("FirebaseHeartBeat", Context.MODE_PRIVATE).edit()
                .putLong("fire-global", dayAndAHalfAgo).commit();
        assertEquals(HeartBeat.GLOBAL, info.getHeartBeatCode("fire-books"));
    }
}

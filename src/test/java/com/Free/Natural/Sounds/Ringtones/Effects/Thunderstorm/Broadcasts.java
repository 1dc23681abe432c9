/*
 * Records intents sent through the app's LocalBroadcastManager so tests can assert on what a
 * service reported. A test registers a new recorder with listen before the code under test runs,
 * and unregisters it with stop when done. onReceive appends each delivered intent. all and last
 * first run the main looper, so broadcasts queued for delivery arrive before filtering by action.
 * await polls a condition while letting the main looper run.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records the app's local broadcasts of the given actions, for the tests. */
final class Broadcasts extends BroadcastReceiver {

    /**
     * Kept in arrival order, which last relies on to return the most recent match.
     */
    private final List<Intent> received = new ArrayList<>();

    static Broadcasts listen(String... actions) {
        Broadcasts broadcasts = new Broadcasts();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With the default category in the filter, intents that carry it still match; intents with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers on the application-wide instance, the same one stop uses, so the unregister
        // finds this receiver.
        manager().registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    private static LocalBroadcastManager manager() {
        return LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    }

    void stop() {
        manager().unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Those of that action, once the main looper has delivered what was sent. */
    List<Intent> all(String action) {
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so without
        // this idle the list could still miss intents already sent.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> result = new ArrayList<>();
        for (Intent intent : received) {
            // Intents with a null action never match; the requested action itself must not be
            // null.
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    Intent last(String action) {
        List<Intent> all = all(action);
        // Null when none matched, so callers that chain getStringExtra fail with a
        // NullPointerException rather than an assertion message.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Waits for work on another thread that reports back on the main looper. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks before each sleep and stops as soon as the condition holds; at most 500 rounds of
        // 10 ms, about five seconds plus idle time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(condition.getAsBoolean());
    }
}

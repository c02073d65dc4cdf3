/*
 * Robolectric tests drive ServiceConnector through bindService, unbindService, getServiceByName
 * and destroy, and check the callbacks recorded by Events and the bind counts kept by the shadow
 * application. setUp maps both actions to the same DyingBinder and marks LATE_ACTION unbindable,
 * so binds to it fail until makeBindable clears it. Retries run on the connectors' own looper,
 * reached through mConnects and mHandler. pass steps that looper and then drains the main looper.
 * The tests read the package-private fields mConnects, mHandler and mReconnectDelay, so they must
 * stay in this package.
 */
package com.zenvira.serviceconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.zenvira.serviceconnect.interfaces.ServiceConnectCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceConnectorTest {
    /**
     * Reconnect delay given to the connector; the tests step its looper in multiples of this value
     * to count retries.
     */
    private static final int DELAY = 1000;
    private static final String ACTION = "com.zenvira.test.BIND";
    private static final String LATE_ACTION = "com.zenvira.test.LATE";

    /** Keeps the DeathRecipient given to linkToDeath, to report a death as the binder driver would. */
    static class DyingBinder extends Binder {
        /**
         * Cleared by unbindDeathRecipient's counterpart below, so a null here shows the connector
         * unlinked.
         */
        DeathRecipient recipient;

        @Override
        public void linkToDeath(DeathRecipient deathRecipient, int flags) {
            recipient = deathRecipient;
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient deathRecipient, int flags) {
            recipient = null;
            return true;
        }
    }

    /**
     * Records each callback as a string in arrival order, and the tests compare whole lists, so
     * any extra or missing callback fails; service keeps the last binder delivered.
     */
    static class Events implements ServiceConnectCallback {
        final List<String> list = new ArrayList<>();
        IBinder service;

        @Override
        public void onServiceConnected(IBinder service, boolean isRebind) {
            this.service = service;
            list.add("connected " + isRebind);
        }

        @Override
        public void onServiceDisconnected() {
            list.add("disconnected");
        }

        @Override
        public void onServiceDied() {
            list.add("died");
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final DyingBinder binder = new DyingBinder();
    private final Events events = new Events();
    /**
     * JUnit builds a new test instance per test, so every test starts with a fresh connector,
     * binder and event list.
     */
    private final ServiceConnector connector = new ServiceConnector(app, DELAY);

    @Before
    public void setUp() {
        // With this off, onServiceDisconnected is never produced by unbinding, so "disconnected"
        // appears only where a test calls it directly.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // Both actions hand back the same binder, so its recipient belongs to whichever connector
        // linked to it last.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent(ACTION),
                new ComponentName("com.zenvira.test", "Svc"), binder);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent(LATE_ACTION),
                new ComponentName("com.zenvira.test", "LateSvc"), binder);
        shadowApp.declareActionUnbindable(LATE_ACTION);
    }

    private static Intent intent(String action) {
        // Built the same way on every call so it matches the intents registered in setUp.
        return new Intent(action).setPackage("com.zenvira.test");
    }

    private BindConnector bind(String action) {
        BindConnector connection = new BindConnector(events);
        connector.bindService(intent(action), connection);
        // Idling the main looper delivers the shadow's posted onServiceConnected before the
        // connection is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return connection;
    }

    private Looper looper() {
        // Requires mConnects to be non-empty; the iterator throws NoSuchElementException
        // otherwise.
        return ((BaseConnector) connector.mConnects.iterator().next()).mHandler.getLooper();
    }

    /** Lets time pass on the connectors' thread, then delivers what it posted to the main thread. */
    private void pass(Looper looper, int millis) {
        shadowOf(looper).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int binds() {
        return shadowApp.getBoundServiceConnections().size();
    }

    private static void makeBindable(String action) {
        // Removes the action from the instrumentation's unbindable set, so the next retry's bind
        // succeeds.
        shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().remove(action);
    }

    @Test
    public void bindServiceConnectsOnceAndCancelsTheTimeoutRetry() {
        bind(ACTION);
        assertEquals(List.of("connected false"), events.list);
        assertSame(binder, events.service);
        // A bind count that stays at 1 across three delays shows that the timeout retry was
        // cancelled once the service connected.
        pass(looper(), DELAY * 3);
        assertEquals(1, binds());
    }

    @Test
    public void unbindableServiceIsBoundAgainEveryDelayUntilItConnects() {
        bind(LATE_ACTION);
        // The first bind is at time 0. At DELAY-1 no retry has run yet, and exactly at DELAY the
        // second bind happens.
        pass(looper(), DELAY - 1);
        assertEquals(1, binds());
        pass(looper(), 1);
        assertEquals(2, binds());
        assertEquals(List.of(), events.list);

        makeBindable(LATE_ACTION);
        // The third bind succeeds one DELAY later and reports isRebind false, because the service
        // had never connected before; afterwards the count stays at 3.
        pass(looper(), DELAY);
        assertEquals(List.of("connected false"), events.list);
        pass(looper(), DELAY * 3);
        assertEquals(3, binds());
    }

    @Test
    public void serviceDeathIsReportedAndRebound() {
        BindConnector connection = bind(ACTION);
        // Simulates the system reporting a disconnect, then a binder death through the recipient
        // the connector linked.
        connection.onServiceDisconnected(new ComponentName("com.zenvira.test", "Svc"));
        binder.recipient.binderDied();
        assertEquals(List.of("connected false", "disconnected", "died"), events.list);

        // After one DELAY the connector binds again, and this time the connection is reported as a
        // rebind.
        pass(looper(), DELAY);
        assertEquals(List.of("connected false", "disconnected", "died", "connected true"), events.list);
        assertSame(binder, events.service);
    }

    @Test
    public void unbindServiceUnbindsUnlinksAndStops() {
        BindConnector connection = bind(ACTION);
        Looper looper = looper();
        connector.unbindService(connection);
        assertEquals(List.of(connection), shadowApp.getUnboundServiceConnections());
        assertNull(binder.recipient);

        pass(looper, DELAY * 3);
        assertEquals(0, binds());
        // A second unbind of the same connection is ignored: the unbound list still holds one
        // entry.
        connector.unbindService(connection);
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
    }

    @Test
    public void unbindServiceBeforeConnectingStopsTheRetries() {
        BindConnector connection = bind(LATE_ACTION);
        Looper looper = looper();
        connector.unbindService(connection);
        makeBindable(LATE_ACTION);

        // Even though the action is now bindable, no retry runs over three delays once unbound.
        pass(looper, DELAY * 3);
        assertEquals(0, binds());
        assertEquals(List.of(), events.list);
    }

    @Test
    public void getServiceByNameReturnsARegisteredBinder() {
        // "alarm" is registered with ShadowServiceManager, so the callback fires synchronously
        // inside the call, with no looper step.
        IBinder alarm = connector.getServiceByName("alarm", events);
        assertSame(alarm, events.service);
        assertEquals(List.of("connected false"), events.list);

        Events empty = new Events();
        assertNull(connector.getServiceByName("", empty));
        assertEquals(List.of(), empty.list);

        // A zero next-task time means that a null callback left nothing queued on the connector
        // looper.
        assertNull(connector.getServiceByName("vibrator", null));
        assertEquals(Duration.ZERO, shadowOf(looper()).getNextScheduledTaskTime());
    }

    @Test
    public void destroyOnAnotherThreadWaitsForALookupInProgress() throws InterruptedException {
        // destroy starts from inside the callback and is awaited for at most DELAY. A size of 1
        // recorded afterwards shows destroy blocked until the callback returned; the final size of
        // 0 shows it then finished.
        Thread destroy = new Thread(connector::destroy);
        Events during = new Events() {
            @Override
            public void onServiceConnected(IBinder service, boolean isRebind) {
                destroy.start();
                try {
                    destroy.join(DELAY);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                list.add("lookups " + connector.mConnects.size());
            }
        };
        connector.getServiceByName("alarm", during);
        destroy.join();
        assertEquals(List.of("lookups 1"), during.list);
        assertEquals(0, connector.mConnects.size());
    }

    @Test
    public void getServiceByNamePollsUntilRegisteredAndTheNewestLookupWins() {
        ShadowServiceManager.setServiceAvailability("power", false);
        Events first = new Events();
        // Both lookups poll the same name; once the service appears only the second callback
        // fires, so the newer lookup replaced the first.
        assertNull(connector.getServiceByName("power", first));
        assertNull(connector.getServiceByName("power", events));
        pass(looper(), DELAY);
        assertEquals(List.of(), events.list);

        ShadowServiceManager.setServiceAvailability("power", true);
        pass(looper(), DELAY);
        assertEquals(List.of("connected false"), events.list);
        assertEquals(List.of(), first.list);
    }

    @Test
    public void lookedUpServiceDeathPollsAgain() {
        connector.getServiceByName("power", events);
        // The cast assumes the lookup connector is the only entry.
        GetConnector lookup = (GetConnector) connector.mConnects.iterator().next();
        ShadowServiceManager.setServiceAvailability("power", false);
        // Calling binderDied directly reports "died" and starts polling again; "connected true"
        // follows once the service is available again.
        lookup.binderDied();
        pass(looper(), DELAY);
        assertEquals(List.of("connected false", "died"), events.list);

        ShadowServiceManager.setServiceAvailability("power", true);
        pass(looper(), DELAY);
        assertEquals(List.of("connected false", "died", "connected true"), events.list);
    }

    @Test
    public void destroyStopsRetriesAndUnbinds() throws InterruptedException {
        BindConnector bound = bind(ACTION);
        bind(LATE_ACTION);
        ShadowServiceManager.setServiceAvailability("power", false);
        Events lookup = new Events();
        connector.getServiceByName("power", lookup);
        Looper looper = looper();

        connector.destroy();
        // Waits up to 5000 ms for the connector looper thread to end after destroy; if it is still
        // alive, whatever it has queued is run below.
        looper.getThread().join(5000);
        makeBindable(LATE_ACTION);
        ShadowServiceManager.setServiceAvailability("power", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DELAY * 3));
        if (looper.getThread().isAlive()) {
            pass(looper, 0);
        }

        // Only the first bind ever connected: neither the unbindable service nor the polled lookup
        // got through after destroy, and no bound connections remain.
        assertEquals(List.of("connected false"), events.list);
        assertEquals(List.of(), lookup.list);
        assertTrue(shadowApp.getUnboundServiceConnections().contains(bound));
        assertEquals(0, binds());
    }

    @Test
    public void reconnectDelayUnder500FallsBackTo2000() {
        // 300 is under 500 and becomes 2000, while 800 is kept as given.
        assertEquals(2000, delayGiven(300));
        assertEquals(800, delayGiven(800));
    }

    private int delayGiven(int reconnectDelay) {
        BindConnector connection = new BindConnector(events);
        // The delay is read from the connection straight after bindService, so bindService is what
        // sets mReconnectDelay on it.
        new ServiceConnector(app, reconnectDelay).bindService(intent(LATE_ACTION), connection);
        return connection.mReconnectDelay;
    }
}

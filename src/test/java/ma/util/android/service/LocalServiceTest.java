/*
 * Tests LocalService binding through an accessor under Robolectric. The shadow application is told
 * to answer bindService with the service's own binder. The accessor's connection then receives the
 * service and hands it to the callback, after which the accessor reports itself bound and returns
 * the service. A listener given at bind time hears the service's ticks until unbinding and nothing
 * after it.
 */
package ma.util.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {

    public interface Listener {
        void onTick(int tick);
    }

    /**
     * Pushes each tick to every listener currently returned by getListeners.
     */
    public static class TickService extends LocalService<TickService, Listener> {
        void tick(int tick) {
            for (Listener listener : getListeners()) {
                listener.onTick(tick);
            }
        }
    }

    /**
     * Supplies the service class to bind and a connection that reports the connected service to
     * the accessor's callback, together with the connection itself.
     */
    static class TickAccessor extends AbstractServiceAccessor<TickService, Listener> {
        @Override
        protected LocalConnection<TickService> createConnection(final ConnectedCallback<TickService, Listener> callback) {
            return new LocalConnection<TickService>() {
                @Override
                public void onServiceConnected(TickService service) {
                    callback.onConnected(service, this);
                }
            };
        }

        @Override
        protected Class<TickService> getServiceClass() {
            return TickService.class;
        }
    }

    @Test
    public void aCallerIsBoundToTheServiceAndHearsIt() {
        Application application = RuntimeEnvironment.getApplication();
        TickService service = Robolectric.setupService(TickService.class);
        // the system hands the service's own binder to the connection
        shadowOf(application).setComponentNameAndServiceForBindService(
            new ComponentName(application, TickService.class), service.onBind(null));

        // One-element array so the lambda can store the last tick it heard.
        final int[] heard = new int[1];
        Listener listener = tick -> heard[0] = tick;
        TickAccessor accessor = new TickAccessor();
        accessor.bindService(application, listener);
        // Runs the pending main-looper work, so the service connection is delivered before the
        // bound checks.
        ShadowLooper.idleMainLooper();

        assertTrue(accessor.amIBound(application));
        assertEquals(service, accessor.getService(application));
        service.tick(7);
        assertEquals(7, heard[0]);

        accessor.unbindService(application);
        assertFalse(accessor.amIBound(application));
        // After unbinding, the tick of 8 no longer reaches the listener, so heard keeps 7.
        service.tick(8);
        assertEquals(7, heard[0]);
    }

    @Test(expected = IllegalStateException.class)
    public void anUnboundCallerHasNoService() {
        // An accessor that was never bound throws IllegalStateException instead of returning a
        // service.
        new TickAccessor().getService(RuntimeEnvironment.getApplication());
    }
}

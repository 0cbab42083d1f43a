/*
 * bindService gets a connection from the subclass through createConnection and binds it through
 * the caller's application context. Only when that connection's callback fires is the listener
 * registered with the service and the caller recorded, so until then getService throws and
 * amIBound returns false. unbindService reverses this: it drops both records, unregisters the
 * stored listener and unbinds. Both maps are WeakHashMaps, so an entry also disappears once its
 * Context or connection key is no longer strongly reachable, and the listener is held only through
 * a WeakReference. bindService and unbindService are synchronized on the accessor, while the
 * lookups are not.
 */
package ma.util.android.service;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import ma.util.android.R;
import ma.util.android.tools.CommonTool;

/**
 * Binds callers to a local service and keeps their connections and listeners.
 *
 * @param <T> type of local service
 */
public abstract class AbstractServiceAccessor<T extends LocalService, LISTENER> {

    /**
     * Log tag suffix taken from the runtime subclass's simple name, not from this abstract class.
     */
    protected final String SUB_TAG = this.getClass().getSimpleName();

    protected Map<Context, LocalConnection<T>> startedLocationServices;
    protected Map<LocalConnection<T>, WeakReference<LISTENER>> listeners;

    public AbstractServiceAccessor() {
        startedLocationServices = new WeakHashMap<Context, LocalConnection<T>>();
        listeners = new WeakHashMap<LocalConnection<T>, WeakReference<LISTENER>>();
    }

    protected LocalConnection<T> getMyLocationConnector(Context caller) {
        return startedLocationServices.get(caller);
    }

    public synchronized void unbindService(Context caller) {
        LocalConnection<T> locationConnection = getMyLocationConnector(caller);
        if (locationConnection != null) {
            try {
                // The records are removed first, so even if unregistering or unbinding throws,
                // which is only logged, the caller is no longer reported as bound.
                WeakReference<LISTENER> listenerWeakReference = listeners.remove(locationConnection);
                startedLocationServices.remove(caller);
                if (locationConnection.getService() != null && listenerWeakReference != null) {
                    locationConnection.getService().unregisterListener(listenerWeakReference);
                }
                // Unbinds through the application context, the same context bindService binds
                // with.
                caller.getApplicationContext().unbindService(locationConnection);
            } catch (Exception e) {
                CommonTool.logE(SUB_TAG, e);
            }
        }
    }

    public T getService(Context caller) {
        LocalConnection<T> con = getMyLocationConnector(caller);
        if (con == null) {
            throw new IllegalStateException("Service not bound!");
        }
        return con.getService();
    }

    public boolean amIBound(Context caller) {
        LocalConnection<T> locationConnection = getMyLocationConnector(caller);
        return locationConnection != null && locationConnection.getService() != null;
    }

    protected boolean bindLocalService(Class<T> serviceClass, LocalConnection<T> con, Context caller) {
        // BIND_AUTO_CREATE creates the service if it is not running; false means the platform
        // refused the bind.
        return (caller.bindService(new Intent(caller, serviceClass), con, Context.BIND_AUTO_CREATE));
    }

    public synchronized void bindService(final Context caller, final LISTENER listener) {
        // A caller that is already recorded is skipped, so repeated calls after connecting never
        // register the listener twice.
        if (getMyLocationConnector(caller) == null) {
            LocalConnection<T> locationConnection = createConnection(new ConnectedCallback<T, LISTENER>() {
                @Override
                public void onConnected(LocalService<T, LISTENER> localService, LocalConnection<T> localConnection) {
                    localService.registerListener(listener);
                    startedLocationServices.put(caller, localConnection);
                    listeners.put(localConnection, new WeakReference<LISTENER>(listener));
                }
            });
            // A failed platform bind is reported with the err_location_service_binding message
            // before unbindService runs for this caller.
            if (!bindLocalService(getServiceClass(), locationConnection, caller.getApplicationContext())) {
                // problem while binding to service
                CommonTool.processError(caller, R.string.err_location_service_binding);
                unbindService(caller);
            }
        }
    }

    /**
     * Creates the connection which invokes the callback once the service is connected.
     */
    protected abstract LocalConnection<T> createConnection(ConnectedCallback<T, LISTENER> concreteServiceConnectedCallback);

    protected interface ConnectedCallback<T extends LocalService, LISTENER> {

        void onConnected(LocalService<T, LISTENER> localService, LocalConnection<T> localConnection);
    }

    protected abstract Class<T> getServiceClass();
}

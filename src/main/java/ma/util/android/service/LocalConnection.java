/*
 * ServiceConnection for services in the same process. On connect it casts the binder to
 * LocalService.LocalBinder, stores the service that binder exposes, hands it to the subclass hook
 * and logs it at debug level. getService returns null until the first connect. A disconnect
 * callback throws IllegalStateException instead of clearing the stored service.
 */
package ma.util.android.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import ma.util.android.tools.CommonTool;

/**
 * Local connection for local services (inside one application).
 *
 * @param <T> concrete type of local service.
 */
public abstract class LocalConnection<T extends LocalService> implements ServiceConnection {

    private T service;

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        service = (T) ((LocalService.LocalBinder) iBinder).getService();
        onServiceConnected(service);
        CommonTool.logD("service is connected: " + service);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        throw new IllegalStateException("shouldn't occurred with local service");
    }

    public T getService() {
        return service;
    }

    public abstract void onServiceConnected(T service);
}

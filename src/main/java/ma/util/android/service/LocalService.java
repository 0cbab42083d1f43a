package ma.util.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A service bound only from inside its own process: the binder hands out the service itself.
 * Listeners are held weakly, so a registered listener is never kept alive by the service.
 *
 * @param <T> concrete type of the service
 * @param <LISTENER> type of the listeners it notifies
 */
public abstract class LocalService<T, LISTENER> extends Service {

    public class LocalBinder extends Binder {

        @SuppressWarnings("unchecked")
        public T getService() {
            return (T) LocalService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private final List<WeakReference<LISTENER>> listeners = new ArrayList<WeakReference<LISTENER>>();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public synchronized void registerListener(LISTENER listener) {
        listeners.add(new WeakReference<LISTENER>(listener));
    }

    /**
     * Removes every registration of the listener that the reference points to, and those whose
     * listener is gone.
     */
    public synchronized void unregisterListener(WeakReference<LISTENER> listenerReference) {
        LISTENER listener = listenerReference.get();
        for (Iterator<WeakReference<LISTENER>> it = listeners.iterator(); it.hasNext();) {
            LISTENER registered = it.next().get();
            if (registered == null || registered == listener) {
                it.remove();
            }
        }
    }

    /**
     * The listeners still alive, for the service to notify.
     */
    protected synchronized List<LISTENER> getListeners() {
        List<LISTENER> alive = new ArrayList<LISTENER>();
        for (WeakReference<LISTENER> reference : listeners) {
            LISTENER listener = reference.get();
            if (listener != null) {
                alive.add(listener);
            }
        }
        return alive;
    }
}

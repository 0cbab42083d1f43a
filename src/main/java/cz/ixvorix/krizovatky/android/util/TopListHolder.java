/*
 * Caches the all-time and the monthly top list in one shared instance, each for five minutes after
 * it was set. A setter stores the list with an expiry of now plus the TTL; a getter drops the list
 * and returns null once the current time is past that expiry, so callers then fetch again. All
 * access is synchronized on the instance.
 */
package cz.ixvorix.krizovatky.android.util;

import cz.ixvorix.krizovatky.android.domain.TopList;

public class TopListHolder {

    /**
     * 300 000 ms: a list set at t = 1 000 000 ms is returned up to 1 300 000 ms and is null after
     * that.
     */
    private static final long TTL = 300 * 1000;
    private static final TopListHolder instance = new TopListHolder();

    private long monthlyExceeded = 0;
    private long topExceeded = 0;
    private TopList total;
    private TopList monthly;

    private TopListHolder() {
    }

    public static TopListHolder getInstance() {
        return instance;
    }

    public void clear() {
        synchronized (instance) {
            topExceeded = 0;
            monthlyExceeded = 0;
            total = null;
            monthly = null;
        }
    }

    public TopList getMonthly() {
        synchronized (instance) {
            if (monthlyExceeded < System.currentTimeMillis()) {
                monthly = null;
            }
            return monthly;
        }
    }

    public void setTotal(TopList total) {
        synchronized (instance) {
            topExceeded = System.currentTimeMillis() + TTL;
            this.total = total;
        }
    }

    public void setMonthly(TopList monthly) {
        synchronized (instance) {
            monthlyExceeded = System.currentTimeMillis() + TTL;
            this.monthly = monthly;
        }
    }

    public TopList getTotal() {
        synchronized (instance) {
            if (topExceeded < System.currentTimeMillis()) {
                total = null;
            }
            return total;
        }
    }

    public boolean needRefresh() {
        // Through the getters, so lists older than the TTL count as missing.
        return getTotal() == null || getMonthly() == null;
    }
}

/*
 * Calls back on each minute tick and on clock or zone changes while registered, and can catch up
 * on a minute that passed while it was unregistered. The receiver remembers the last minute it
 * saw, and register compares that with the clock.
 */
package com.ralnobex.public_transport.lib.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BaseBroadcastReceivers {

    /**
     * Calls onMinuteChanged when the clock's minute changes, and when the time or zone is set.
     */
    public static abstract class OnMinuteChangeReceiver extends BroadcastReceiver {
        private boolean registered;
        /**
         * Minutes since the epoch when the receiver last heard of a change; -1 until the first
         * register, so the first register never reports a missed minute.
         */
        private long lastMinute = -1;

        public abstract void onMinuteChanged();

        @Override
        public void onReceive(Context context, Intent intent) {
            lastMinute = currentMinute();
            onMinuteChanged();
        }

        /**
         * @param notifyMissed Also call onMinuteChanged now if a minute passed since the receiver
         *                     last heard of one.
         */
        public void register(Context context, boolean notifyMissed) {
            if (registered)
                return;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            context.registerReceiver(this, filter);
            registered = true;
            // Example: last heard at minute 1000 and registered again at minute 1003, so
            // onMinuteChanged runs once now, through onReceive with a null intent.
            if (notifyMissed && lastMinute >= 0 && lastMinute != currentMinute())
                onReceive(context, null);
            lastMinute = currentMinute();
        }

        public void unregister(Context context) {
            // Guarded by the flag because the platform throws for a receiver that is not
            // registered.
            if (registered) {
                context.unregisterReceiver(this);
                registered = false;
            }
        }

        private static long currentMinute() {
            return System.currentTimeMillis() / 60000;
        }
    }
}

/*
 * Re-arms reminders through the shared Assistant on each received broadcast, calling schedule()
 * directly rather than through goAsync().
 */
package online.daldatix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms assistant reminders after a reboot. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        App.assistant(ctx).schedule();
    }
}

package online.daldatix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires when an assistant reminder is due; we notify, then arm the next alarm.
 *  goAsync() keeps the broadcast "pending" (process stays alive) until we finish on a worker thread. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // goAsync() keeps the process alive past onReceive; finish() sits in finally so the
        // broadcast is released even if fireDue or schedule throws.
        final BroadcastReceiver.PendingResult result = goAsync();
        final Assistant asst = App.assistant(ctx);
        new Thread(() -> {
            try {
                asst.fireDue();
                asst.schedule();
            } finally {
                result.finish();
            }
        }).start();
    }
}

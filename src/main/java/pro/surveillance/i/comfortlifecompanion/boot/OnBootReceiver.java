/*
 * Starts OnBootService only for BOOT_COMPLETED; the receiver ignores any other action it is given.
 */
package pro.surveillance.i.comfortlifecompanion.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts OnBootService when the device has booted.
 */
public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, OnBootService.class));
        }
    }
}

package com.cynevel.islamiccalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot: sets the daily Hijri event alarm again.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && !CalendarUtil.isTurnOffNotification(context)) {
            new NotifyService().scheduleNotification(context);
        }
    }
}

package com.cynevel.islamiccalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot: sets the next prayer time alarm again.
 */
public class PrayerTimeBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && !CalendarUtil.isPrayerTimeNotificationTurnedOff(context)) {
            new PrayerTimeNotifyService().scheduleNotification(context, SGPrayTime.newInstance(), -1);
        }
    }
}

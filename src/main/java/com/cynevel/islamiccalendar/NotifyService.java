/*
 * Alarm-driven receiver that posts a notification about the next day's Hijri date.
 * scheduleNotification sets an inexact daily alarm near 19:00 that broadcasts back to this class,
 * and it enables BootReceiver. cancelNotification cancels that alarm and disables the receiver. On
 * each broadcast, onReceive converts tomorrow's corrected Gregorian date to a Hijri date. It
 * notifies for a mapped event, or for the first day of a Hijri month when no event matches.
 */
package com.cynevel.islamiccalendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

public class NotifyService extends WakefulBroadcastReceiver {
	AlarmManager alarmManager;
	PendingIntent alarmIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		Calendar gregCal = Calendar.getInstance();
		// Add a day so that the next day's event is notified
		gregCal.add(Calendar.DATE, 1);
		// Correct the calendar by the configured number of days
		int[] hijriDate = HijriCalendar.ummalQuraCalendar(CalendarUtil
				.getCorrectedCalendar(gregCal,
						CalendarUtil.getDaysToCorrect(context)));
		String key = CalendarUtil.getEvent(hijriDate[1], hijriDate[2], context);
		String title = "";
		String content = "";
		boolean shouldAlert = false;
		if (key != null) {
			// Event map values are arrays whose element 0 supplies the title and element 3 the
			// notification text.
			Object[] value = (Object[]) CalendarUtil.getEventMap(context).get(key);
			title = (String) value[0];
			content = (String) value[3];
			shouldAlert = true;
		}else if(hijriDate[1]==1){
			title = CalendarUtil.getLocalizedHijriMonthName(HijriCalendar.MONTHS[hijriDate[2]], context)+" "+context.getString(R.string.event_new_islamic_month_title);
			content = context.getString(R.string.event_new_islamic_month);
			shouldAlert=true;
		}
		if (shouldAlert) {
			NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed notification id is used, so each new notification replaces the previous one
			// instead of stacking.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, SliderMainActivity.class), 0);

			Notification notification = null;
			// Before Jelly Bean the compat builder is used; from Oreo the notification must name a
			// channel, so the same id string is given to the builder and to the channel created
			// below.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				notification = new NotificationCompat.Builder(context)
						.setContentTitle(title).setContentText(content)
						.setSmallIcon(getNotificationIcon())
						.setContentIntent(contentIntent).build();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
					&& Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				notification = new Notification.Builder(context)
						.setContentTitle(title).setContentText(content)
						.setSmallIcon(getNotificationIcon())
						.setContentIntent(contentIntent).build();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notification = new Notification.Builder(context, "12348")
						.setContentTitle(title).setContentText(content)
						.setSmallIcon(getNotificationIcon())
						.setContentIntent(contentIntent).build();
				NotificationChannel notificationChannel;
				notificationChannel = new NotificationChannel("12348",
						context.getString(R.string.app_name),
						NotificationManager.IMPORTANCE_DEFAULT);
				// The channel description is set to the text of each notification as it is posted.
				notificationChannel.setDescription(content);
				notificationChannel.enableLights(true);
				notificationChannel.enableVibration(true);
				mNM.createNotificationChannel(notificationChannel);
			}
			// Send the notification.
			mNM.notify(R.string.alarm_service, notification);
		}

	}

	private int getNotificationIcon() {
		// From Lollipop a separate icon resource is used for the status bar.
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.ic_launcher_lol : R.drawable.ic_launcher;
	}

	public void scheduleNotification(Context context) {
		Intent intent = new Intent(context, NotifyService.class);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with an equal intent lets cancelNotification rebuild a matching
		// PendingIntent, so cancel finds this alarm even from a new receiver object.
		alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Only hour and minute are changed, keeping today's date and the current seconds; if 19:00
		// has passed, the first trigger time is in the past and AlarmManager treats it as due at
		// once.
		calendar.set(Calendar.HOUR_OF_DAY, 19);
		calendar.set(Calendar.MINUTE, 0);
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
		// enabling the notification
		ComponentName receiver = new ComponentName(context, BootReceiver.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	public void cancelNotification(Context context) {
		// A receiver instance created by the system has empty fields, so the alarm manager and a
		// matching PendingIntent are rebuilt before cancelling.
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(
					context, NotifyService.class), 0);

		}
		alarmManager.cancel(alarmIntent);
		// disabling the notification
		ComponentName receiver = new ComponentName(context, BootReceiver.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

}

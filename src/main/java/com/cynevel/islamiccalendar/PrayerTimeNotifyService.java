/*
 * Posts a prayer-time notification when its alarm fires, then sets the alarm for the next waqt, so
 * each alarm leads to the next. scheduleNotification gets the prayer-time list from CalendarUtil,
 * wraps it in a PrayerTimeHolder to find the next waqt, and stores the message and waqt index as
 * intent extras that onReceive reads later. It sets a wake-up alarm and enables
 * PrayerTimeBootReceiver. cancelNotification cancels that alarm and disables the boot receiver.
 * The alarmManager and alarmIntent fields are shared between scheduling and cancelling on the same
 * instance.
 */
package com.cynevel.islamiccalendar;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.ArrayList;
import java.util.Calendar;

public class PrayerTimeNotifyService extends WakefulBroadcastReceiver {
	  /**
	   * Set by scheduleNotification; a new instance starts with both null, which
	   * cancelNotification checks before rebuilding a matching PendingIntent.
	   */
	  AlarmManager alarmManager;
	  PendingIntent alarmIntent;
	    
	  @SuppressWarnings("deprecation")
	  @SuppressLint("NewApi")
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    String title = context.getString(R.string.event_prayer_time_notification_title);
	    // When notifications are off, nothing is posted and scheduleNotification is not called, so
	    // the chain of alarms stops here.
	    if (!CalendarUtil.isPrayerTimeNotificationTurnedOff(context)) {
            NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        	       
            
	    // Both extras are written by scheduleNotification under the same keys; the waqt index
	    // picks the per-waqt sound setting and is passed on to the next scheduling call.
	    String message = (String) intent.getExtras().get("com.cynevel.islamiccalendar.notification_message");
	    int waqtIndex = intent.getExtras().getInt("com.cynevel.islamiccalendar.notification_waqt_index");
	    
        // Tapping the notification opens SliderMainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, SliderMainActivity.class), 0);
        
        String soundType = CalendarUtil.getPrayerTimeNotificationAlarmSoundType(context, waqtIndex);
	        Uri soundUri = null;
	        // "Disable", an unknown name, or an empty custom value all leave soundUri null, so the
	        // notification plays no sound.
	        if (!"Disable".equals(soundType)) {
			   if ("Notification".equals(soundType)) {
			      soundUri =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			   } else if ("ShortAdhan".equals(soundType)) {
				  soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.shortadhan);
			   } else if ("FullAdhan".equals(soundType)) {
				  soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.fulladhan);
			   }
			   else if ("MakkahAdhan".equals(soundType)) {
				  soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.makkahadhan);
			   }
			   else if ("MakkahFajrAdhanDua".equals(soundType)) {
				  soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.makkahfajradhandua);
			   }
			   else if ("MakkahAdhanDua".equals(soundType)) {
				  soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.makkahadhandua);
			   }			   
			   else if ("Custom".equals(soundType)) {
				   String customSound = CalendarUtil.getPrayerTimeNotificationAlarmSoundTypeCustom(context, waqtIndex);
			       if (!"".equals(customSound)) {
			    	   soundUri = Uri.parse(customSound);
			       }
		       }
	        }
	        Notification notification = null;
            // The first two branches set the sound on the Notification object. From O onward the
            // sound belongs to the channel, so it is set on the channel instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
               notification = new NotificationCompat.Builder(context)
                 .setContentTitle(title)
                 .setContentText(message)
                 .setSmallIcon(getNotificationIcon())
                 .setContentIntent(contentIntent)
                 .build();
                 if (soundUri != null) notification.sound = soundUri;
                 // Every sound except the system notification sound, including a custom one, plays
                 // on the music stream, so media volume controls it.
                 if (!"Notification".equals(soundType)) {
                  notification.audioStreamType = AudioManager.STREAM_MUSIC; 
                 }
                 // The OR keeps any defaults already set and adds the default vibration pattern.
                 notification.defaults |= Notification.DEFAULT_VIBRATE;
             } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(contentIntent)
                .build();
                if (soundUri != null) notification.sound = soundUri;
                if (!"Notification".equals(soundType)) {
                	notification.audioStreamType = AudioManager.STREAM_MUSIC; 
                }
                notification.defaults |= Notification.DEFAULT_VIBRATE;
             }
          else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
 		    // The channel id names the sound chosen now, so each sound gets one channel and keeps
 		    // it. A channel's sound cannot be changed once the channel is created.
 		    String CHANNEL_ID = soundType + ":" + soundUri;
 		    // The channel is built after the notification, but it is registered before notify is
 		    // called further down, so the channel id exists by the time the notification is
 		    // posted.
 		    NotificationChannel notificationChannel = null;
			notification =
 		    new Notification.Builder(context, CHANNEL_ID)
 		    // Android  O notification code	 	  	  
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(getNotificationIcon())
                    .setContentIntent(contentIntent)
                    .build();
            
 		   notificationChannel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name)
  		                        , NotificationManager.IMPORTANCE_DEFAULT);
  		   notificationChannel.setDescription(message);
  		   notificationChannel.enableLights(true);
  		   notificationChannel.enableVibration(true);
  		   AudioAttributes audioAttributes;
           AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION);
           // Matches the older branches: every sound except the system notification sound is
           // routed to the music stream.
           if (!"Notification".equals(soundType)) {
        	   audioAttributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
           }
           audioAttributes = audioAttributesBuilder.build(); 		   
   		   // A null sound makes a silent channel; left unset, a channel plays the default sound.
   		   notificationChannel.setSound(soundUri, audioAttributes);
  		   notifyMgr.createNotificationChannel(notificationChannel);     
          }
         
          if (notification != null) {
             // A fixed id is used, so each new prayer notification replaces the previous one
             // instead of stacking.
             notifyMgr.notify(R.string.alarm_service_prayer_time, notification);
          }
          
          // re-schedule next prayer time notification
          scheduleNotification(context, SGPrayTime.newInstance(), waqtIndex);
	    }
	  }
	  
		/**
		 * From Lollipop onward a separate drawable, ic_launcher_lol, is used for the small icon.
		 */
		private int getNotificationIcon() {
			   boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
			   return useWhiteIcon ? R.drawable.ic_launcher_lol : R.drawable.ic_launcher;
		}
		  
	  /**
	   * Returns without setting an alarm if the location is not set, the prayer list is missing or
	   * has fewer than 7 entries, or the holder returns -1. waqtSchedulingTime is added to the
	   * current time, so it is a delay in milliseconds. For example, a delay of 7,200,000 ms with
	   * an offset of -10 minutes (-600,000 ms) sets the alarm 1 h 50 min from now.
	   */
	  public void scheduleNotification (Context context, SGPrayTime prayTimeObject, int waqtIndexToSchedule) {
	  
	    Calendar cal = Calendar.getInstance();
	    if (!CalendarUtil.isLocationInitialized(context)) {
	       // location is not initialized so dont schedule anything
	       return;
	    }
	  	  
		ArrayList<String> prayerTimes = CalendarUtil.getPrayerTimes(context, prayTimeObject, cal);
        // drop the entry at index 4 before building the holder
        if (prayerTimes != null && prayerTimes.size() >= 7) {
             // After the entry at index 4 is removed, the holder gets at least 6 entries.
             prayerTimes.remove(4);
        } else {
        	// list is missing or too short
        	return;
        }
        PrayerTimeHolder prayerTimeHolder = CalendarUtil.getPrayerTimeHolder(prayerTimes);
        
        // Only the setting for index 0 is read here, and only whether it ends with "Sunrise"; that
        // flag goes to getNextWaqtSchedulingTime.
        String prayerTimeGetOffset = CalendarUtil.getPrayerTimeNotificationBeforeOrAfterString(context, 0);
        long waqtSchedulingTime = prayerTimeHolder.getNextWaqtSchedulingTime(waqtIndexToSchedule, (prayerTimeGetOffset != null && prayerTimeGetOffset.endsWith("Sunrise")));
	    
        // On -1 the method returns before touching the alarm, so an earlier pending alarm and the
        // boot receiver state stay as they were.
        if (waqtSchedulingTime == -1) {
        	   return;
        }
        Intent alarmIntentLocal = new Intent(context, PrayerTimeNotifyService.class);
        // This index is read after getNextWaqtSchedulingTime has run on the same holder. The index
        // is stored as an extra and also selects the minute offset below.
        int notificationWaqtIndex = prayerTimeHolder.getNextWaqtNotificationIndex();
        alarmIntentLocal.putExtra("com.cynevel.islamiccalendar.notification_message", CalendarUtil.getLocalizedWaqtName(prayerTimeHolder.getNextNotificationWaqt(), context) + " " + context.getString(R.string.event_prayer_time_notification));
        alarmIntentLocal.putExtra("com.cynevel.islamiccalendar.notification_waqt_index", notificationWaqtIndex);
      
	    alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent identity every
	    // time, updated with the new extras. Setting an alarm with it replaces any alarm still
	    // pending from an earlier call rather than adding a second one.
	    alarmIntent = PendingIntent.getBroadcast(context, 0,
	            alarmIntentLocal, PendingIntent.FLAG_UPDATE_CURRENT);
	    // alarm time = now + time until next waqt + user offset in minutes
	    Calendar alramCal = Calendar.getInstance();
	    // Converts the offset from minutes to milliseconds.
	    long prayerTimeOffset = CalendarUtil.getPrayerTimeNotificationBeforeOrAfter(context, notificationWaqtIndex) * 60 * 1000;
	    alramCal.setTimeInMillis(alramCal.getTimeInMillis() + waqtSchedulingTime + prayerTimeOffset);
	  
        // Before KitKat, set fires at the exact time. From KitKat onward set may be deferred, so
        // setExact is used. From M onward setExactAndAllowWhileIdle also fires during Doze.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
           alarmManager.set(AlarmManager.RTC_WAKEUP, alramCal.getTimeInMillis(), alarmIntent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT 
                             && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
           alarmManager.setExact(AlarmManager.RTC_WAKEUP, alramCal.getTimeInMillis(), alarmIntent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alramCal.getTimeInMillis(), alarmIntent);
        }
	    
	    // After setting the alarm, enable the boot receiver
	    ComponentName receiver = new ComponentName(context, PrayerTimeBootReceiver.class);
	    // The boot receiver is enabled only after an alarm has been set; cancelNotification
	    // disables it again.
	    context.getPackageManager().setComponentEnabledSetting(receiver,
	            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
	            PackageManager.DONT_KILL_APP);
	  }
	    
	  /**
	   * When this instance never scheduled anything, it builds an intent for the same receiver
	   * with request code 0. PendingIntent matching ignores extras, so the rebuilt intent refers
	   * to the alarm set by scheduleNotification and cancelling it works.
	   */
	  public void cancelNotification(Context context) {
	  	  
		    if (alarmManager == null) {
			       alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			       Intent myIntent = new Intent(context, PrayerTimeNotifyService.class);
			       alarmIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
			}
		    
		    alarmManager.cancel(alarmIntent);

            ComponentName receiver = new ComponentName(context, PrayerTimeBootReceiver.class);
			context.getPackageManager().setComponentEnabledSetting(receiver,
		    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		    PackageManager.DONT_KILL_APP);
	  
	}
}

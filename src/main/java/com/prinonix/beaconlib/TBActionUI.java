/*
 * Base for the screens and notifications that present a fired action's broadcast. Subclasses
 * supply the activity intent and showActionUI; the shared code copies the broadcast's extras onto
 * that intent, either starting it directly after playing the sound or wrapping it in a
 * notification. One MediaPlayer is held at a time and released by stopSound on completion, error
 * or close.
 */
package com.prinonix.beaconlib;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

public abstract class TBActionUI {
	
	/**
	 * At most one player; runSound stops the previous one before creating a new one.
	 */
	private MediaPlayer mediaPlayer;
	
	public static String tag = "TBBeacon.ActionUI";
	public abstract Intent getActivityIntent(Context context);
	
	public abstract void showActionUI(Activity activity, Intent intent);
	public void close() {
		stopSound();
	}
	protected void actionDidComplete(Intent intent, String res)
	{
	}
	
	/**
	 * Plays the action's sound and opens its activity with the action's extras.
	 */
	protected void showActivity(Activity activity, Intent intent) {
		runSound(activity, intent);
		Intent uiIntent = getActivityIntent(activity);
		uiIntent.putExtras(intent.getExtras());
		activity.startActivity(uiIntent);
	}
	
	public PendingIntent getActivityPendingIntent(Context context, Intent intent) {
		Intent uiIntent = getActivityIntent(context); 
		uiIntent.putExtras(intent.getExtras());
		// The request code comes from the current time, so pending intents from separate calls are
		// not merged.
		return PendingIntent.getActivity(context, (int)System.currentTimeMillis(), uiIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	public void sendNotification(Context context, Intent intent) {
		PendingIntent pIntent = getActivityPendingIntent(context, intent);
		// The notification id is the message's hash, so a second action with the same message
		// replaces the first notification.
		doNotification(context, intent.getStringExtra("message_title"), intent.getStringExtra("message"), pIntent, null, intent.getStringExtra("message").hashCode());
	}
	
	public static void doNotification(Context context, String title, String message, PendingIntent pIntent, Bitmap icon, int notificationId)
	{
		title = (title == null) ? "Notifications Title" : title;
		// getIdentifier returns 0 when the app has no notification_icon drawable.
		int iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
		
		Notification.Builder notification =  new Notification.Builder(context);
		notification.setWhen(System.currentTimeMillis() + (3  * 1000))
			.setSmallIcon(iconId)
			.setAutoCancel(true)
			.setContentTitle(title)
			.setContentText(message)
			.setPriority(Notification.PRIORITY_HIGH)
			.setVibrate(new long[0]);
		
		if(icon != null)
			notification.setLargeIcon(icon);
		
		notification.setContentIntent(pIntent);
		
		NotificationManager notificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		notificationManager.cancel(notificationId);
		notificationManager.notify(notificationId, notification.build()); 
	}
	
	protected void runSound(Context context, Intent intent) {
		String soundName = intent.getStringExtra("sound_name");
		if (soundName != null && soundName.length() > 0) {
			Uri soundUri = Uri.parse(soundName);
			stopSound();
			// MediaPlayer.create returns null when the URI cannot be played, so nothing starts.
			mediaPlayer = MediaPlayer.create(context, soundUri);
			if (mediaPlayer != null) {
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						stopSound();
					}
				});
				mediaPlayer.setOnErrorListener(new	MediaPlayer.OnErrorListener() {
					public boolean onError(MediaPlayer mp, int what, int extra) {
						stopSound();
						return false;
					}
				});
				mediaPlayer.start(); 
			}
		}
	}
		
	protected void stopSound() {
		try { 
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
				// reset and release free the player; nulling it makes later calls to stopSound do
				// nothing.
				mediaPlayer.reset(); 
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		catch (Exception e) {
			// Player errors are logged, not thrown, so close always completes.
			Log.e(tag, "error: " + e.getMessage());
		}
		
	}
}

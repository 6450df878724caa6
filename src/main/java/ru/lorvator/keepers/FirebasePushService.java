/*
 * Handles Firebase Cloud Messaging data messages and token refreshes. Each message's data map
 * becomes a JSONObject. If MainActivity is in the foreground, a short toast names the message
 * type. Otherwise a system notification built from the message's title and text is posted, and
 * tapping it opens MainActivity. Either way the default notification sound plays and the device
 * vibrates for 500 ms. A new token is stored on the current User and handed to
 * UserManager.process.
 */
package ru.lorvator.keepers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class FirebasePushService extends FirebaseMessagingService {

    private static final String TAG = "FirebasePushService";

    public FirebasePushService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "onMessageReceived");
        // Only the data payload is read. A message with no data gives an empty object, which shows
        // nothing but still plays the sound and vibration.
        sendNotification(new JSONObject(remoteMessage.getData()));
    }

    @Override
    public void onNewToken(String token) {
        // The user is marked for update before being passed to UserManager.process together with
        // the new token.
        User user = User.get();
        user.setFirebaseToken(token);
        user.markForUpdate();
        UserManager.process(user);
    }

    private void sendNotification(final JSONObject dataJson) {
        // The toast is shown only when the activity exists and reports itself in the foreground.
        // In every other case, including a null context, the system notification path is used.
        if (MainActivity.context != null && MainActivity.context.isForeground) {
            MainActivity.context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String toastText = null;
                    // optString returns "" for a missing type. Missing or unknown types leave
                    // toastText null, so no toast appears.
                    switch (dataJson.optString("type")) {
                        case "Quests":
                            toastText = "Задания";
                            break;
                        case "Frena":
                            toastText = "Френа";
                            break;
                        case "Arena":
                            toastText = "Арена";
                            break;
                        case "Mail":
                            toastText = "Почта";
                            break;
                    }
                    if (!TextUtils.isEmpty(toastText)) {
                        Toast.makeText(MainActivity.context, toastText, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 and FLAG_ONE_SHOT, so the intent can be used once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            String channelId = getString(R.string.default_notification_channel_id);
            String title = dataJson.optString("title");
            String text = dataJson.optString("text");
            // Without a title no notification is posted, though the sound and vibration below
            // still run.
            if (!TextUtils.isEmpty(title)) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from Android 8. Creating a channel with an
                // existing id does not add a second one.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String channelName = getString(R.string.default_notification_channel_name);
                    String channelDesc = getString(R.string.default_notification_channel_desc);
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription(channelDesc);
                    // The channel itself is silent and does not vibrate; sound and vibration come
                    // from the end of this method instead.
                    channel.setSound(null, null);
                    channel.enableVibration(false);
                    channel.enableLights(true);
                    channel.setLightColor(Color.BLUE);
                    notificationManager.createNotificationChannel(channel);
                }

                Notification notification = new NotificationCompat.Builder(this, channelId)
                        .setAutoCancel(true).setDefaults(0).setSmallIcon(R.mipmap.grib).setContentTitle(title)
                        .setContentText(text).setContentIntent(pendingIntent).build();
                // The fixed id 1 means each new notification replaces the previous one.
                notificationManager.notify(1, notification);
            }
        }

        // This runs after both branches, on the service thread, for every received message.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
        ringtone.play();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect needs API 26. Older devices use the plain 500 ms overload.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }
    }
}

/*
 * Delivers push data straight to FirebasePushService and checks what the user gets. Every message,
 * shown or not, must start the notification sound and vibrate for 500 ms. In the foreground a
 * known type becomes a toast; in the background a message with a title becomes a notification.
 */
package ru.lorvator.keepers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 5: a push message becomes a toast in the foreground or a notification, with sound and vibration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {
    /**
     * Filled by the MediaPlayer create listener, so receive can check the player started by the
     * last message.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    private Context app;
    private FirebasePushService service;

    @Before
    public void registerTheNotificationSound() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Registers the default notification sound with a 1000 ms duration, so a player can be set
        // up with it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        service = Robolectric.setupService(FirebasePushService.class);
    }

    private void receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read in key/value pairs, so "type", "Arena" gives {type=Arena}; an odd
        // count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        sounds.clear();
        vibrator.reset();
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
        // The list was cleared just before, so a message that creates no player fails here with an
        // index error.
        assertEquals("sound", ShadowMediaPlayer.State.STARTED, sounds.get(sounds.size() - 1).getState());
        assertEquals("vibration", 500, vibrator.getMilliseconds());
    }

    @Test
    public void foregroundShowsAToastForKnownTypesOnly() throws Exception {
        // launch leaves the activity resumed, so isForeground is true and messages become toasts.
        launch();

        receive("type", "Arena");
        assertEquals("Арена", ShadowToast.getTextOfLatestToast());

        receive("type", "Shop");
        // Shop is not a known type, so no second toast appears.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void backgroundPostsANotificationWhenThereIsATitle() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // Pausing runs onPause, which clears isForeground, so messages now go to notifications.
        controller.pause();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        receive("type", "Mail", "text", "no title");
        // Without a title no notification is posted, yet receive still requires the sound and the
        // vibration.
        assertEquals(0, shadowOf(notifications).size());

        receive("type", "Mail", "title", "Почта", "text", "Новое письмо");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Почта", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Новое письмо", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}

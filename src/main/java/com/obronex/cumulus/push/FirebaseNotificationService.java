/*
 * Handles push messaging: it creates the notification channel, keeps the push registration token
 * in the app's shared preferences, and turns each incoming message into a system notification.
 * createNotificationChannel also stores the context that showNotification later uses to reach the
 * NotificationManager, so it has to run before a message arrives. onNewToken leads to the same
 * preference write as refreshToken. onMessageReceived passes the notification body, or else a data
 * value, to showNotification.
 */
package com.obronex.cumulus.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.devi.smartapp.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseNotificationService extends FirebaseMessagingService {
    private static final String logTag = FirebaseNotificationService.class.getSimpleName();

    /**
     * Set in createNotificationChannel and read by showNotification, so it is null until that call
     * has run.
     */
    static Context appContext;

    public static void createNotificationChannel(final Context ctx) {

        appContext = ctx;
        // Channels exist only from Android 8.0 (API 26); on older versions only the context is
        // stored. The channel id must match the one used in showNotification.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "devi";
            String description = "ICON notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            final String INTENT_CHANNEL_ID = "devi_push_channel";

            final NotificationChannel channel = new NotificationChannel(INTENT_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);

            final NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void refreshToken(){
        final SharedPreferences prefs = CumulusApplication.getPreferences();


        try {
            // The token arrives asynchronously. The listener stores it only when it differs from
            // the saved value, and the empty default means the first token is always written.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(final Task<InstanceIdResult> task) {

                    if (!task.isSuccessful()) {
                        Log.w(logTag, "getInstanceId failed", task.getException());
                        return;
                    }

                    final String token = task.getResult().getToken();
                    Log.d(logTag, "Received FCM token");
                    if (!prefs.getString("pushRegistrationToken", "").equals(token)) {
                        prefs.edit().putString("pushRegistrationToken", token).apply();
                    }

                }
            });

        } catch (Exception e) {
            // Only exceptions thrown while starting the request land here. A failed task is logged
            // in the listener and leaves the stored token as it was.
            Log.d(logTag, "Failed to complete token refresh", e);
            // Remove possibly invalid token
            prefs.edit().remove("pushRegistrationToken").apply();
        }
    }
    private void showNotification(String messageBody){
        Intent backIntent = new Intent(this, MainActivity.class);

        backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent[] intentChain = new Intent[] {backIntent, new Intent(this, MainActivity.class)};
        // The two intents form a back stack that opens MainActivity. FLAG_ONE_SHOT lets the
        // pending intent fire once, and every notification uses the fixed request code 9000.
        PendingIntent pendingOpenIntent = PendingIntent.getActivities(this, 9000, intentChain, PendingIntent.FLAG_ONE_SHOT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String ticker = getBaseContext().getString(R.string.app_name);
        final String INTENT_CHANNEL_ID = "devi_push_channel";


        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, INTENT_CHANNEL_ID)
                .setSmallIcon(com.obronex.devi.smartapp.R.mipmap.ic_launcher)
                .setContentTitle(ticker)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingOpenIntent)
                .setColor(ContextCompat.getColor(this, R.color.active_red));

        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(1, builder.build());
    }

    @Override
    public void onNewToken(String refreshedToken) {
        // The stored token is updated through refreshToken.
        super.onNewToken(refreshedToken);
        refreshToken();
    }

    // This method is called when new push message is received
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(logTag, "Notification message received");

        Log.d(logTag, "From: " + message.getFrom());

        String notificationBody;
        if (message.getNotification() != null) {
            Log.d(logTag, "Message Notification Body: " + message.getNotification().getBody());
            notificationBody = message.getNotification().getBody();
        } else {
            Map<String, String> data = message.getData();
            // Without a notification payload, the body is the first value the data map's iterator
            // yields, and the other entries are ignored.
            notificationBody = data.values().iterator().next();
        }

        showNotification(notificationBody);
    }

}

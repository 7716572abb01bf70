/*
 * Receives the inline replies typed into the message notification on Android 7.0 and later. It
 * reads the typed text and message code, points the connector at the last saved host and port, and
 * connects, leaving the code and text on the connector. The result is shown by briefly replacing
 * notification 11013 with a low-priority sent or error notice that is cancelled 600 ms later.
 */
package com.pelmelin.poker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.pelmelin.net.PokerServerConnector;

@SuppressWarnings("ALL")
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private static String notificationIdKey = "KEY_NOTIFICATION_ID";
    private static String messageIdKey = "KEY_MESSAGE_ID";
    private PokerServerConnector connection;

    public NotificationBroadcastReceiver() {
        connection = PokerServerConnector.getInstance();
    }

    /**
     * FcmListenerService uses this to build the reply action. The extras are stored under the
     * private keys above, which onReceive reads back.
     */
    public static Intent buildReplyIntent(Context context, int notifyId, String messageId) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction(FcmListenerService.replyAction);
        intent.putExtra(notificationIdKey, notifyId);
        intent.putExtra(messageIdKey, messageId);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored.
        if (FcmListenerService.replyAction.equals(intent.getAction()))
        {
            String senderMessage = (String) FcmListenerService.getReplyText(intent);
            String msgCode = intent.getStringExtra(messageIdKey);

            SharedPreferences prefs = context.getSharedPreferences("PELMELIN_GAME101", Context.MODE_PRIVATE );
            // A missing host reads as an empty string and a missing port as -1, so either case
            // takes the error branch below.
            String lastHost = prefs.getString("lastHost", "");
            int lastPort = prefs.getInt("lastPort", -1);

            if(!lastHost.isEmpty() && (lastPort > 0)) {
                connection.host = lastHost;
                connection.port = lastPort;
                connection.onGdxThread = true;
                connection.connect();

                connection.sendCode = msgCode;
                connection.sendMessage = senderMessage;

                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_03")
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentText(context.getString(R.string.sent))
                        .setPriority(-1)
                        .setOnlyAlertOnce(true)
                        .build();

                // Posting under 11013 replaces the original message notification, which ends the
                // reply's in-progress state in the shade.
                notificationManager.notify(11013, notification);

                // The Handler binds to the looper of the thread running onReceive, the main
                // thread, so cancel runs there after 600 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notificationManager.cancel(11013);
                    }
                }, 600);

            } else {
                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_03")
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentText(context.getString(R.string.error_try_later))
                        .setPriority(-1)
                        .setOnlyAlertOnce(true)
                        .build();

                notificationManager.notify(11013, notification);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notificationManager.cancel(11013);
                    }
                }, 600);
            }
        }

    }
}

/*
 * Handles incoming Firebase Cloud Messaging data messages and token refreshes for the poker
 * client. onMessageReceived stores the message's data map in messageData and switches on its
 * "type" value. Pin and points-code messages are answered at once through the
 * PokerServerConnector, while invites, friend requests and user messages become system
 * notifications on three separate channels. Each notification opens a small activity that forwards
 * its extras to StartActivity, and the message notification also carries a reply action built by
 * createReplyIntent. onNewToken keeps the connector and the saved preferences in step with the
 * current FCM token.
 */
package com.pelmelin.poker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.badlogic.gdx.Gdx;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelmelin.MainGame;
import com.pelmelin.net.JsonIpServerConnector;
import com.pelmelin.net.PokerServerConnector;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class FcmListenerService extends FirebaseMessagingService {
    /**
     * Data map of the message being handled. onMessageReceived sets it before any show method
     * runs, and showInviteNotification reads the game id, password and server from it rather than
     * from parameters.
     */
    Map<String, String> messageData;
    /**
     * Notification id and message code for the reply action. showMessageNotification sets both
     * before it calls createReplyIntent, which copies them into the reply intent.
     */
    private int notifyId;
    private String replyMessageId;
    private PokerServerConnector connection;

    private String inviteType, friendshipType, userMessageType;

    /**
     * Action set on the reply intents for both NotificationBroadcastReceiver and ReplyActivity;
     * each checks an incoming intent against it before reading the reply extras.
     */
    public static String replyAction = "com.pelmelin.poker.REPLY_ACTION";
    /**
     * Result key of the RemoteInput added to the message notification; getReplyText reads the
     * typed text back under the same key.
     */
    private static String replyKey = "KEY_REPLY";

    public FcmListenerService() {
        // Taken once when the service object is created, so every handler below and onNewToken
        // work through this one reference.
        connection = PokerServerConnector.getInstance();

        inviteType = "INVITE_TO_GAME";
        friendshipType = "FRIENDSHIP_REQUEST";
        userMessageType = "USER_MESSAGE";
    }

    /**
     * Posts the friend-request notification. Tapping it starts FriendRequestActivity, which
     * relaunches StartActivity with this notification's id 11012.
     */
    private void showFriendRequestNotification(String msgText) {
        Intent intent = new Intent(this, FriendRequestActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap fire once, and FLAG_IMMUTABLE suffices because nothing adds
        // extras to this intent later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8.0 (API 26). On older versions NotificationCompat
        // ignores the channel id, and the builder's priority and sound apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("NOTIFICATION_CHANNEL_ID_02", getString(R.string.friend_request_tittle), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            // No delay, then vibrate 500 ms and pause 500 ms.
            notificationChannel.setVibrationPattern(new long[]{0, 500, 500});
            notificationManager.createNotificationChannel(notificationChannel);
        }

        final Resources res = getResources();
        // The bitmap is scaled to the platform's large-icon dimensions, which are truncated from
        // float pixels to int.
        final int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        final int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notification2);
        Bitmap bNotification = Bitmap.createScaledBitmap(icon, width, height, false);

        // The sound is addressed by resource id through an android.resource URI, so the packaged
        // raw file plays with no copy made.
        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ring2);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID_02")
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.icon_notification)
            .setTicker(getString(R.string.friend_request_ticker))
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentTitle(getString(R.string.friend_request_tittle))
            .setContentText(msgText)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(msgText))
            .setPriority(0)
            .setLargeIcon(bNotification)
            .setSound(soundUri);

        Notification notification = notificationBuilder.build();
        // Default lights and the show-lights flag act on devices below Android 8.0; from 8.0 on,
        // the channel's light settings apply.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // Because the id is fixed, a new friend request replaces the previous notification instead
        // of stacking beside it.
        notificationManager.notify(11012, notification);
    }

    /**
     * Returns the text typed into the inline reply field, or null when the intent carries no
     * RemoteInput results.
     */
    public static CharSequence getReplyText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(replyKey);
        }
        return null;
    }
    /**
     * Builds the reply button's intent from the current notifyId and replyMessageId, so it must
     * run after showMessageNotification sets them.
     */
    private PendingIntent createReplyIntent() {
        Intent intent;

        // Inline replies from the notification shade exist from Android 7.0 (API 24), so the reply
        // goes to NotificationBroadcastReceiver; older versions open ReplyActivity with its own
        // text field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            intent = NotificationBroadcastReceiver.buildReplyIntent(this, notifyId, replyMessageId);
            // FLAG_MUTABLE lets the system add the RemoteInput text to the intent.
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request
            // code 0, so the latest message code is the one used.
            return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else
        {
            intent = ReplyActivity.buildReplyIntent(this, notifyId, replyMessageId);
            // NEW_TASK is needed to start an activity from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
    }

    /**
     * Posts the game-invite notification on channel 01 with id 11011. The tap opens
     * InviteToGameActivity, carrying the game id, the optional password and the server from
     * messageData.
     */
    private void showInviteNotification(String msgText) {

        Intent intent = new Intent(this, InviteToGameActivity.class);
        // game_id must be a decimal long. Otherwise Long.parseLong throws NumberFormatException
        // and no notification is posted.
        intent.putExtra("GAMEID", Long.parseLong(messageData.get("game_id")));

        // The literal string "null" in the payload means no password, so PASSWORD is left out and
        // InviteToGameActivity forwards none.
        if(!messageData.get("password").equals("null")){
            intent.putExtra("PASSWORD", messageData.get("password"));
        }
        intent.putExtra("SERVER", messageData.get("server"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("NOTIFICATION_CHANNEL_ID_01", getString(R.string.invite_to_game_tittle), NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setVibrationPattern(new long[]{0, 500, 500});
            notificationManager.createNotificationChannel(notificationChannel);
        }

        final Resources res = getResources();
        final int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        final int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notification2);
        Bitmap bNotification = Bitmap.createScaledBitmap(icon, width, height, false);

        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ring2);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID_01")
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.icon_notification)
            .setTicker(getString(R.string.invite_to_game_ticker))
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentTitle(getString(R.string.invite_to_game_tittle))
            .setContentText(msgText)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(msgText))
            .setPriority(0)
            .setLargeIcon(bNotification)
            .setSound(soundUri);

        Notification notification = notificationBuilder.build();
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        notificationManager.notify(11011, notification);
    }

    /**
     * Posts the user-message notification with the sender's avatar and a reply action. fcmToken
     * here is the message's code value, which is kept as replyMessageId for the reply.
     */
    private void showMessageNotification(String msgText, String fcmToken, long fromId, String fromName, String fromAvatar, long score, String dtp) {
        notifyId = 11013;
        replyMessageId = fcmToken;

        Bitmap avatar = null;

        // Load the sender's avatar for the large icon, if one is set
        if (!fromAvatar.equals("null"))
        {
            // The download runs on the calling thread before the notification is built; an
            // IOException is printed and the default avatar is used.
            try {
                URL url = new URL(fromAvatar);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data that is not an image, which also falls back
                // to the default avatar below.
                avatar = BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("ID", fromId);
        intent.putExtra("NAME", fromName);
        intent.putExtra("AVATAR", fromAvatar);
        intent.putExtra("SCORE", score);
        intent.putExtra("DTP", dtp);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("NOTIFICATION_CHANNEL_ID_03", getString(R.string.new_msg_tittle), NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setVibrationPattern(new long[]{0, 500, 500});
            notificationManager.createNotificationChannel(notificationChannel);
        }

        final Resources res = getResources();
        final int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        final int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        Bitmap bNotification;
        // Example: a fromAvatar of "null", a failed download or an undecodable image each leave
        // avatar null, so ava_default is scaled instead.
        if(avatar == null){
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ava_default);
            bNotification = Bitmap.createScaledBitmap(icon, width, height, false);
        } else {
            bNotification = Bitmap.createScaledBitmap(avatar, width, height, false);
        }

        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ring2);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID_03")
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.icon_notification)
            .setTicker(getString(R.string.new_msg_ticker))
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentTitle(getString(R.string.new_msg_tittle))
            .setContentText(msgText)
            .setLargeIcon(bNotification)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(msgText))
            .setPriority(0)
            .setSound(soundUri);

        // The text field shown by the reply action; its result is stored under replyKey, which
        // getReplyText reads.
        RemoteInput remoteInput = new RemoteInput.Builder(replyKey)
            .setLabel(getString(R.string.type_message))
            .build();

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_send,
            getString(R.string.reply), createReplyIntent())
            .addRemoteInput(remoteInput)
            .build();

        notificationBuilder.addAction(action);

        Notification notification = notificationBuilder.build();

        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // NotificationBroadcastReceiver reuses id 11013 for its sent or error notice, which then
        // replaces this notification.
        notificationManager.notify(11013, notification);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Kept in the field because showInviteNotification reads the map directly.
        messageData = remoteMessage.getData();

        // A message without a type key is not handled here; only the super call runs.
        if (messageData.containsKey("type")) {

            if (messageData.get("type").equals("present_pin")) {

                String pin = messageData.get("pin");
                try {
                    JSONObject object = new JSONObject();
                    object.put("pin", pin);
                    // The pin is paired with the verify code already held on the connector and
                    // sent as a present_confirm message; a JSONException is only printed.
                    String verifyCode = this.connection.verifyCode;
                    object.put("verify_code", verifyCode);
                    this.connection.send("present_confirm", object);

                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

            } else if (messageData.get("type").equals("points_code")){

                // The code goes back as free_points_code in a free_points_confirm message.
                String pointsCode = messageData.get("code");
                try {
                    JSONObject object = new JSONObject();
                    object.put("free_points_code", pointsCode);
                    this.connection.send("free_points_confirm", object);

                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

            } else if (messageData.get("type").equals("invite_to_game")){

                showInviteNotification(messageData.get("alert"));

            } else if (messageData.get("type").equals("friendship_request")){

                showFriendRequestNotification(messageData.get("alert"));

            } else if (messageData.get("type").equals("user_msg")){

                // from_id must parse as a long. Score -1 and an empty dtp are passed because the
                // payload carries neither, and MessageActivity forwards both to StartActivity.
                showMessageNotification(messageData.get("alert"), messageData.get("code"), Long.parseLong(messageData.get("from_id")), messageData.get("from_name"), messageData.get("from_avatar"), -1, "");
            }
        }


        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String s) {
        // The new token is always kept in pendingMessage, even when it is not reported below.
        connection.pendingMessage = s;

        // Only an authorized user with a changed token reports it to the server
        if(connection.userStatus != null && connection.userStatus.equals(JsonIpServerConnector.USER_STATUS.AUTORIZED)) {
            // Example: with fcmToken "a", a new token "a" sends nothing. A new token "b" is
            // stored, saved under the fcmToken preference and sent.
            if(!connection.pendingMessage.equals(connection.fcmToken)) {
                connection.fcmToken = connection.pendingMessage;

                ((MainGame)Gdx.app.getApplicationListener()).getAppController().getPreferences().putString("fcmToken", connection.pendingMessage).flush();

                JSONObject object = new JSONObject();
                try {
                    // The server gets the token as uid, together with a fixed platform tag.
                    object.put("uid", connection.pendingMessage);
                    object.put("platform", "poker.android.all");
                    connection.send("token", object);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        }

        super.onNewToken(s);
    }
}

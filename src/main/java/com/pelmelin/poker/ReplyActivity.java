/*
 * Reply screen used in place of inline reply before Android 7.0. The reply action opens it with a
 * message code and a notification id. Pressing send trims the text, connects the connector to the
 * last saved server, leaves the code and text on it, then cancels the notification and closes.
 */
package com.pelmelin.poker;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmelin.net.PokerServerConnector;

@SuppressWarnings("ALL")
public class ReplyActivity extends AppCompatActivity {
    private EditText replyField;
    private PokerServerConnector connection;
    private ImageButton sendButton;
    private String messageId;
    private int notifyId;

    /**
     * The extra keys are literals that onCreate reads back, and the replyAction set here is what
     * onCreate checks before reading them.
     */
    public static Intent buildReplyIntent(Context context, int notificationId, String messageId) {
        Intent intent = new Intent(context, ReplyActivity.class);
        intent.setAction(FcmListenerService.replyAction);
        intent.putExtra("KEY_MESSAGE_ID", messageId);
        intent.putExtra("KEY_NOTIFY_ID", notificationId);
        return intent;
    }

    private void sendReply(int notifyId, String msgCode) {
        String senderMessage = replyField.getText().toString().trim();

        SharedPreferences prefs = getSharedPreferences("PELMELIN_GAME101", MODE_PRIVATE );
        String lastHost = prefs.getString("lastHost", "");
        int lastPort = prefs.getInt("lastPort", -1);
        // Without a saved host and a positive port, nothing happens and the screen stays open.
        if(!lastHost.isEmpty() && (lastPort > 0)) {
            connection.host = lastHost;
            connection.port = lastPort;
            connection.onGdxThread = true;
            connection.connect();

            connection.sendCode = msgCode;
            connection.sendMessage = senderMessage;

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notifyId);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply);
        Intent intent = getIntent();
        // If the action differs, messageId stays null and notifyId stays 0.
        if (FcmListenerService.replyAction.equals(intent.getAction()))
        {
            messageId = intent.getStringExtra("KEY_MESSAGE_ID");
            notifyId = intent.getIntExtra("KEY_NOTIFY_ID", 0);
        }

        connection = PokerServerConnector.getInstance();

        replyField = (EditText) findViewById(R.id.edit_reply);

        sendButton = (ImageButton) findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReply(notifyId, messageId);
            }
        });
    }
}

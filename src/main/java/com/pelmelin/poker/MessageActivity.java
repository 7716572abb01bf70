/*
 * Forwards a tapped user-message notification to StartActivity in a fresh task, tagged with
 * NOTIFY_ID 11013, then finishes.
 */
package com.pelmelin.poker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

@SuppressWarnings("ALL")
public class MessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = new Intent(getApplicationContext(), StartActivity.class);
        i.putExtra("NOTIFY_ID", 11013);
        // A missing ID or SCORE defaults to -1. The notification itself always sets SCORE to -1
        // and DTP to an empty string.
        i.putExtra("ID",  getIntent().getLongExtra("ID",  -1));
        i.putExtra("NAME", getIntent().getStringExtra("NAME"));
        i.putExtra("AVATAR", getIntent().getStringExtra("AVATAR"));
        i.putExtra("SCORE", getIntent().getLongExtra("SCORE", -1));
        i.putExtra("DTP", getIntent().getStringExtra("DTP"));

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}

/*
 * Forwards a tapped game invite to StartActivity in a fresh task, tagged with NOTIFY_ID 11011, and
 * finishes at once.
 */
package com.pelmelin.poker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

@SuppressWarnings("ALL")
public class InviteToGameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = new Intent(getApplicationContext(), StartActivity.class);
        i.putExtra("NOTIFY_ID", 11011);
        // A missing GAMEID becomes -1. PASSWORD is copied only when the notification set one, so
        // StartActivity sees no password extra for an open game.
        i.putExtra("GAMEID",  getIntent().getLongExtra("GAMEID",  -1));

        if(getIntent().hasExtra("PASSWORD")) {
            i.putExtra("PASSWORD", getIntent().getStringExtra("PASSWORD"));
        }
        i.putExtra("SERVER", getIntent().getStringExtra("SERVER"));

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}

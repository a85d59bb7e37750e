package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;

/**
 * The tap target of ParseReceiver's notifications. Parse posts none of its own, so nothing else
 * sends its open broadcast: this passes the push extras on as that broadcast and closes unseen.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pushOpen = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        pushOpen.setPackage(getPackageName());
        if (getIntent().getExtras() != null) {
            pushOpen.putExtras(getIntent().getExtras());
        }
        sendBroadcast(pushOpen);
        finish();
    }
}

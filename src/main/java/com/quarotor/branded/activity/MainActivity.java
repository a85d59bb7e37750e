package com.quarotor.branded.activity;

import android.app.Activity;

/**
 * The launcher screen; ParseReceiver opens it with an opened push's extras.
 */
public class MainActivity extends Activity {
}

package com.dalnevel.hammerswing;

import android.app.Activity;

/**
 * Base of the app's plain activities.
 */
public class DalnevelBaseActivity extends Activity {
}

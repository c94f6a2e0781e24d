package com.dalnevel.hammerswing;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities that host support fragments and dialogs.
 */
public class DalnevelBaseFragmentActivity extends FragmentActivity {
}

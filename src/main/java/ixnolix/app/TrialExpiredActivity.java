package ixnolix.app;

import android.app.Activity;

/**
 * The screen shown when the trial has ended; its screen is not part of this code.
 */
public class TrialExpiredActivity extends Activity {
}

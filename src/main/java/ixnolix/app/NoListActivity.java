package ixnolix.app;

import android.app.Activity;

/**
 * The screen shown when there is no channel list; its screen is not part of this code.
 */
public class NoListActivity extends Activity {
}

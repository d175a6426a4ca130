package ixnolix.app;

import android.app.Activity;

/**
 * The list screen for devices without D-pad; its screen is not part of this code.
 */
public class MyListActivity extends Activity {
}

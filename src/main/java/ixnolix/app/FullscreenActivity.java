package ixnolix.app;

import android.app.Activity;

/**
 * The player screen; its screen is not part of this code.
 */
public class FullscreenActivity extends Activity {
}

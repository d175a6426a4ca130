// Stand-in for the runtime-permission helper library (not served by any registry here).
package i.a;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * The permission check.
 */
public class e_2 {

    public static boolean a(Context context, c_2 permission) {
        return context.checkPermission(permission.name, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}

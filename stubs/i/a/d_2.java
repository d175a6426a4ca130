// Stand-in for the runtime-permission helper library (not served by any registry here).
package i.a;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A permission request: asks Android through the Activity and hands Android's answer, which the
 * Activity passes on to g, to the callbacks.
 */
public class d_2 {

    private static final Map<Integer, d_2> pending = new HashMap<>();
    private static int nextCode = 1;

    private final List<c_2> permissions = new ArrayList<>();
    private boolean askAgain;
    private a askAgainCallback;
    private b fullCallback;

    public static d_2 a() {
        return new d_2();
    }

    public void j(c_2... wanted) {
        permissions.addAll(Arrays.asList(wanted));
    }

    public void d(boolean on) {
        askAgain = on;
    }

    public void e(a callback) {
        askAgainCallback = callback;
    }

    public void f(b callback) {
        fullCallback = callback;
    }

    /**
     * Asks for the permissions not yet granted; with all granted, answers at once.
     */
    public void b(Activity activity) {
        List<String> names = new ArrayList<>();
        for (c_2 permission : permissions) {
            if (!e_2.a(activity, permission)) {
                names.add(permission.name);
            }
        }
        if (names.isEmpty()) {
            fullCallback.a(new ArrayList<>(permissions), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            return;
        }
        int code;
        synchronized (pending) {
            code = nextCode++;
            pending.put(code, this);
        }
        activity.requestPermissions(names.toArray(new String[0]), code);
    }

    /**
     * Hands the answer of a request made by b to its callbacks. A permission with no answer (the
     * dialog was dismissed) counts as dismissed; a denied one that Android would show a rationale
     * for may be asked again, otherwise it is permanently denied.
     */
    public static void g(Activity activity, int requestCode, String[] names, int[] results) {
        d_2 request;
        synchronized (pending) {
            request = pending.remove(requestCode);
        }
        if (request == null) {
            return;
        }
        ArrayList<c_2> granted = new ArrayList<>();
        ArrayList<c_2> denied = new ArrayList<>();
        ArrayList<c_2> permanentlyDenied = new ArrayList<>();
        ArrayList<c_2> dismissed = new ArrayList<>();
        List<String> answered = Arrays.asList(names);
        for (c_2 permission : request.permissions) {
            int i = answered.indexOf(permission.name);
            if (e_2.a(activity, permission) || (i >= 0 && i < results.length && results[i] == PackageManager.PERMISSION_GRANTED)) {
                granted.add(permission);
            } else if (i < 0 || i >= results.length) {
                dismissed.add(permission);
            } else if (activity.shouldShowRequestPermissionRationale(permission.name)) {
                denied.add(permission);
            } else {
                permanentlyDenied.add(permission);
            }
        }
        request.fullCallback.a(granted, denied, permanentlyDenied, dismissed);
        if (request.askAgain && !denied.isEmpty()) {
            request.askAgainCallback.a(new a.a_2());
        }
    }
}

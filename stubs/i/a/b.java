// Stand-in for the runtime-permission helper library (not served by any registry here).
package i.a;

import java.util.ArrayList;

/**
 * Called with every answer: the granted, denied, permanently denied and dismissed permissions.
 */
public interface b {

    void a(ArrayList<c_2> granted, ArrayList<c_2> denied, ArrayList<c_2> permanentlyDenied, ArrayList<c_2> dismissed);
}

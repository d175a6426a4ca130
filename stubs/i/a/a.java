// Stand-in for the runtime-permission helper library (not served by any registry here).
package i.a;

/**
 * Called when a permission was denied and may be asked for again.
 */
public interface a {

    void a(a_2 response);

    /**
     * The answer handed to the callback.
     */
    class a_2 {
    }
}

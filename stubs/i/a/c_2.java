// Stand-in for the runtime-permission helper library (not served by any registry here).
package i.a;

/**
 * The permissions the helper asks for, each with its Android name.
 */
public enum c_2 {
    READ_PHONE_STATE("android.permission.READ_PHONE_STATE");

    final String name;

    c_2(String name) {
        this.name = name;
    }
}

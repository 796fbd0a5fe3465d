/*
 * Holds three int constants that are set once in a static initializer.
 */
package d0;

public abstract class a_2 {
    public static final int a;
    public static final int b;
    public static final int c;

    static {
        a = 2130968625;
        b = 2130968789;
        c = 2130968828;
    }
}

/*
 * Holds two global on/off flags that any code can read or set.
 */
package alex.coffeeroasterpro;

public class AppFlags {
    public static boolean debugMode = false;
    public static boolean demoMode = false;
}

/*
 * Holds one boolean flag; start, stop and reset each throw a NullPointerException when called.
 */
package alex.coffeeroasterpro;

class Placeholder {
    boolean flag;

    void start() {
        throw null;
    }

    void stop() {
        throw null;
    }

    void reset() {
        throw null;
    }
}

// Stand-in for the host platform's ThreadLocals.
package kd.bos.util;

public class ThreadLocals {

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }
}

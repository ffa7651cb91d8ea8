// Stand-in for the Belteza viewer's SystemClock: the scene's clock, the wall clock unless set.
package com.belteza.api.time;

public class SystemClock {

    private static volatile long time = System.currentTimeMillis();
    private static volatile boolean useCurrentTime = true;

    public static void setTime(long millis) {
        time = millis;
    }

    public static long getTime() {
        return useCurrentTime ? System.currentTimeMillis() : time;
    }

    public static void useCurrentTime(boolean current) {
        useCurrentTime = current;
    }

    public static boolean isUseCurrentTime() {
        return useCurrentTime;
    }
}

// Stand-in for the Belteza viewer's LogHelper: prints the error.
package com.belteza.api.ui.helpers;

public class LogHelper {

    public static void logError(Class<?> source, StackTraceElement[] stackTrace) {
        System.err.println("Error in " + source.getName());
        for (StackTraceElement element : stackTrace) {
            System.err.println("\tat " + element);
        }
    }
}

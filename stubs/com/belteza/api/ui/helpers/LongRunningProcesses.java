// Stand-in for the Belteza viewer's LongRunningProcesses: runs each submitted job on its own background thread.
package com.belteza.api.ui.helpers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LongRunningProcesses {

    private static final Set<LongRunningProcess> running = Collections.synchronizedSet(new HashSet<>());

    public static void submitLongRunningProcess(LongRunningProcess process) {
        running.add(process);
        new Thread(process, "Long running process").start();
    }

    public static boolean contains(LongRunningProcess process) {
        return running.contains(process);
    }

    public static void removeLongRunningProcess(LongRunningProcess process) {
        running.remove(process);
    }
}

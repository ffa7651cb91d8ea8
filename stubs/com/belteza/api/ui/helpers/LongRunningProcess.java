// Stand-in for the Belteza viewer's LongRunningProcess: a job for a background thread.
package com.belteza.api.ui.helpers;

public abstract class LongRunningProcess implements Runnable {

    @Override
    public abstract void run();
}

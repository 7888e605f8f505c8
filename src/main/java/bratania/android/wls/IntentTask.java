package bratania.android.wls;

import android.content.Intent;

/**
 * A task for one start of a {@link TaskService}: its start intent and start id.
 * The service stops for that start once the task calls {@link #finish()}.
 */
public abstract class IntentTask implements Runnable {

    private final Intent startIntent;
    private final int startId;
    private volatile boolean finished = false;

    public IntentTask(Intent intent, int flags, int startId) {
        this.startIntent = intent;
        this.startId = startId;
    }

    public Intent getStartIntent() {
        return startIntent;
    }

    public int getStartId() {
        return startId;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Marks this task done, so that its service may stop.
     */
    public void finish() {
        finished = true;
    }

}

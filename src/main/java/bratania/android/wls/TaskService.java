package bratania.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import bratania.android.intent.ServiceIntentBuilder;

/**
 * A service that runs its {@link IntentTask}s one by one on a worker thread. After a task has run,
 * the service stops for the task's start id if the task has finished.
 */
public abstract class TaskService extends Service {

    /**
     * Builds the intent that starts a task service.
     */
    public static class IntentBuilder extends ServiceIntentBuilder {

        public IntentBuilder(Context context, Class<? extends TaskService> serviceClass, String action, Uri data) {
            super(context, new Intent(action, data, context, serviceClass));
        }

    }//END IntentBuilder CLASS

    private HandlerThread workerThread;
    private Handler workerHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread(getClass().getName());
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        workerThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Context getContext() {
        return this;
    }

    /**
     * Runs the task on the worker thread.
     */
    protected void executeTask(final IntentTask task) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
                if (task.isFinished())
                    stopSelf(task.getStartId());
            }
        });
    }

}

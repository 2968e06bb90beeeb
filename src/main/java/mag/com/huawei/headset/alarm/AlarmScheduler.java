/*
 * Starts the chain of TimerWorker runs through WorkManager, or cancels all of the app's work when
 * batt_time_up is 0. workId holds the id of the latest queued request. TimerWorker overwrites it
 * each time it queues the next run, and its hasWorkFailed and isRunning look that request up.
 */
package mag.com.huawei.headset.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AlarmScheduler {

    Context context;

    public static UUID workId;

    public AlarmScheduler(Context context) {
        this.context = context;
    }

    /**
     * Cancels every WorkManager request of the app, not only this chain; errors are printed and
     * swallowed.
     */
    public static void cancelAll(Context context) {
        try {
            WorkManager.getInstance( context ).cancelAllWork();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void scheduleWork(Context context, int period) {

        try {
            WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> builder = new OneTimeWorkRequest.Builder(TimerWorker.class);

            // The first run always starts after 10 seconds; the gaps between later runs are chosen
            // by TimerWorker.doWork.
            builder.setInitialDelay(10, TimeUnit.SECONDS);
            OneTimeWorkRequest request = builder.build();

            workId = request.getId();

            WorkManager.getInstance( context ).enqueue( request );

        } catch (Exception ignored) { }
    }

    private int getBattTimeUp(Context context) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );

        return pref.getInt("batt_time_up", 0);
    }

    public void scheduleNext() {

        int period = 65;
        int intvl =  getBattTimeUp(context);
        boolean cancelPrev = false;

        // Code 0 cancels all work and schedules nothing. Any other value, including unknown codes,
        // queues exactly one request.
        switch (intvl) {
            case 0:
                cancelAll( context );
                cancelPrev = true;
                break;
            case 1:
                period = 180;
                break;
            case 2:
                period = 600;
                break;
            case 3:
                period = 1200;
                break;
            case 4:
                period = 1800;
                break;
            case 5:
                period = 3600;
                break;
            default:
                break;
        }

        if (!cancelPrev) {
            scheduleWork(context, period );
        }

    }

}

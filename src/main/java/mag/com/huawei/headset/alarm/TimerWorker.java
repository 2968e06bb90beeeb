/*
 * Runs as a self-rescheduling WorkManager job that starts BatteryBTService to read the headset
 * battery level. Each doWork refreshes the stored Bluetooth connection flags when neither static
 * flag is set, then loads the settings. While batt_time_up is above 0 and a headset or A2DP link
 * is recorded, it starts the service and queues the next one-time run, storing its id in
 * AlarmScheduler.workId. The static fields are shared by all worker instances in the process and
 * carry connection state from one run to the next. Stopping the work also stops the service.
 */
package mag.com.huawei.headset.alarm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import mag.com.huawei.headset.InfoWidgetBat;
import mag.com.huawei.headset.MainActivity;
import mag.com.huawei.headset.batt.service.BatteryBTService;

public class TimerWorker extends Worker {

    public static Context appContext;
    /**
     * These are static, so a later run sees the values loaded by an earlier one in the same
     * process; both flags start false.
     */
    private static boolean phoneConnected;
    public static boolean headsetConnected;
    private static String btAddress;
    int battTimeUp = 0;

    public TimerWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
    }

    /**
     * Blocks until the look-up completes. Output data exists only after the worker has returned,
     * so a request that is still queued or running has no flag and counts as failed. An exception
     * during the look-up gives false instead.
     */
    public static boolean hasWorkFailed(Context context) {
        boolean isFailure = false;
        try {
            ListenableFuture<WorkInfo> result = WorkManager.getInstance(context).getWorkInfoById(AlarmScheduler.workId);
            boolean isSuccess = result.get().getOutputData().getBoolean("is_success", false);
            isFailure = !isSuccess;
        } catch (Exception e) {
            e.printStackTrace();
            return  false;
        }
        return isFailure;
    }

    /**
     * Whether the latest request of the chain is still enqueued or running. Like hasWorkFailed, it
     * gives false when there is no request or the look-up fails.
     */
    public static boolean isRunning(Context context) {
        try {
            WorkInfo.State state = WorkManager.getInstance(context).getWorkInfoById(AlarmScheduler.workId).get().getState();
            return state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * btAddress defaults to an empty string, which startBatteryService and stopBatteryService
     * treat as no headset chosen.
     */
    private void loadSettings(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        btAddress = pref.getString("btHeadAddress", "");

        battTimeUp = pref.getInt("batt_time_up", 0);

        phoneConnected    = pref.getBoolean("connectPhone", false);
        headsetConnected  = pref.getBoolean("connectHeadset", false);

    }

    // save connection states
    public void saveConnectionState(Context context) {
        // check bt device state

        int stateConnectHead = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);

        // bt profile
        boolean headsetConnect = false;
        // Only STATE_CONNECTED counts; connecting and disconnecting states are stored as false.
        if (stateConnectHead != BluetoothProfile.STATE_DISCONNECTED) {
            if (stateConnectHead == BluetoothProfile.STATE_CONNECTED) {
                headsetConnect = true;
            }
        }

        // The A2DP state is stored as "connectPhone".
        int stateConnectPhone = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP);

        // bt profile
        boolean phoneConnect = false;
        if (stateConnectPhone != BluetoothProfile.STATE_DISCONNECTED) {
            if (stateConnectPhone == BluetoothProfile.STATE_CONNECTED) {
                phoneConnect = true;
            }
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("connectHeadset", headsetConnect);
        editor.putBoolean("connectPhone", phoneConnect);
        // apply() updates the in-memory preferences at once, so the loadSettings call that follows
        // in doWork sees these values.
        editor.apply();

    }

    public void startBatteryService(Context context) {
        // Nothing starts without a stored address. An address rejected by getRemoteDevice, or any
        // other error, is swallowed.
        if (!btAddress.equals("")) {
            try {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);

                Intent intent = new Intent();

                // A service started with startForegroundService must call startForeground soon
                // after; BatteryBTService.onCreate does so on the same API levels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ComponentName componentName = new ComponentName(getApplicationContext().getPackageName(), BatteryBTService.class.getName());
                    intent.putExtra("device.extra", device);
                    intent.putExtra("device.new", true);
                    ContextCompat.startForegroundService(getApplicationContext(), intent.setComponent(componentName));
                } else {
                    getApplicationContext().startService(new Intent(getApplicationContext(), BatteryBTService.class)
                            .putExtra("device.extra", device)
                            .putExtra("device.new", true));
                }

            } catch (Exception e) {
            }
        }
    }

    public void stopBatteryService(Context context) {
        if (!btAddress.equals("")) {
            try {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
                // stopService matches the service by its component only; the extras do not select
                // a device.
                context.stopService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device)
                        .putExtra("device.new", true));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called when WorkManager stops this run, for example after AlarmScheduler.cancelAll, so a
     * battery read in progress is stopped along with it.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        stopBatteryService( getApplicationContext() );
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            Context con = getApplicationContext();
            TimerWorker.appContext = con;

            // The real profile states are read and stored only while both static flags are false.
            // Once either flag is true, the stored flags are reused as they are.
            if (!(headsetConnected | phoneConnected)) { // service Stopped
                saveConnectionState( con );
            }
            // get saved settings
            loadSettings(appContext);

            // On booleans, & and | give the same result as && and || here, because neither operand
            // has side effects.
            if ((battTimeUp > 0) & (headsetConnected | phoneConnected)) {

                MainActivity.widgetSetupPending = false;
                MainActivity.ringHeadset = false;

                InfoWidgetBat.startAllowed = true;

                startBatteryService( appContext );

                // Maps the interval code to the delay before the next run. For example, code 2,
                // which ChartFragment sets, gives 300 seconds; codes above 5 keep the 1200-second
                // default.
                int seconds = 1200;
                switch (battTimeUp) {
                    case 1:
                        seconds = 180;
                        break;
                    case 2:
                        seconds = 300;
                        break;
                    case 3:
                        seconds = 600;
                        break;
                    case 4:
                        seconds = 1200;
                        break;
                    case 5:
                        seconds = 1800;
                        break;
                    default:
                        break;
                }
                WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> builder = new OneTimeWorkRequest.Builder(TimerWorker.class);
                builder.setInitialDelay(seconds, TimeUnit.SECONDS);
                OneTimeWorkRequest request = builder.build();

                // Overwrites the id so that hasWorkFailed and isRunning follow the newest request
                // of the chain.
                AlarmScheduler.workId = request.getId();
                WorkManager.getInstance( getApplicationContext() ).enqueue( request );
            }

            // Widgets are refreshed on every run, including runs that queued no next run.
            InfoWidgetBat.updateWidgets( getApplicationContext() );

        // Always reports success, with the "is_success" flag that hasWorkFailed reads. The chain
        // ends simply by not enqueuing, which happens when the interval is 0 or nothing is
        // connected.
        return ListenableWorker.Result.success(new Data.Builder().putBoolean("is_success", true).build());
    }

}

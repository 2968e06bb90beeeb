/*
 * Tests the chain of delayed TimerWorker requests that AlarmScheduler queues. With a headset or
 * A2DP profile connected and a non-zero interval, a run starts BatteryBTService for the stored
 * address and queues the next request under a new id. With interval 0 or nothing connected, it
 * does neither, and the chain ends. setUp resets the static state the worker and scheduler share
 * and stores interval index 2; run lifts a request's initial delay and idles the main looper until
 * the request finishes.
 */
package mag.com.huawei.headset.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;
import java.util.UUID;

import mag.com.huawei.headset.InfoWidgetBat;
import mag.com.huawei.headset.R;
import mag.com.huawei.headset.batt.service.BatteryBTService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * WorkManager keeps its own task thread here, as on a device: with TestApp's synchronous task
 * executor, doWork's widget refresh (TimerWorker.isRunning) would wait on the task it runs in.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerWorkerTest {

    private static final String ADDR = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private int widget;

    @Before
    public void setUp() throws Exception {
        // Replaces TestApp's WorkManager for this class: workers still run synchronously, but
        // PRESERVE_EXECUTORS keeps WorkManager's own task executor.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        InfoWidgetBat.exitPending = false;
        // workId, headsetConnected and phoneConnected are static and shared by the worker and the
        // scheduler, so each test starts with nothing queued and nothing connected.
        AlarmScheduler.workId = null;
        TimerWorker.headsetConnected = false;
        // phoneConnected is private, so it is cleared through reflection.
        Field phone = TimerWorker.class.getDeclaredField("phoneConnected");
        phone.setAccessible(true);
        phone.set(null, false);
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(InfoWidgetBat.class, R.layout.widgetbat);
        // With index 2, the label reads "10 min.", the first request waits 10000 ms and its
        // successor waits 300000 ms, as the tests assert.
        prefs.edit().putString("btHeadAddress", ADDR).putInt("batt_time_up", 2).commit();
    }

    private WorkInfo info(UUID id) throws Exception {
        return WorkManager.getInstance(app).getWorkInfoById(id).get();
    }

    /** Runs the delayed request (doWork runs on the main looper) and waits until it ends. */
    private void run(UUID id) throws Exception {
        // setInitialDelayMet makes the request runnable now. The loop idles the main looper, where
        // doWork runs, until the state is final or 10 s pass, and any state but SUCCEEDED fails.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(id);
        long end = System.currentTimeMillis() + 10000;
        while (!info(id).getState().isFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info(id).getState());
    }

    /** Starts the chain as the chart's switch does and runs its first request; returns its id. */
    private UUID runFirst() throws Exception {
        new AlarmScheduler(app).scheduleNext();
        // workId names the request just queued; a run that queues a successor replaces it.
        UUID first = AlarmScheduler.workId;
        assertTrue(TimerWorker.isRunning(app));
        run(first);
        return first;
    }

    private String timerLabel() {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
                .findViewById(R.id.textTimer)).getText().toString();
    }

    @Test
    public void connectedHeadsetIsCheckedAndNextRunEnqueued() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // With the headset profile connected, the run starts the service for ADDR and queues a new
        // request that still waits its full delay.
        UUID first = runFirst();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatteryBTService.class.getName(), started.getComponent().getClassName());
        assertEquals(ADDR, started.<BluetoothDevice>getParcelableExtra("device.extra").getAddress());
        UUID next = AlarmScheduler.workId;
        assertNotEquals(first, next);
        assertEquals(WorkInfo.State.ENQUEUED, info(next).getState());
        assertEquals(300000, info(next).getInitialDelayMillis());
        assertTrue(TimerWorker.isRunning(app));
        assertEquals("10 min.", timerLabel());

        // interval 0: the run still succeeds and refreshes the widget, but ends the chain
        prefs.edit().putInt("batt_time_up", 0).commit();
        // With the interval at 0, the run queues nothing, so workId still names it and isRunning
        // turns false.
        run(next);
        assertEquals(next, AlarmScheduler.workId);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(TimerWorker.isRunning(app));
        assertEquals("OFF", timerLabel());
    }

    @Test
    public void nothingConnectedEndsTheChainAndPhoneProfileKeepsIt() throws Exception {
        // With nothing connected, the run succeeds and is not marked failed, but it queues no
        // successor and starts no service.
        UUID first = runFirst();
        assertEquals(first, AlarmScheduler.workId);
        assertFalse(TimerWorker.hasWorkFailed(app));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(TimerWorker.isRunning(app));
        assertEquals("10 min.", timerLabel());

        // An A2DP connection alone is enough to start the service and keep the chain going.
        shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        runFirst();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertTrue(TimerWorker.isRunning(app));
    }

    @Test
    public void intervalZeroCancelsTheChain() throws Exception {
        assertFalse(TimerWorker.isRunning(app));
        new AlarmScheduler(app).scheduleNext();
        UUID id = AlarmScheduler.workId;
        assertEquals(10000, info(id).getInitialDelayMillis());
        assertTrue(TimerWorker.isRunning(app));
        prefs.edit().putInt("batt_time_up", 0).commit();
        // With interval 0, scheduleNext cancels the queued request instead of queuing another.
        new AlarmScheduler(app).scheduleNext();
        assertEquals(WorkInfo.State.CANCELLED, info(id).getState());
        assertFalse(TimerWorker.isRunning(app));
    }
}

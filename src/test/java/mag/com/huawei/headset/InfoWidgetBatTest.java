/*
 * Drives the battery widget provider with the broadcasts it handles and checks what its big widget
 * and the small one draw. setUp stores a headset name, address and level 80, then creates one
 * widget of each kind. The helpers deliver, click, refresh and query feed intents in and idle the
 * main looper, and text and assertLevel read the drawn views back. tearDown resets the static
 * flags that the provider and MainActivity keep across tests.
 */
package mag.com.huawei.headset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.List;

import mag.com.huawei.headset.alarm.AlarmScheduler;
import mag.com.huawei.headset.batt.service.BatteryBTService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * Both widgets on Robolectric's widget host. Each broadcast to InfoWidgetBat goes to a new
 * instance, as Android delivers it: Robolectric's own manifest instance is unregistered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InfoWidgetBatTest.Host.class)
public class InfoWidgetBatTest {

    /** A provider-wide update reaches each of the provider's widgets, as on a device. */
    @Implements(AppWidgetManager.class)
    public static class Host extends ShadowAppWidgetManager {
        /**
         * Resolves the provider to the widget ids the host created for it and hands them to the
         * per-id overload, which draws the views into each one.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager host;
    /**
     * Ids of the widgets made in setUp: big for InfoWidgetBat, small for InfoWidgetBatsmall.
     */
    private int big;
    private int small;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Broadcasts sent through the application then reach only receivers the provider registers
        // at run time.
        for (ShadowApplication.Wrapper r : shadowOf(app).getRegisteredReceivers()) {
            if (r.broadcastReceiver instanceof InfoWidgetBat) {
                app.unregisterReceiver(r.broadcastReceiver);
            }
        }
        MainActivity.isVisible = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("btHeadName", "Buds").putString("btHeadAddress", "AA:BB:CC:DD:EE:FF")
                .putInt("levelBT", 80).commit();
        host = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates the layout and asks the provider to update the new id, so both
        // widgets already show the stored values when a test begins.
        big = host.createWidget(InfoWidgetBat.class, R.layout.widgetbat);
        small = host.createWidget(InfoWidgetBatsmall.class, R.layout.widgetbatsmall);
    }

    @After
    public void tearDown() {
        InfoWidgetBat.exitPending = false;
        InfoWidgetBat.startAllowed = true;
        InfoWidgetBat.pendingLevel = 0;
        MainActivity.isVisible = false;
    }

    private View view(int id) {
        return host.getViewFor(big).findViewById(id);
    }

    private String text(int widget, int id) {
        return ((TextView) host.getViewFor(widget).findViewById(id)).getText().toString();
    }

    /**
     * Checks the level on both widgets and the bar on the big one. It also checks that the big
     * widget is at rest, with the tap target shown and the reading's progress bar hidden.
     */
    private void assertLevel(String level, int bar) {
        assertEquals(level, text(big, R.id.textProcent));
        assertEquals(level, text(small, R.id.textProcent));
        assertEquals(bar, ((ProgressBar) view(R.id.progressBarToday)).getProgress());
        assertEquals(View.VISIBLE, view(R.id.txtNotifBat).getVisibility());
        assertEquals(View.GONE, view(R.id.progressBattNotif).getVisibility());
    }

    /**
     * Idling the main looper runs anything the provider posted before the views are read.
     */
    private void deliver(Intent intent) {
        new InfoWidgetBat().onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * performClick fires the view's pending intent, which Robolectric records as a broadcast; the
     * last one recorded is this click, and deliver hands it to a fresh provider.
     */
    private void click(int id) {
        view(id).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        deliver(sent.get(sent.size() - 1));
    }

    private void refresh() {
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {big}));
    }

    /**
     * Unlike deliver, this goes through sendBroadcast, so only receivers registered for the level
     * action see it; the tests pair message 7577 with a progress value and 7576 with a level.
     */
    private void query(String key, int value, int message) {
        app.sendBroadcast(new Intent("mag.com.battery.Level").putExtra("btMessage", message).putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The resource id the timer label's background was inflated from, which tells its two styles
     * apart.
     */
    private int timerBackground() {
        return shadowOf(view(R.id.textTimer).getBackground()).getCreatedFromResId();
    }

    @Test
    public void refreshShowsNameTimeTimerAndLevel() {
        assertEquals("Buds", text(big, R.id.textWidget));
        assertEquals("Buds", text(small, R.id.textWidget));
        assertTrue(text(big, R.id.textNotifTime).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertLevel("80%", 80);
        // batt_time_up indexes these labels, 0 for OFF through 5 for 60 min.; while no run is
        // queued, the background stays custom_buttonyesno.
        String[] labels = {"OFF", "3 min.", "10 min.", "20 min.", "30 min.", "60 min."};
        for (int i = 0; i < labels.length; i++) {
            prefs.edit().putInt("batt_time_up", i).commit();
            refresh();
            assertEquals(labels[i], text(big, R.id.textTimer));
            assertEquals(R.drawable.custom_buttonyesno, timerBackground());
        }
        // Once a run is queued, the timer takes custom_buttonyes, and a stored level of -1 draws
        // "??" with the bar at 0.
        new AlarmScheduler(app).scheduleNext();
        prefs.edit().putInt("levelBT", -1).commit();
        refresh();
        assertEquals(R.drawable.custom_buttonyes, timerBackground());
        assertLevel("??", 0);
    }

    @Test
    public void tapRunsReadingAndBroadcastsEndIt() throws Exception {
        // The first tap hides the tap target and the timer, sets startwidget and registers one
        // level receiver. The service start that carries the device and device.new comes only
        // later, so the loop polls for up to 10 s.
        click(R.id.txtNotifBat);
        assertEquals(View.GONE, view(R.id.txtNotifBat).getVisibility());
        assertEquals(View.GONE, view(R.id.textTimer).getVisibility());
        assertTrue(prefs.getBoolean("startwidget", false));
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("mag.com.battery.Level")).size());
        assertFalse(shadowOf(app).getNextStartedService().hasExtra("device.new"));
        Intent service = null;
        for (long end = System.currentTimeMillis() + 10000; service == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals(BatteryBTService.class.getName(), service.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:FF", ((BluetoothDevice) service.getParcelableExtra("device.extra")).getAddress());
        assertTrue(service.getBooleanExtra("device.new", false));

        // A second tap during the reading starts no service and adds no second receiver.
        click(R.id.txtNotifBat);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("mag.com.battery.Level")).size());

        // Progress 40 shows the reading's bar at 40 in place of the tap target.
        query("progress", 40, 7577);
        assertEquals(View.VISIBLE, view(R.id.progressBattNotif).getVisibility());
        assertEquals(40, ((ProgressBar) view(R.id.progressBattNotif)).getProgress());
        assertEquals(View.GONE, view(R.id.txtNotifBat).getVisibility());

        // The level message ends the reading: the level is drawn, the timer comes back and
        // startwidget is cleared.
        prefs.edit().putInt("levelBT", 65).commit();
        query("level", 65, 7576);
        assertLevel("65%", 65);
        assertEquals(View.VISIBLE, view(R.id.textTimer).getVisibility());
        assertFalse(prefs.getBoolean("startwidget", true));

        // Progress -1 ends it too: the level receiver stores 110, which is drawn as "??" with an
        // empty bar, and exitPending stays false.
        query("progress", -1, 7577);
        assertEquals(110, prefs.getInt("levelBT", 0));
        assertLevel("??", 0);
        assertFalse(InfoWidgetBat.exitPending);
    }

    @Test
    public void registeringAgainKeepsTheReceiver() {
        InfoWidgetBat provider = new InfoWidgetBat();
        provider.registerBatteryReceiver(app);
        provider.registerBatteryReceiver(app);
        prefs.edit().putInt("levelBT", 65).commit();
        query("level", 65, 7576);
        assertLevel("65%", 65);
    }

    @Test
    public void timerLabelAndBarOpenMainWindow() {
        // Each pair is a tapped view and the keystart that MainActivity must get: 3 for both timer
        // views, 0 for the bar and widstart.
        int[][] taps = {{R.id.textTimer, 3}, {R.id.timerclick, 3}, {R.id.progressBarToday, 0}, {R.id.widstart, 0}};
        for (int[] tap : taps) {
            click(tap[0]);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(tap[1], started.getIntExtra("keystart", -1));
        }
    }
}

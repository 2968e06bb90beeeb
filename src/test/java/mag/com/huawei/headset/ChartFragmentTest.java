/*
 * Robolectric tests of the chart page, opened in MainActivity with keystart 3. They cover how the
 * page draws the stored history samples, how clearing the history waits behind a confirm dialog,
 * and how the timed-check switch confirms and then enqueues WorkManager work and labels the screen
 * and the widget. store writes the history into the default preferences before or after open;
 * click presses a dialog button and idles the main looper so posted work has run before the
 * asserts. setUp resets two static fields, because statics keep their values from test to test in
 * one JVM.
 */
package mag.com.huawei.headset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import mag.com.huawei.headset.alarm.AlarmScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * NATIVE graphics mode makes draw() paint real pixels into the Bitmap, so points() can count them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MainActivity activity;

    @Before
    public void setUp() {
        // Clears a flag that an earlier test in this JVM may have left set.
        InfoWidgetBat.exitPending = false;
        // Null means no timed work is scheduled; cycleSwitchAsksThenStartsTheTimedChecks asserts
        // on this after a No.
        AlarmScheduler.workId = null;
    }

    /**
     * keystart 3 makes MainActivity open page 1, the chart page, where view2, the clear and update
     * buttons and switch_cycle live.
     */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("keystart", 3)).setup().get();
    }

    /**
     * Sample i gets level 30 + 20 * i, a time step of 0 for the first sample and 5 for the rest,
     * and time "12:0i". For example, store(3) writes levels 30, 50 and 70 at 12:00, 12:01 and
     * 12:02.
     */
    private void store(int n) {
        SharedPreferences.Editor e = prefs.edit().putInt("nParamCount", n);
        for (int i = 0; i < n; i++) {
            e.putInt("paramL" + i, 30 + 20 * i).putInt("paramT" + i, i == 0 ? 0 : 5)
                    .putString("paramStime" + i, "12:0" + i).putString("paramSDate" + i, "01.Jan");
        }
        e.commit();
    }

    /** Pixels of the chart's point colour when the chart is drawn; throws if the chart does. */
    private int points() {
        // A bitmap the size of the screen, so the whole chart view fits in it.
        DisplayMetrics m = app.getResources().getDisplayMetrics();
        Bitmap b = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        activity.findViewById(R.id.view2).draw(new Canvas(b));
        // Only pixels that exactly equal colorAccent count, so 0 means no points were drawn.
        int n = 0, accent = app.getColor(R.color.colorAccent);
        for (int x = 0; x < b.getWidth(); x++) for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) == accent) n++;
        return n;
    }

    /**
     * Presses a button on the newest dialog and idles the looper so its listener's effects land.
     * The test fails if the dialog is still showing.
     */
    private AlertDialog click(int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        return d;
    }

    @Test
    public void chartDrawsStoredSamplesAndRedraws() {
        open();
        // With no history stored the chart draws nothing in the accent colour.
        assertEquals(0, points());
        store(1);
        assertTrue(points() > 0);
        store(10); // the most the history holds: the last segment reads slot 10
        assertTrue(points() > 0);
        View chart = activity.findViewById(R.id.view2);
        // Resets the flag first, so wasInvalidated below reflects only the update button's click.
        shadowOf(chart).clearWasInvalidated();
        activity.findViewById(R.id.imageUpdate).performClick();
        assertTrue(shadowOf(chart).wasInvalidated());
    }

    @Test
    public void clearAsksAndOnlyYesEmptiesTheHistory() {
        store(3);
        open();
        activity.findViewById(R.id.imageClear).performClick();
        // No keeps all three samples and the drawn points.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, prefs.getInt("nParamCount", 0));
        assertTrue(points() > 0);
        activity.findViewById(R.id.imageClear).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // Yes writes zero counts and empty slot values rather than removing the keys: paramL2
        // reads 0, not the -1 default, and paramStime0 reads "", not null.
        assertEquals(0, prefs.getInt("nParamCount", -1));
        assertEquals(0, prefs.getInt("paramL2", -1));
        assertEquals("", prefs.getString("paramStime0", null));
        assertEquals(0, points());
    }

    @Test
    public void cycleSwitchAsksThenStartsTheTimedChecks() throws Exception {
        // The widget exists before the switch is turned on, so its timer label can be checked at
        // the end.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(InfoWidgetBat.class, R.layout.widgetbat);
        store(3);
        open();
        Switch sw = activity.findViewById(R.id.switch_cycle);
        assertFalse(sw.isChecked());
        sw.setChecked(true);
        // No turns the switch back off, explicitly stores false under switch_ch (contains is
        // true), and schedules nothing.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(sw.isChecked());
        assertTrue(prefs.contains("switch_ch"));
        assertFalse(prefs.getBoolean("switch_ch", true));
        assertNull(AlarmScheduler.workId);
        sw.setChecked(true); // back or an outside tap
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling acts like No.
        assertFalse(sw.isChecked());
        assertFalse(prefs.getBoolean("switch_ch", true));

        sw.setChecked(true);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sw.isChecked());
        assertTrue(prefs.getBoolean("switch_ch", false));
        // Yes stores batt_time_up 2, empties the history, and enqueues the work with a 10000 ms
        // initial delay.
        assertEquals(2, prefs.getInt("batt_time_up", 0));
        assertEquals(0, prefs.getInt("nParamCount", -1));
        WorkInfo work = WorkManager.getInstance(app).getWorkInfoById(AlarmScheduler.workId).get();
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(10000, work.getInitialDelayMillis());
        // The same "10 min." interval text shows both in textBatt on the page and in the widget's
        // textTimer.
        assertEquals("10 min." + app.getString(R.string.checkbt),
                ((TextView) activity.findViewById(R.id.textBatt)).getText().toString());
        View w = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals("10 min.", ((TextView) w.findViewById(R.id.textTimer)).getText().toString());

        // Turning the switch off stores false and opens no dialog. The three dialogs shown all
        // came from the three times it was turned on.
        sw.setChecked(false);
        assertFalse(prefs.getBoolean("switch_ch", true));
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void switchShowsStoredStateWithoutDialog() {
        // A stored true restores the checked state on open without asking, so restoring the state
        // must not trigger the confirm dialog.
        prefs.edit().putBoolean("switch_ch", true).commit();
        open();
        assertTrue(((Switch) activity.findViewById(R.id.switch_cycle)).isChecked());
        assertNull(ShadowDialog.getLatestDialog());
    }
}

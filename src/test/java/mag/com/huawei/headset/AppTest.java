package mag.com.huawei.headset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import mag.com.huawei.headset.alarm.AlarmScheduler;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The real App on a device without the market: the toast, and the exit posted 2 s ahead (not run). */
    @Test
    @Config(application = App.class)
    public void withoutMarketTheToastShowsAndTheExitIsPending() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.appgall), ShadowToast.getTextOfLatestToast());
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        assertEquals(2000, next.toMillis() - SystemClock.uptimeMillis());
    }

    /** TestApp installs the market before App's check runs: no toast, nothing posted. */
    @Test
    public void withMarketNothingIsShownOrPosted() {
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** The real App's start makes WorkManager available: the cycle switch's Yes enqueues the chain. */
    @Test
    @Config(application = App.class)
    public void startMakesWorkManagerAvailableForTheTimedChecks() throws Exception {
        WorkManagerImpl.setDelegate(null); // drop a test WorkManager left in this JVM by TestApp
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("keystart", 3)).setup().get();
        ((Switch) activity.findViewById(R.id.switch_cycle)).setChecked(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WorkInfo work = WorkManager.getInstance(activity).getWorkInfoById(AlarmScheduler.workId).get();
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
    }
}

package mag.com.huawei.headset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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
}

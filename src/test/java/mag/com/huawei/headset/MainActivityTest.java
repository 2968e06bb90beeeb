/*
 * Starts MainActivity with a keystart extra and checks its pager: two pages titled Battery and
 * Chart, the views of both pages in one window, the theme's text colour and the visibility flag.
 * keystart 0 opens the Battery page, and 3, the value the widget's timer label sends, opens Chart.
 */
package mag.com.huawei.headset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> start(int keystart) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("keystart", keystart);
        // setup runs create, start, resume and visible, so both pages exist before any check.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void theWindowHoldsBothPagesAndTheThemeColour() {
        ActivityController<MainActivity> controller = start(0);
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        PagerAdapter adapter = pager.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Battery", adapter.getPageTitle(0));
        assertEquals("Chart", adapter.getPageTitle(1));
        assertEquals(0, pager.getCurrentItem());
        // both pages' views are in the window, and the line that the chart page writes
        assertNotNull(activity.findViewById(R.id.bt_on_Batt));
        assertNotNull(activity.findViewById(R.id.view2));
        assertNotNull(activity.findViewById(R.id.textBatt));
        // getThemeAttr is static; the text colour attribute resolves to opaque 0xFF212121.
        assertEquals(0xFF212121, MainActivity.getThemeAttr(R.attr.mtextColor));
        // isVisible is true after setup, and pause clears it.
        assertTrue(MainActivity.isVisible);
        controller.pause();
        assertFalse(MainActivity.isVisible);
    }

    @Test
    public void theWidgetsTimerLabelOpensTheChartPage() {
        ViewPager pager = start(3).get().findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
    }
}

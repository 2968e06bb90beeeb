package mag.com.huawei.headset;

import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

import mag.com.huawei.headset.ui.CustomPager;
import mag.com.huawei.headset.ui.TabFragmentAdapter;

/**
 * Main window: the battery page and the chart page in a pager, with the textBatt line above.
 */
public class MainActivity extends AppCompatActivity {

    /** True while the window is resumed. */
    public static boolean isVisible;
    public static boolean widgetSetupPending;
    /** Set from the ring switch: the battery reading rings the headset first. */
    public static boolean ringHeadset;

    private static MainActivity current;

    /**
     * The colour that attr has in the running main window's theme.
     */
    public static int getThemeAttr(int attr) {
        TypedValue value = new TypedValue();
        current.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(R.layout.activity_main);

        TabFragmentAdapter adapter = new TabFragmentAdapter(getSupportFragmentManager());
        adapter.addFragment(new HeadsetBatteryFragment(), getString(R.string.tab_battery));
        adapter.addFragment(new ChartFragment(), getString(R.string.tab_chart));
        CustomPager pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // The widget's timer label sends keystart 3: the chart page, which holds the timer switch.
        pager.setCurrentItem(getIntent().getIntExtra("keystart", 0) == 3 ? 1 : 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
        isVisible = true;
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }
}

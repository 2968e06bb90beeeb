package mag.com.huawei.headset.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

// ViewPager that re-lays itself out when a new page becomes the primary one
public class CustomPager extends ViewPager {
    /**
     * Both constructors only pass through to ViewPager.
     */
    public CustomPager(Context context) {
        super(context);
    }

    public CustomPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * newView is not used; any call just requests a new layout pass for the whole pager.
     */
    public void relayout(View newView) {
        requestLayout();
    }
}

package mag.com.huawei.headset.ui;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    /**
     * -1 differs from every valid position, so the first primary page always triggers a relayout.
     */
    private int currentPosition = -1;

    public TabFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    // number of pages
    @Override
    public int getCount() {
        return this.fragments.size();
    }

    // title of the page at the given position
    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        this.fragments.add(fragment);
        this.titles.add(title);
    }

    // called when a page becomes the primary one; relayouts the pager for its view
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (position != this.currentPosition) {
            Fragment fragment = (Fragment) object;
            // The container must be a CustomPager; any other ViewGroup throws ClassCastException
            // here.
            CustomPager pager = (CustomPager) container;
            // The position is recorded only once getView() is non-null. Until then, later calls for the
            // same position try again.
            if (fragment != null && fragment.getView() != null) {
                this.currentPosition = position;
                pager.relayout(fragment.getView());
            }
        }
    }

    // fragment for the page at the given position
    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }
}

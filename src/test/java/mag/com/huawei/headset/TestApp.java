package mag.com.huawei.headset;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

/**
 * The app as the tests run it: the app market is installed by the test's own call before App's
 * check, so the process keeps running; WorkManager runs its work synchronously.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        PackageInfo market = new PackageInfo();
        market.packageName = "com.huawei.appmarket";
        market.applicationInfo = new ApplicationInfo();
        market.applicationInfo.packageName = market.packageName;
        market.applicationInfo.enabled = true;
        shadowOf(getPackageManager()).installPackage(market);
        super.onCreate();
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }
}

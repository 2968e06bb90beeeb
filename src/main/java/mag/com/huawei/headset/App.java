/*
 * Raises the priority of the thread that starts the app and checks by package name whether an
 * app-market package is enabled. If that package is disabled or missing, it shows a toast and ends
 * the process two seconds later. It then initializes HwAds and supplies WorkManager with a default
 * configuration.
 */
package mag.com.huawei.headset;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import androidx.work.Configuration;

import com.huawei.hms.ads.HwAds;

public class App extends Application implements Configuration.Provider {

    /**
     * Returns the package's enabled flag; a package that is not installed throws
     * NameNotFoundException and counts as disabled, so onCreate treats both cases alike.
     */
    private boolean isAppEnabled(String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so this priority applies to the main thread, not to a
        // worker.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        if (!isAppEnabled("com.huawei.appmarket")) {
            Toast.makeText(getApplicationContext(), R.string.appgall, Toast.LENGTH_LONG).show();
            // A Handler made without a Looper binds to the current thread's Looper, here the main
            // one. The 2000 ms delay lets the toast appear before System.exit ends the process.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.exit(0);
                }
            }, 2000);
        }
        // Runs even when the exit is scheduled, because the exit is only posted and has not
        // happened yet.
        HwAds.init(this);

    }

    /** WorkManager starts on first use with its defaults (no startup provider is merged here). */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}

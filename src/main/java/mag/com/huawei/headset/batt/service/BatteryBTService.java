/*
 * Foreground service that connects to one Bluetooth headset, reads its battery level, stores it
 * for the chart and broadcasts it. onStartCommand takes the device from device.extra and calls
 * connectDevice. That method registers a wrapper and, unless the device is already ready or
 * connected, hands it to a BatteryConnector with a ServiceCallback. The callback broadcasts
 * progress and retries on some failure codes. On a level reading it saves levelBT, appends a chart
 * sample, broadcasts the level and ends the service. A read-write lock guards the device list and
 * the wrapper state changes.
 */
package mag.com.huawei.headset.batt.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mag.com.huawei.headset.device.BluetoothDeviceWrapper;

public class BatteryBTService extends Service {

    public static final UUID HEADSET_UUID = UUID.fromString("00001108-0000-1000-8000-00805F9B34FB");
    public static final UUID HANDS_FREE_UUID = UUID.fromString("0000111E-0000-1000-8000-00805F9B34FB");
    // Battery Service, short id 0x180F
    public static final UUID BATTERY_UUID = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    public static final UUID SPP_UUID;

    static {
        // the other profile UUIDs are parsed but not kept
        UUID.fromString("0000110C-0000-1000-8000-00805F9B34FB");
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001112-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000111F-0000-1000-8000-00805F9B34FB");
    }

    public BluetoothProfile profile;

    /**
     * Passed to deviceManager at construction. Each addition is made under the write lock and
     * followed by notifyDevicesChanged.
     */
    private volatile List<BluetoothDeviceWrapper> devices = new ArrayList<>();
    private DeviceManager deviceManager = new DeviceManager(devices);
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Set to this instance by the ServiceCallback constructor, so the callbacks reach the lock and
     * connectDevice through it.
     */
    BatteryBTService service;
    /**
     * Assigned in onStartCommand and used by onLevelReady for preferences, so it stays null until
     * the first start command.
     */
    public Context context;

    /**
     * The result arrives through the callback, not as a return value. The ready flag is checked
     * once without the lock and again under it, so two calls for the same device cannot both start
     * a connection. Returns inside the try still release the lock in finally.
     */
    private void connectDevice(BluetoothDevice device) {

        BluetoothDeviceWrapper deviceWrapper = getOrCreateDevice(device);

        boolean ready = deviceWrapper.isReady();
        boolean connect = deviceWrapper.isConnected();

        if (ready || connect) {
            return;
        }

        lock.writeLock().lock();
        try {

            ready = deviceWrapper.isReady();

            if (ready) {
                return;
            }

            BatteryConnection connection = null;

            // The wrapper is marked ready with state 5 before connecting, so a parallel call
            // returns early. The failure path and the no-service path clear ready again.
            deviceWrapper.setState(5);
            deviceWrapper.resetReady(-1);
            deviceWrapper.setReady(true);

            // A connector is made only when the wrapper reports a battery, headset or hands-free
            // service. Otherwise the state is reset and a level of 110 is broadcast with message
            // 7576 on the mag.com.battery.Level action.
            if (deviceWrapper.hasBatteryService() || deviceWrapper.hasHeadsetService() || deviceWrapper.hasHandsFreeService()) {
                connection = createConnector(deviceWrapper);
            }
            if (connection != null) {
                connection.connect(deviceWrapper);
            } else {
                deviceWrapper.setState(0);
                deviceWrapper.setReady(false);
                Intent intent = new Intent("mag.com.battery.Level");
                try {
                    intent.putExtra("btMessage", 7576);
                    intent.putExtra("level", 110);
                    this.sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Throwable ignored) {
        } finally {
            lock.writeLock().unlock();
        }
    }

    private BluetoothDeviceWrapper getOrCreateDevice(BluetoothDevice device) {

        BluetoothDeviceWrapper wrapper;
        // The read lock is released before the write lock is taken because ReentrantReadWriteLock
        // cannot upgrade a read lock. When an equal wrapper is already listed, that one is returned
        // with its ready and connected state.
        lock.readLock().lock();
        lock.readLock().unlock();
        lock.writeLock().lock();

        // A new wrapper is built on every call. When an equal one is already listed, the new one
        // serves only as the key for the search and is dropped.
        wrapper = new BluetoothDeviceWrapper(device);
        try {
            if (devices.contains(wrapper)) {
                return devices.get(devices.indexOf(wrapper));
            }
            devices.add(wrapper);
            deviceManager.notifyDevicesChanged();

        } catch (Throwable ignored) {
        } finally {
            lock.writeLock().unlock();
        }
        return wrapper;
    }


    private BatteryConnection createConnector( BluetoothDeviceWrapper deviceWrapper) {

        // Each call makes a new ServiceCallback, which also points the service field at this
        // instance and raises the priority of the calling thread.
        return new BatteryConnector(getApplicationContext(), new ServiceCallback( this ), false );
    }

    class ServiceCallback implements BatteryCallback  {

        ServiceCallback(BatteryBTService service) {

            // setThreadPriority without a thread id changes the thread running this constructor,
            // which is the one calling createConnector.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            BatteryBTService.this.service = service;
        }

        @Override
        public void onStarted(final BluetoothDeviceWrapper device) {

        }

        /**
         * Clears the ready flag so that connectDevice accepts the device again. For reasons 3, 4
         * and 5 it also clears connected and retries at once. Other reasons leave the device idle
         * until the next start command.
         */
        @Override
        public void onFailed(final BluetoothDeviceWrapper device, final int reason) {

            service.lock.writeLock().lock();
            try {
                device.resetReady(-1);
                device.setState(0);
                device.setReady(false);
                if (reason == 3 || reason == 5 || reason == 4) {
                    device.setConnected(false);
                    // connectDevice runs while this thread holds the write lock.
                    // ReentrantReadWriteLock lets the holder of the write lock take the read lock
                    // and the write lock again, so the retry does not block on itself. The return
                    // still runs the unlock in finally.
                    service.connectDevice(device.getDevice());
                    return;
                }
            } catch (Throwable ignored) {
            } finally {
                service.lock.writeLock().unlock();
            }
        }

        /**
         * Stores the step as the wrapper state. The same progress goes out on both actions, so a
         * receiver registered for either one sees it.
         */
        @Override
        public void onProgress(final BluetoothDeviceWrapper device, final int progress) {

            device.setState(progress);

            Intent intent = new Intent("mag.com.batt.Message");
              try {
                intent.putExtra("btMessage", 7577);
                intent.putExtra("progress", progress);
                service.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent levelIntent = new Intent("mag.com.battery.Level");
            try {
                levelIntent.putExtra("btMessage", 7577);
                levelIntent.putExtra("progress", progress);
                service.sendBroadcast(levelIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onLevelReady(final BluetoothDeviceWrapper device, final int level) {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

           try {
                // The time of the reading is saved as evenStime next to levelBT; both are applied
                // before the sample goes into the chart history.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                String txt = dateFormat.format(new Date(System.currentTimeMillis()));

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
                SharedPreferences.Editor editor = pref.edit();

                editor.putInt("levelBT", level);
               editor.putString("evenStime", txt);
                editor.apply();

               recordLevelSample( context, level);

            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("mag.com.batt.Message");
            try {
                intent.putExtra("btMessage", 7576);
                intent.putExtra("level", level);
                service.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent levelIntent = new Intent("mag.com.battery.Level");
            try {
                levelIntent.putExtra("btMessage", 7576);
                levelIntent.putExtra("level", level);
                service.sendBroadcast(levelIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Ends the service after one reading: onDestroy cancels the notification, closes the
            // profile proxy and calls stopSelf. The system then calls onDestroy again itself, so
            // each step there may run twice for one reading.
            BatteryBTService.this.onDestroy();
        }
    }

    /**
     * Drops the oldest chart sample by copying slot i+1 into slot i for i from 0 to 9. Reads come
     * from the stored values, not from the editor, so each slot receives its neighbour's old
     * value. Slot 10 is never written by recordLevelSample, so its defaults, 0 and an empty
     * string, land in slot 9 until the caller writes the new sample there. For example, samples
     * A..J in slots 0..9 become B..J in slots 0..8.
     */
    private void shiftParamHistory(Context context) {
        final int SIZE_MOVE = 10;

        SharedPreferences sP;
        SharedPreferences.Editor sPEditor;
        int nR, tR;
        String sS, sD;

        try {

            sP = PreferenceManager.getDefaultSharedPreferences(context);

            sPEditor = sP.edit();

            for (int i = 0; i < SIZE_MOVE; i++) {

                // read next
                nR = sP.getInt("paramL" + String.valueOf(i + 1), 0);
                tR = sP.getInt("paramT" + String.valueOf(i + 1), 0);
                sS = sP.getString ("paramStime" + String.valueOf(i + 1), "");
                sD = sP.getString ("paramSDate" + String.valueOf(i + 1), "");

                // write to current
                // save levels
                sPEditor.putInt("paramL" + String.valueOf(i), nR);
                // save time
                sPEditor.putInt("paramT" + String.valueOf(i), tR);
                // save string description

                sPEditor.putString("paramStime" + String.valueOf(i), sS);
                sPEditor.putString("paramSDate" + String.valueOf(i), sD);
            }
            sPEditor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds one battery sample to the ten-slot chart history. A negative level only clears
     * tempDate, so the next stored sample gets time 0. Levels are grouped in tens and scaled to
     * the screen height, and a sample equal to the last stored one is skipped. With ten samples
     * stored, recording stops when switch_ch is true; otherwise the oldest slot is dropped and the
     * new sample goes to slot 9.
     */
    protected void recordLevelSample(Context con, int level) {

        int nParam, param, pCurTime, lastParam;
        long pTempTime;
        int tX;
        String sCur, sData;
        SimpleDateFormat dateFormat;

        try {
            SharedPreferences chartProperty;
            SharedPreferences.Editor sPEditor;

            chartProperty = PreferenceManager.getDefaultSharedPreferences(con);

            if (level < 0) {
                sPEditor = chartProperty.edit();

                sPEditor.putLong("tempDate", 0);
                sPEditor.apply();
                return;
            }

            nParam    = chartProperty.getInt("nParamCount", 0);

                // The first sample is always stored, with time 0, and starts the tempDate timer
                // that later gaps are measured from.
                if (nParam == 0) {  // save zero parameter

                    // This is the vertical step of one group: two thirds of the screen height
                    // split into 11 rows. For example, 1920 px gives 1920/3 = 640, 640*2 = 1280
                    // and 1280/11 = 116. A level of 85 then gives 85/10 = 8 and a stored value of
                    // 928.
                    tX = ((this.getResources().getDisplayMetrics().heightPixels / 3) * 2) / 11;

                    param = tX * (level / 10 );

                     dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    sCur = dateFormat.format(new Date(System.currentTimeMillis()));

                    dateFormat = new SimpleDateFormat("dd.MMM", Locale.getDefault());
                    sData = dateFormat.format(new Date(System.currentTimeMillis()));

                    sPEditor = chartProperty.edit();
                    // fix "template" time for cycles
                    sPEditor.putLong("tempDate", System.currentTimeMillis());

                    // save levels
                    sPEditor.putInt("paramL" + String.valueOf(nParam), param);
                    // save time
                    sPEditor.putInt("paramT" + String.valueOf(nParam), 0);

                    // write param count
                    sPEditor.putInt("nParamCount", nParam + 1);

                    // save string description
                    sPEditor.putString("paramStime" + String.valueOf(nParam), sCur);
                    sPEditor.putString( "paramSDate" + String.valueOf(nParam), sData);
                    sPEditor.apply();

                    return;
                }

            // check level equality for last level
            lastParam = chartProperty.getInt( "paramL" + String.valueOf(nParam - 1), 0 );

            tX = ( (this.getResources().getDisplayMetrics().heightPixels / 3 ) * 2) / 11;
            param = tX * (level / 10);

            // Integer division makes every level in one group equal, so after an 85, a reading
            // from 80 to 89 stores nothing and tempDate keeps running from the older sample.
            if (lastParam == param) {
                    return;  // no update
            }

            boolean ch = chartProperty.getBoolean("switch_ch", false);

            // cyclic rewrite?
            if (nParam >= 10) {
                // With switch_ch true the history stops at ten samples. Otherwise
                // shiftParamHistory frees slot 9, and the count written below stays at 10.
                if(ch) {
                    return;
                } else {
                    shiftParamHistory( con );
                    nParam = 9;
                }
            }

            // add parameter
            // get saved "template" time for cycles
            pCurTime = 0;

            pTempTime = chartProperty.getLong( "tempDate", 0 );

            if (pTempTime > 0) {
                // Whole minutes since the previous sample. For example, 75 minutes is stored as 75.
                pCurTime = (int) ((System.currentTimeMillis() - pTempTime) / (1000 * 60));
            }

            dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            sCur = dateFormat.format(new Date(System.currentTimeMillis()));

            dateFormat = new SimpleDateFormat("dd.MMM", Locale.getDefault());
            sData = dateFormat.format(new Date(System.currentTimeMillis()));

            sPEditor = chartProperty.edit();
            // fix "template" time for cycles
            sPEditor.putLong( "tempDate", System.currentTimeMillis() );

            // save levels
            sPEditor.putInt( "paramL" + String.valueOf(nParam), param );
            // save time
            sPEditor.putInt( "paramT" + String.valueOf(nParam), pCurTime );

            // write param count
            sPEditor.putInt( "nParamCount", nParam + 1 );
            // save string description
            sPEditor.putString( "paramStime" + String.valueOf(nParam), sCur );
            sPEditor.putString( "paramSDate" + String.valueOf(nParam), sData );
            sPEditor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On Android O and later, a service started by startForegroundService must call
     * startForeground. Notification id 1435567 is the one onDestroy cancels, and errors here are
     * swallowed.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String channelId = "bt_testring";
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Bluetooth test", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
                Notification notification = new Notification.Builder(this, channelId).build();
                startForeground(1435567, notification);
            } catch (Exception e) {
            }
        }

    }

    /**
     * The profile proxy is closed only when profile is set. stopSelf after super.onDestroy stops
     * the service if it is still started.
     */
    @Override
    public void onDestroy() {

        try {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1435567);
        } catch (Exception e) {
            e.printStackTrace();
        }
 		    super.onDestroy();

        if (this.profile != null) {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, this.profile);
        }

        this.stopSelf();

        System.gc();
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {

        // context must be set before connectDevice, because onLevelReady reads preferences through
        // it.
        this.context = this;

        final BluetoothDevice device = intent.getParcelableExtra("device.extra");
        if (device != null) {
            connectDevice(device);
        }

        // The system never restarts the service with a null intent.
        return START_NOT_STICKY;
    }
}

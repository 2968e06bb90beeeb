/*
 * Draws a home-screen widget with a Bluetooth headset's name, battery level, a timer label and the
 * time of the last redraw, all read from default shared preferences. Tapping the level starts
 * BatteryBTService for the saved headset address and registers a receiver for
 * "mag.com.battery.Level" broadcasts. Those broadcasts carry progress messages (7577) and result
 * messages (7576), and the receiver redraws the widget from them. The static flags startAllowed,
 * exitPending and pendingLevel are shared by the tap handler, the receiver and updateWidgets.
 * Together they allow one query at a time and end the process after a result when MainActivity is
 * not visible.
 */
package mag.com.huawei.headset;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import mag.com.huawei.headset.alarm.TimerWorker;
import mag.com.huawei.headset.batt.service.BatteryBTService;

public class InfoWidgetBat extends AppWidgetProvider {

    /**
     * These action strings are set on the click intents in updateWidgets and matched in onReceive,
     * so each action is defined only here.
     */
    private static String actionSetting = "ActionReceiverSetting";
    private static String actionTimer = "ActionReceiverTimer";
    private static String actionBattery = "ActionReceiverBarety";

    /**
     * Last known level, loaded from "levelBT" with a default of 110. The values 110 and -1 are
     * drawn as "??" with an empty bar.
     */
    protected static int batteryLevel;
    protected static String headAddress;
    private static String headName;
    /**
     * False while a query is running. Further taps on the level are ignored until a result resets
     * it, and that reset only happens while MainActivity is not visible. A query that cannot start
     * resets it at once.
     */
    public static boolean startAllowed = true;
    /**
     * Set when a result or a failure arrives while a widget query is running and MainActivity is
     * hidden. updateWidgets then clears it and calls System.exit(0) after pushing the views.
     */
    public static boolean exitPending;
    /**
     * Any nonzero value makes the next updateWidgets hide the level text and the timer label once
     * and reset the value to 0. The tap handler sets it, so the redraw right after a tap hides
     * them.
     */
    protected static int pendingLevel;
    /**
     * Last progress percentage from a 7577 message; -1 marks a failed query.
     */
    protected int progress;
    /**
     * Registered on the application context, so it keeps receiving after this provider's onReceive
     * call returns.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetbat);
            remoteViews.setTextViewText(R.id.textWidget, headName);
            // The default 0 matches neither message code, so a broadcast without "btMessage"
            // changes nothing.
            int message = intent.getIntExtra("btMessage", 0);
            // 7576: battery level received
            if (message == 7576) {
                // A missing "level" extra gives 0, which is drawn as "0%" rather than "??".
                batteryLevel = intent.getIntExtra("level", 0);
                try {
                    if ((batteryLevel != 110) & (batteryLevel != -1)) {
                        // A known level shows the text and hides the query progress bar.
                        remoteViews.setViewVisibility(R.id.txtNotifBat, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.textTimer, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.progressBattNotif, View.GONE);
                        remoteViews.setTextViewText(R.id.textProcent, String.valueOf(batteryLevel) + "%");
                        remoteViews.setProgressBar(R.id.progressBarToday, 100, batteryLevel, false);
                    } else {
                        remoteViews.setViewVisibility(R.id.txtNotifBat, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.textTimer, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.progressBattNotif, View.GONE);
                        remoteViews.setTextViewText(R.id.textProcent, "??");
                        remoteViews.setProgressBar(R.id.progressBarToday, 100, 0, false);
                    }
                } catch (Exception e) {
                    Log.d("BatteryWidget", "onReceive LEVEL_BATTERY = " + e.getMessage());
                    e.printStackTrace();
                }
                // Clears the "startwidget" flag that the battery tap set to true.
                InfoWidgetBat.this.saveWidgetStarted(context, false);
                if (!MainActivity.isVisible) {
                    // If a widget query was running, exitPending makes the updateWidgets call
                    // below end the process after it redraws.
                    if (!startAllowed) {
                        exitPending = true;
                    }
                    startAllowed = true;
                }
                updateWidgets(context);
            }
            // 7577: query progress, -1 means the query failed
            if (message == 7577) {
                InfoWidgetBat.this.progress = intent.getIntExtra("progress", 0);
                try {
                    if (InfoWidgetBat.this.progress == -1) {
                        remoteViews.setViewVisibility(R.id.txtNotifBat, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.textTimer, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.progressBattNotif, View.GONE);
                        remoteViews.setTextViewText(R.id.textProcent, "??");
                        remoteViews.setProgressBar(R.id.progressBarToday, 100, 0, false);
                        if (!MainActivity.isVisible) {
                            if (!startAllowed) {
                                exitPending = true;
                            }
                            startAllowed = true;
                        }
                        // Stores 110 so the updateWidgets call below, which reads preferences,
                        // draws "??".
                        InfoWidgetBat.this.saveBatteryLevel(context, 110);
                        InfoWidgetBat.this.saveWidgetStarted(context, false);
                        updateWidgets(context);
                    } else {
                        // While the query runs, the level text and timer label are hidden and the
                        // small progress bar shows the percentage, e.g. progress 40 fills 40 of
                        // 100.
                        remoteViews.setViewVisibility(R.id.txtNotifBat, View.GONE);
                        remoteViews.setViewVisibility(R.id.textTimer, View.GONE);
                        remoteViews.setViewVisibility(R.id.progressBattNotif, View.VISIBLE);
                        remoteViews.setTextViewText(R.id.textProcent, "??");
                        remoteViews.setProgressBar(R.id.progressBattNotif, 100, InfoWidgetBat.this.progress, false);
                        remoteViews.setProgressBar(R.id.progressBarToday, 100, 0, false);
                    }
                } catch (Exception e) {
                    Log.d("BatteryWidget", "onReceive PROCESS_BATTERY = " + e.getMessage());
                    e.printStackTrace();
                }
                // Pushes these views straight to every instance without calling updateWidgets. A
                // progress step therefore neither reloads preferences nor runs the exit check.
                AppWidgetManager.getInstance(context)
                        .updateAppWidget(new ComponentName(context, InfoWidgetBat.class), remoteViews);
            }
        }
    };

    private static boolean isTimerRunning(Context context) {
        return TimerWorker.isRunning(context);
    }

    private static void loadPreferences(Context context) {
        // With the defaults, a fresh install shows "..." as the name and "??" as the level.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        headName = preferences.getString("btHeadName", "...");
        headAddress = preferences.getString("btHeadAddress", "00:11:22:33:44:55");
        batteryLevel = preferences.getInt("levelBT", 110);
        preferences.getBoolean("connectHeadset", false);
        preferences.getBoolean("connectPhone", false);
    }

    /**
     * Maps the stored index to a label: 0 → "OFF", 1 → "3 min.", 2 → "10 min.", 3 → "20 min.", 4 →
     * "30 min.", 5 → "60 min." Any other value gives an empty label.
     */
    public static String getTimerLabel(Context context) {
        int interval = PreferenceManager.getDefaultSharedPreferences(context).getInt("batt_time_up", 0);
        return interval != 0 ? interval != 1 ? interval != 2 ? interval != 3 ? interval != 4 ? interval != 5 ? "" : "60 min." : "30 min." : "20 min." : "10 min." : "3 min." : "OFF";
    }

    /**
     * Rebuilds the views from preferences and static fields, not from a broadcast. It refreshes
     * the small widget first, then draws and pushes to each id, then attaches the click intents
     * and pushes again to all ids. An exception anywhere in the outer try skips the rest of the
     * drawing, but the gc call and the exit check still run.
     */
    public static void updateWidgets(Context context) {
        try {
            InfoWidgetBatsmall.updateWidgets(context);
            loadPreferences(context);
            ComponentName componentName = new ComponentName(context, InfoWidgetBat.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetbat);
            remoteViews.setTextViewText(R.id.textWidget, headName);
            // Shows the wall-clock time of this redraw, e.g. "14:05:09".
            remoteViews.setTextViewText(R.id.textNotifTime, new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()));
            String timerLabel = getTimerLabel(context);
            // The timer label's background shows whether TimerWorker is running.
            if (isTimerRunning(context)) {
                remoteViews.setInt(R.id.textTimer, "setBackgroundResource", R.drawable.custom_buttonyes);
            } else {
                remoteViews.setInt(R.id.textTimer, "setBackgroundResource", R.drawable.custom_buttonyesno);
            }
            remoteViews.setTextViewText(R.id.textTimer, timerLabel);
            // After a tap sets pendingLevel to 120, this call hides the level text and timer and
            // resets pendingLevel to 0. The next call, such as the one made on a result, then
            // shows the level again.
            if (pendingLevel != 0) {
                pendingLevel = 0;
                remoteViews.setViewVisibility(R.id.txtNotifBat, View.GONE);
                remoteViews.setViewVisibility(R.id.textTimer, View.GONE);
            } else {
                // The level is shown only when it is neither 110 nor -1; otherwise "??" is shown
                // with an empty bar.
                if ((batteryLevel != 110) & (batteryLevel != -1)) {
                    remoteViews.setViewVisibility(R.id.txtNotifBat, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textTimer, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.progressBattNotif, View.GONE);
                    remoteViews.setTextViewText(R.id.textProcent, String.valueOf(batteryLevel) + "%");
                    remoteViews.setProgressBar(R.id.progressBarToday, 100, batteryLevel, false);
                } else {
                    remoteViews.setViewVisibility(R.id.txtNotifBat, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textTimer, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.progressBattNotif, View.GONE);
                    remoteViews.setTextViewText(R.id.textProcent, "??");
                    remoteViews.setProgressBar(R.id.progressBarToday, 100, 0, false);
                }
            }
            try {
                // Each id is pushed on its own, so a failure on one widget does not stop the
                // others.
                for (int appWidgetId : appWidgetIds) {
                    try {
                        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ignored) {
            }
            // All three PendingIntents use request code 0 and flags 0. They stay distinct only
            // because their actions differ, since PendingIntent matching compares actions.
            Intent batteryIntent = new Intent(context, InfoWidgetBat.class);
            batteryIntent.setAction(actionBattery);
            remoteViews.setOnClickPendingIntent(R.id.txtNotifBat, PendingIntent.getBroadcast(context, 0, batteryIntent, 0));
            Intent settingIntent = new Intent(context, InfoWidgetBat.class);
            settingIntent.setAction(actionSetting);
            PendingIntent settingPendingIntent = PendingIntent.getBroadcast(context, 0, settingIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.progressBarToday, settingPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widstart, settingPendingIntent);
            Intent timerIntent = new Intent(context, InfoWidgetBat.class);
            timerIntent.setAction(actionTimer);
            PendingIntent timerPendingIntent = PendingIntent.getBroadcast(context, 0, timerIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.timerclick, timerPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.textTimer, timerPendingIntent);
            // This second push carries the click handlers; the per-id push above went out before
            // they were set.
            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        // The exit happens only after the views are pushed, so the widget keeps its final state
        // when the process ends.
        if (exitPending) {
            exitPending = false;
            System.exit(0);
        }
    }

    /**
     * Unregisters before registering, so repeated calls do not stack registrations. Unregistering
     * a receiver that was never registered throws IllegalArgumentException, which is caught here.
     */
    public void registerBatteryReceiver(Context context) {
        try {
            if (this.batteryReceiver != null) {
                context.getApplicationContext().unregisterReceiver(this.batteryReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        IntentFilter intentFilter = new IntentFilter("mag.com.battery.Level");
        context.getApplicationContext().registerReceiver(this.batteryReceiver, intentFilter);
    }

    protected void saveBatteryLevel(Context context, int level) {
        // commit() writes synchronously, so a later loadPreferences in the same flow reads the new
        // value.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt("levelBT", level);
        edit.commit();
    }

    protected void saveWidgetStarted(Context context, boolean started) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("startwidget", started);
        edit.commit();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Drops the receiver when widgets are removed so no further level broadcasts reach it.
        try {
            if (this.batteryReceiver != null) {
                context.getApplicationContext().unregisterReceiver(this.batteryReceiver);
                this.batteryReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        try {
            if (this.batteryReceiver != null) {
                context.getApplicationContext().unregisterReceiver(this.batteryReceiver);
                this.batteryReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            if (this.batteryReceiver != null) {
                context.getApplicationContext().unregisterReceiver(this.batteryReceiver);
                this.batteryReceiver = null;
            }
            context.getApplicationContext().registerReceiver(this.batteryReceiver, new IntentFilter("mag.com.battery.Level"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every broadcast to this provider first starts Bluetooth discovery, including the system's
     * own widget updates. When the adapter is missing or the call throws, only a toast is shown.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        } catch (Exception ignored) {
            Toast.makeText(context, "turn on the bluetooth", Toast.LENGTH_SHORT).show();
        }
        // The timer tap opens MainActivity with keystart 3, and the settings tap below opens it
        // with keystart 0.
        if (actionTimer.equals(intent.getAction())) {
            Intent activityIntent = new Intent();
            activityIntent.setClass(context, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver context.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.putExtra("keystart", 3);
            context.startActivity(activityIntent);
            updateWidgets(context);
        }
        if (actionSetting.equals(intent.getAction())) {
            Intent activityIntent = new Intent();
            activityIntent.setClass(context, MainActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.putExtra("keystart", 0);
            context.startActivity(activityIntent);
            updateWidgets(context);
        }
        if (actionBattery.equals(intent.getAction())) {
            // Taps are ignored while a query is running, until a result, a failure or a start
            // error resets startAllowed.
            if (!startAllowed) {
                return;
            }
            try {
                if (this.batteryReceiver != null) {
                    context.getApplicationContext().unregisterReceiver(this.batteryReceiver);
                    this.batteryReceiver = null;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            context.getApplicationContext().registerReceiver(this.batteryReceiver, new IntentFilter("mag.com.battery.Level"));
            // Blocks further taps, records the start in preferences, clears two MainActivity flags
            // and reloads the headset address before the device lookup. pendingLevel makes the
            // redraw at the end hide the level.
            startAllowed = false;
            saveWidgetStarted(context, true);
            MainActivity.widgetSetupPending = false;
            MainActivity.ringHeadset = false;
            loadPreferences(context);
            pendingLevel = 120;
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, and the
                // catch below then frees the tap again.
                final BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headAddress);
                final Timer timer = new Timer();
                // The device is handed to the service after 1000 ms. The plain startService call
                // below runs at once, without extras.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        // From API 26 the request goes through ContextCompat.startForegroundService with an explicit component,
                        // while older versions call startService directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ComponentName componentName = new ComponentName(context.getPackageName(), BatteryBTService.class.getName());
                            intent.putExtra("device.extra", remoteDevice);
                            intent.putExtra("device.new", true);
                            ContextCompat.startForegroundService(context, intent.setComponent(componentName));
                        } else {
                            context.startService(new Intent(context, BatteryBTService.class).putExtra("device.extra", remoteDevice).putExtra("device.new", true));
                        }
                        // ends the timer's thread once its one task has run
                        timer.cancel();
                    }
                }, 1000);
                context.startService(new Intent(context, BatteryBTService.class));
            } catch (Exception e) {
                Log.d("BatteryWidget", "onReceive ACTION_WIDGET_BATTERY = " + e.getMessage());
                // no service started, so no result will allow the next tap
                startAllowed = true;
            }
            // Because pendingLevel is set, this redraw hides the level text and timer while the
            // query starts.
            updateWidgets(context);
        }
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Refreshes the static fields before the redraw; updateWidgets loads them again itself.
        loadPreferences(context);
        updateWidgets(context);
    }
}

/*
 * Draws the small home-screen battery widget from the default shared preferences, showing the
 * stored headset name and level. onUpdate and outside callers go through the same static
 * updateWidgets, which rebuilds the whole view each time and pushes it to every instance of this
 * provider through its ComponentName.
 */
package mag.com.huawei.headset;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Small battery widget: the saved headset's name and level, shown as InfoWidgetBat shows them.
 */
public class InfoWidgetBatsmall extends AppWidgetProvider {

    public static void updateWidgets(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A key that was never written also reads as 110, so before any reading the widget falls
        // into the unknown branch and shows "??".
        int level = preferences.getInt("levelBT", 110);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetbatsmall);
        remoteViews.setTextViewText(R.id.textWidget, preferences.getString("btHeadName", "..."));
        // 110 and -1 both mean the level is unknown.
        remoteViews.setTextViewText(R.id.textProcent, level != 110 && level != -1 ? level + "%" : "??");
        AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, InfoWidgetBatsmall.class), remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidgets(context);
    }
}

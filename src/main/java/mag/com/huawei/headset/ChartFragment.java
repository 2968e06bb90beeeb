/*
 * Shows the battery history chart and lets the user redraw it, clear it, or turn on the timed
 * cycle. The refresh and clear images both go through onClick. Clearing asks for confirmation,
 * then zeroes the stored history that BatteryBTService.recordLevelSample fills and redraws view2.
 * The cycle switch follows the switch_ch preference. Turning it on opens a confirm dialog whose OK
 * stores switch_ch and batt_time_up 2, clears the history and starts AlarmScheduler. Cancel or
 * Back unchecks the switch, which runs the listener again with false and stores switch_ch false.
 */
package mag.com.huawei.headset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import mag.com.huawei.headset.alarm.AlarmScheduler;
import mag.com.huawei.headset.ui.DrawGrafViewx;

public class ChartFragment extends Fragment implements View.OnClickListener {

    View rootView;

    /**
     * Writes an empty history over the ten slots 0..9 that recordLevelSample uses, and sets
     * nParamCount to 0 so the next sample is stored as the first one. tempDate is not touched
     * here; the first new sample overwrites it anyway.
     */
    private void resetGraphData(Context context) {
        SharedPreferences.Editor editor;

        editor =  PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt( "nParamCount",  0 );
        for (int i = 0; i < 10; i++) {
            editor.putInt("paramL" + String.valueOf(i), 0);
            editor.putInt("paramT" + String.valueOf(i), 0);
            editor.putString("paramStime" + String.valueOf(i), "");
            editor.putString("paramSDate" + String.valueOf(i), "");
        }
        editor.commit();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate( R.layout.frg_grafic, container, false);

        rootView.findViewById(R.id.imageUpdate).setOnClickListener( this );

        rootView.findViewById(R.id.imageClear).setOnClickListener( this );

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean ch = preferences.getBoolean( "switch_ch", false );

        Switch swCycle = rootView.findViewById( R.id.switch_cycle );
        // The stored state is applied before the listener is attached, so restoring a checked
        // switch does not open the dialog.
        swCycle.setChecked( ch );

        swCycle.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView,boolean isChecked){
                // Checking the switch stores nothing yet; switch_ch becomes true only when OK is
                // pressed.
                if (isChecked) {

                    int color = MainActivity.getThemeAttr(R.attr.mtextColor);

                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View cycleLayout = inflater.inflate(R.layout.cyclenext, null);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle );

                    dialog.setTitle(R.string.cycle).setView(cycleLayout)
                            .setPositiveButton(R.string.dlg_yes, null)
                            .setNegativeButton(R.string.dlgno, null);
                    // Back or an outside tap cancels the dialog: it unchecks the switch as Cancel does.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            swCycle.setChecked( false );
                        }
                    });

                    // show() must come first because getButton returns null until the dialog is
                    // shown. Setting the buttons' own click listeners after show stops the dialog
                    // from closing by itself, so each handler calls dismiss explicitly.
                    final AlertDialog dialogp = dialog.show();

                    Button btnOK = dialogp.getButton(DialogInterface.BUTTON_POSITIVE);
                    btnOK.setTextColor(color);
                    Button btnCancel = dialogp.getButton(DialogInterface.BUTTON_NEGATIVE);
                    btnCancel.setTextColor(color);

                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            SharedPreferences.Editor editor;
                            editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.putBoolean("switch_ch", true);
                            // Interval code 2 is read by AlarmScheduler.scheduleNext and by
                            // TimerWorker.doWork, where it gives a 300-second gap between runs.
                            editor.putInt("batt_time_up", 2);
                            editor.commit();

                            // Starting a cycle wipes the previous history, and the chart view's
                            // static count is zeroed together with nParamCount.
                            DrawGrafViewx.nParam = 0;
                            resetGraphData(getActivity());
                            rootView.findViewById(R.id.view2).invalidate();

                            dialogp.dismiss();

                            // Queues the first TimerWorker run. Each run then queues the next
                            // while batt_time_up stays above 0 and a headset or A2DP link is
                            // stored as connected.
                            AlarmScheduler scheduler = new AlarmScheduler(getActivity());
                            scheduler.scheduleNext();

                            InfoWidgetBat.updateWidgets( getActivity() );

                            // textBatt lives in the host activity's layout, not in rootView.
                            TextView tvBatt = getActivity().findViewById(R.id.textBatt);

                            tvBatt.setText("10 min." + getString(R.string.checkbt));
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unchecking fires onCheckedChanged with false, which writes switch_ch
                            // false.
                            swCycle.setChecked( false );
                            dialogp.dismiss();
                        }
                    });
                } else {
                    // Turning the cycle off writes only switch_ch; batt_time_up and any queued
                    // work are left as they are.
                    SharedPreferences.Editor editor;
                    editor =  PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putBoolean( "switch_ch", false );
                    editor.commit();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

        if (v.getId()==R.id.imageUpdate){
            rootView.findViewById(R.id.view2).invalidate();
        }

        if (v.getId()==R.id.imageClear){

            // Follows the same pattern as the cycle dialog: the buttons are fetched after show,
            // and each handler dismisses the dialog itself.
            AlertDialog.Builder dialog = new AlertDialog.Builder( getActivity(), R.style.MyProgressDialog);
            final AlertDialog dlg;

            dialog.setTitle(R.string.titledlg)
                    .setPositiveButton(R.string.dlg_yes,null)
                    .setNegativeButton(R.string.dlgno,null);

            dlg = dialog.show();

            int color = MainActivity.getThemeAttr( R.attr.mtextColor );

            final Button btnOK = dlg.getButton( DialogInterface.BUTTON_POSITIVE );
            btnOK.setTextColor( color );
            final Button btnCancel = dlg.getButton( DialogInterface.BUTTON_NEGATIVE );
            btnCancel.setTextColor( color );

            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DrawGrafViewx.nParam = 0;
                    resetGraphData(getActivity());
                    rootView.findViewById(R.id.view2).invalidate();

                    dlg.dismiss();
                 }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });

        }

    }

}

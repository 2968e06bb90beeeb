/*
 * Shows the battery level of one saved Bluetooth headset and lets the user pick that headset from
 * the bonded devices. onCreate reads the shared preferences (btHeadAddress, levelBT, myRing) and
 * fills the static devices array, sorting each bonded device by its class and service UUIDs.
 * onCreateView then builds the views and a spinner over that array. Pressing the button clears
 * levelBT and starts BatteryBTService for the saved address after a one-second delay. The receiver
 * registered in onResume turns "mag.com.battery.Level" broadcasts into progress steps and a final
 * level, which is saved back to preferences before the widgets are refreshed.
 */
package mag.com.huawei.headset;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import mag.com.huawei.headset.batt.service.BatteryBTService;
import mag.com.huawei.headset.profile.ProfileNames;
import mag.com.huawei.headset.profile.ServiceUuids;
import mag.com.huawei.headset.ui.DeviceAdapter;
import mag.com.huawei.headset.ui.DeviceInfo;

public class HeadsetBatteryFragment extends Fragment implements View.OnClickListener
{
    /**
     * Address read from btHeadAddress, empty when none is stored; compared against the spinner
     * entries and passed to getRemoteDevice on click.
     */
    private String savedAddress;
    /**
     * -1 when no level is stored, 110 after the chosen device changed or when the service reported
     * no reading; other values are shown as a percentage.
     */
    private int batteryLevel;
    private int progress;
    private Button connectButton;
    public ProgressBar progressBar;
    private TextView levelText;
    private TextView percentText;
    private BroadcastReceiver batteryReceiver;
    /**
     * Set true at progress step 60 and false at step 20 or on click; picks which status text a
     * failed run (progress -1) shows.
     */
    boolean ringOn = false;
    private Context context;
    private TextView statusText;
    /**
     * Mirrors the myRing preference, 1 for on and 0 for off, and decides MainActivity.ringHeadset
     * on each click.
     */
    int ringSetting = 1;
    /**
     * Shared by all instances; filled by refreshDevices in onCreate and indexed by spinner
     * position minus one.
     */
    public static DeviceInfo[] devices;
    public static boolean connecting;
    public View rootView;

    /**
     * Twelve icons indexed by tens of percent, so index 10 is the full icon and index 11 is the
     * one used for unknown levels (110 or negative).
     */
    public static final int [] BATTERY_ICONS = {
            R.drawable.b0,
            R.drawable.b10,
            R.drawable.b20,
            R.drawable.b30,
            R.drawable.b40,
            R.drawable.b50,
            R.drawable.b60,
            R.drawable.b70,
            R.drawable.b80,
            R.drawable.b90,
            R.drawable.b100,
            R.drawable.b110,
    };
    /**
     * Maps the Bluetooth major class to a label in info.label and an icon. Audio-video devices
     * build info.label as a newline-joined list of profile names instead of a fixed label.
     */
    private DeviceInfo buildDeviceInfo(BluetoothDevice device)
    {

            // Starts with the generic icon; most branches below replace the icon, and the
            // peripheral branch replaces the whole object.
            DeviceInfo info = new DeviceInfo();

            // Any throw from here propagates to loadBondedDevices, whose per-device catch skips
            // that device.
            int deviceClass = device.getBluetoothClass().getMajorDeviceClass();

            info.iconRes = R.mipmap.ic_bt_device;

            switch (deviceClass) {
                case BluetoothClass.Device.Major.PHONE:
                    info.label = "PHONE";
                    info.iconRes = R.mipmap.ic_bt_phone;
                    break;

                case BluetoothClass.Device.Major.COMPUTER:
                    info.label = "COMPUTER";
                    info.iconRes = R.mipmap.ic_bt_comp;
                    break;

                case BluetoothClass.Device.Major.HEALTH:
                    info.label = "HEALTH";
                    info.iconRes = R.mipmap.ic_bt_medic;
                    break;

                case BluetoothClass.Device.Major.AUDIO_VIDEO: {
                    ParcelUuid[] uuids = device.getUuids();
                    if (uuids != null) {
                        // Lower numbers win. Trace: profile 10 sets the speaker icon and priority
                        // 14, a later 13 (less than 14) switches to the headset icon with 9, and a
                        // later 1 switches to ic_bt_a2dp with 1. Once 1 is seen neither 10 nor 13
                        // can replace it, and after 13 a later 10 cannot either, so the icon is
                        // a2dp over head over speak whatever the UUID order.
                        int currentPriority = 100;

                        for (ParcelUuid uuid : uuids) {
                            // The try is per UUID, so a UUID that fails to map is skipped and the
                            // remaining ones are still read.
                            try {
                                if (uuid.getUuid() != null) {
                                    int profile = ServiceUuids.getProfileId(ParcelUuid.fromString(uuid.getUuid().toString()));
                                    if ((profile == 1) & (profile < currentPriority)){
                                         info.iconRes = R.mipmap.ic_bt_a2dp;
                                        Log.d( "BTAddres","Name "+device.getName() + "  Addres="+ device.getAddress());
                                        currentPriority =profile;
                                    }
                                    if ((profile == 10) & (profile < currentPriority)){
                                        info.iconRes = R.mipmap.ic_bt_speak;
                                        currentPriority =14;
                                    }
                                    if ((profile == 13) & (profile < currentPriority)){
                                        info.iconRes = R.mipmap.ic_bt_head;
                                        currentPriority =9;

                                    }

                                    // append to info
                                    String profileName = ProfileNames.profileName(profile);
                                    // Only profiles that have a name are listed. The first name
                                    // has no leading newline because info.label starts out null in
                                    // this branch.
                                    if (profileName != null) {
                                        if (info.label != null) {
                                            profileName = info.label + "\n" + profileName;
                                        }
                                        info.label = profileName;
                                    }
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                }
                break;

                case BluetoothClass.Device.Major.IMAGING:
                    info.label = "IMAGING";
                    break;

                case BluetoothClass.Device.Major.NETWORKING:
                    info.label = "NETWORKING";
                    break;

                case BluetoothClass.Device.Major.PERIPHERAL:
                    // Keeps only the minor class bits the switch tests, so the cases compare
                    // against the peripheral constants alone.
                    int devClass = device.getBluetoothClass().getDeviceClass() & 0x05C0;

                    switch (devClass) {
                        case BluetoothClass.Device.PERIPHERAL_KEYBOARD:
                        case BluetoothClass.Device.PERIPHERAL_KEYBOARD_POINTING:
                            info = buildDeviceInfoFromUuids(device);
                            // An iconRes of 0 means no UUID matched an icon profile, so the
                            // class-based label and icon are used; when one did match, the joined
                            // profile names stay as the label.
                            if (info.iconRes == 0) {
                                info.label = "KEYBOARD" + (devClass == BluetoothClass.Device.PERIPHERAL_KEYBOARD_POINTING ? " + MOUSE" : "");
                                info.iconRes = R.mipmap.ic_bt_keyboard;
                            }
                            break;

                        case BluetoothClass.Device.PERIPHERAL_POINTING:
                            info = buildDeviceInfoFromUuids(device);
                            if (info.iconRes == 0) {
                                info.label = "MOUSE";
                                info.iconRes = R.mipmap.ic_bt_mous;
                            }
                            break;

                        // Other peripherals keep the UUID-based result; only when no icon profile
                        // matched is the label set to PERIPHERAL.
                        default:
                            info = buildDeviceInfoFromUuids(device);
                            if (info.iconRes == 0) {
                                info = buildDeviceInfoFromUuids(device);
                                info.label = "PERIPHERAL";
                            }
                            break;
                    }
                    break;

                case BluetoothClass.Device.Major.TOY:
                    info.label = "TOY";
                    break;

                case BluetoothClass.Device.Major.WEARABLE:
                    info.label = "WEARABLE";
                    info.iconRes = R.mipmap.ic_bt_watch;
                    break;

                case BluetoothClass.Device.Major.UNCATEGORIZED:
                    info.label = "UNCATEGORIZED";
                    break;

                case BluetoothClass.Device.Major.MISC:
                    info.label = "MISC";
                    break;

                default:
                    info.label = "unknown!";
            }
            return info;

    }
        /**
         * Answers true for profile 1 when any UUID maps to profile 1, and for profile 0 when any
         * maps to 10 or 13; any other profile argument gives false, and phones always give false.
         */
        private boolean hasProfile(int profile, BluetoothDevice device) {
        boolean result = false;
        int deviceClass = device.getBluetoothClass().getMajorDeviceClass();
        if (deviceClass != BluetoothClass.Device.Major.PHONE) {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    try {
                        if (uuid.getUuid() != null) {
                            int uuidProfile = ServiceUuids.getProfileId(ParcelUuid.fromString(uuid.getUuid().toString()));
                            if ((uuidProfile <= 14) && (uuidProfile != 2)) {
                                if ((uuidProfile == 1) & (profile == 1)) {
                                    result = true;
                                }
                                if ((uuidProfile == 10) & (profile == 0)) {
                                    result = true;
                                }
                                if ((uuidProfile == 13) & (profile == 0)) {
                                    result = true;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A failing UUID clears the result, but a later matching UUID can set it
                        // true again, so the outcome depends on UUID order.
                        result = false;
                    }
                }
            }
        }
        return result;
    }
    /**
     * Uses the same icon priority as the audio-video branch of buildDeviceInfo, but lists names
     * only for profile ids up to 14 other than 2. The try wraps the whole loop, so one failing
     * UUID makes the result null; with no UUIDs an unfilled DeviceInfo comes back.
     */
    private DeviceInfo buildDeviceInfoFromUuids(BluetoothDevice device) {

            DeviceInfo info = new DeviceInfo();

            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                int currentPriority = 100;
                try {
                    for (ParcelUuid uuid : uuids) {
                        if (uuid.getUuid() != null) {
                            int profile = ServiceUuids.getProfileId(ParcelUuid.fromString(uuid.getUuid().toString()));

                            if ((profile <= 14) && (profile != 2)) {

                                if ((profile == 1) & (profile < currentPriority)) {
                                    info.iconRes = R.mipmap.ic_bt_a2dp;
                                    currentPriority = profile;
                                }
                                if ((profile == 10) & (profile < currentPriority)) {
                                    info.iconRes = R.mipmap.ic_bt_speak;
                                    currentPriority = 14;
                                }
                                if ((profile == 13) & (profile < currentPriority)) {
                                    info.iconRes = R.mipmap.ic_bt_head;
                                    currentPriority = 9;
                                }

                                // append to info
                                String profileName = ProfileNames.profileName(profile);
                                if (profileName != null) {
                                    if (info.label != null) {
                                        profileName = info.label + "\n" + profileName;
                                    }
                                    info.label = profileName;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    info = null;
                }
            }
            return info;

    }
    /**
     * The context argument is not read; preferences come through this.context, so onCreate must
     * have set it first. Defaults: savedAddress "", batteryLevel -1, ringSetting 1.
     */
    private void loadPreferences(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        prefs.getString("btHeadName", "...");
        savedAddress = prefs.getString("btHeadAddress", "");
        batteryLevel = prefs.getInt("levelBT", -1);
        ringSetting = prefs.getInt("myRing", 1);

    }

    /**
     * Examples: 0 gives b0, 47 gives index 4 (b40), 100 gives b100, 110 gives b110, and -1 divides
     * to index 0 before the final check swaps in b110.
     */
    public static int batteryIconFor(int lev) {
        int resourceID = lev == 0 ? BATTERY_ICONS[0] : lev > 100 ? BATTERY_ICONS[11] : BATTERY_ICONS[lev / 10];
        return (lev < 0) ? R.drawable.b110 : resourceID;
    }
    @Override
    public void onPause()
    {
        // The receiver is unregistered before super.onPause(). A widget refresh that fails is ignored so
        // that super.onPause() still runs.
        if (batteryReceiver != null)
        {
            getActivity().unregisterReceiver(batteryReceiver);
        }
        try{
            InfoWidgetBat.updateWidgets(getActivity());
        }
        catch (Exception e)
        {}
        super.onPause();
    }
    /**
     * Reloads preferences each time the fragment starts, so values written elsewhere while it was
     * stopped are picked up.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        loadPreferences(context);
        System.gc();
    }
    @Override
    public void onResume()
    {
        super.onResume();

        // The receiver from an earlier onResume was already unregistered in onPause, so
        // unregistering it again throws; the catch absorbs that and a new receiver is built below.
        try{
            if (batteryReceiver != null)
            {
                getActivity().unregisterReceiver(this.batteryReceiver);
            }
        }
        catch (Exception e)
        {batteryReceiver = null;}
        // Runs on the main thread, so it can touch the views; each branch wraps its view updates
        // so an error is printed and skipped.
        batteryReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {

                // btMessage selects the kind of update: 7576 carries a final level in "level" and
                // 7577 a step in "progress".
                int status = intent.getIntExtra("btMessage", 0);
                if (status == 7576)
                {
                    batteryLevel = intent.getIntExtra("level", 0);
                    try {
                                connectButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                // 110 is the level that stands for no reading, so the text falls
                                // back to ??? with status ns1.
                                if (batteryLevel != 110) {
                                    levelText.setText(String.valueOf(batteryLevel) + "%");

                                } else {
                                    levelText.setText("???");
                                    statusText.setText(R.string.ns1);

                                }
                                percentText.setText("");
                                if (rootView != null) {
                                    ImageView image = rootView.findViewById(R.id.imageBattbt);
                                    image.setImageResource(batteryIconFor(batteryLevel));
                                }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Saves through saveBatteryLevel, which also refreshes the widgets.
                    HeadsetBatteryFragment.this.saveBatteryLevel(getActivity(), HeadsetBatteryFragment.this.batteryLevel);
                }
                if (status == 7577)
                {
                    progress = intent.getIntExtra("progress", 0);
                    try {
                        // -1 ends a run without a level: the button returns, the icon shows
                        // unknown, and the status text depends on whether step 60 was reached
                        // since the last step 20.
                        if (progress == -1) {
                            connectButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            levelText.setText("???");
                            percentText.setText("");
                            if (ringOn) {
                                statusText.setText(R.string.ns2);
                            }
                            else {
                                statusText.setText(R.string.ns3);
                            }
                            if (rootView != null) {
                                ImageView image = rootView.findViewById(R.id.imageBattbt);
                                image.setImageResource(batteryIconFor(110));
                            }


                        } else {
                            percentText.setText("");
                            ImageView image = rootView.findViewById(R.id.imageLHeadset);
                            connectButton.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(progress);
                            statusText = rootView.findViewById(R.id.textViewBattery);

                            // Only these steps change the texts and image; any other value just
                            // moves the progress bar.
                            switch (progress) {
                                case 25:
                                    statusText.setText(R.string.bat2);
                                    percentText.setText("25%");
                                    break;
                                case 20:
                                    statusText.setText(R.string.bat1);
                                    image.setImageResource(R.drawable.connecttest);
                                    percentText.setText("20%");
                                    ringOn = false;
                                    break;
                                case 50:
                                    statusText.setText(R.string.bat3);
                                    percentText.setText("50%");
                                    break;
                                case 90:
                                    statusText.setText(R.string.bat5);
                                    percentText.setText("90%");
                                    break;
                                case 60:
                                    statusText.setText(R.string.ns4);
                                    image.setImageResource(R.drawable.onringtest);
                                    ringOn = true;
                                    percentText.setText("60%");
                                    break;
                                case 70:
                                    statusText.setText(R.string.ns5);
                                    image.setImageResource(R.drawable.offringtest);
                                    percentText.setText("70%");
                                    break;
                                case 0: {
                                    statusText.setText(R.string.ns3);
                                    image.setImageResource(R.drawable.offringtest);
                                    progressBar.setVisibility(View.VISIBLE);
                                    percentText.setText("0%");
                                }
                                break;
                            }
                        }
                    }catch (Exception e){e.printStackTrace();}
                }
            }
        };
        // Registered for this one action only; unregistered again in onPause.
        IntentFilter intf= new IntentFilter("mag.com.battery.Level");
        getActivity().registerReceiver(this.batteryReceiver, intf);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept in a field so the receiver and the spinner listener can reach its views later.
        rootView = inflater.inflate(R.layout.frg_test, container, false);
        // Needs the context field set in onCreate(), because loadPreferences reads through it.
        loadPreferences(context);
        connectButton = rootView.findViewById(R.id.bt_on_Batt);
        connectButton.setOnClickListener(this);
        levelText = rootView.findViewById(R.id.textBattLevel);
        statusText = rootView.findViewById(R.id.textViewBattery);
        percentText = rootView.findViewById(R.id.progressBarText);
        percentText.setText("");
        progressBar = rootView.findViewById(R.id.progressBattFrg);
        ImageView image = rootView.findViewById(R.id.imageBattbt);
        // Shows the stored level's icon at once, so -1 (nothing stored) shows the unknown icon.
        image.setImageResource(batteryIconFor(batteryLevel));
        try {
            // Both branches show the button and hide the progress bar; only the level text
            // differs, with time30 shown for -1 and 110.
            if (batteryLevel != -1 && batteryLevel != 110) {
                connectButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                levelText.setText(String.valueOf(batteryLevel) + "%");
            } else {
                connectButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                levelText.setText(getString(R.string.time30));
            }
        }
        catch (Exception e){e.printStackTrace();}
        // With no bonded devices or a failed load, devices is null and no spinner adapter is set.
        if (devices != null)
        {

            final ArrayList<DeviceInfo> listDevice = new ArrayList<>();
            // Position 0 is a placeholder entry named from ns9, so devices[i] sits at spinner
            // position i+1.
            DeviceInfo blank = new DeviceInfo();
            blank.name = getString(R.string.ns9);
            blank.iconRes = R.mipmap.ic_bluetooth;
            listDevice.add(blank);
            int size = devices.length;
            for (int i=0;i<size;i++)
            {

                listDevice.add(HeadsetBatteryFragment.devices[i]);
            }

            try {

                System.gc();
                ArrayAdapter<DeviceInfo> deviceAdapter = new DeviceAdapter(getActivity(), R.layout.adapter_spiner, R.id.bt_name_dev, listDevice);
                deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spinner = rootView.findViewById(R.id.spinner);
                spinner.setAdapter(deviceAdapter);
                spinner.setSelection(0);
                // Selects the entry whose address equals the saved one; if none matches, the
                // placeholder stays selected.
                for(int i=0;i< size;i++)
                {
                    if (savedAddress.equals(HeadsetBatteryFragment.devices[i].address))
                    {
                        spinner.setSelection(i+1);
                        break;}

                }
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                              // Position 0 is the placeholder and saves nothing.
                              if (position != 0) {
                            saveDevice(HeadsetBatteryFragment.this.getActivity(), HeadsetBatteryFragment.devices[position - 1].name, HeadsetBatteryFragment.devices[position - 1].address);
                           // Compares with savedAddress as last loaded from preferences; this
                           // listener does not update the field. Picking a different device stores
                           // level 110 so the old headset's reading is not shown for the new one.
                           if (HeadsetBatteryFragment.this.savedAddress.equals(HeadsetBatteryFragment.devices[position - 1].address) == false){
                               saveBatteryLevel(HeadsetBatteryFragment.this.getActivity(), 110);
                               batteryLevel = 110;
                               levelText.setText(getString(R.string.time30));
                               ImageView image = rootView.findViewById(R.id.imageBattbt);
                               image.setImageResource(batteryIconFor(batteryLevel));
                               InfoWidgetBat.updateWidgets(HeadsetBatteryFragment.this.getActivity());
                            }
                            System.gc();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
            catch (Exception e){}
        }
        // Starts from ringSetting as loaded earlier in this method.
        Switch switchR  = rootView.findViewById(R.id.switchRing);
        if (ringSetting == 0)
        {switchR.setChecked(false);}
        else
        {switchR.setChecked(true);}
        // Only writes myRing; ringSetting takes the new value at the next loadPreferences, as in
        // onClick.
        switchR.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                ed.putInt("myRing", isChecked ? 1 : 0);
                ed.commit();
            }
        });
        return rootView;
    }
    /**
     * commit writes synchronously, so levelBT is stored before the widgets are refreshed.
     */
    protected void saveBatteryLevel(Context context, int batteryLevel)
    {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putInt("levelBT", batteryLevel);
        ed.commit();
        InfoWidgetBat.updateWidgets(context);
    }
    /**
     * Both keys go in one commit, so name and address are stored together.
     */
    protected void saveDevice(Context context, String name, String address)
    {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString("btHeadName", name);
        ed.putString("btHeadAddress", address);
        ed.commit();
    }
    public void prepareConnection(final Context context)
    {
    }
    public DeviceInfo[] loadBondedDevices(String screenName)
    {
        DeviceInfo[] retVal = null;

        // getDefaultAdapter returns null on hardware without Bluetooth; the resulting throw is
        // outside the try and reaches refreshDevices, which returns 1.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set bondedDevices = adapter.getBondedDevices();
        if (bondedDevices.size() > 0)
        {
            int size = bondedDevices.size();
            try {
                retVal = new DeviceInfo[size];
                int i = 0;
                for (Iterator it = bondedDevices.iterator(); it.hasNext(); )
                {
                    BluetoothDevice bd = (BluetoothDevice)it.next();
                    try{
                        retVal[i] = buildDeviceInfo(bd);
                        // state holds the device's index in the returned array.
                        retVal[i].state = i;
                        retVal[i].name = bd.getName();
                        retVal[i].info = String.valueOf(bd.getBondState());
                        retVal[i].address = bd.getAddress();
                        // The same device looked up again by address; only the profile checks
                        // below use it.
                        BluetoothDevice bd2 = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(retVal[i].address);
                        boolean dflt = false;
                        // profileMix: 1 = profile 10/13 only, 2 = both kinds, 3
                        // = profile 1 only. It is left untouched when neither is present.
                        if (hasProfile(0, bd2))
                        {
                            retVal[i].profileMix = 1;
                            dflt = true;
                        }
                        if (hasProfile(1, bd2))
                        {
                            retVal[i].profileMix = 2;
                        }
                        // Example: a device with profiles 1 and 13 gets 1 then 2, and this check
                        // is skipped since dflt is true; a device with only profile 1 gets 2 and
                        // then 3.
                        if ((hasProfile(1, bd2)) & (!dflt))
                        {
                            retVal[i].profileMix = 3;
                        }
                        // i only advances after a device is fully filled in. A device that throws
                        // has its slot reused by the next one, and the unfilled tail is cut below.
                        i++;
                    }
                    catch (Exception e){}

                }
                // Trims to the devices that were filled in; if none succeeded the array is empty
                // rather than null.
                retVal = Arrays.copyOf(retVal, i);
            } catch (Exception e)
            {
                retVal = null;
            }
        }
        return retVal;
    }
    /**
     * Returns 1 when loading throws, leaving devices null because it was cleared first; otherwise
     * 0, even when the result is null.
     */
    public int refreshDevices(String screenName)
    {
        try{
            devices = null;
            devices = loadBondedDevices(screenName);
        }
        catch (Exception e)
        {
            return 1;
        }
        return 0;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before loadPreferences, which reads this.context.
        context = getContext();
        loadPreferences(context);
        connecting = false;

        try {
            // Fills the static devices array before onCreateView builds the spinner from it.
            refreshDevices("");
        }catch (Exception e){}
    }
    /**
     * Only the battery button is handled.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        final Context appContext = getActivity();

        if (id == R.id.bt_on_Batt) {
            // Rereads preferences so the address chosen in the spinner and the current ring switch
            // are used.
            loadPreferences(getActivity());
            ringOn = false;
            connecting = false;
            if (ringSetting == 1) {
                MainActivity.ringHeadset = true;
            }
            else{
                MainActivity.ringHeadset = false;
            }
            // An empty address is replaced by a string not in the colon-separated form
            // getRemoteDevice requires, so that call throws and the method returns.
            if (savedAddress.equals("")) { savedAddress = "340000";}
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            // Clears the stored level so no old value stands while the run is in progress; apply
            // writes in the background.
            ed.putInt("levelBT", -1);
            ed.apply();
            try {
                // getRemoteDevice throws on a malformed address. In that case no service is
                // started and the views stay as they are.
                final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(savedAddress);
                prepareConnection(getActivity());
                // The service starts after one second; appContext was captured beforehand so the
                // timer thread does not call getActivity.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        appContext.startService(new Intent(appContext, BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true));
                        // ends the timer's thread once its one task has run
                        timer.cancel();
                    }
                }, 1000);
            }
            catch (Exception e){return;}
            // The views switch to progress at 0% right away, before the delayed service start;
            // later steps arrive through the receiver.
            rootView.findViewById(R.id.bt_on_Batt).setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            percentText.setText("0%");
            statusText.setText(R.string.connect);

        }


    }
}

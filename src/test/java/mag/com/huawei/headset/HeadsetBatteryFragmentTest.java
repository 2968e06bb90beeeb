/*
 * Robolectric tests of the battery page as MainActivity hosts it. They cover the spinner of bonded
 * devices, the saved device and level, the ring switch, the connect button with its delayed
 * service start, and how the page follows progress and level broadcasts. The device helper fakes a
 * bonded device's class, service UUIDs, name and bond state through Robolectric shadows. open
 * installs those devices as the adapter's bonded set before the activity is built, so the page
 * lists exactly them. send fires a mag.com.battery.Level broadcast and idles the main looper so
 * the page's receiver has run before the asserts. The static mappings in HeadsetBatteryFragment,
 * ServiceUuids and ProfileNames are also checked directly.
 */
package mag.com.huawei.headset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashSet;

import mag.com.huawei.headset.batt.service.BatteryBTService;
import mag.com.huawei.headset.profile.ProfileNames;
import mag.com.huawei.headset.profile.ServiceUuids;
import mag.com.huawei.headset.ui.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The battery page as MainActivity hosts it, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetBatteryFragmentTest {
    /**
     * device() names each device "dev" plus the last two address characters, so these become dev01
     * and dev02.
     */
    static final String HEAD = "00:11:22:33:44:01", KEYB = "00:11:22:33:44:02";
    static final ParcelUuid A2DP = ServiceUuids.audioSink, HFP = ServiceUuids.handsFree,
            HSP = ServiceUuids.headset;
    Application app;
    SharedPreferences prefs;
    BluetoothDevice head;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Statics survive between tests in one JVM, so the widget's shared state is reset here.
        InfoWidgetBat.exitPending = false;
        InfoWidgetBat.batteryLevel = 0;
        // The default headset offers hands-free and A2DP, in that UUID order.
        head = device(HEAD, 0x240404, HFP, A2DP);
    }

    /**
     * Builds a BluetoothClass from the raw class int by writing it to a Parcel and reading it back
     * through CREATOR. setDataPosition(0) rewinds the parcel, so createFromParcel reads the int
     * that was just written.
     */
    private BluetoothDevice device(String address, int deviceClass, ParcelUuid... uuids) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Parcel p = Parcel.obtain();
        p.writeInt(deviceClass);
        p.setDataPosition(0);
        shadowOf(d).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(p));
        shadowOf(d).setUuids(uuids);
        shadowOf(d).setName("dev" + address.substring(15));
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        return d;
    }

    private void open(BluetoothDevice... bonded) {
        // LinkedHashSet keeps the order the devices were passed in.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(bonded)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T v(int id) {
        return (T) activity.findViewById(id);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so it can be compared
     * with R.drawable and R.mipmap ids.
     */
    private static int icon(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Spinner position of the bonded device with this address. */
    private static int pos(String address) {
        for (int i = 0; i < HeadsetBatteryFragment.devices.length; i++) {
            if (HeadsetBatteryFragment.devices[i].address.equals(address)) return i + 1;
        }
        throw new AssertionError(address);
    }

    /**
     * A level is sent with btMessage 7576 under the key "level"; any other key, such as
     * "progress", goes with 7577.
     */
    private void send(String key, int value) {
        app.sendBroadcast(new Intent("mag.com.battery.Level")
                .putExtra("btMessage", key.equals("level") ? 7576 : 7577).putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsBondedDevicesAndSelectsTheSavedOne() {
        prefs.edit().putString("btHeadAddress", HEAD).commit();
        // Three bonded devices plus the placeholder make the four rows.
        open(device(KEYB, 0x540), head, device("00:11:22:33:44:03", 0x20C));
        Spinner spinner = v(R.id.spinner);
        assertEquals(4, spinner.getCount());
        View row = spinner.getAdapter().getView(0, null, spinner);
        assertEquals(activity.getString(R.string.ns9), text(row, R.id.bt_name_dev));
        assertEquals(View.GONE, row.findViewById(R.id.bt_adress_dev).getVisibility());
        assertEquals(R.mipmap.ic_bluetooth, icon(row, R.id.icon_dev));
        // Each row: the address, the expected label, and the expected icon. When a device has no
        // service UUIDs the label falls back to a name for its class, as for the keyboard and the
        // phone here.
        String[][] expected = {
                {HEAD, "Hands-Free (HFP)\nAdvanced Audio Distribution (A2DP)", "" + R.mipmap.ic_bt_a2dp},
                {KEYB, "KEYBOARD", "" + R.mipmap.ic_bt_keyboard},
                {"00:11:22:33:44:03", "PHONE", "" + R.mipmap.ic_bt_phone}};
        for (String[] e : expected) {
            int p = pos(e[0]);
            row = spinner.getAdapter().getView(p, null, spinner);
            assertEquals("dev" + e[0].substring(15), text(row, R.id.bt_name_dev));
            assertEquals(e[0], text(row, R.id.bt_adress_dev));
            assertEquals(Integer.parseInt(e[2]), icon(row, R.id.icon_dev));
            assertEquals(e[1], ((DeviceInfo) spinner.getItemAtPosition(p)).label);
        }
        // The saved btHeadAddress decides which row is selected on open.
        assertEquals(pos(HEAD), spinner.getSelectedItemPosition());
    }

    @Test
    public void choosingADeviceSavesItAndADifferentOneDropsTheLevel() {
        prefs.edit().putString("btHeadAddress", HEAD).putInt("levelBT", 57).commit();
        open(head, device(KEYB, 0x540));
        Spinner spinner = v(R.id.spinner);
        // Choosing the placeholder row keeps the saved address and level as they are.
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HEAD, prefs.getString("btHeadAddress", null));
        assertEquals(57, prefs.getInt("levelBT", 0));
        assertEquals("57%", ((TextView) v(R.id.textBattLevel)).getText().toString());

        // Switching to a different device saves its address and name, sets levelBT to the 110
        // "unknown" value, and shows the time30 text with the b110 icon.
        spinner.setSelection(pos(KEYB));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KEYB, prefs.getString("btHeadAddress", null));
        assertEquals("dev02", prefs.getString("btHeadName", null));
        assertEquals(110, prefs.getInt("levelBT", 0));
        assertEquals(activity.getString(R.string.time30), ((TextView) v(R.id.textBattLevel)).getText());
        assertEquals(R.drawable.b110, icon(activity.getWindow().getDecorView(), R.id.imageBattbt));
    }

    @Test
    public void ringSwitchStoresAndShowsMyRing() {
        // myRing 0 opens the switch unchecked; each click flips the stored value between 0 and 1,
        // and reopening the page reflects it.
        prefs.edit().putInt("myRing", 0).commit();
        open(head);
        Switch ring = v(R.id.switchRing);
        assertFalse(ring.isChecked());
        ring.performClick();
        assertEquals(1, prefs.getInt("myRing", -1));
        open(head);
        assertTrue(((Switch) v(R.id.switchRing)).isChecked());
        ((Switch) v(R.id.switchRing)).performClick();
        assertEquals(0, prefs.getInt("myRing", -1));
    }

    @Test
    public void connectShowsProgressAndStartsTheServiceAfterASecond() throws Exception {
        prefs.edit().putInt("myRing", 0).putInt("levelBT", 57).commit();
        open(head);
        MainActivity.ringHeadset = true;
        View button = v(R.id.bt_on_Batt);
        button.performClick(); // no saved device: a malformed address
        // Without a saved address the click stores -1 as the level, clears ringHeadset, and leaves
        // the button shown with no progress bar.
        assertEquals(-1, prefs.getInt("levelBT", 0));
        assertFalse(MainActivity.ringHeadset);
        assertEquals(View.VISIBLE, button.getVisibility()); // nothing to wait for
        assertEquals(View.GONE, v(R.id.progressBattFrg).getVisibility());

        // With a saved address, myRing 1 sets ringHeadset, and the button gives way to a progress
        // bar starting at 0% and the connect text.
        prefs.edit().putString("btHeadAddress", HEAD).putInt("myRing", 1).commit();
        button.performClick();
        assertTrue(MainActivity.ringHeadset);
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.VISIBLE, v(R.id.progressBattFrg).getVisibility());
        assertEquals("0%", ((TextView) v(R.id.progressBarText)).getText().toString());
        assertEquals(activity.getString(R.string.connect), ((TextView) v(R.id.textViewBattery)).getText());
        // The service is not started right away.
        assertNull(shadowOf(app).peekNextStartedService());
        // Sleeps in real time and idles the looper on each pass until the delayed start shows up,
        // giving up after 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatteryBTService.class.getName(), started.getComponent().getClassName());
        // The start intent carries the chosen device as device.extra with device.new set to true.
        assertEquals(head, started.getParcelableExtra("device.extra"));
        assertTrue(started.getBooleanExtra("device.new", false));
        assertNull(shadowOf(app).getNextStartedService()); // nothing from the malformed address
    }

    @Test
    public void followsProgressAndLevelBroadcastsWhileResumed() {
        open(head);
        TextView status = v(R.id.textViewBattery), level = v(R.id.textBattLevel);
        View root = activity.getWindow().getDecorView();
        // Each step: the progress value, the expected status string, and the expected headset
        // icon, where 0 skips the icon check.
        int[][] steps = {{20, R.string.bat1, R.drawable.connecttest}, {25, R.string.bat2, 0},
                {50, R.string.bat3, 0}, {60, R.string.ns4, R.drawable.onringtest},
                {70, R.string.ns5, R.drawable.offringtest}, {90, R.string.bat5, 0}};
        for (int[] step : steps) {
            send("progress", step[0]);
            assertEquals(activity.getString(step[1]), status.getText());
            assertEquals(step[0] + "%", text(root, R.id.progressBarText));
            assertEquals(step[0], ((ProgressBar) v(R.id.progressBattFrg)).getProgress());
            assertEquals(View.GONE, v(R.id.bt_on_Batt).getVisibility());
            if (step[2] != 0) assertEquals(step[2], icon(root, R.id.imageLHeadset));
        }
        send("progress", -1); // after the ring step
        // A failure after the later steps shows ns2, brings the button back, hides the progress
        // bar and shows the b110 icon.
        assertEquals(activity.getString(R.string.ns2), status.getText());
        assertEquals(View.VISIBLE, v(R.id.bt_on_Batt).getVisibility());
        assertEquals(View.GONE, v(R.id.progressBattFrg).getVisibility());
        assertEquals(R.drawable.b110, icon(root, R.id.imageBattbt));
        send("progress", 20);
        send("progress", -1);
        // A failure right after step 20 shows ns3 instead, so the failure text depends on the last
        // progress reached.
        assertEquals(activity.getString(R.string.ns3), status.getText());

        // A level of 57 shows "57%" with the b50 icon and is saved both to levelBT and to
        // InfoWidgetBat.batteryLevel.
        send("level", 57);
        assertEquals("57%", level.getText().toString());
        assertEquals(R.drawable.b50, icon(root, R.id.imageBattbt));
        assertEquals(57, prefs.getInt("levelBT", 0));
        assertEquals(57, InfoWidgetBat.batteryLevel);
        // 110 shows "???" and the ns1 status.
        send("level", 110);
        assertEquals("???", level.getText().toString());
        assertEquals(activity.getString(R.string.ns1), status.getText());
        assertEquals(R.drawable.b110, icon(root, R.id.imageBattbt));

        // While the page is paused, level broadcasts are ignored: the stored value stays 110 until
        // the page is resumed.
        controller.pause();
        send("level", 30);
        assertEquals(110, prefs.getInt("levelBT", 0));
        assertEquals("???", level.getText().toString());
        controller.resume();
        send("level", 30);
        assertEquals("30%", level.getText().toString());
    }

    @Test
    public void batteryIconForPicksTheTenthsAndNoReading() {
        // The icon is chosen by level rounded down to tens, for example 57 gives b50; 110 and -1
        // both give b110.
        assertEquals(R.drawable.b0, HeadsetBatteryFragment.batteryIconFor(0));
        assertEquals(R.drawable.b50, HeadsetBatteryFragment.batteryIconFor(57));
        assertEquals(R.drawable.b100, HeadsetBatteryFragment.batteryIconFor(100));
        assertEquals(R.drawable.b110, HeadsetBatteryFragment.batteryIconFor(110));
        assertEquals(R.drawable.b110, HeadsetBatteryFragment.batteryIconFor(-1));
    }

    @Test
    public void profileIdsAndNames() {
        // Each row: a UUID prefix, the expected profile id, and the expected profile name.
        // 00001108 and 00001112 both map to 13, and an unknown UUID gives -1 and a null name.
        String[][] known = {{"00001108", "13", "Headset (HSP)"}, {"00001112", "13", "Headset (HSP)"},
                {"0000110b", "1", "Advanced Audio Distribution (A2DP)"}, {"0000111E", "10", "Hands-Free (HFP)"},
                {"0000110F", "-1", null}};
        for (String[] k : known) {
            int id = ServiceUuids.getProfileId(ParcelUuid.fromString(k[0] + "-0000-1000-8000-00805f9b34fb"));
            assertEquals(k[0], Integer.parseInt(k[1]), id);
            assertEquals(k[2], ProfileNames.profileName(id));
        }
    }

    @Test
    public void iconPriorityA2dpOverHeadsetOverHandsFree() {
        // Icon priority: A2DP beats Headset, which beats Hands-Free alone (the speak icon). The
        // profiles outrank the class, so the keyboard with HFP and HSP still gets the headset
        // icon.
        open(device(HEAD, 0x240404, HFP, HSP), device("00:11:22:33:44:03", 0x240404, HSP, HFP),
                device("00:11:22:33:44:04", 0x240404, HSP, A2DP),
                device("00:11:22:33:44:05", 0x240404, A2DP, HFP, HSP),
                device("00:11:22:33:44:06", 0x240404, HFP), device(KEYB, 0x540, HFP, HSP));
        int[] expected = {R.mipmap.ic_bt_head, R.mipmap.ic_bt_head, R.mipmap.ic_bt_a2dp,
                R.mipmap.ic_bt_a2dp, R.mipmap.ic_bt_speak, R.mipmap.ic_bt_head};
        String[] addresses = {HEAD, "00:11:22:33:44:03", "00:11:22:33:44:04", "00:11:22:33:44:05",
                "00:11:22:33:44:06", KEYB};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(addresses[i], expected[i], HeadsetBatteryFragment.devices[pos(addresses[i]) - 1].iconRes);
        }
        // The label lists profile names one per line, in the device's UUID order.
        assertEquals("Hands-Free (HFP)\nHeadset (HSP)", HeadsetBatteryFragment.devices[pos(KEYB) - 1].label);
    }
}

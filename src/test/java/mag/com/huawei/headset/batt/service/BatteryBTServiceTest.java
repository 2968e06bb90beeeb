/*
 * Runs BatteryBTService against a scripted headset. feed writes CR-ended AT lines into the shadow
 * socket's input and clears the recorded broadcasts. run starts the service and polls the level
 * broadcasts until the reading settles, and replies reads back what the service wrote. The Headset
 * shadow hands the service's insecure socket request to the same shadow socket and counts the
 * requests. The last test calls recordLevelSample directly and reads the chart history it keeps in
 * preferences.
 */
package mag.com.huawei.headset.batt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import mag.com.huawei.headset.InfoWidgetBat;
import mag.com.huawei.headset.MainActivity;

/**
 * The battery reading (job 4): the headset is played through the Bluetooth shadows' socket, whose
 * feeder carries the headset's AT lines and whose sink holds the app's replies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BatteryBTServiceTest.Headset.class)
public class BatteryBTServiceTest {

    /** The service asks for an insecure socket: hand it the shadows' one, and note the UUID. */
    @Implements(BluetoothDevice.class)
    public static class Headset extends ShadowBluetoothDevice {
        /**
         * Static so a test can read them after the service has run; setUp clears both.
         */
        static UUID asked;
        static int links;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            asked = uuid;
            links++;
            // Delegates to the secure overload, so the service gets the socket that feed prepared.
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /**
     * The UUID that setUp makes the device advertise, and the one feed opens the socket on.
     */
    private static final String HF = "0000111E-0000-1000-8000-00805F9B34FB";
    private Application app;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private PipedOutputStream feeder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString(HF)});
        // Static switches shared with the service, reset here and in tearDown so no test inherits
        // another's.
        MainActivity.ringHeadset = false;
        InfoWidgetBat.exitPending = false;
        Headset.asked = null;
        Headset.links = 0;
    }

    @After
    public void tearDown() throws IOException {
        if (feeder != null) {
            feeder.close();
        }
        // Restores the report timeout that failedLinkEndsWithMinusOneWithoutReconnecting lowers to
        // 500 ms.
        BatteryConnector.reportTimeoutMs = 30000;
        MainActivity.ringHeadset = false;
        InfoWidgetBat.exitPending = false;
    }

    /** The steps and level on one action: progress as numbers, the level as =N. */
    private String events(String action) {
        StringBuilder s = new StringBuilder();
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (i.getAction().equals(action)) {
                // Message 7576 is read as a level and printed "=N", and any other as a progress
                // step, so "20 25 50 90 =80" is four steps and then level 80.
                s.append(i.getIntExtra("btMessage", 0) == 7576 ? " =" + i.getIntExtra("level", 0)
                        : " " + i.getIntExtra("progress", 0));
            }
        }
        return s.toString().trim();
    }

    /** A fresh socket, fed with the headset's lines (then closed by the headset when close). */
    private void feed(boolean close, String... lines) throws IOException {
        if (feeder != null) {
            feeder.close();
        }
        // reset drops the shadow's socket state so the socket made below is new, and clearing the
        // broadcasts leaves events with this reading alone.
        ShadowBluetoothDevice.reset();
        shadowOf(app).clearBroadcastIntents();
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString(HF));
        feeder = shadowOf(socket).getInputStreamFeeder();
        for (String line : lines) {
            feeder.write((line + "\r").getBytes("US-ASCII"));
        }
        // Closing after the lines makes the headset drop the link once they are read.
        if (close) {
            feeder.close();
        }
    }

    /** Starts the service on the device, given this many start commands; waits for the end of its reading. */
    private String run(int starts) throws Exception {
        ServiceController<BatteryBTService> service = Robolectric.buildService(BatteryBTService.class,
                new Intent().putExtra("device.extra", device)).create();
        for (int i = 1; i <= starts; i++) {
            // Each start gets its own start id, so run(2) sends two starts to one created service.
            service.startCommand(0, i);
        }
        // Done once a level or -1 came and nothing followed for 200 ms (a reconnect would).
        long deadline = System.currentTimeMillis() + 10000, quiet = 0;
        String seen = "";
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = events("mag.com.battery.Level");
            // A change pushes the quiet deadline 200 ms on. The loop stops once the string holds a
            // level or ends in -1 and has stayed unchanged past that deadline, or after 10 s, and
            // returns what it saw.
            if (!now.equals(seen)) {
                seen = now;
                quiet = System.currentTimeMillis() + 200;
            } else if ((now.contains("=") || now.endsWith("-1")) && System.currentTimeMillis() > quiet) {
                break;
            }
            Thread.sleep(10);
        }
        return seen;
    }

    private String read(boolean close, String... lines) throws Exception {
        feed(close, lines);
        return run(1);
    }

    /** What the app wrote to the headset, one reply a line. */
    private String replies() throws IOException {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        // available counts the bytes written so far, so one read takes every reply without
        // blocking.
        byte[] b = new byte[sink.available()];
        sink.read(b);
        // Runs of CR LF become "|", so replies OK and RING, each framed by CR LF, read
        // "|OK|RING|".
        return new String(b, "US-ASCII").replaceAll("(\r\n)+", "|");
    }

    @Test
    public void fullReadingBroadcastsStepsAndStoresLevel() throws Exception {
        // The last line's report gives level 80 after steps 20, 25, 50 and 90.
        assertEquals("20 25 50 90 =80", read(false, "AT+BRSF=191", "AT+CIND=?", "AT+CIND?",
                "AT+CMER=3,0,0,1", "AT+IPHONEACCEV=2,2,0,1,7"));
        assertEquals("20 25 50 90 =80", events("mag.com.batt.Message"));
        assertEquals(BatteryBTService.HANDS_FREE_UUID, Headset.asked);
        assertFalse(replies().contains("RING"));
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        // A finished reading stores the level, a non-empty time string and one chart sample.
        assertEquals(80, p.getInt("levelBT", -1));
        assertFalse(p.getString("evenStime", "").isEmpty());
        assertEquals(1, p.getInt("nParamCount", 0));
    }

    @Test
    public void secondStartDuringAReadingMakesNoSecondLink() throws Exception {
        feed(false, "AT+CMER=3,0,0,1", "AT+BIEV=2,100");
        // The second start comes while the first reading holds the socket, and one link serves
        // both.
        assertEquals("20 25 50 90 =100", run(2));
        assertEquals(1, Headset.links);
    }

    @Test
    public void ringSwitchRingsTheHeadset() throws Exception {
        MainActivity.ringHeadset = true;
        // With the ring switch on, steps 60 and 70 come between 50 and 90, and RING goes out
        // between two OKs.
        assertEquals("20 25 50 60 70 90 =100", read(false, "AT+CMER=3,0,0,1", "AT+BIEV=2,100"));
        assertEquals("|OK|RING|OK|", replies());
    }

    @Test
    public void deviceWithoutServicesGetsLevel110AtOnce() {
        // A device advertising only this UUID gets 110 broadcast straight from startCommand, and
        // no socket is asked for.
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB")});
        Robolectric.buildService(BatteryBTService.class,
                new Intent().putExtra("device.extra", device)).create().startCommand(0, 1);
        assertEquals("=110", events("mag.com.battery.Level"));
        assertNull(Headset.asked);
    }

    @Test
    public void failedLinkEndsWithMinusOneWithoutReconnecting() throws Exception {
        // the headset closes the link
        assertEquals("20 25 50 -1", read(true, "AT+BRSF=191", "AT+CMER=3,0,0,1"));
        // the headset never reports
        BatteryConnector.reportTimeoutMs = 500;
        // AT+BIEV=1,1 carries no level, so after 500 ms the reading ends at -1; run's 200 ms quiet
        // wait would catch the extra steps of a reconnect.
        assertEquals("20 25 50 -1", read(false, "AT+BRSF=191", "AT+CMER=3,0,0,1", "AT+BIEV=1,1"));
        // the socket won't open
        feed(false);
        // A closed socket fails to open, so the reading ends right after step 20.
        socket.close();
        assertEquals("20 -1", run(1));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("nParamCount", 0));
    }

    @Test
    public void reportFormsAndReplies() throws Exception {
        // Each line is answered in order, and the reading ends with level 57.
        assertTrue(read(false, "AT+BRSF=191", "AT+CIND=?", "AT+CIND?", "AT+CMER=3,0,0,1", "AT+CHLD=?",
                "AT+BIND=?", "AT+BIND?", "AT+XAPL=0000-0000-0100,2", "AT+NREC=0", "AT+IPHONEACCEV=1,2,0",
                "AT+IPHONEACCEV=1,1,12", "AT+BIEV=1,1", "AT+BIEV=2,57").endsWith("=57"));
        assertEquals("|+BRSF: 1024|OK|+CIND: (\"service\",(0,1)),(\"call\",(0,1)),(\"callsetup\",(0-3)),"
                + "(\"callheld\",(0-2)),(\"signal\",(0-5)),(\"roam\",(0,1)),(\"battchg\",(0-5))|OK"
                + "|+CIND: 1,0,0,0,5,0,5|OK|OK|+CHLD: (0,1,2,3)|OK|+BIND: (2)|OK|+BIND: 2,1|OK"
                + "|+XAPL=iPhone,2|OK|OK|OK|OK|OK|OK|", replies());
        // a headset with no hands-free service is reached on its headset service; value 0 is 10 %
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB")});
        // With only this UUID, the service asks for HEADSET_UUID and leaves out step 50.
        assertEquals("20 25 90 =10", read(false, "AT+IPHONEACCEV=1,1,0"));
        assertEquals(BatteryBTService.HEADSET_UUID, Headset.asked);
    }

    @Test
    public void recordLevelSampleKeepsTheChartHistory() {
        // Built without an intent, just to call recordLevelSample with a real service's resources.
        BatteryBTService service = Robolectric.buildService(BatteryBTService.class).create().get();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        // tX is two thirds of the screen height split into 11 steps by integer division. A level
        // is stored as level / 10 times tX, so 87 gives 8 * tX and 100 gives 10 * tX.
        int tX = (service.getResources().getDisplayMetrics().heightPixels / 3 * 2) / 11;
        service.recordLevelSample(app, 87);
        assertEquals(1, p.getInt("nParamCount", 0));
        assertEquals(8 * tX, p.getInt("paramL0", -1));
        assertTrue(p.getLong("tempDate", 0) > 0);
        // 81 falls in 87's bucket 8, so the count stays 1.
        service.recordLevelSample(app, 81);
        assertEquals(1, p.getInt("nParamCount", 0));
        // Backdating the last sample by 75 minutes makes the next sample's gap 75, kept as
        // paramT1; alternating 40 and 80 puts each of the nine in a new bucket.
        p.edit().putLong("tempDate", System.currentTimeMillis() - 75 * 60000).commit();
        for (int i = 1; i < 10; i++) {
            service.recordLevelSample(app, i % 2 == 1 ? 40 : 80);
        }
        assertEquals(10, p.getInt("nParamCount", 0));
        assertEquals(75, p.getInt("paramT1", -1)); // minutes since the sample before
        // full: the oldest goes, the new one is last; a level in the last one's bucket changes nothing
        service.recordLevelSample(app, 100);
        assertEquals(10, p.getInt("nParamCount", 0));
        // paramL0 is now the 40 from the loop's first pass.
        assertEquals(4 * tX, p.getInt("paramL0", -1));
        assertEquals(10 * tX, p.getInt("paramL9", -1));
        service.recordLevelSample(app, 100);
        assertEquals(4 * tX, p.getInt("paramL0", -1));
        assertEquals(10 * tX, p.getInt("paramL9", -1));
        // switch_ch on: the history is frozen
        p.edit().putBoolean("switch_ch", true).commit();
        service.recordLevelSample(app, 20);
        assertEquals(10 * tX, p.getInt("paramL9", -1));
        assertEquals(4 * tX, p.getInt("paramL0", -1));
        // -1 clears tempDate to 0 even while the history is frozen.
        service.recordLevelSample(app, -1);
        assertEquals(0, p.getLong("tempDate", -1));
    }
}

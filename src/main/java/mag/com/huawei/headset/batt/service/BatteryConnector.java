package mag.com.huawei.headset.batt.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mag.com.huawei.headset.MainActivity;
import mag.com.huawei.headset.device.BluetoothDeviceWrapper;

/**
 * Reads a headset's battery level over its hands-free (or headset) RFCOMM link. It plays the
 * audio gateway end: it answers the headset's AT commands and takes the level from the headset's
 * battery report (AT+IPHONEACCEV or AT+BIEV). Each connect runs on its own thread.
 */
public class BatteryConnector implements BatteryConnection {

    /** onFailed reasons. Neither is 3, 4 or 5, on which BatteryBTService reconnects. */
    public static final int FAILED_SOCKET = 1;
    public static final int FAILED_NO_REPORT = 2;

    /** How long the headset has, once the link is up, to send its battery report. */
    static long reportTimeoutMs = 30000;
    /** How long the headset rings when the ring check is on. */
    static final long RING_MS = 1500;

    /** Put in the line queue when the link closes; the headset's lines are never empty. */
    private static final String LINK_CLOSED = "";

    private final BatteryCallback callback;
    private final boolean secure;

    /** The context is not needed by the RFCOMM link; the service passes its own. */
    public BatteryConnector(Context context, BatteryCallback callback, boolean secure) {
        this.callback = callback;
        this.secure = secure;
    }

    @Override
    public void connect(final BluetoothDeviceWrapper deviceWrapper) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                readLevel(deviceWrapper);
            }
        }).start();
    }

    private void readLevel(BluetoothDeviceWrapper deviceWrapper) {
        callback.onStarted(deviceWrapper);
        callback.onProgress(deviceWrapper, 20);
        UUID uuid = deviceWrapper.hasHandsFreeService() ? BatteryBTService.HANDS_FREE_UUID : BatteryBTService.HEADSET_UUID;
        BluetoothSocket socket = null;
        int level = -1;
        int reason = FAILED_SOCKET;
        try {
            BluetoothDevice device = deviceWrapper.getDevice();
            socket = secure ? device.createRfcommSocketToServiceRecord(uuid) : device.createInsecureRfcommSocketToServiceRecord(uuid);
            socket.connect();
            reason = FAILED_NO_REPORT;
            callback.onProgress(deviceWrapper, 25);
            level = talk(deviceWrapper, socket);
        } catch (Exception e) {
            Log.d("BatteryConnector", "link to " + deviceWrapper.getName() + " failed: " + e.getMessage());
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
        if (level < 0) {
            callback.onProgress(deviceWrapper, -1);
            callback.onFailed(deviceWrapper, reason);
        } else {
            callback.onProgress(deviceWrapper, 90);
            callback.onLevelReady(deviceWrapper, level);
        }
    }

    /**
     * Answers the headset line by line until its battery report comes; -1 when the link closes or
     * no report comes in time.
     */
    private int talk(BluetoothDeviceWrapper deviceWrapper, BluetoothSocket socket) throws IOException, InterruptedException {
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // A reader thread, so that the wait for each line can be bounded by the deadline.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (!line.trim().isEmpty()) {
                            lines.add(line.trim());
                        }
                    }
                } catch (IOException ignored) {
                }
                lines.add(LINK_CLOSED);
            }
        }).start();
        OutputStream out = socket.getOutputStream();
        long deadline = System.currentTimeMillis() + reportTimeoutMs;
        while (true) {
            String line = lines.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (line == null || line.equals(LINK_CLOSED)) {
                return -1;
            }
            if (!line.startsWith("AT")) {
                continue;
            }
            int level = -1;
            if (line.startsWith("AT+BRSF")) {
                // AG features: HF indicators (bit 10), so that a headset may report over AT+BIEV
                send(out, "+BRSF: 1024");
            } else if (line.equals("AT+CIND=?")) {
                send(out, "+CIND: (\"service\",(0,1)),(\"call\",(0,1)),(\"callsetup\",(0-3)),(\"callheld\",(0-2)),"
                        + "(\"signal\",(0-5)),(\"roam\",(0,1)),(\"battchg\",(0-5))");
            } else if (line.equals("AT+CIND?")) {
                send(out, "+CIND: 1,0,0,0,5,0,5");
            } else if (line.equals("AT+CHLD=?")) {
                send(out, "+CHLD: (0,1,2,3)");
            } else if (line.equals("AT+BIND=?")) {
                send(out, "+BIND: (2)");
            } else if (line.equals("AT+BIND?")) {
                send(out, "+BIND: 2,1");
            } else if (line.startsWith("AT+XAPL=")) {
                // feature bit 1: the headset may report its battery over AT+IPHONEACCEV
                send(out, "+XAPL=iPhone,2");
            } else if (line.startsWith("AT+IPHONEACCEV=")) {
                level = accessoryLevel(line.substring(15).split(","));
            } else if (line.startsWith("AT+BIEV=")) {
                String[] indicator = line.substring(8).split(",");
                level = indicator.length == 2 && indicator[0].trim().equals("2") ? parse(indicator[1]) : -1;
            }
            send(out, "OK");
            if (line.startsWith("AT+CMER")) {
                // The service level connection is up.
                callback.onProgress(deviceWrapper, 50);
                if (MainActivity.ringHeadset) {
                    send(out, "RING");
                    callback.onProgress(deviceWrapper, 60);
                    Thread.sleep(RING_MS);
                    callback.onProgress(deviceWrapper, 70);
                }
            }
            if (level >= 0) {
                return level;
            }
        }
    }

    /** Key/value pairs after the pair count; key 1 is the battery, 0..9 for 10..100 %. */
    private static int accessoryLevel(String[] values) {
        for (int i = 1; i + 1 < values.length; i += 2) {
            if (values[i].trim().equals("1")) {
                int value = parse(values[i + 1]);
                return value < 0 || value > 9 ? -1 : (value + 1) * 10;
            }
        }
        return -1;
    }

    private static int parse(String value) {
        try {
            int level = Integer.parseInt(value.trim());
            return level <= 100 ? level : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void send(OutputStream out, String response) throws IOException {
        out.write(("\r\n" + response + "\r\n").getBytes("US-ASCII"));
        out.flush();
    }
}

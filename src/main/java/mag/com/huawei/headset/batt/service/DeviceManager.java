package mag.com.huawei.headset.batt.service;

import android.util.Log;

import java.util.List;

import mag.com.huawei.headset.device.BluetoothDeviceWrapper;

/**
 * Looks after the devices that BatteryBTService knows: it logs them whenever the list changes.
 */
public class DeviceManager {

    private final List<BluetoothDeviceWrapper> devices;

    public DeviceManager(List<BluetoothDeviceWrapper> devices) {
        this.devices = devices;
    }

    public void notifyDevicesChanged() {
        for (BluetoothDeviceWrapper device : devices) {
            Log.d("DeviceManager", "known device " + device.getName() + " " + device.getDevice().getAddress());
        }
    }
}

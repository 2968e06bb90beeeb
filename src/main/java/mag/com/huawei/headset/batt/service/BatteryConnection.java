package mag.com.huawei.headset.batt.service;

import mag.com.huawei.headset.device.BluetoothDeviceWrapper;

/**
 * A way to read one device's battery level; the results come back through a BatteryCallback.
 */
public interface BatteryConnection {

    void connect(BluetoothDeviceWrapper deviceWrapper);
}

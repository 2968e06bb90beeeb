/*
 * Events that BatteryBTService receives from its connector: start, failure with a reason code,
 * progress steps and the final level reading.
 */
package mag.com.huawei.headset.batt.service;

import mag.com.huawei.headset.device.BluetoothDeviceWrapper;

public interface BatteryCallback {

    void onStarted(final BluetoothDeviceWrapper deviceWrapper);

    void onFailed(BluetoothDeviceWrapper deviceWrapper, final int reason);

    void onProgress(BluetoothDeviceWrapper deviceWrapper, final int progress);

    void onLevelReady(BluetoothDeviceWrapper deviceWrapper, final int level);

}

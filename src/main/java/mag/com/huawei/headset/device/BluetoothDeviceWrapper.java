package mag.com.huawei.headset.device;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import mag.com.huawei.headset.batt.service.BatteryBTService;

/**
 * The Class BluetoothDeviceWrapper.
 */
public class BluetoothDeviceWrapper {
    
    /** The device. */
    private BluetoothDevice device;
    
    /** The ready. */
    private boolean ready = false;
    
    /** The connected. */
    private boolean connected = false;

    /**
     * Instantiates a new bluetooth device wrapper.
     *
     * @param device the device
     */
    public BluetoothDeviceWrapper(BluetoothDevice device) {
        // The device must not be null, because equals and hashCode dereference it without a check.
        super();
        this.device = device;
    }

    /**
     * Gets the device.
     *
     * @return the device
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * State updates are not tracked.
     *
     * @param state the new state
     */
    public void setState(int state) {

    }

    /**
     * Connection updates are not tracked.
     *
     * @param state the new connected
     */
    public void setConnected(boolean state) {

    }

    /**
     * Reset ready.
     *
     * @param state the state
     */
    public void resetReady(int state) {
        // The state argument is ignored, so ready is cleared whatever value is passed.
        ready = false;
    }

    /**
     * Sets the ready.
     *
     * @param ready the new ready
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Checks for battery service.
     *
     * @return true, if successful
     */
    public boolean hasBatteryService() {
        // getUuids returns null while the remote services have not been fetched. That case and any
        // exception from the call both yield false instead of propagating.
        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null) {
                return false;
            }

            for (ParcelUuid uuid : uuids) {
                if (uuid.getUuid().equals(BatteryBTService.BATTERY_UUID)) {
                    return true;
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Checks for headset service.
     *
     * @return true, if successful
     */
    public boolean hasHeadsetService() {
        // Same lookup as hasBatteryService, matched against BatteryBTService.HEADSET_UUID.
        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null) {
                return false;
            }

            for (ParcelUuid uuid : uuids) {
                if (uuid.getUuid().equals(BatteryBTService.HEADSET_UUID)) {
                    return true;
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Checks if is connected.
     *
     * @return true, if is connected
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Checks for hands free service.
     *
     * @return true, if successful
     */
    public boolean hasHandsFreeService() {
        // Same lookup as hasBatteryService, matched against BatteryBTService.HANDS_FREE_UUID.
        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null) {
                return false;
            }

            for (ParcelUuid uuid : uuids) {
                if (uuid.getUuid().equals(BatteryBTService.HANDS_FREE_UUID)) {
                    return true;
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the wrapped device alone and the ready and connected flags are ignored. A
        // wrapper holding old flags still equals a new one for the same device.
        if (o instanceof BluetoothDeviceWrapper) {
            BluetoothDeviceWrapper other = (BluetoothDeviceWrapper) o;
            return other.getDevice().equals(getDevice());
        }
        return false;
    }

    public String getName(){
        // "UNKNOWN" is returned only when the call throws. A device that reports no name yields
        // null.
        String s = "UNKNOWN";
        try{
            s = device.getName();

        }catch(Exception ex){

        }
        return s;
    }

    public boolean isReady() {
        return ready;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode(){
        // Kept consistent with equals, which also compares only the wrapped device.
        return device.hashCode();
    }
}

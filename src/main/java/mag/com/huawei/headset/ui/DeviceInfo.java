/*
 * Holds one device entry: its name, state, info, address, icon resource, profileMix and label.
 */
package mag.com.huawei.headset.ui;

    public class DeviceInfo {
        public String name;
        public int state;
        public String info;
        public String address;
        public int iconRes;// icon resource
        public int profileMix;
        public String label;
    public DeviceInfo() {
        this.iconRes = 0;
    }
}

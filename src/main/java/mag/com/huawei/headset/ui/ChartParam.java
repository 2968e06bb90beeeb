package mag.com.huawei.headset.ui;

/**
 * left is a pixel height above the bottom axis. time values are summed along the X axis.
 */
public class ChartParam {
    public int left;// draw-legth
    public String startTime;// start-time string
    public String startDate;
    public int time;// time in seconds
}

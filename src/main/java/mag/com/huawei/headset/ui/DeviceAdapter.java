/*
 * Fills a list or spinner with DeviceInfo entries, each row showing a name, an address and an
 * icon. getView builds every row itself from the layoutRes layout, and getDropDownView hands its
 * work to getView. Row 0 is drawn with its address hidden.
 */
package mag.com.huawei.headset.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mag.com.huawei.headset.R;

public class DeviceAdapter extends ArrayAdapter<DeviceInfo> {

    ArrayList<DeviceInfo> devices;
    LayoutInflater inflater;
    int layoutRes;
    /**
     * resource is the row layout that getView inflates. btNamedev goes to the superclass as its
     * resource, but the overridden getView and getDropDownView never use it.
     */
    public DeviceAdapter(Activity context, int resource, int btNamedev, ArrayList<DeviceInfo> mdevices) {
        super(context,  btNamedev, mdevices);
        devices=mdevices;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutRes=resource;
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The open dropdown uses the same row layout as the closed selection.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so rows are never
        // reused.
        View view = inflater.inflate(layoutRes, parent, false);
        TextView textView = view.findViewById(R.id.bt_name_dev);
        TextView adrView = view.findViewById(R.id.bt_adress_dev);
        // Row 0 shows only its name and icon. Every later row also shows its address.
        if (position ==0) {
            adrView.setVisibility(View.GONE);

        }
        else {
            adrView.setText(devices.get(position).address);
        }
        textView.setText(devices.get(position).name);


        ImageView imageView = view.findViewById(R.id.icon_dev);

        imageView.setImageResource(devices.get(position).iconRes);

        return view;
    }
}

/*
 * Opens the lock info screen for a tapped device: the row position picks a map from deviceList,
 * whose "mac" entry is passed on as the macValue extra. The value must be a String and the
 * position must lie within the list.
 */
package solvobex.jalsavel.cn.juossapp.lockcheck.lockinfo;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;
import java.util.Map;

import solvobex.jalsavel.cn.juossapp.view.LoadingDialog;

public class LockInfoItemClickListener implements AdapterView.OnItemClickListener {
    private final String TAG = "DeviceItemClickListener";
    private final int CONNECT_TIME_OUT = 0x10;
    /**
     * The caller's list, stored by reference and read at tap time, so later changes by the caller
     * are seen.
     */
    List<Map<String, Object>> deviceList;
    Context context;
    String deviceMac;
    LoadingDialog loadingDialog;
    public LockInfoItemClickListener(List<Map<String, Object>> deviceList, Context context) {
        this.deviceList = deviceList;
        this.context = context;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped device's mac becomes the macValue extra that the lock info screen reads.
        deviceMac = (String) deviceList.get(position).get("mac");
        context.startActivity(LockInfoActivity.createIntent(this.context).putExtra("macValue", deviceMac));
    }
}

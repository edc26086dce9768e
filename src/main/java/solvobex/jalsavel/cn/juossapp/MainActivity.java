/*
 * Search screen. init fills a one-row list with JsfEntity.MACADDRESS and passes the same list to
 * LockInfoItemClickListener for row clicks. It then starts the scan helper's Bluetooth LE scan,
 * which onDestroy stops. The bar shows only a left icon, and clicking it closes the screen.
 */
package solvobex.jalsavel.cn.juossapp;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jalsavel.lockprotocol.BleScanHelper;
import solvobex.jalsavel.cn.juossapp.impl.ActionBarClickListener;
import solvobex.jalsavel.cn.juossapp.lockcheck.lockinfo.LockInfoItemClickListener;

/**
 * The search screen: lists JsfEntity.MACADDRESS while a Bluetooth LE scan runs.
 */
public class MainActivity extends BaseActivity implements ActionBarClickListener {

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected void init() {
        // Right icon 0 with empty text hides the right part, so only the back icon is shown.
        setMyActionBar("搜索门锁", R.drawable.nav_icon_fanhui, "", 0, "", this);
        List<Map<String, Object>> deviceList = new ArrayList<>();
        Map<String, Object> device = new HashMap<>();
        device.put("mac", JsfEntity.MACADDRESS);
        deviceList.add(device);
        ListView listView = findViewById(R.id.deviceListView);
        listView.setAdapter(new SimpleAdapter(this, deviceList, android.R.layout.simple_list_item_1,
                new String[]{"mac"}, new int[]{android.R.id.text1}));
        // The listener gets the same list the adapter shows, so click positions match rows.
        listView.setOnItemClickListener(new LockInfoItemClickListener(deviceList, this));
        BleScanHelper.getInstance().startBleScan();
    }

    @Override
    protected void onDestroy() {
        // Stops the scan started in init so it does not outlive the screen.
        BleScanHelper.getInstance().stopBleScan();
        super.onDestroy();
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    /**
     * The right part is hidden, so this is never reached by a click.
     */
    @Override
    public void onRightClick() {
    }
}

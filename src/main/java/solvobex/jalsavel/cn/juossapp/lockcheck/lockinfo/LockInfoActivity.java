/*
 * Shows one row of details for a lock whose mac and signal value come in through the launching
 * intent, reads the rest of the details over Bluetooth, then posts them to a server. A read starts
 * on first entry once location permissions are held, and again on each pull-to-refresh. A
 * single-thread executor sends four lock commands and writes each answer into a shared
 * synchronized map that the adapter's list also holds. Each outcome then reaches the main-thread
 * handler as a message code. On a successful read the handler redraws the list and starts a Volley
 * POST, whose callbacks report success or failure the same way.
 */
package solvobex.jalsavel.cn.juossapp.lockcheck.lockinfo;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommGetPower;
import cn.jalsavel.lockprotocol.LockCommGetPowerResponse;
import cn.jalsavel.lockprotocol.LockCommGetPwdInfo;
import cn.jalsavel.lockprotocol.LockCommGetPwdInfoResponse;
import cn.jalsavel.lockprotocol.LockCommGetVer;
import cn.jalsavel.lockprotocol.LockCommGetVerResponse;
import cn.jalsavel.lockprotocol.LockCommSyncTime;
import cn.jalsavel.lockprotocol.LockCommSyncTimeResponse;
import cn.jalsavel.lockprotocol.LockTimeoutException;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import solvobex.jalsavel.cn.juossapp.BaseActivity;
import solvobex.jalsavel.cn.juossapp.JsfEntity;
import solvobex.jalsavel.cn.juossapp.R;
import solvobex.jalsavel.cn.juossapp.impl.ActionBarClickListener;
import solvobex.jalsavel.cn.juossapp.view.LoadingDialog;
import solvobex.jalsavel.cn.juossapp.view.RefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockInfoActivity extends BaseActivity implements View.OnClickListener, ActionBarClickListener {

    private final String TAG = "LockInfoActivity";
    /**
     * Request code checked in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private final int MY_PERMISSION_REQUEST_CODE = 17;
    /**
     * Values for Message.what read by handler; each must be distinct so the switch picks exactly
     * one step. BLE_ENABLE_REQUEST is used as a message code here, not as an activity request
     * code.
     */
    private final int LOCK_CONNECT_TIME_OUT = 1;
    private final int LOCK_INFO_GET_SUCC = 2;
    private final int LOCK_CONNECT_EXCEPTION = 3;
    private final int READ_LOCK_INFO = 4;
    private final int BLE_ENABLE_REQUEST = 5;
    private final int LOCK_INFO_UPLOAD = 6;
    private final int LOCK_INFO_UPLOAD_SUCC = 7;
    private final int LOCK_INFO_UPLOAD_FAIL = 8;
    private LockInfoAdapter lockInfoAdapter;
    private RefreshListView refreshListView;
    LoadingDialog loadingDialog;
    /**
     * Failure text for the upload, set by the Volley callbacks just before they send
     * LOCK_INFO_UPLOAD_FAIL, and shown when the handler takes that message.
     */
    String errMsg;
    /**
     * Row data keyed macValue, gwValue, powerValue, pwdValue, lockTimeValue, timeDiffValue and
     * romValue; uploadLogs reads several of the same keys back.
     */
    private Map<String,String> lockInfo;
    private ArrayList<Map<String, String>> lockInfoList;
    /**
     * Created on the first upload and reused for later ones.
     */
    RequestQueue mQueue;
    /**
     * Explicit intent with no extras; callers add macValue and, where needed, gwValue and token,
     * which this screen reads back from getIntent.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, LockInfoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_lock_info;
    }

    @Override
    protected void init() {
        setMyActionBar("门锁检查", R.drawable.nav_icon_fanhui, "", 0, "", this);
        loadingDialog = new LoadingDialog(LockInfoActivity.this);
        // The list holds this same map instance, so values the worker thread puts here show in the
        // row once notifyDataSetChanged runs. It is synchronized, since worker threads write it.
        lockInfo = Collections.synchronizedMap(new HashMap<String, String>());
        lockInfo.put("macValue",getIntent().getStringExtra("macValue"));
        // A missing extra concatenates as the text "null", so gwValue becomes "nulldb" rather than
        // null.
        lockInfo.put("gwValue",getIntent().getStringExtra("gwValue")+"db");
        lockInfoList = new ArrayList<>();
        lockInfoList.add(lockInfo);
        refreshListView=findViewById(R.id.lockInfoView);
        lockInfoAdapter = new LockInfoAdapter(LockInfoActivity.this,lockInfoList);
        refreshListView.setAdapter(lockInfoAdapter);
        lockInfoAdapter.notifyDataSetChanged();
        setLVListener();
        // The Bluetooth prompt is shown on every entry, before permissions are checked; each read
        // checks again whether the adapter is on.
        checkBleEnable(LockInfoActivity.this);
        checkPermission();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }
    @Override
    public void onLeftClick() {
        finish();
    }
    @Override
    public void onRightClick() {

    }
    /**
     * 弹窗请求开启蓝牙
     *
     * @param context
     */
    public void checkBleEnable(Context context) {
        // Casts the context to Activity, so it must be one; the system dialog's result comes back
        // under request code 999.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        ((Activity) context).startActivityForResult(intent, 999);
    }

    /**
     * Stops at the first permission that is not granted; an empty array returns true.
     */
    private boolean checkPermissionAllGranted(String[] permissions) {
        for (String permission : permissions) {
            //逐个判断你需要的权限是否已经通过
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * With both location permissions held, starts the refresh animation and the first read right
     * away; otherwise asks for them, and the answer arrives in onRequestPermissionsResult.
     */
    private void checkPermission() {
        if (checkPermissionAllGranted(
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }
        )) {
            Log.d(TAG,"首次进入");
            refreshListView.beganRefresh();
            displayLockInfo();

        } else {
            //申请权限
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    MY_PERMISSION_REQUEST_CODE
            );
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != MY_PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty grantResults array, as when the request is interrupted, leaves this true.
        boolean isAllGrantedSuccess = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
//				 没有授予权限处理
                isAllGrantedSuccess = false;
                break;
            }
        }
        // On full grant the method returns without starting a read; on any denial the user is sent
        // toward the settings page.
        if (isAllGrantedSuccess) {
//			 用户已经同意该权限（权限请求成功）
            return;
        } else {
//			 用户拒绝了这个权限请求，弹窗引导用户去设置中授权
            openAppDetails();
        }
    }

    /**
     * 打开 APP 的详情设置
     */
    private void openAppDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("示例专业APP需要访问 “位置” 和 “蓝牙”，请到 “应用信息 -> 权限” 中授予！");
        builder.setPositiveButton("去手动授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system app details page for this package; NO_HISTORY and
                // EXCLUDE_FROM_RECENTS keep that page out of the back stack and the recents list.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        });
        // A null listener means this button only dismisses the dialog.
        builder.setNegativeButton("取消", null);
        builder.show();
    }
    private void setLVListener() {
        //开启刷新数据监听
        try {
            // Pull-to-refresh calls displayLockInfo on an AsyncTask thread, which works because
            // that method only posts handler messages and starts its own executor. The refresh
            // animation is ended by the handler, not by onPostExecute.
            refreshListView.setonRefreshListener(new RefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {

                                Log.d(TAG,"REFRESH");
                                displayLockInfo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    }.execute();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one read cycle: reports READ_LOCK_INFO, then runs the Bluetooth exchange off the
     * calling thread. Called both from the main thread at entry and from the refresh task.
     */
    private void displayLockInfo() {
        // With Bluetooth off nothing is read. Enabling is requested, and BLE_ENABLE_REQUEST only
        // ends the refresh animation so the list is not left spinning.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            checkBleEnable(LockInfoActivity.this);
            handler.sendEmptyMessage(BLE_ENABLE_REQUEST);
            return;
        }
        // Queued before the worker starts, so the loading text is handled before any result
        // message the worker can send.
        handler.sendEmptyMessage(READ_LOCK_INFO);
        //工作线程
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {

                    // The four commands go one after another over this connector, and each answer
                    // is cast to its response type; a wrong type throws ClassCastException and is
                    // reported as LOCK_CONNECT_EXCEPTION.
                    BleLockConnector connector = BleLockConnector.create(LockInfoActivity.this, getIntent().getStringExtra("macValue"));
                    //设备电量
                    LockCommGetPower lockCommGetPower =  new LockCommGetPower();
                    LockCommGetPowerResponse lockCommGetPowerResponse = (LockCommGetPowerResponse) connector.send(lockCommGetPower);
                    // Values are stored as strings by concatenation, e.g. a power of 85 becomes
                    // "85". If a later command fails, values already written stay and the
                    // remaining keys keep their earlier values.
                    lockInfo.put("powerValue", lockCommGetPowerResponse.getPower()+"");
//保存的密码数量
                    LockCommGetPwdInfo lockCommGetPwdInfo = new LockCommGetPwdInfo();
                    LockCommGetPwdInfoResponse lockCommGetPwdInfoResponse = (LockCommGetPwdInfoResponse) connector.send(lockCommGetPwdInfo);
                    lockInfo.put("pwdValue", lockCommGetPwdInfoResponse.getCurrentAlreadyPwdCount()+"");
//门锁时间
                    LockCommSyncTime lockCommSyncTime = new LockCommSyncTime();
                    LockCommSyncTimeResponse  lockCommSyncTimeResponse = (LockCommSyncTimeResponse) connector.send(lockCommSyncTime);
                    lockInfo.put("lockTimeValue", lockCommSyncTimeResponse.getLockBriefTime().toString());
                    // A difference of 3 is shown as "3 (秒)".
                    lockInfo.put("timeDiffValue", lockCommSyncTimeResponse.getDifferenceToLocal()+" (秒)");
//ROM版本
                    LockCommGetVer lockCommGetVer = new LockCommGetVer();
                    LockCommGetVerResponse  lockCommGetVerResponse = (LockCommGetVerResponse) connector.send(lockCommGetVer);
                    lockInfo.put("romValue", lockCommGetVerResponse.getRomVerText() );
                    // Sent only after all four answers are stored, so the handler redraws the row
                    // with a full set.
                    handler.sendEmptyMessage(LOCK_INFO_GET_SUCC);
                } catch (LockTimeoutException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(LOCK_CONNECT_TIME_OUT);
                }catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(LOCK_CONNECT_EXCEPTION);
                }
            }
        });
        executor.shutdown();
    }



    /**
     * Posts the values read from the lock as form parameters, with a token header taken from the
     * intent. Called from the handler after a successful read; Volley runs both callbacks on the
     * main thread, and they answer by handler message.
     */
    public void uploadLogs() {
        if (mQueue == null)
            mQueue = Volley.newRequestQueue(this);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
//在这里处理接收的JSON数据
                Log.d(TAG, response);
                try {
                    // A body that is not JSON, or that lacks success or, on failure, msg, throws
                    // JSONException and is reported with a fixed error text.
                    JSONObject result = new JSONObject(response);
                    if (!result.getBoolean("success")) {
                        errMsg = result.getString("msg");
                        handler.sendEmptyMessage(LOCK_INFO_UPLOAD_FAIL);
                        return;
                    }
                    handler.sendEmptyMessage(LOCK_INFO_UPLOAD_SUCC);
                } catch (JSONException e) {
                    e.printStackTrace();
                    errMsg = "数据格式异常";
                    handler.sendEmptyMessage(LOCK_INFO_UPLOAD_FAIL);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                errMsg = "请求服务器出错";
                handler.sendEmptyMessage(LOCK_INFO_UPLOAD_FAIL);
            }
        };
// 第一参数为请求的方式：POST还是GET
// 第二个参数为请求上传的URL
// 第三个参数为请求成功的监听器对象
// 第四个参数为请求失败的监听器对象
        StringRequest stringRequest = new StringRequest(Request.Method.POST, JsfEntity.TOOL_URL_API + "upLogs?", listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The logs parameter is always an empty JSON array, sent as "[]".
                JSONArray lockLogs = new JSONArray();
                Map<String, String> params = new HashMap<>();
                params.put("mac",  lockInfo.get("macValue"));
                params.put("logs", lockLogs.toString());
                //拼接所需的数据
                params.put("quantity", lockInfo.get("powerValue"));
                params.put("romversion",lockInfo.get("romValue"));
                params.put("lockTime", lockInfo.get("lockTimeValue"));
                // readTime is the phone's time at the moment Volley builds the body, converted
                // with BriefDate.fromNature.
                Calendar cal = Calendar.getInstance();
                params.put("readTime", BriefDate.fromNature(cal.getTime()).toString());
                params.put("pwdNum", lockInfo.get("pwdValue"));
                Log.d(TAG, params.toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("token",getIntent().getStringExtra("token"));
                return headers;
            }
        };
        mQueue.add(stringRequest);
    }

    /**
     * 主线程，处理连接硬件得到的数据
     *
     *
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOCK_CONNECT_TIME_OUT:
//连接超时
                    loadingDialog.dimissFail("蓝牙连接超时");
                    refreshListView.onRefreshComplete();
                    break;
                case LOCK_CONNECT_EXCEPTION:
                    loadingDialog.dimissFail("蓝牙通讯异常");
                    refreshListView.onRefreshComplete();
                    break;
                case BLE_ENABLE_REQUEST:
                    refreshListView.onRefreshComplete();
                    break;
                case READ_LOCK_INFO:
                    loadingDialog.showMsg("读取门锁信息..");
                    break;
                case LOCK_INFO_GET_SUCC:
                    loadingDialog.showNewMsg("读取成功");
                    // Drops any still-queued timeout message so it cannot show a failure after
                    // this success.
                    handler.removeMessages(LOCK_CONNECT_TIME_OUT);
                    // The adapter's list holds the same lockInfo map, so this redraw shows the
                    // values the worker stored.
                    lockInfoAdapter.notifyDataSetChanged();
                    // The upload is chained as a separate message, so it starts only after this
                    // case finishes.
                    handler.sendEmptyMessage(LOCK_INFO_UPLOAD);
                    refreshListView.onRefreshComplete();
                    break;
                case LOCK_INFO_UPLOAD:
                    loadingDialog.showNewMsg("上传锁内信息");
                    uploadLogs();
                    break;
                case LOCK_INFO_UPLOAD_SUCC:
                    // The refresh was already completed when the read succeeded, so only the
                    // dialog changes here.
                    loadingDialog.dimissSuc("上传成功");
                    break;
                case LOCK_INFO_UPLOAD_FAIL:
                    // errMsg was set by the callback that sent this message.
                    loadingDialog.dimissFail(errMsg);
                    refreshListView.onRefreshComplete();
                    break;
            }
        }
    };

}

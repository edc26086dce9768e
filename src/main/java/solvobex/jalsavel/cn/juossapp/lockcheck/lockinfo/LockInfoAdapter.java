/*
 * Backs a list of lock-info rows whose buttons run Bluetooth lock operations for the lock address
 * passed to the activity. The time sync, open, password sync and log upload buttons first call the
 * tool API with the intent's token in a header. A single-use background executor then runs the
 * Bluetooth exchange, and lockInfoHandler gets the outcome on the thread that created the adapter.
 * Shared fields (errMsg, ilockSheetId, pwd, lockLogs and the lock readings) carry values from
 * network callbacks to worker threads and from workers to the handler, so each must be written
 * before the message that reads it is posted. The handler closes the loading dialog and reports
 * the outcome for the current sheet id.
 */
package solvobex.jalsavel.cn.juossapp.lockcheck.lockinfo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommGetLogList;
import cn.jalsavel.lockprotocol.LockCommGetLogResponse;
import cn.jalsavel.lockprotocol.LockCommGetPower;
import cn.jalsavel.lockprotocol.LockCommGetPowerResponse;
import cn.jalsavel.lockprotocol.LockCommGetPwdInfo;
import cn.jalsavel.lockprotocol.LockCommGetPwdInfoResponse;
import cn.jalsavel.lockprotocol.LockCommGetVer;
import cn.jalsavel.lockprotocol.LockCommGetVerResponse;
import cn.jalsavel.lockprotocol.LockCommOpen;
import cn.jalsavel.lockprotocol.LockCommOpenResponse;
import cn.jalsavel.lockprotocol.LockCommSyncPwd;
import cn.jalsavel.lockprotocol.LockCommSyncPwdResponse;
import cn.jalsavel.lockprotocol.LockCommSyncTime;
import cn.jalsavel.lockprotocol.LockCommSyncTimeResponse;
import cn.jalsavel.lockprotocol.LockException;
import cn.jalsavel.lockprotocol.LockTimeoutException;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.widget.iosdialog.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import solvobex.jalsavel.cn.juossapp.JsfEntity;
import solvobex.jalsavel.cn.juossapp.MainActivity;
import solvobex.jalsavel.cn.juossapp.R;
import solvobex.jalsavel.cn.juossapp.view.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows only display values; every button acts on the adapter's single macAddress, not on the row's
 * own macValue entry.
 */
public class LockInfoAdapter extends BaseAdapter {

    private final String TAG = "LockInfoAdapter";
    /**
     * Message codes for lockInfoHandler. Only OPERATE_SUCC and OPERATE_FAIL report a sheet result.
     * PWD_SYNC_SUCC shows the password and submits instead, and UPLOADING only changes the dialog
     * text.
     */
    private final int OPERATE_SUCC = 1;
    private final int OPERATE_FAIL = 0;
    private final int PWD_SYNC_SUCC = 19;
    private final int UPLOADING = 20;


    private Context context;
    private LayoutInflater mInflater;
    /**
     * Never null once the constructor has run, because a null argument is replaced with an empty
     * list.
     */
    public List<Map<String, String>> mList;
    LoadingDialog loadingDialog;

    /**
     * Read from the "macValue" intent extra. It goes into every server URL, every Bluetooth
     * connection and the upload parameters.
     */
    String macAddress;

    /**
     * Created lazily by whichever request method runs first, then reused by all later requests.
     */
    RequestQueue mQueue;

    /**
     * Set from the first password entry of the getPwd response and shown by the PWD_SYNC_SUCC case
     * of the handler.
     */
    String pwd = "";
    String token = "";

    /**
     * Written by worker threads and Volley callbacks just before they post OPERATE_FAIL; the
     * handler shows whatever value it holds when the message arrives.
     */
    String errMsg;
    /**
     * Set by the time sync, open and password responses and cleared for log uploads. While it is
     * empty, ilockSheetResult sends nothing.
     */
    String ilockSheetId = "";

    /**
     * Collects one hex string per log record across all callback batches of one read. It stays
     * null until the first log upload tap, which is the only path that reaches showLogcallback.
     */
    JSONArray lockLogs;
    /**
     * Lock readings filled in by getLockLogs and sent later as upload parameters.
     */
    int quantity;
    String romversion;
    String lockTime;
    String readTime;
    int pwdNum;

    /**
     * Every button tap sets it back to false, and showLogcallback sets it once the lock reports no
     * logs left.
     */
    boolean stopReadFlag = false;           //日志读取循环控制标志位，为true时结束读取

    /**
     * The context must be an Activity, because the constructor reads its intent extras and
     * checkBleEnable starts an activity for result.
     */
    public LockInfoAdapter(Context context, List<Map<String, String>> mList) {
        this.context = context;
        loadingDialog = new LoadingDialog(context);
        macAddress = ((Activity) context).getIntent().getStringExtra("macValue");
        token = ((Activity) context).getIntent().getStringExtra("token");
        mInflater = LayoutInflater.from(context);
        if(mList != null){
            this.mList = mList;
        }else{
            this.mList = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        // After the constructor this branch is reached only if the public mList field is later set
        // to null.
        if(mList == null){
            return  0;
        }else{
            return mList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LockInfoHolder holder;
        View view = convertView;
        if(convertView == null){
            holder = new LockInfoHolder();
            view = mInflater.inflate(R.layout.list_item_lock_info,null);
            holder.macValueTv = view.findViewById(R.id.macValueTv);
            holder.powerValueTv = view.findViewById(R.id.powerValueTv);
            holder.gwValueTv = view.findViewById(R.id.gwValueTv);
            holder.pwdValueTv = view.findViewById(R.id.pwdValueTv);
            holder.lockTimeValueTv = view.findViewById(R.id.lockTimeValueTv);
            holder.timeDiffValueTv = view.findViewById(R.id.timeDiffValueTv);
            holder.romValueTv = view.findViewById(R.id.romValueTv);
            holder.syncTimeBtn = view.findViewById(R.id.syncTimeBtn);
            holder.syncTimeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the flag lets a new log read run even if an earlier read ended with
                    // the flag set to true.
                    stopReadFlag = false;
                    //判断蓝牙是否打开
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        checkBleEnable(context);
                    } else {
                        syncLockTime();
                    }
                }
            });
            holder.openLockBtn = view.findViewById(R.id.openLockBtn);
            holder.openLockBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopReadFlag = false;

                    //判断蓝牙是否打开
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        checkBleEnable(context);
                    } else {
                        openLock();
                    }
                }
            });
            holder.syncPwdBtn = view.findViewById(R.id.syncPwdBtn);
            holder.syncPwdBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopReadFlag = false;

                    //判断蓝牙是否打开
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        checkBleEnable(context);
                    } else {
                        syncLockPwd();
                    }
                }
            });
            holder.searchBtn = view.findViewById(R.id.searchBtn);
            holder.searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopReadFlag = false;

                    // The address goes to the next screen through a static field rather than an
                    // intent extra.
                    JsfEntity.MACADDRESS = macAddress;
                    Log.d(TAG,"JsfEntity.MACADDRESS: "+JsfEntity.MACADDRESS);
                    context.startActivity(MainActivity.createIntent(context));
                }
            });
            holder.logUploadBtn = view.findViewById(R.id.logUploadBtn);
            holder.logUploadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopReadFlag = false;

                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        checkBleEnable(context);
                    } else {
                        // A fresh array per tap keeps records from an earlier read out of this
                        // upload, and a log upload belongs to no sheet.
                        lockLogs = new JSONArray();
                        ilockSheetId = "";
                        queryLogServerId();
                    }
                }
            });
            view.setTag(holder);
        }else{
            holder = (LockInfoHolder) view.getTag();
        }
        holder.macValueTv.setText(mList.get(position).get("macValue"));
        Log.d(TAG,"电量: "+mList.get(position).get("powerValue"));
        // Both a missing value and the literal text "null" leave the power view empty. Any other
        // value must parse as an integer.
        holder.powerValueTv.setText("");
        if(mList.get(position).get("powerValue")!=null){
            if(!mList.get(position).get("powerValue").equals("null")) {
                if (Integer.parseInt(mList.get(position).get("powerValue")) < 10) {
                    holder.powerValueTv.setTextColor(Color.RED);
                } else {
                    holder.powerValueTv.setTextColor(Color.BLACK);
                }
                holder.powerValueTv.setText(mList.get(position).get("powerValue") + "%");
            }
        }

        // TextView shows a null map value as empty text, so rows with missing keys show blanks.
        holder.gwValueTv.setText(mList.get(position).get("gwValue"));
        holder.pwdValueTv.setText(mList.get(position).get("pwdValue"));
        holder.lockTimeValueTv.setText(mList.get(position).get("lockTimeValue"));
        holder.timeDiffValueTv.setText(mList.get(position).get("timeDiffValue"));
        holder.romValueTv.setText(mList.get(position).get("romValue"));
        return view;
    }

    //Base64解码
    private byte[] decodeBase64(String base64) {
        // Base64.DEFAULT accepts line breaks in the input and throws IllegalArgumentException on
        // malformed text.
        return Base64.decode(base64, Base64.DEFAULT);
    }

    //请求开启蓝牙
    public void checkBleEnable(Context mContext) {
        // The activity's result handling receives the outcome under request code 999.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        ((Activity) mContext).startActivityForResult(enableBtIntent, 999);
    }

    /**
     * Asks the server for a time-set command, then hands the decoded bytes to sendSyncTimeCmd. A
     * server error or a "success" of false closes the dialog directly, without a handler message,
     * so no sheet result is reported.
     */
    public void syncLockTime(){
        loadingDialog.showMsg("正在授时");
        if(mQueue == null){
            mQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJson) {
                Log.d(TAG,responseJson);
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    if(jsonObject.getBoolean("success")){
                        JSONObject jobj = jsonObject.getJSONObject("data");
                        String base64 = jobj.getString("setTimeCmd");
                        // Stored before the Bluetooth step so the handler can report the outcome
                        // against this sheet.
                        ilockSheetId = jobj.getString("ilockSheetId");
                        Log.d(TAG,base64);
                        base64 = base64.substring(48);       //截去前48位
                        byte[] syncTimeCmd = decodeBase64(base64);
                        sendSyncTimeCmd(syncTimeCmd);
                    }else {
                        loadingDialog.dimissFail(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dimissFail("数据格式异常");
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingDialog.dimissFail("请求服务器出错");
            }
        };
        StringRequest getRequest = new StringRequest(Request.Method.GET, JsfEntity.TOOL_URL_API + "setTime?mac=" + macAddress, listener, errorListener) {
            //设置请求头
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        mQueue.add(getRequest);
    }

    /**
     * Builds a new executor for each call; shutdown right after submitting lets the queued task
     * finish and the thread end. Errors from the Bluetooth step are turned into an errMsg and an
     * OPERATE_FAIL message.
     */
    private void sendSyncTimeCmd(final byte[] syncTimeCmd){
        try {
            // 开启线程发送同步时间请求
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        BleLockConnector connector = BleLockConnector.create(context, macAddress);

                        // 读取电量
                        LockCommGetPower getPower = new LockCommGetPower();
                        // The power read uses the same connection and comes first. If it throws,
                        // the time command is never sent and the failure path runs.
                        LockCommGetPowerResponse powerResponse = (LockCommGetPowerResponse) connector.send(getPower);

                        Log.d(TAG, "电量读取成功，开始授时");

                        // The phone's current time is sent together with the server's command
                        // bytes.
                        BriefDate clientTime = BriefDate.fromNature(Calendar.getInstance().getTime());
                        LockCommSyncTime syncTime = new LockCommSyncTime(clientTime, syncTimeCmd);
                        LockCommSyncTimeResponse response = (LockCommSyncTimeResponse) connector.send(syncTime);
                        // Result code 0 means success; any other code is mapped to a description
                        // through JsfEntity.ETYPE for the failure dialog.
                        if(response.getResultCode() == 0) {
                            lockInfoHandler.sendEmptyMessage(OPERATE_SUCC);
                        }else{
                            Log.d(TAG,"错误码: "+response.getResultCode());
                            errMsg = JsfEntity.ETYPE.getDescByCode(response.getResultCode());
                            lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
                        }
                    } catch (LockTimeoutException e) {
                        e.printStackTrace();
                        errMsg = "蓝牙连接超时";
                        lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
                    }catch (Exception e){
                        errMsg = "蓝牙通讯异常";
                        lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
                        e.printStackTrace();
                    }
                }
            });
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests an open key from the server, then passes the key id and decoded key bytes to
     * sendOpenLockCmd. Server-side failures close the dialog directly and report no sheet result.
     */
    public void openLock() {
        loadingDialog.showMsg("正在开锁");
        if(mQueue == null){
            mQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJson) {
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    if(jsonObject.getBoolean("success")){
                        JSONObject jobj = jsonObject.getJSONObject("data");
                        //凭证id
                        String keyid = jobj.get("keyid")+"";
                        //获取开锁码
                        String base64 = jobj.getString("key");
                        ilockSheetId = jobj.getString("ilockSheetId");
                        base64 = base64.substring(48);       //截去前48位
                        byte[] openLockCmd = decodeBase64(base64);
                        sendOpenLockCmd(keyid,openLockCmd);
                    }else {
                        loadingDialog.dimissFail(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dimissFail("数据格式异常");
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingDialog.dimissFail("请求服务器出错");
            }
        };
        StringRequest getRequest = new StringRequest(Request.Method.GET, JsfEntity.TOOL_URL_API + "getKey?mac=" + macAddress, listener, errorListener) {
            //设置请求头
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        mQueue.add(getRequest);
    }

    /**
     * Sends the open command on a single-use executor thread. The handler then reports success or
     * failure against the sheet id stored by openLock.
     */
    private void sendOpenLockCmd(final String keyid, final byte[] openLockCmd) {
        try {
            // 开启线程开锁
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The command object is built before the connection is opened, so the hex key
                    // id is converted first.
                    LockCommOpen cmd = new LockCommOpen(BitConverter.fromHexString(keyid), openLockCmd);
                    try {
                        BleLockConnector connector = BleLockConnector.create(context, macAddress);
                        LockCommOpenResponse response = (LockCommOpenResponse) connector.send(cmd);

                        if (response.getResultCode() == 0) {
                            lockInfoHandler.sendEmptyMessage(OPERATE_SUCC);
                        } else {
                            Log.d(TAG,"错误码: "+response.getResultCode());
                            errMsg = JsfEntity.ETYPE.getDescByCode(response.getResultCode());
                            lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
                        }
                    } catch (LockTimeoutException e) {
                        e.printStackTrace();
                        errMsg = "蓝牙连接超时";
                        lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
                    }catch (Exception e){
                        errMsg = "蓝牙通讯异常";
                        lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
                        e.printStackTrace();
                    }
                }
            });
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches password data and the matching sync command; only the first element of each array is
     * used. pwd and ilockSheetId are stored before the Bluetooth step starts.
     */
    public void syncLockPwd(){
        loadingDialog.showMsg("正在同步密码");
        if(mQueue == null){
            mQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJson) {
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    if(jsonObject.getBoolean("success")){
                        JSONObject jobj = jsonObject.getJSONObject("data");
                        ilockSheetId = jobj.getString("ilockSheetId");
                        String pwdInfos = jobj.getString("pwdInfos");
                        // getString returns the value's text, so both a JSON string holding an
                        // array and a real array parse here.
                        JSONArray jarray = new JSONArray(pwdInfos);
                        JSONObject pwdobj = jarray.getJSONObject(0);
                        pwd = pwdobj.getString("pwd");
                        Log.d(TAG,"ilockSheetId: "+ilockSheetId);
                        String syncPwdCmds = jobj.getString("syncPwdCmds");
                        JSONArray jsarray = new JSONArray(syncPwdCmds);
                        String base64 = jsarray.getString(0);
                        base64 = base64.substring(48);       //截去前48位
                        byte[] syncPwdCmd = decodeBase64(base64);
                        sendSyncPwdCmd(syncPwdCmd);
                    }else {
                        loadingDialog.dimissFail(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dimissFail("数据格式异常");
                }catch (Exception e){
                    e.printStackTrace();
                    loadingDialog.dimissFail("请求服务器出错");
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingDialog.dimissFail("请求服务器出错");
            }
        };
        StringRequest getRequest = new StringRequest(Request.Method.GET, JsfEntity.TOOL_URL_API + "getPwd?mac=" + macAddress, listener, errorListener) {
            //设置请求头
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        mQueue.add(getRequest);
    }

    /**
     * On success it posts PWD_SYNC_SUCC rather than OPERATE_SUCC. The handler then shows the
     * password and calls ilockSheetSubmit instead of ilockSheetResult.
     */
    private void sendSyncPwdCmd(final byte[] syncPwdCmd){
        try {
            // 开启线程发送同步密码请求
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    LockCommSyncPwd syncPwd = new LockCommSyncPwd(syncPwdCmd);

                    try {
                        BleLockConnector connector = BleLockConnector.create(context, macAddress);
                        LockCommSyncPwdResponse response = (LockCommSyncPwdResponse) connector.send(syncPwd);

                        if(response.getResultCode() == 0) {
                            lockInfoHandler.sendEmptyMessage(PWD_SYNC_SUCC);
                        }else{
                            Log.d(TAG,"错误码: "+response.getResultCode());
                            errMsg = JsfEntity.ETYPE.getDescByCode(response.getResultCode());
                            lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
                        }
                    } catch (LockTimeoutException e) {
                        e.printStackTrace();
                        errMsg = "蓝牙连接超时";
                        lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
                    }catch (Exception e){
                        errMsg = "蓝牙通讯异常";
                        lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
                        e.printStackTrace();
                    }
                }
            });
            executor.shutdown();
        } catch (Exception e) {
            errMsg = "蓝牙通讯异常";
            lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
            e.printStackTrace();
        }
    }

    /**
     * Gets the server's latest log index, then reads the lock's logs from that index. ilockSheetId
     * was cleared by the button, so the final result is not reported to a sheet.
     */
    public void queryLogServerId(){
        loadingDialog.showMsg("正在查询最新日志ID");
        if(mQueue == null){
            mQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJson) {
                Log.d(TAG,responseJson);
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    if(jsonObject.getBoolean("success")){
                        JSONObject jobj = jsonObject.getJSONObject("data");
                        //服务器最新日志号
                        final long logid = Long.parseLong(jobj.getString("logidx"));
                        loadingDialog.showNewMsg("读取日志...");
                        // getLockLogs blocks on Bluetooth, so it runs on its own thread instead of
                        // the Volley callback thread.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                getLockLogs(logid);
                            }
                        });
                        executor.shutdown();
                    }else {
                        loadingDialog.dimissFail(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dimissFail("数据格式异常");
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingDialog.dimissFail("请求服务器出错");
            }
        };
        StringRequest getRequest = new StringRequest(Request.Method.GET, JsfEntity.TOOL_URL_API + "queryLock?mac=" + macAddress, listener, errorListener) {
            //设置请求头
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        mQueue.add(getRequest);
    }

    /**
     * Makes several reads on one connection: version, power, lock time and password count. It then
     * streams logs from logId into showLogcallback, which starts the upload. The shared fields are
     * assigned only after all four reads succeed, so a failure partway leaves the earlier values
     * in place.
     */
    public void getLockLogs(long logId){
        try {
            BleLockConnector connector = BleLockConnector.create(context, macAddress);
            //读取版本号
            LockCommGetVer getVer = new LockCommGetVer();
            LockCommGetVerResponse verResp = (LockCommGetVerResponse) connector.send(getVer);

            //读取电量
            LockCommGetPower getPower = new LockCommGetPower();
            LockCommGetPowerResponse powerResponse = (LockCommGetPowerResponse) connector.send(getPower);

            //读取锁时间
            LockCommSyncTime getTime = new LockCommSyncTime(new byte[0]);
            LockCommSyncTimeResponse timeResp = (LockCommSyncTimeResponse) connector.send(getTime);
            Log.e("time,resultCode", timeResp.getResultCode() + "");
            // Formats in the device's default time zone and locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            //读取密码数
            LockCommGetPwdInfo getPwdInfo = new LockCommGetPwdInfo();
            LockCommGetPwdInfoResponse getPwdInfoResponse = (LockCommGetPwdInfoResponse) connector.send(getPwdInfo);
            pwdNum = getPwdInfoResponse.getCurrentAlreadyPwdCount();

            quantity = powerResponse.getPower();
            romversion = verResp.getRomVerText();
            lockTime = format.format(timeResp.getLockTime());
            // readTime uses BriefDate's own text, not the pattern that formats lockTime.
            readTime = BriefDate.fromNature(Calendar.getInstance().getTime()).toString();

            // Blocks while batches arrive, calling showLogcallback for each batch until it returns
            // true.
            LockCommGetLogList.getLogFromOldest(connector, logId, (short) 3000, showLogcallback);
        } catch (LockTimeoutException e) {
            // Each failure posts OPERATE_FAIL; since ilockSheetId is empty for log reads, the
            // handler only shows errMsg.
            e.printStackTrace();
            errMsg = "蓝牙连接超时";
            lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
        } catch (LockException e) {
            e.printStackTrace();
            errMsg = "蓝牙通讯异常";
            lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
        }catch (Exception e) {
            e.printStackTrace();
            errMsg = "蓝牙通讯异常";
            lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
        }
    }

    /**
     * Runs on the log-reading thread once per batch of records. It returns false to keep reading
     * and true to stop.
     */
    private LockCommGetLogList.IResultCallback showLogcallback = new LockCommGetLogList.IResultCallback() {
        @Override
        public boolean getLogs(LockCommGetLogResponse logResp) {
            Log.d(TAG,"stopReadFlag: "+stopReadFlag);

            String info = "#### 日志索引[" + logResp.getLogIndexMin() + "-" + logResp.getLogIndexMax() + "]";
            // hasMoreLog() is logged as a count of logs still on the lock.
            Log.d(TAG, info + "," + logResp.logCount()+"还剩"+logResp.hasMoreLog()+"条");

            // Each record is appended as hex text, so lockLogs grows across batches until the
            // upload.
            for (LockCommGetLogResponse.LogRecord record : logResp.getLogRecord()) {
                lockLogs.put(BitConverter.toHexString(record.getLogBytes(), ""));
            }

            // A count of zero means the lock has no more logs. The upload starts from this reading
            // thread, and its outcome reaches the handler by message.
            if(logResp.hasMoreLog() == 0){
                stopReadFlag = true;
                uploadLogs();
            }
            return stopReadFlag;
        }
    };

    /**
     * Posts the collected logs and readings as form fields; success or failure goes to the
     * handler. UPLOADING is posted first so the dialog text changes while the request is in
     * flight.
     */
    public void uploadLogs(){
        Log.d(TAG,"开始上传日志");
        lockInfoHandler.sendEmptyMessage(UPLOADING);
        if(mQueue == null){
            mQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJson) {
                Log.d(TAG,responseJson);
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    if (jsonObject.getBoolean("success")) {
                        lockInfoHandler.sendEmptyMessage(OPERATE_SUCC);

                    } else {
                        errMsg = jsonObject.getString("msg");
                        lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errMsg = "数据格式异常";
                    lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                errMsg = "请求服务器出错";
                lockInfoHandler.sendEmptyMessage(OPERATE_FAIL);
            }
        };

        StringRequest stringPost = new StringRequest(Request.Method.POST, JsfEntity.TOOL_URL_API + "upLogs?", listener, errorListener) {

            //设置请求参数
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> map = new HashMap<>();
                map.put("mac", macAddress);
                // Sent as the JSON array text of hex strings, in the order the records were read.
                map.put("logs", lockLogs.toString());
                // Numbers are turned into strings because form parameters accept only strings.
                map.put("quantity", quantity+"");
                map.put("romversion", romversion);

                map.put("lockTime", lockTime);
                map.put("readTime", readTime);
                map.put("pwdNum",pwdNum+"");
                Log.d(TAG, map.toString());
                return map;
            }

            //设置请求头
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        mQueue.add(stringPost);
    }

    //密码回传
    public void ilockSheetSubmit(){
        if(mQueue == null){
            mQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJson) {
                Log.d(TAG,responseJson);
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    if(jsonObject.getBoolean("success")){
                        Log.d(TAG,"密码回传成功");
                    }else {
                        loadingDialog.dimissFail(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dimissFail("数据格式异常");
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingDialog.dimissFail("请求服务器出错");
            }
        };
        // The sheet id stored by syncLockPwd is placed into the query string as is.
        String reqUrl = JsfEntity.TOOL_URL_API + "ilockSheetSuc?ilockSheetId="+ilockSheetId+"&execLockCmdRet="+0;
        Log.d(TAG,"requesturl: "+reqUrl);
        StringRequest getRequest = new StringRequest(Request.Method.GET, reqUrl, listener, errorListener) {
            //设置请求头
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        mQueue.add(getRequest);
    }

    /**
     * result is "1" after a successful lock operation, and "0" after a failure. A log upload has
     * no sheet id, so nothing is reported for it.
     */
    public void ilockSheetResult(String result){
        // Also skips reporting when no server response has yet set a sheet id, because the field
        // starts as an empty string.
        if (ilockSheetId.isEmpty()) {
            return;
        }
        if(mQueue == null){
            mQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJson) {
                Log.d(TAG,responseJson);
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    if(jsonObject.getBoolean("success")){
                        Log.d(TAG,"回传成功");
                    }else {
                        loadingDialog.dimissFail(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dimissFail("数据格式异常");
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingDialog.dimissFail("请求服务器出错");
            }
        };
        // With sheet id "abc" and result "1", this builds
        // "...ilockSheetResult?ilockSheetId=abc&result=1" on the tool API base.
        String reqUrl = JsfEntity.TOOL_URL_API +  "ilockSheetResult?ilockSheetId="+ilockSheetId+"&result="+result;
        Log.d(TAG,"requesturl: "+reqUrl);
        StringRequest getRequest = new StringRequest(Request.Method.GET, reqUrl, listener, errorListener) {
            //设置请求头
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("token", token);
                return headers;
            }
        };
        mQueue.add(getRequest);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter.
     * Worker threads and Volley callbacks post here so the dialogs are touched only on that
     * thread.
     */
    Handler lockInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case OPERATE_SUCC:
                    // The report is queued on the network before the dialog closes; its own
                    // failure can show another dialog message.
                    ilockSheetResult("1");
                    loadingDialog.dimissSuc("成功");
                    break;
                case OPERATE_FAIL:
                    ilockSheetResult("0");
                    loadingDialog.dimissFail(errMsg);
                    break;
                case PWD_SYNC_SUCC:
                    loadingDialog.dimissSuc("成功");
                    // The positive button has no action of its own beyond what the dialog library
                    // does on a click.
                    AlertDialog alertDialog = new AlertDialog(context).builder().setTitle("密码").setMsg(pwd).setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    alertDialog.show();
                    // Sent after the dialog is shown, so the sheet is submitted whether or not the
                    // user confirms.
                    ilockSheetSubmit();
                    break;
                case UPLOADING:
                    // Only changes the loading text; the later OPERATE_SUCC or OPERATE_FAIL closes
                    // the dialog.
                    loadingDialog.showNewMsg("正在上传");
                    break;
            }
        }
    };
}

/*
 * Groups public references to one row's text views and button layouts so they can be looked up
 * once and kept with that row.
 */
package solvobex.jalsavel.cn.juossapp.lockcheck.lockinfo;

import android.widget.RelativeLayout;
import android.widget.TextView;

public class LockInfoHolder  {
    public TextView macValueTv;
    public TextView gwValueTv;
    public RelativeLayout openLockBtn,syncTimeBtn,logUploadBtn,syncPwdBtn,searchBtn;
    public TextView pwdValueTv;
    public TextView powerValueTv;
    public TextView timeDiffValueTv;
    public TextView lockTimeValueTv;
    public TextView romValueTv;
}

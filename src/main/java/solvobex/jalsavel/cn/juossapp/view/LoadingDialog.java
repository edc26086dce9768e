/*
 * Dialog with one status line. Every show call cancels any pending close, sets the text and color,
 * and shows the dialog if it is hidden. dimissSuc and dimissFail then post closer to dismiss the
 * dialog after 1.5 s.
 */
package solvobex.jalsavel.cn.juossapp.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import solvobex.jalsavel.cn.juossapp.R;

/**
 * A small dialog that shows the step under way. dimissSuc and dimissFail show their text, in
 * green or red, and close the dialog a moment later. Called on the main thread.
 */
public class LoadingDialog extends Dialog {
    private static final long CLOSE_DELAY_MS = 1500;

    private final TextView msgView;
    /**
     * Bound to the main looper, so closer runs dismiss on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable closer = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        // With cancel turned off, the back key does not close it; only closer or an explicit
        // dismiss does.
        setCancelable(false);
        msgView = findViewById(R.id.loadingMsg);
    }

    public void showMsg(String msg) {
        showText(msg, Color.DKGRAY);
    }

    /**
     * Behaves the same as showMsg.
     */
    public void showNewMsg(String msg) {
        showMsg(msg);
    }

    public void dimissSuc(String msg) {
        showText(msg, Color.rgb(0, 128, 0));
        handler.postDelayed(closer, CLOSE_DELAY_MS);
    }

    public void dimissFail(String msg) {
        showText(msg, Color.RED);
        handler.postDelayed(closer, CLOSE_DELAY_MS);
    }

    private void showText(String msg, int color) {
        // Example: showMsg within 1.5 s of dimissFail keeps the dialog open, because the pending
        // close is removed here.
        handler.removeCallbacks(closer);
        msgView.setText(msg);
        msgView.setTextColor(color);
        if (!isShowing()) {
            show();
        }
    }
}

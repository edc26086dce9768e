/*
 * Base for the app's screens. onCreate sets the subclass's layout first and then calls init, so
 * init can look up views. setMyActionBar replaces the action bar's title with the custom
 * action_bar layout. It fills the layout's left and right parts through setBarPart and sends
 * clicks on them to a single listener.
 */
package solvobex.jalsavel.cn.juossapp;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import solvobex.jalsavel.cn.juossapp.impl.ActionBarClickListener;

/**
 * Sets the layout of getContentViewId(), then calls init().
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract int getContentViewId();

    protected abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before init, since subclasses find their views there.
        setContentView(getContentViewId());
        init();
    }

    /**
     * Shows the bar with a title between a left and a right part. An icon of 0 and empty text
     * hide that part.
     */
    protected void setMyActionBar(String title, int leftIcon, String leftText, int rightIcon,
                                  String rightText, final ActionBarClickListener listener) {
        // The result is used without a null check, so the activity's theme must provide an action
        // bar.
        ActionBar actionBar = getSupportActionBar();
        // Hides the built-in title so only the custom view's barTitle shows.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        View bar = actionBar.getCustomView();
        ((TextView) bar.findViewById(R.id.barTitle)).setText(title);
        View left = bar.findViewById(R.id.barLeft);
        View right = bar.findViewById(R.id.barRight);
        setBarPart(left, bar.findViewById(R.id.barLeftIcon),
                bar.findViewById(R.id.barLeftText), leftIcon, leftText);
        setBarPart(right, bar.findViewById(R.id.barRightIcon),
                bar.findViewById(R.id.barRightText), rightIcon, rightText);
        // Listeners are set even on hidden parts; a part set to GONE receives no clicks.
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLeftClick();
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRightClick();
            }
        });
    }

    private void setBarPart(View part, ImageView iconView, TextView textView, int icon, String text) {
        // Both null and an empty string count as no text.
        boolean hasText = text != null && !text.isEmpty();
        // Example: icon 0 with empty text hides the whole part, while icon 0 with some text shows
        // only the text.
        part.setVisibility(icon == 0 && !hasText ? View.GONE : View.VISIBLE);
        iconView.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
        if (icon != 0) {
            iconView.setImageResource(icon);
        }
        // Set even when empty, which clears text left from an earlier call.
        textView.setText(text);
    }
}

package solvobex.jalsavel.cn.juossapp.impl;

/**
 * Clicks on the left and right parts of the bar that BaseActivity.setMyActionBar shows.
 */
public interface ActionBarClickListener {
    void onLeftClick();

    void onRightClick();
}

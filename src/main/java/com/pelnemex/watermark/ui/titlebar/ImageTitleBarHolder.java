/*
 * Looks up the title bar views of a layout whose right side shows an icon and keeps them in public
 * fields for callers to set up.
 */
package com.pelnemex.watermark.ui.titlebar;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.watermark.R;

public class ImageTitleBarHolder {
    public static ImageTitleBarHolder of(View root) {
        return new ImageTitleBarHolder(root);
    }

    public RelativeLayout titleBar;
    public ImageView leftIcon;
    public TextView title;
    public ImageView rightIcon;

    /**
     * Each lookup yields null if the id is absent from root, and a view of another type throws
     * ClassCastException.
     */
    public ImageTitleBarHolder(View root) {
        titleBar = (RelativeLayout) root.findViewById(R.id.rl_title_bar);
        leftIcon = (ImageView) root.findViewById(R.id.iv_left);
        title = (TextView) root.findViewById(R.id.tv_title);
        rightIcon = (ImageView) root.findViewById(R.id.iv_right);
    }
}

/*
 * Shows the album list screen. The list-refresh layout is bound, the title bar is reduced to its
 * left icon, which closes the screen with a slide, and all list content is handed to
 * AlbumDialog.create, which receives the activity and binding. PhotoActivity opens this screen
 * from its title bar's right icon.
 */
package com.pelnemex.watermark.ui.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.pelnemex.watermark.R;
import com.pelnemex.watermark.binding.ListRefreshBindingBase;
import com.pelnemex.watermark.ui.dialog.AlbumDialog;
import com.pelnemex.watermark.ui.titlebar.TitleBarHolder;

public class AlbumActivity extends CommonActivity {

    private CommonActivity activity;
    private ListRefreshBindingBase binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        this.binding = DataBindingUtil.setContentView(activity, R.layout.activity_album);
        this.initView(binding.getRoot());
        // This call comes after initView, so the title bar is already wired when the helper takes
        // over the binding.
        AlbumDialog.create(activity, binding);
    }

    private void initView(View rootView) {
        TitleBarHolder titleBar = TitleBarHolder.of(rootView);
        // INVISIBLE rather than GONE keeps the title's space in the layout, so the other title bar
        // views stay where the layout places them.
        titleBar.title.setVisibility(View.INVISIBLE);
        titleBar.leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSlide();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithSlide();
    }
}

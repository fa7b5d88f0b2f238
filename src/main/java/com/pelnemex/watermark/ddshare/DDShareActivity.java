package com.pelnemex.watermark.ddshare;

import com.pelnemex.auth.ui.activity.DDShareBaseActivity;

/**
 * DingTalk delivers its answers to this fixed name, {@code <package>.ddshare.DDShareActivity}.
 */
public class DDShareActivity extends DDShareBaseActivity {
}

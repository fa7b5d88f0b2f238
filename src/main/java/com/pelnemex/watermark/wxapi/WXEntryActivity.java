package com.pelnemex.watermark.wxapi;

import com.pelnemex.auth.ui.activity.WXEntryBaseActivity;

/**
 * WeChat delivers its answers to this fixed name, {@code <package>.wxapi.WXEntryActivity}.
 */
public class WXEntryActivity extends WXEntryBaseActivity {
}

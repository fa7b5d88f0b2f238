/*
 * Holds one process-wide product identity, set by calling with(context) and then init(id, channel,
 * date) in a chain on getInstance.
 */
package com.melvovan;

import android.content.Context;

/**
 * The product identity (id, channel, build date) that the vendor's services are told about.
 */
public class ProductManager {
    private Context context;
    private String productId;
    private String channel;
    private String buildDate;

    /**
     * The holder class loads, and builds INSTANCE, only when getInstance first runs.
     */
    private static class SingletonHolder {
        private static final ProductManager INSTANCE = new ProductManager();
    }

    public static ProductManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public ProductManager with(Context context) {
        // The application context lives as long as the process, so keeping it here holds no
        // Activity alive.
        this.context = context.getApplicationContext();
        return this;
    }

    public ProductManager init(String productId, String channel, String buildDate) {
        this.productId = productId;
        this.channel = channel;
        this.buildDate = buildDate;
        return this;
    }
}

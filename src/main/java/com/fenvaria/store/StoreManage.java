/*
 * Subclass that adds static strings for a preferences file name and a key prefix, and passes its
 * file name to BasePreferent.
 */
package com.fenvaria.store;

import android.content.Context;

import com.fenvaria.store.base.BasePreferent;

public class StoreManage extends BasePreferent {
    public static String PREFIX_KEY_CACHE = "prefix_cardpro_";
    public static String NAME = "vn.evui.cardpro.AppPreferent";

    public StoreManage(Context context, String name) {
        super(context, name);
    }
}

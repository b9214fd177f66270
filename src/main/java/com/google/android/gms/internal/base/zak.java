package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import android.support.v4.util.LruCache;

/**
 * Maps Object keys to Drawable values and passes 10 to LruCache.
 */
public final class zak extends LruCache<Object,Drawable> {

    public zak() {
        super(10);
    }
}

package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import b.b.g.g.g_2;

/**
 * Maps Object keys to Drawable values and passes 10 to g_2.
 */
public final class zak extends g_2<Object,Drawable> {

    public zak() {
        super(10);
    }
}

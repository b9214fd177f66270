/*
 * Robolectric tests that pair an in-process Binder stub with the proxy under test, and fill the
 * drawable cache past its limit.
 */
package com.google.android.gms.internal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The binder proxy (zaa) and the drawable cache (zak). */
@RunWith(RobolectricTestRunner.class)
public class BasePiecesTest {

    /** Answers code 1 with its argument doubled, code 2 with a SecurityException, and records the rest. */
    static class Remote extends Binder {
        /**
         * Recorded by onTransact so the one-way call can be checked after it returns.
         */
        int code, flags;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws SecurityException unless the request carries the token "test.IRemote", the
            // same string given to the proxy.
            data.enforceInterface("test.IRemote");
            this.code = code;
            this.flags = flags;
            if (code == 1) {
                // The no-exception header is written before the result, so the caller can check
                // for an exception first.
                reply.writeNoException();
                reply.writeInt(data.readInt() * 2);
            } else if (code == 2) {
                reply.writeException(new SecurityException("refused"));
            }
            // Returning true reports every code as handled, including codes that get no reply.
            return true;
        }
    }

    @Test
    public void proxyReadsRepliesRethrowsAndSendsOneWayWithItsCode() throws Exception {
        Remote remote = new Remote();
        zaa proxy = new zaa(remote, "test.IRemote");
        assertSame(remote, proxy.asBinder());

        Parcel request = proxy.n0();
        request.writeInt(21);
        Parcel reply = proxy.a(1, request);
        // The 21 written into the request comes back doubled as 42.
        assertEquals(42, reply.readInt());
        reply.recycle();

        assertEquals("refused", assertThrows(SecurityException.class, () -> proxy.a(2, proxy.n0())).getMessage());
        assertThrows(SecurityException.class, () -> proxy.b(2, proxy.n0()));

        // A local Binder runs onTransact on the calling thread, so code and flags are already
        // recorded when the call returns.
        proxy.c(7, proxy.n0());
        assertEquals(7, remote.code);
        assertEquals(IBinder.FLAG_ONEWAY, remote.flags);
    }

    @Test
    public void drawableCacheKeepsTheTenLatest() {
        zak cache = new zak();
        Drawable[] drawables = new Drawable[11];
        for (int i = 0; i < drawables.length; i++) {
            // Each ColorDrawable is a separate instance, so assertSame can tell the entries apart.
            drawables[i] = new ColorDrawable(i);
            cache.put(i, drawables[i]);
        }
        // Eleven inserts against a limit of ten leave ten entries, and key 0, the oldest, is gone.
        assertEquals(10, cache.size());
        assertNull(cache.get(0));
        assertSame(drawables[10], cache.get(10));
    }
}

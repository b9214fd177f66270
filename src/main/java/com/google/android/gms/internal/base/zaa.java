package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Wraps a binder proxy. Field b is the interface descriptor that n0 writes as the token at the
 * head of every request parcel.
 */
public class zaa implements IInterface {

    private final IBinder a;
    private final String b;

    protected zaa(IBinder iBinder, String str) {
        this.a = iBinder;
        this.b = str;
    }

    /**
     * Sends a transaction and returns the reply parcel, which the caller has to recycle.
     */
    protected final Parcel a(int i, Parcel parcel) throws RemoteException {
        // On success the reply comes back open and the caller must recycle it. It is recycled here
        // only when a RuntimeException escapes. The request parcel is recycled in every case.
        Parcel obtain = Parcel.obtain();
        try {
            this.a.transact(i, parcel, obtain, 0);
            // Rethrows any exception the remote side wrote into the reply, so a returned reply
            // holds only results.
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return this.a;
    }

    /**
     * Sends a transaction and discards the reply.
     */
    protected final void b(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.a.transact(i, parcel, obtain, 0);
            obtain.readException();
        } finally {
            parcel.recycle();
            obtain.recycle();
        }
    }

    /**
     * Sends a one-way transaction.
     */
    protected final void c(int i, Parcel parcel) throws RemoteException {
        try {
            // Sends code i as given. Flag 1 is one-way, so there is no reply parcel and no exception can be read back.
            this.a.transact(i, parcel, null, 1);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Obtains a parcel that starts with this interface's token.
     */
    protected final Parcel n0() {
        Parcel obtain = Parcel.obtain();
        // The remote side checks this token before reading the arguments, so it has to be written
        // first.
        obtain.writeInterfaceToken(this.b);
        return obtain;
    }
}

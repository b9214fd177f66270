package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Wraps a binder proxy. Field descriptor is the interface descriptor that n0 writes as the token
 * at the head of every request parcel.
 */
public class zaa implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected zaa(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    /**
     * Sends a transaction and returns the reply parcel, which the caller has to recycle.
     */
    protected final Parcel a(int code, Parcel parcel) throws RemoteException {
        // On success the reply comes back open and the caller must recycle it. It is recycled here
        // only when a RuntimeException escapes. The request parcel is recycled in every case.
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, parcel, reply, 0);
            // Rethrows any exception the remote side wrote into the reply, so a returned reply
            // holds only results.
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    /**
     * Sends a transaction and discards the reply.
     */
    protected final void b(int code, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, parcel, reply, 0);
            reply.readException();
        } finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends a one-way transaction.
     */
    protected final void c(int code, Parcel parcel) throws RemoteException {
        try {
            // Sends the code as given. Flag 1 is one-way, so there is no reply parcel and no exception can be read back.
            this.remote.transact(code, parcel, null, 1);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Obtains a parcel that starts with this interface's token.
     */
    protected final Parcel n0() {
        Parcel request = Parcel.obtain();
        // The remote side checks this token before reading the arguments, so it has to be written
        // first.
        request.writeInterfaceToken(this.descriptor);
        return request;
    }
}

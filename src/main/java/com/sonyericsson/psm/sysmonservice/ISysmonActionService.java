/*
 * Defines a Binder IPC contract for reading a thermal level and for registering or unregistering
 * callback objects, with a server-side Stub and a client-side Proxy. A client gets an
 * ISysmonActionService from asInterface: a binder from the same process yields the Stub itself,
 * otherwise a Proxy that packs each call into a Parcel tagged with DESCRIPTOR and a transaction
 * code. The Stub's onTransact checks that tag, unpacks the arguments and dispatches to the
 * abstract methods a service implements. getThermalLevel is a blocking round trip that returns an
 * int, while the two callback calls are one-way and carry the callback's binder, which the Stub
 * turns back into an object through ISysmonActionServiceCallback.Stub.asInterface.
 */
package com.sonyericsson.psm.sysmonservice;

import android.os.IInterface;
import android.os.Parcel;

/**
 * Binder interface for querying the thermal level and registering for
 * thermal level change callbacks.
 */
public interface ISysmonActionService extends android.os.IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements
            ISysmonActionService {
        /**
         * Both sides must use this same string: the Proxy writes it as the interface token, and
         * enforceInterface in onTransact rejects parcels whose token differs.
         */
        private static final String DESCRIPTOR = "com.sonyericsson.psm.sysmonservice.ISysmonActionService";

        /* package */static final int TRANSACTION_getThermalLevel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        /* package */static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        /* package */static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
        * Construct the stub and attach it to the interface.
        */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface hand this same
            // object to callers in this process instead of wrapping it in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
        * Cast an IBinder object into an
        * com.sonyericsson.psm.sysmonservice.ISysmonActionService
        * interface, generating a proxy if needed.
        */
        public static ISysmonActionService asInterface(
                android.os.IBinder obj) {
            // A null binder yields null, not a Proxy.
            ISysmonActionService interf = null;
            if ((obj != null)) {
                // This is non-null only for a local Stub attached with this descriptor, so a
                // binder from another process falls through to the Proxy branch.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (((iin != null) && (iin instanceof ISysmonActionService))) {
                    interf = ((ISysmonActionService)iin);
                } else {
                    interf = new Proxy(obj);
                }
            }
            return interf;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws android.os.RemoteException {
            boolean retVal = true;
            switch (code) {
                // Answers the framework's descriptor query, which carries no interface token to
                // check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    break;
                }

                case TRANSACTION_getThermalLevel: {
                    // The token check must come before any argument is read, because the Proxy
                    // writes the token first.
                    data.enforceInterface(DESCRIPTOR);
                    int result = getThermalLevel();
                    // The no-exception marker goes before the int so that the Proxy's
                    // readException and then readInt consume the reply in the same order.
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }

                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Proxy sends the callback as a strong binder, possibly null; asInterface
                    // makes it a local callback or a Proxy, and null stays null. No reply is
                    // written because the caller sends this call one-way.
                    ISysmonActionServiceCallback cb = ISysmonActionServiceCallback.Stub
                            .asInterface(data.readStrongBinder());
                    registerCallback(cb);
                    break;
                }

                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ISysmonActionServiceCallback cb = ISysmonActionServiceCallback.Stub
                            .asInterface(data.readStrongBinder());
                    unregisterCallback(cb);
                    break;
                }

                default:
                    // Unknown codes go to Binder's default handling, and its result is returned as
                    // is.
                    retVal = super.onTransact(code, data, reply, flags);
                    break;
            }
            return retVal;
        }

        /**
        * Proxy implementation of the interface
        * com.sonyericsson.psm.sysmonservice.ISysmonActionService
        */
        private static class Proxy implements ISysmonActionService {
            /**
             * Every call is sent through this binder, and asBinder returns it so that the Proxy
             * can itself be passed on to another process.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getThermalLevel() throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result = -1;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // This transaction blocks: the reply parcel is filled before transact returns.
                    mRemote.transact(Stub.TRANSACTION_getThermalLevel, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply, before the level is
                    // read.
                    reply.readException();
                    result = reply.readInt();
                }
                finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void registerCallback(ISysmonActionServiceCallback cb) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder((cb != null) ? (cb.asBinder()) : null);
                    // FLAG_ONEWAY makes transact return without waiting for the service, so no
                    // reply parcel is passed and a failure inside the service's registerCallback
                    // is not reported back to this caller.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(ISysmonActionServiceCallback cb)
                    throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder((cb != null) ? (cb.asBinder()) : null);
                    // Sent one-way like registerCallback, so the caller does not learn whether the
                    // callback had been registered.
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Returns the current thermal level.
     *
     * @return Current thermal level.
     * @throws android.os.RemoteException
     */
    public int getThermalLevel() throws android.os.RemoteException;

    /**
     * Method for callbacks registration.
     *
     * @param callback Callback to register.
     * @throws android.os.RemoteException
     */
    public void registerCallback(ISysmonActionServiceCallback callback)
            throws android.os.RemoteException;

    /**
     * Method for unregister a previously registered callback.
     *
     * @param callback Callback to unregister.
     * @throws android.os.RemoteException
     */
    public void unregisterCallback(ISysmonActionServiceCallback callback)
            throws android.os.RemoteException;
}

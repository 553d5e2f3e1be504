/*
 * Defines the Binder callback that pushes a thermal level change to a listener, with a Stub the
 * listener extends and a Proxy the notifying side calls. ISysmonActionService.Stub turns each
 * callback binder it receives into one of these through asInterface: the local object for a binder
 * in the same process, a Proxy otherwise. Calling onChangeThermalLevel on the Proxy writes the
 * interface token and the level into a Parcel and sends it one-way. The Stub's onTransact checks
 * the token, reads the int and invokes the listener's implementation.
 */
package com.sonyericsson.psm.sysmonservice;

import android.os.IInterface;
import android.os.Parcel;

/**
 * Callbacks for thermal level changes.
 *
 */
public interface ISysmonActionServiceCallback extends IInterface {
    /**
     * Triggered when the thermal level is changed.
     *
     * @param level
     *            Current thermal level.
     * @throws android.os.RemoteException
     */
    public void onChangeThermalLevel(int level) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder
            implements ISysmonActionServiceCallback {
        /**
         * Must match the token the Proxy writes, or enforceInterface in onTransact rejects the
         * call.
         */
        private static final String DESCRIPTOR = "com.sonyericsson.psm.sysmonservice.ISysmonActionServiceCallback";

        /* package */static final int TRANSACTION_onChangeThermalLevel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Lets queryLocalInterface return this object directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an
         * com.sonyericsson.psm.sysmonservice.ISysmonActionServiceCallback
         * interface, generating a proxy if needed.
         */
        public static ISysmonActionServiceCallback asInterface(
                android.os.IBinder obj) {
            ISysmonActionServiceCallback interf = null;
            // A null binder gives a null callback.
            if ((obj != null)) {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (((iin != null) && (iin instanceof ISysmonActionServiceCallback))) {
                    interf = ((ISysmonActionServiceCallback)iin);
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    break;
                }

                case TRANSACTION_onChangeThermalLevel: {
                    // The token check reads the header first, so the readInt that follows gets the
                    // level the Proxy wrote.
                    data.enforceInterface(DESCRIPTOR);
                    int level = data.readInt();
                    // Nothing is written to reply, because the Proxy sends this call one-way
                    // without a reply parcel.
                    onChangeThermalLevel(level);
                    break;
                }

                default:
                    // Any other code goes to Binder's default handling.
                    retVal = super.onTransact(code, data, reply, flags);
                    break;
            }
            return retVal;
        }

        /**
         * Proxy implementation of the interface
         * com.sonyericsson.psm.sysmonservice.ISysmonActionServiceCallback
         */
        private static class Proxy implements ISysmonActionServiceCallback {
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
            public void onChangeThermalLevel(int level)
                    throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // The token goes first and then the level, in the order onTransact reads them.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(level);
                    // One-way: transact returns without waiting for the listener to run
                    // onChangeThermalLevel.
                    mRemote.transact(Stub.TRANSACTION_onChangeThermalLevel, data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    // The parcel is recycled even if transact throws.
                    data.recycle();
                }
            }
        }
    }
}

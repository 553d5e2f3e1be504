package com.sonyericsson.psm.sysmonservice;

import android.os.IInterface;
import android.os.Parcel;

/**
 * Binder interface for reading the camera's thermal level from the sysmon service.
 */
public interface ISysmonService extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements ISysmonService {
        /**
         * Interface token written by the proxy and checked by the stub; both ends must agree.
         */
        private static final String DESCRIPTOR = "com.sonyericsson.psm.sysmonservice.ISysmonService";

        /* package */static final int TRANSACTION_getThermalLevelForCamera = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.sonyericsson.psm.sysmonservice.ISysmonService
         * interface, generating a proxy if needed.
         */
        public static ISysmonService asInterface(android.os.IBinder obj) {
            ISysmonService interf = null;
            if ((obj != null)) {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (((iin != null) && (iin instanceof ISysmonService))) {
                    interf = ((ISysmonService)iin);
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

                case TRANSACTION_getThermalLevelForCamera: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getThermalLevelForCamera();
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }

                default:
                    retVal = super.onTransact(code, data, reply, flags);
                    break;
            }
            return retVal;
        }

        /**
         * Proxy implementation of the interface com.sonyericsson.psm.sysmonservice.ISysmonService
         */
        private static class Proxy implements ISysmonService {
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
            public int getThermalLevelForCamera() throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result = -1;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getThermalLevelForCamera, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    /**
     * Returns the current thermal level of the camera.
     *
     * @return Current camera thermal level.
     * @throws android.os.RemoteException
     */
    public int getThermalLevelForCamera() throws android.os.RemoteException;
}

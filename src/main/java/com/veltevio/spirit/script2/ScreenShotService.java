/*
 * AIDL-style binder interface with a single setPid call. The receiving side subclasses Stub, which
 * unpacks incoming transactions. Proxy wraps a remote binder and packs calls into Parcels, so both
 * sides must agree on the descriptor, the transaction code and the order of written values.
 */
package com.veltevio.spirit.script2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 截屏进程上报服务（AIDL 形式）：截屏所在进程把自己的 pid 报给引擎一侧
 */
public interface ScreenShotService extends IInterface {

    void setPid(int pid) throws RemoteException;

    abstract class Stub extends Binder implements ScreenShotService {

        private static final String DESCRIPTOR = "com.veltevio.spirit.script2.ScreenShotService";
        /**
         * The only custom transaction code; onTransact and Proxy must use the same value.
         */
        static final int TRANSACTION_setPid = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same process: the Stub itself. Other process: a proxy over the binder.
         */
        public static ScreenShotService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ScreenShotService) {
                return (ScreenShotService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_setPid) {
                // Rejects a parcel whose interface token, written first by Proxy, is not this
                // descriptor.
                data.enforceInterface(DESCRIPTOR);
                setPid(data.readInt());
                reply.writeNoException();
                return true;
            }
            // Other codes go to Binder's default handling, which covers the framework's own
            // transactions.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ScreenShotService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setPid(int pid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pid);
                    mRemote.transact(TRANSACTION_setPid, data, reply, 0);
                    // Rethrows on this side any exception that the Stub side reported in the
                    // reply.
                    reply.readException();
                } finally {
                    // Both Parcels came from the pool via obtain and are returned even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * asInterface gives the in-process Stub or a Proxy. The Proxy writes the token, a 1/0 null flag
 * and the Bundle, transacts, and reads back the GPX string that Stub.onTransact writes after
 * unpacking the request in the same order.
 */
package btools.routingapp;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the BRouter app's service interface (its AIDL file IBRouterService.aidl, not
 * served by a registry): getTrackFromParams(Bundle) answers the route as GPX text. Stub and its
 * proxy carry the call through a Binder transaction as AIDL's generated code does.
 */
public interface IBRouterService extends IInterface {

    String getTrackFromParams(Bundle params) throws RemoteException;

    abstract class Stub extends Binder implements IBRouterService {
        private static final String DESCRIPTOR = "btools.routingapp.IBRouterService";
        static final int TRANSACTION_getTrackFromParams = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBRouterService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBRouterService) return (IBRouterService) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_getTrackFromParams) {
                data.enforceInterface(DESCRIPTOR);
                Bundle params = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                String result = getTrackFromParams(params);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBRouterService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getTrackFromParams(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_getTrackFromParams, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

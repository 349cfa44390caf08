// Stand-in for the interface of the separate ZTE account app (not to be had here): the account JSON
// ({uid, email, mobile}, or null when signed out), its token, and the cloud-disk token kept with it.
// Served in this process by AccountService beside this file.
package org.zx.AuthComp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMyService extends IInterface {

    String getUser() throws RemoteException;

    String getToken() throws RemoteException;

    String getBaiduToken() throws RemoteException;

    void setBaiduToken(String token, String expires) throws RemoteException;

    abstract class Stub extends Binder implements IMyService {
        private static final String DESCRIPTOR = "org.zx.AuthComp.IMyService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMyService asInterface(IBinder obj) {
            return obj == null ? null : (IMyService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Declares the one call the service offers, plus a Binder base that hands its own instance back to
 * callers in the same process.
 */
package vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The control interface of OpenVPNService, AIDL-style; only used in-process. */
public interface IVpnService extends IInterface {
    boolean stopVpn(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IVpnService {
        public static final String DESCRIPTOR = "vpn.IVpnService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVpnService asInterface(IBinder obj) {
            if (obj == null) return null;
            // The constructor attached this Stub under DESCRIPTOR, so a binder from this process
            // resolves to the Stub itself; a binder that is not an IVpnService gives null.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IVpnService) return (IVpnService) local;
            return obj instanceof IVpnService ? (IVpnService) obj : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

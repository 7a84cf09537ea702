/*
 * Carries three calls from the service to a front-end process over Binder: an intent, a progress
 * report and a status query. A caller gets a ServiceCallback from asInterface, which returns the
 * BaseServiceCallback object itself in its own process or a Proxy elsewhere. The Proxy writes each
 * call into a Parcel under a transaction code, and onTransact on the receiving side reads it back
 * in the same order and passes it to the subclass's onIntent, onProgress or getActivityState. Both
 * sides share the descriptor string and the codes 1 to 3.
 */
package cn.soldalix.groups;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * CoreService 回调前台的 Binder 接口（AIDL 形式，手写）：BaseServiceCallback 是前台一侧的实现基类，
 * Proxy 是服务一侧拿到的代理。事务号与参数顺序两侧必须一致。
 */
public interface ServiceCallback extends IInterface {

    /** 数据状态改变等通知，按 intent 的 action 分发 */
    void onCallback(Intent intent) throws RemoteException;

    /** 上传/下载进度 */
    void onProgressChanged(String id, long total, long current, long increment) throws RemoteException;

    /** 前台界面状态：0 无界面，1 已恢复（可交互），2 已启动，3 已停止 */
    int getStatus() throws RemoteException;

    abstract class BaseServiceCallback extends Binder implements ServiceCallback {

        /**
         * Every Proxy call writes this as the interface token and onTransact checks it with
         * enforceInterface, so both sides must hold the same text.
         */
        private static final String DESCRIPTOR = "cn.soldalix.groups.ServiceCallback";

        public BaseServiceCallback() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface can find it within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * 同一进程返回实现本身，否则返回代理；binder 为 null 时返回 null。
         */
        public static ServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ServiceCallback) {
                return (ServiceCallback) local;
            }
            // The binder belongs to another process, so calls go through transact and may throw
            // RemoteException.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The three interface methods are final and only forward to the abstract hooks, so
         * subclasses cannot change how incoming transactions are routed.
         */
        @Override
        public final void onCallback(Intent intent) {
            onIntent(intent);
        }

        @Override
        public final void onProgressChanged(String id, long total, long current, long increment) {
            onProgress(id, total, current, increment);
        }

        @Override
        public final int getStatus() {
            return getActivityState();
        }

        public abstract void onIntent(Intent intent);

        public abstract void onProgress(String id, long total, long current, long increment);

        public abstract boolean isActivityRunning();

        public abstract int getActivityState();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // INTERFACE_TRANSACTION asks which interface this binder serves; the answer is
                    // the descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                // onCallback
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int tells whether an intent follows; 0 means the caller passed
                    // null, which matches how Proxy.onCallback writes it.
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    onCallback(intent);
                    reply.writeNoException();
                    return true;
                }
                // onProgressChanged
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the string and the three longs
                    // are read in the order Proxy.onProgressChanged writes them: id, total,
                    // current, increment.
                    onProgressChanged(data.readString(), data.readLong(), data.readLong(), data.readLong());
                    reply.writeNoException();
                    return true;
                }
                // getStatus
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    int status = getStatus();
                    reply.writeNoException();
                    // The no-exception header must come first, because Proxy.getStatus reads it
                    // with readException before calling readInt.
                    reply.writeInt(status);
                    return true;
                }
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements ServiceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCallback(Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes the call wait for the reply, and code 1 must match the case in
                    // onTransact.
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception that the other side wrote into the reply in place of
                    // a result.
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned in finally, even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgressChanged(String id, long total, long current, long increment) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    data.writeLong(total);
                    data.writeLong(current);
                    data.writeLong(increment);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

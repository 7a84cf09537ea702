/*
 * Defines the binder contract for CoreService. Stub turns incoming transactions into calls on the
 * service, and Proxy packs calls from other processes into Parcels. Both sides must agree on each
 * transaction code and on the order of the arguments. asInterface returns the local object inside
 * the same process, which skips parceling entirely. Every proxy call is a blocking two-way
 * transaction, and exceptions thrown on the service side are rethrown in the caller.
 */
package cn.soldalix.groups.logic.services;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.soldalix.groups.ServiceCallback;

public abstract interface ICoreService extends IInterface {
	public abstract long getPushValue(long value) throws RemoteException;
	public abstract void sendPushRecord(long id, String content, String ext1, String ext2, String ext3s, String ext3p) throws RemoteException;
	public abstract void setCallbackComponent(ComponentName component) throws RemoteException;
	public abstract void registerCallback(ServiceCallback callback) throws RemoteException;
	public abstract void unregisterCallback(ServiceCallback callback) throws RemoteException;
	public abstract void sendPushTopic(String topics) throws RemoteException;
	public abstract void sendPushMessage(String topics, String content, String ext1, String ext2) throws RemoteException;
	public abstract void reconnectMqtt() throws RemoteException;
	public abstract boolean logout() throws RemoteException;
	public static abstract class Stub extends Binder implements ICoreService {

		public Stub() {
			// Registers the descriptor so that queryLocalInterface on this binder returns this
			// object inside the same process.
			attachInterface(this, "cn.soldalix.groups.logic.services.ICoreService");
		}

		/**
		 * Returns null for a null binder, the local object inside the same process, and otherwise
		 * a Proxy that sends each call as a transaction.
		 */
		public static ICoreService asInterface(IBinder binder) {
			ICoreService result;

			if (binder == null) {
				result = null;
			} else {
				IInterface iInterface = binder.queryLocalInterface("cn.soldalix.groups.logic.services.ICoreService");
				if(iInterface!= null && iInterface instanceof ICoreService){
					result = (ICoreService) iInterface;
				} else {
					result = new Proxy(binder);
				}
			}
			return result;
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean result = true;
			switch (code) {
				// Standard descriptor query: it replies with the interface name and reads no
				// arguments.
				case IBinder.INTERFACE_TRANSACTION:
				{
					reply.writeString("cn.soldalix.groups.logic.services.ICoreService");
					break;
				}
				// registerCallback
				case 1: {
					// Checks the token that Proxy wrote with writeInterfaceToken; a mismatch
					// throws SecurityException before any argument is read.
					data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
					// The caller's binder is wrapped as a ServiceCallback, so later callbacks
					// travel back across processes.
					ServiceCallback callback = ServiceCallback.BaseServiceCallback.asInterface(data.readStrongBinder());
					this.registerCallback(callback);
					reply.writeNoException();
					break;
				}
				// unregisterCallback
				case 2: {
					data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
					ServiceCallback callback = ServiceCallback.BaseServiceCallback.asInterface(data.readStrongBinder());
					this.unregisterCallback(callback);
					reply.writeNoException();
					break;
				}
				// sendPushTopic
				case 3: {
					data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
					this.sendPushTopic(data.readString());
					reply.writeNoException();
					break;
				}
				// sendPushMessage
				case 4: {
					data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
					// Java evaluates arguments left to right, so the reads consume topic, content,
					// ext1 and ext2 in the order Proxy wrote them.
					this.sendPushMessage(data.readString(), data.readString(), data.readString(), data.readString());
					reply.writeNoException();
					break;
				}
				// sendPushRecord
				case 5: {
					data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
					// The long id is read first, followed by five strings, matching the layout
					// that Proxy.sendPushRecord writes.
					this.sendPushRecord(data.readLong(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
					reply.writeNoException();
					break;
				}
				// logout
				case 6: {
					data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
					boolean logoutResult = this.logout();
					reply.writeNoException();
					// The boolean travels as an int, 1 for true and 0 for false, and Proxy.logout
					// decodes it.
					reply.writeInt(logoutResult ? 1 : 0);
					break;
				}
				// reconnectMqtt
				case 7: {
					data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
					this.reconnectMqtt();
					reply.writeNoException();
					break;
				}
				// getPushValue
				case 8: {
					data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
					long mappedId = this.getPushValue(data.readLong());
					reply.writeNoException();
					reply.writeLong(mappedId);
					break;
				}
				// setCallbackComponent
				case 9: {
					data.enforceInterface("cn.soldalix.groups.logic.services.ICoreService");
					ComponentName com;
					// A leading int flags null: 0 means no component, while any other value means
					// the ComponentName fields follow, matching what Proxy.setCallbackComponent
					// writes.
					if (data.readInt() != 0)
						com = ComponentName.CREATOR.createFromParcel(data);
					else {
						com = null;
					}
					this.setCallbackComponent(com);
					reply.writeNoException();
					break;
				}
				default: {
					// Codes not listed here go to Binder's own handling of the framework's
					// standard transactions.
					result = super.onTransact(code, data, reply, flags);
				}
			}
			return result;
		}

		/**
		 * Runs in the client process. Each method writes the interface token and its arguments,
		 * transacts with its fixed code and reads the reply.
		 */
		private static final class Proxy implements ICoreService {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public final long getPushValue(long value) throws RemoteException {
				// Parcels come from a pool and go back to it in finally, even when the transaction
				// throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
					data.writeLong(value);
					// Flags 0 make the call synchronous, so the caller blocks until the service
					// replies.
					this.remote.transact(8, data, reply, 0);
					// Rethrows any exception the service side wrote; writeNoException on the other
					// side means there is nothing to read here.
					reply.readException();
					return reply.readLong();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void sendPushRecord(long id, String content, String ext1, String ext2, String ext3s, String ext3p) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
					data.writeLong(id);
					data.writeString(content);
					data.writeString(ext1);
					data.writeString(ext2);
					data.writeString(ext3s);
					data.writeString(ext3p);
					this.remote.transact(5, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void setCallbackComponent(ComponentName component) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
					if (component != null) {
						// Writes the non-null marker that Stub case 9 checks before it reads the
						// ComponentName fields.
						data.writeInt(1);
						component.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote.transact(9, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void registerCallback(ServiceCallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
					// A null callback is sent as a null binder, which the Stub side wraps back
					// into a null ServiceCallback.
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					this.remote.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void unregisterCallback(ServiceCallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					this.remote.transact(2, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Returns the remote binder rather than the proxy, so the proxy can be sent on or
			 * compared by its underlying binder.
			 */
			public final IBinder asBinder() {
				return this.remote;
			}

			public final void sendPushTopic(String topic) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
					data.writeString(topic);
					this.remote.transact(3, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void sendPushMessage(String topic, String content, String ext1, String ext2)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
					data.writeString(topic);
					data.writeString(content);
					data.writeString(ext1);
					data.writeString(ext2);
					this.remote.transact(4, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void reconnectMqtt() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
					this.remote.transact(7, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final boolean logout() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("cn.soldalix.groups.logic.services.ICoreService");
					this.remote.transact(6, data, reply, 0);
					reply.readException();
					
					// Any non-zero int counts as true; the service side writes only 1 or 0.
					if (reply.readInt() != 0)
						result = true;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}
	}
}

/*
 * Defines a Binder callback contract that carries task start, progress and finish events across
 * processes. CallbackStub is the receiving side: onTransact unpacks each incoming transaction and
 * dispatches it to the abstract callback methods a subclass supplies. CallbackProxy is the sending
 * side: it packs the same arguments into a Parcel and calls transact on a remote binder. Both
 * sides must write and read fields in the same order, under the same transaction code and
 * descriptor, or the wire format breaks. asInterface chooses between the local stub object and a
 * new proxy.
 */
package com.miberen.mapapp.lrt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

public interface LongRunningTaskCallback extends IInterface {

	public static abstract class CallbackStub extends Binder implements LongRunningTaskCallback {
		
		/**
		 * The proxy writes this string as the interface token and the stub checks it with
		 * enforceInterface, so both ends must use the identical value; it is also the answer to
		 * INTERFACE_TRANSACTION.
		 */
		private static final String DESCRIPTOR = "com.miberen.mapapp.lrt.ILongRunningTaskServiceCallback";
		
		/**
		 * The three callback methods are numbered from FIRST_CALL_TRANSACTION, so onProgress is
		 * FIRST_CALL_TRANSACTION + 1; the proxy and the stub's switch must agree on these values.
		 */
		static final int TRANSACTION_CODE_ONSTART = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_CODE_ONPROGRESS = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_CODE_ONFINISH = IBinder.FIRST_CALL_TRANSACTION + 2;
		
		public CallbackStub() {
			// Registering this object under the descriptor lets queryLocalInterface find it when
			// the binder lives in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the object itself when the binder is local (so no
		 * parceling happens), and otherwise a proxy that wraps the remote binder.
		 */
		public static LongRunningTaskCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof LongRunningTaskCallback)
                return (LongRunningTaskCallback) iin;

            return new CallbackProxy(obj);
        }
		
		@Override
		public IBinder asBinder() {
            return this;
        }
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case checks the interface token, reads the arguments in the order the matching
			// proxy method wrote them, calls the subclass method, and writes an empty exception
			// header so the caller's readException succeeds.
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_CODE_ONSTART:
				data.enforceInterface(DESCRIPTOR);
				LongRunningTask _task = null;
				// A leading int flag says whether a task follows: 0 means null was sent, and any
				// other value means the parcelled task comes next.
				if (0 != data.readInt()) {
                    _task = LongRunningTask.CREATOR.createFromParcel(data);
                }
				onTaskStarted(_task);
				reply.writeNoException();
				return true;
			case TRANSACTION_CODE_ONPROGRESS:
				data.enforceInterface(DESCRIPTOR);
				String _taskName = data.readString();
				long _progress = data.readLong();
				long _max = data.readLong();
				CharSequence _details = null;
				// The optional details text uses the same null-flag convention and travels through
				// TextUtils, so styled text survives the trip.
				if(0 != data.readInt()){
					_details = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(data);
				}
				onProgress(_taskName, _progress, _max, _details);
				reply.writeNoException();
				return true;
			case TRANSACTION_CODE_ONFINISH:
				data.enforceInterface(DESCRIPTOR);
				String _taskName2 = data.readString();
				String _status = data.readString();
				// The boolean travels as an int, 1 for true and 0 for false.
				boolean _canceled = (data.readInt() != 0);
				onTaskFinished(_taskName2, _status, _canceled);
				reply.writeNoException();
				return true;
			}

			// Any other code falls through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Each call obtains fresh request and reply parcels and recycles both in finally, even
		 * when transact throws.
		 */
		private static class CallbackProxy implements LongRunningTaskCallback {
			
			private IBinder binder;
			
			CallbackProxy(IBinder binder) {
				this.binder = binder;
			}
			
			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public void onTaskStarted(LongRunningTask task) throws RemoteException {
				Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
				try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if(task != null){
	                    _data.writeInt(1);
	                    task.writeToParcel(_data, 0);
                    } else {
                    	_data.writeInt(0);
                    }
                    // With flags 0 the call is synchronous: it blocks until the receiver's
                    // onTransact returns, and readException rethrows any exception the receiver
                    // reported.
                    binder.transact(TRANSACTION_CODE_ONSTART, _data, _reply, 0);
                    _reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onProgress(String taskName, long progress, long max, CharSequence details)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
				try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(taskName);
                    _data.writeLong(progress);
                    _data.writeLong(max);
                    if(details != null){
	                    _data.writeInt(1);
	                    TextUtils.writeToParcel(details, _data, 0);
                    } else {
                    	_data.writeInt(0);
                    }
                    binder.transact(TRANSACTION_CODE_ONPROGRESS, _data, _reply, 0);
                    _reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public void onTaskFinished(String taskName, String message, boolean canceled) throws RemoteException {
				Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
				try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(taskName);
                    _data.writeString(message);
                    _data.writeInt(canceled ? 1 : 0);
                    binder.transact(TRANSACTION_CODE_ONFINISH, _data, _reply, 0);
                    _reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
	
	/**
	 * When a call comes from another process, these methods may run on a binder thread rather than
	 * the main thread.
	 */
	void onTaskStarted(LongRunningTask task) throws RemoteException;
	void onProgress(String taskName, long progress, long max, CharSequence details) throws RemoteException;
	void onTaskFinished(String taskName, String status, boolean canceled) throws RemoteException;
}

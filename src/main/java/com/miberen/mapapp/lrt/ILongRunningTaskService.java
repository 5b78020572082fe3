/*
 * Declares the binder interface that lets clients start, query and cancel one background task in
 * the service, and register callbacks for its updates. Stub is the receiving side: onTransact
 * checks the interface token, reads the arguments, calls the matching abstract method and writes
 * the result. Proxy is the calling side: each method writes the token and arguments in the order
 * Stub reads them, sends the call and blocks for the reply. Both sides share DESCRIPTOR and the
 * TRANSACTION_ codes, so any change to argument order, flags or codes must be made in both at
 * once.
 */
package com.miberen.mapapp.lrt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * This is the interface to talk to the {@link LongRunningTaskService}
 */
public interface ILongRunningTaskService extends IInterface {

    /**
     * Start a new long running task.
     *
     * @param task The task.
     * @return The result of the start.
     */
    int startTask(final LongRunningTask task) throws RemoteException;

    /**
     * Unregister the callback so that it does not receive any more updates.
     *
     * @param cb The callback.
     */
    void unregisterCallback(final LongRunningTaskCallback cb) throws RemoteException;

    /**
     * Register the callback to get information and updates from the task(s).
     *
     * @param cb The callback.
     */
    void registerCallback(final LongRunningTaskCallback cb) throws RemoteException;

    /**
     * Check if the service is idle.
     *
     * @return {@code true} if the service does not run a task currently.
     */
    boolean isIdle() throws RemoteException;

    /**
     * Check if a task with the name is running.
     *
     * @param taskName The name of the task to check if running.
     * @return {@code true} if the task is running.
     */
    boolean isTaskRunning(String taskName) throws RemoteException;

    /**
     * Cancel the current running task with the given name.
     *
     * @param taskName The name of the task supposed to be cancelled.
     * @return {@code true} if the task was running and cancelled as well.
     */
    boolean cancelTask(String taskName) throws RemoteException;

    /**
     * Get the currently running task.
     *
     * @return {@code null} if there is no task currently running.
     */
    LongRunningTask getCurrentTask() throws RemoteException;

    /**
     * Base class for the receiving side; a subclass supplies the seven operations and onTransact
     * routes each incoming transaction code to one of them.
     */
    abstract class Stub extends Binder implements ILongRunningTaskService {

        /**
         * Interface token that Proxy writes at the start of every request and that
         * enforceInterface checks on arrival, so both sides must use the identical string.
         */
        private static final String DESCRIPTOR = "com.miberen.mapapp.lrt.ILongRunningTaskService";

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it, so
            // asInterface in the same process hands back the object itself and skips Parcel
            // marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into the interface: a null binder gives null, a binder from this
         * process gives the local object found under DESCRIPTOR, and any other binder is wrapped
         * in a Proxy that sends each call as a transaction.
         */
        static public ILongRunningTaskService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ILongRunningTaskService))) {
                return ((ILongRunningTaskService) iin);
            }
            return new ILongRunningTaskService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case TRANSACTION_startTask:
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is a presence flag written by Proxy.startTask: 0 means the
                    // caller passed null, and any other value means the task's parceled content
                    // follows.
                    final int _result = this.startTask(data.readInt() != 0 ? LongRunningTask.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;

                case TRANSACTION_cancelTask:
                    data.enforceInterface(DESCRIPTOR);
                    final boolean _rslt = cancelTask(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_rslt ? 1 : 0);
                    return true;

                case TRANSACTION_getCurrentTask:
                    data.enforceInterface(DESCRIPTOR);
                    LongRunningTask _task = getCurrentTask();
                    reply.writeNoException();
                    // Same presence-flag convention for the reply: 1 followed by the task, or a
                    // lone 0 when no task is running, which Proxy.getCurrentTask turns back into
                    // null.
                    if ((_task != null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the object as being written as a
                        // method's return value.
                        _task.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case TRANSACTION_isTaskRunning:
                    data.enforceInterface(DESCRIPTOR);
                    final boolean _res = isTaskRunning(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_res ? 1 : 0);
                    return true;

                case TRANSACTION_isIdle:
                    data.enforceInterface(DESCRIPTOR);
                    final boolean _result2 = isIdle();
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;

                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder; CallbackStub.asInterface wraps it, so
                    // a callback from another process is received as its proxy and one from this
                    // process as the object itself.
                    this.registerCallback(LongRunningTaskCallback.CallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;

                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(LongRunningTaskCallback.CallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;

                // INTERFACE_TRANSACTION is the framework's request for the descriptor, answered
                // with DESCRIPTOR and no token check.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Codes not handled above go to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Calling side used for binders from another process. Each method obtains two Parcels,
         * writes the token and arguments, transacts with flags 0 so the call waits for the reply,
         * and recycles both Parcels in finally, so they are released even when the transaction
         * throws.
         */
        private static class Proxy implements ILongRunningTaskService {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int startTask(final LongRunningTask task)
                    throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null task is sent as a lone 0; otherwise 1 followed by the task's content,
                    // matching the flag check in onTransact.
                    if ((task != null)) {
                        _data.writeInt(1);
                        task.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_startTask, _data, _reply, 0);
                    // readException has to come before the result, because Stub writes the
                    // exception header first; if the remote side reported an exception, it is
                    // rethrown here.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void unregisterCallback(final LongRunningTaskCallback cb)
                    throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder(cb != null ? cb.asBinder()
                            : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(final LongRunningTaskCallback cb)
                    throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((cb != null ? cb.asBinder()
                            : null));
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean cancelTask(String taskName)
                    throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(taskName);
                    mRemote.transact(Stub.TRANSACTION_cancelTask, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero reply counts as true, matching the 1 or 0 that Stub writes.
                    return (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public LongRunningTask getCurrentTask() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentTask, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag means the service reported no running task and gives null;
                    // otherwise the task is rebuilt through LongRunningTask.CREATOR.
                    return (0 != _reply.readInt() ? LongRunningTask.CREATOR
                            .createFromParcel(_reply) : null);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isIdle() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isIdle, _data, _reply, 0);
                    _reply.readException();
                    return (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isTaskRunning(String taskName)
                    throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(taskName);
                    mRemote.transact(Stub.TRANSACTION_isTaskRunning, _data, _reply, 0);
                    _reply.readException();
                    return (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION, and Proxy and onTransact both
         * read them from here; renumbering changes what each code means to a process holding the
         * old numbering.
         */
        static final int TRANSACTION_startTask = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_cancelTask = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getCurrentTask = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_isTaskRunning = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_isIdle = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 6);
    }

}

/*
 * Defines a callback for location, position, orientation and state updates that can be called
 * across processes through Android's Binder. A receiver subclasses Stub and implements the five
 * callback methods, and a sender turns the IBinder it was given into a TrackingCallback with
 * Stub.asInterface. Within one process that returns the receiver itself, so calls are direct.
 * Otherwise it returns a Proxy that packs the arguments into a Parcel and transacts with a method
 * code. Stub.onTransact reads the Parcel back and calls the matching method, so the write order in
 * Proxy and the read order in onTransact must stay in step.
 */
package com.miberen.mapapp;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Orientation;

public interface TrackingCallback extends IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements TrackingCallback {
        /** Construct the stub and attach it to the interface. */
        public Stub () {
            // Registers this object under the descriptor string so that queryLocalInterface with
            // the same string finds it; the string must match the one used in asInterface,
            // onTransact and every Proxy method.
            this.attachInterface(this, "com.miberen.mapapp.ITrackingServiceCallback");
        }

        /**
         * Cast an IBinder object into a TrackingCallback interface, generating a proxy if
         * needed.
         */
        public static TrackingCallback asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            // When the binder lives in this process, this lookup finds the Stub attached in the
            // constructor, and calling it directly skips all parceling.
            IInterface iin = obj.queryLocalInterface("com.miberen.mapapp.ITrackingServiceCallback");
            if (((iin != null) && (iin instanceof TrackingCallback))) {
                return ((TrackingCallback) iin);
            }
            // A binder from another process gets a new Proxy on each call, and calls through it
            // block until the remote side replies.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder () {
            // The Stub is itself the Binder, so it hands out itself; the Proxy instead returns the
            // remote binder it wraps.
            return this;
        }

        @Override
        public boolean onTransact (int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each code picks one callback, and codes 1 to 5 are the values the Proxy passes to
            // transact; any other code falls through to Binder's own handling.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.miberen.mapapp.ITrackingServiceCallback");
                    return true;
                case 1: {
                    // enforceInterface reads the token the Proxy wrote first and throws if it
                    // differs, which also moves the Parcel on to the arguments.
                    data.enforceInterface("com.miberen.mapapp.ITrackingServiceCallback");
                    Location _arg0;
                    // A leading int marks whether a Location follows: 0 means null with nothing
                    // else written for it, and any other value means the Location's data comes
                    // next.
                    if ((0 != data.readInt())) {
                        _arg0 = Location.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    boolean _arg1;
                    // Booleans travel as ints, and any nonzero value reads as true; the Proxy
                    // writes 1 or 0.
                    _arg1 = (0 != data.readInt());
                    float _arg2;
                    _arg2 = data.readFloat();
                    int _arg3;
                    _arg3 = data.readInt();
                    boolean _arg4;
                    _arg4 = 0 != data.readInt();
                    boolean _arg5;
                    _arg5 = 0 != data.readInt();
                    // Code 1 is the six-argument onLocationChanged, with the arguments read in
                    // exactly the order the Proxy wrote them.
                    this.onLocationChanged(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    // Marks success in the reply, which the Proxy's readException then checks.
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.miberen.mapapp.ITrackingServiceCallback");
                    Location _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = Location.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    float _arg2;
                    _arg2 = data.readFloat();
                    int _arg3;
                    _arg3 = data.readInt();
                    // Code 2 reads the same first four fields as code 1 and stops there, then
                    // calls the four-argument overload.
                    this.onLocationChanged(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                // Code 4 comes before code 3 here, but case order does not matter; only the
                // numbers must match the Proxy's transact calls.
                case 4: {
                    data.enforceInterface("com.miberen.mapapp.ITrackingServiceCallback");
                    AGeoPoint _arg0;
                    if ((0 != data.readInt())) {
                        // The point is rebuilt through its own CREATOR, so its layout must agree
                        // with AGeoPoint.writeToParcel.
                        _arg0 = AGeoPoint.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onPositionChanged(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.miberen.mapapp.ITrackingServiceCallback");
                    Orientation _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = Orientation.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onOrientationChanged(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Code 5 is onStateChanged: the new state flags first, then the old ones.
                case 5: {
                    data.enforceInterface("com.miberen.mapapp.ITrackingServiceCallback");
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onStateChanged(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Binder's default handling covers its built-in transaction codes.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Proxy that forwards the calls to a remote binder.
         */
        private static class Proxy implements TrackingCallback {
            /**
             * The binder that every call goes through; asBinder exposes it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder () {
                return mRemote;
            }

            @Override
            public void onOrientationChanged(Orientation o) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in the finally block,
                // even when transact or readException throws.
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    // The token must be written first because enforceInterface on the receiving
                    // side reads it before any argument.
                    _data.writeInterfaceToken("com.miberen.mapapp.ITrackingServiceCallback");
                    if ((o != null)) {
                        _data.writeInt(1);
                        o.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call, so the thread waits until the other side
                    // has handled it.
                    mRemote.transact(3, _data, _reply, 0);
                    // Rethrows an exception that the remote side reported in the reply; otherwise
                    // it returns without effect.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStateChanged(int newFlags, int oldFlags) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miberen.mapapp.ITrackingServiceCallback");
                    _data.writeInt(newFlags);
                    _data.writeInt(oldFlags);
                    // newFlags is written before oldFlags, and swapping these writes would swap
                    // the values the receiver sees.
                    mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPositionChanged(AGeoPoint geoPoint) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miberen.mapapp.ITrackingServiceCallback");
                    // This uses the same null marker scheme the Stub reads: 1 followed by the
                    // point's data, or a lone 0 for null.
                    if ((geoPoint != null)) {
                        _data.writeInt(1);
                        geoPoint.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onLocationChanged(Location location, boolean headingCertain, float orientation, int orientationAccuracy) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miberen.mapapp.ITrackingServiceCallback");
                    if ((location != null)) {
                        _data.writeInt(1);
                        location.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // true becomes 1 and false becomes 0, matching the Stub's nonzero test.
                    _data.writeInt(((headingCertain) ? (1) : (0)));
                    _data.writeFloat(orientation);
                    _data.writeInt(orientationAccuracy);
                    // Code 2 selects the four-argument overload on the receiving side.
                    mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onLocationChanged(Location location, boolean headingCertain, float orientation, int orientationAccuracy, boolean fromCompass, boolean pointStored) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miberen.mapapp.ITrackingServiceCallback");
                    if ((location != null)) {
                        _data.writeInt(1);
                        location.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(((headingCertain) ? (1) : (0)));
                    _data.writeFloat(orientation);
                    _data.writeInt(orientationAccuracy);
                    _data.writeInt(((fromCompass) ? (1) : (0)));
                    _data.writeInt(((pointStored) ? (1) : (0)));
                    // Code 1 selects the six-argument overload; the two extra booleans follow the
                    // four shared fields, which keep the same layout as in code 2.
                    mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }

    /**
     * A Stub subclass must implement both overloads, since codes 1 and 2 call different methods.
     */
    public void onLocationChanged(Location location, boolean headingCertain, float orientation, int orientationAccuracy) throws
            RemoteException;

    public void onLocationChanged(Location location, boolean headingCertain, float orientation, int orientationAccuracy, boolean fromCompass, boolean pointStored) throws
            RemoteException;

    public void onPositionChanged(AGeoPoint geoPoint) throws RemoteException;

    public void onOrientationChanged(Orientation o) throws RemoteException;

    /**
     * Flags are passed as raw ints, new first and old second, without any check.
     */
    public void onStateChanged(int newFlags, int oldFlags) throws RemoteException;
}

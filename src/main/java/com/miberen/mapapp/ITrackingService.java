/*
 * Defines the tracking service's cross-process contract over Android Binder. A caller gets an
 * ITrackingService from asInterface, which returns the service object directly when it lives in
 * the same process and otherwise wraps the IBinder in a proxy. Each proxy method writes the
 * interface token and its arguments into a Parcel, sends it under a fixed transaction code, then
 * reads an exception header and any return value. On the service side, onTransact matches the
 * code, checks the token, reads the arguments in the same order, calls the subclass's
 * implementation and writes the header and result. Codes, argument order and result encoding are
 * shared by both halves, so a change to one proxy method needs the same change to its onTransact
 * case.
 */
package com.miberen.mapapp;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.miberen.mapapp.model.AGeoPoint;

/**
 * The AIDL-interface to the tracking-service.
 */
public interface ITrackingService
        extends IInterface {
    /**
     * Server-side base class. A service subclasses it and implements the interface methods.
     * Because it extends Binder, incoming transactions arrive in onTransact, which unpacks them
     * and calls those methods on this same object. It is abstract, so every interface method
     * except asBinder is left to the subclass.
     */
    abstract class TrackingServiceStub
            extends Binder
            implements ITrackingService {
        /**
         * Client-side implementation used when the service is in another process. Its only state
         * is the remote IBinder. Every method is a blocking round trip: marshal the arguments,
         * send a transaction code, unmarshal the reply. Any call can therefore throw
         * RemoteException if the transaction fails or the remote process is gone.
         */
        private static class TrackingServiceProxy
                implements ITrackingService {
            /**
             * Handle to the service's stub in the other process. It is assigned only in the
             * constructor and returned by asBinder, so every call from this proxy goes to the same
             * remote object.
             */
            private IBinder remote;

            /**
             * Only asInterface creates this class, and only after the local lookup has failed, so
             * obj here always refers to a binder outside this process.
             */
            TrackingServiceProxy(IBinder obj) {
                this.remote = obj;
            }

            /**
             * Carries all four goto arguments in one transaction, so the service receives them
             * together rather than across several calls.
             */
            public void startGoto(double latitude, double longitude, String name, long waypointId)
                    throws RemoteException {
                // The write order below, latitude, longitude, name, waypointId, is the read order
                // in case 8. Both sides must change together.
                Parcel data = Parcel.obtain();
                // Both parcels come from Android's shared pool. The finally block hands them back
                // with recycle even when transact or readException throws, so no path keeps a
                // pooled parcel.
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first so that enforceInterface on the service side can reject
                    // a parcel meant for another interface before any argument is read.
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    data.writeDouble(latitude);
                    data.writeDouble(longitude);
                    // writeString accepts null, and readString in case 8 then yields null, so a
                    // missing name reaches startGoto as null rather than failing here.
                    data.writeString(name);
                    data.writeLong(waypointId);
                    // Code 8 must match case 8 in onTransact. Flag 0 makes the call two-way: the
                    // caller blocks until the service has run startGoto and filled the reply.
                    this.remote.transact(8, data, reply, 0);
                    // Reads the header that the stub writes with writeNoException. If the service
                    // method threw an exception type that Parcel can carry, it is rethrown here in
                    // the caller's thread instead of the call returning normally.
                    reply.readException();
                } finally {
                    // Each parcel must be recycled exactly once and not touched afterwards. The
                    // try/finally guarantees that for both, whichever step failed.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Returns the remote handle rather than this, so passing the proxy back through Binder
             * sends the underlying service binder.
             */
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Void calls with no arguments carry only the token. The reply still holds the
             * exception header, so the caller waits until the service has finished
             * dismissWearableNotification.
             */
            public void dismissWearableNotification()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    // Code 46 pairs with case 46. The codes are not in declaration order, so look
                    // up each one in onTransact rather than counting methods.
                    this.remote.transact(46, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stopRouting()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(16, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Every float getter has one shape: only the token goes out, and the exception header
             * plus one float come back. This matches the writeNoException and writeFloat pair in
             * the stub case with the same code, 33 here.
             */
            public float getBearing()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(33, data, reply, 0);
                    reply.readException();
                    // The float is read only after readException returns. If the service threw,
                    // the reply holds no float and this line is not reached.
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 34. getHeading uses 35 and getBearing 33, so these three neighbouring getters
             * must not have their codes swapped.
             */
            public float getCompassHeading()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(34, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 28, the next code after getCurrentSpeed's 27. The speed getters spread over
             * codes 27 to 31 and 38, each with its own case.
             */
            public float getRawSpeed()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(28, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 30. getPeakSpeed is 31 and getSessionTopSpeed is 38. Each code reaches its own
             * implementation method, so they are separate values on the wire.
             */
            public float getMaxSpeed()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(30, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public float getAverageSpeed()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(29, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Codes 12 and 13 cover distance and bearing to the goto target. Both return a float
             * taken unchanged from the implementation.
             */
            public float getBearingToGoto()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(13, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public float getDistanceToGoto()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(12, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public float getSessionTopSpeed()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(38, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Read with readLong to match writeLong in case 20. Reading a different width would
             * give a wrong value and would misread anything written after it.
             */
            public long getRouteId()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(20, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Codes 18 and 19 carry the remaining and covered route distances as separate
             * transactions. A caller needing both makes two round trips, and the service state can
             * change between them.
             */
            public float getRemainingRouteDistance()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(18, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Unlike the float getters, the reply for code 22 carries a presence flag before the
             * object.
             */
            public Location getLastLocation()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(22, data, reply, 0);
                    reply.readException();
                    // The service writes an int first: 0 means null and nothing follows, any other
                    // value means a Location follows and CREATOR builds a new instance here. A
                    // null result from the service therefore arrives as null, not as an exception.
                    return reply.readInt() != 0 ? Location.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public float getCoveredRouteDistance()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(19, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Location getTargetLocation()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(14, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Location.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same null-flag encoding as the Location getters, paired with case 17.
             */
            public AGeoPoint getGotoPoint()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(17, data, reply, 0);
                    reply.readException();
                    // Depends on AGeoPoint's CREATOR reading exactly the fields, in exactly the
                    // order, that its writeToParcel writes in case 17. Changing one without the
                    // other corrupts this reply.
                    return reply.readInt() != 0 ? AGeoPoint.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public float getCurrentSpeed()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(27, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 35. Like every float getter, the value is passed through unchanged, with no
             * conversion on either side of the transaction.
             */
            public float getHeading()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(35, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public float getPeakSpeed()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(31, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Codes 25 and 26 belong to getDistance and getTotalLength. Each reads one float and
             * nothing more.
             */
            public float getTotalLength()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(26, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public float getTotalAscent()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(37, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 32. The float comes straight from the implementation's getAcceleration; this
             * class does not scale or check it.
             */
            public float getAcceleration()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(32, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Codes 23 and 24 both return a long. The value is passed on as-is, with no unit
             * conversion here.
             */
            public long getRecordStartTime()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(23, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * readString returns null when the service wrote null, so callers must handle a null
             * source.
             */
            public String getHeadingSource()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(42, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public long getRecordingTime()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(24, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public float getDistance()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(25, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The int is whatever the implementation returns. This class neither checks nor
             * interprets it.
             */
            public int getGpsStatus()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(39, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The only getter that sends an argument: index goes after the token and case 36 reads
             * it with readInt before calling the implementation. No range check is made on either
             * side here, so the implementation alone decides what a negative or out-of-range index
             * yields.
             */
            public long getPointTimestamp(int index)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    data.writeInt(index);
                    this.remote.transact(36, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The flags travel as one plain int, passed through without masking, so any bit the
             * implementation sets reaches the caller.
             */
            public int getStateFlags()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(21, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 40. A plain int read with readInt, paired with writeInt in case 40.
             */
            public int getSatelliteCount()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(40, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 1, the lowest code. Unlike startRecording and startGoto, this start call
             * returns an int, which case 1 writes after the exception header.
             */
            public int startLocateMe()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Codes 10 and 11 return the target's id as a long and its name as a string. The name
             * may arrive as null.
             */
            public long getTargetId()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(10, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getTargetName()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(11, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The routeId is the only argument. The boolean result travels as an int, 1 or 0 in
             * case 15, and any non-zero value reads as true here.
             */
            public boolean startRouting(long routeId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    data.writeLong(routeId);
                    this.remote.transact(15, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 4, with startRecording on 3 and saveRecording on 5. Each is its own
             * transaction, so the service sees them in the order the caller issues them.
             */
            public void stopRecording()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The callback is sent as a binder object, not by value. writeStrongBinder sends its
             * IBinder, and case 44 turns that back into a TrackingCallback that can call into this
             * process. A null callback is written as a null binder instead of failing here.
             */
            public void registerListener(TrackingCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(44, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 6, with no arguments and no result; only the exception header comes back.
             */
            public void resumeTracking()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 7. The call returns only after the service's stopAllButRecording has run,
             * because the transaction is two-way.
             */
            public void stopAllButRecording()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The four doubles go in the order north, east, south, west, and case 41 reads them in
             * the same order. All four share one type, so swapped values would not fail; they
             * would silently produce wrong bounds.
             */
            public void setBounds(double north, double east, double south, double west)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    data.writeDouble(north);
                    data.writeDouble(east);
                    data.writeDouble(south);
                    data.writeDouble(west);
                    this.remote.transact(41, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * clearFlags goes as one int, unchanged, and case 43 hands it straight to the
             * implementation's resetCounters.
             */
            public void resetCounters(int clearFlags)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    data.writeInt(clearFlags);
                    this.remote.transact(43, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * A null name is allowed on the wire: writeString(null) in this method becomes null
             * from readString in case 5.
             */
            public void saveRecording(String name)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    data.writeString(name);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Codes 9 and 2 stop goto and locate-me. Both carry only the token.
             */
            public void stopGoto()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(9, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 2 pairs with startLocateMe's code 1. The int startLocateMe returned is not sent
             * back here; this call carries no arguments.
             */
            public void stopLocateMe()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 3. Void with no arguments, so the only way to learn of a failure is the
             * exception rethrown by readException.
             */
            public void startRecording()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Only the binder crosses the process boundary, so matching this call to an earlier
             * registerListener can rest on nothing else. The callback must give the same IBinder
             * from asBinder as it did when it was registered.
             */
            public void unregisterListener(TrackingCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miberen.mapapp.ITrackingService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(45, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder. Otherwise queryLocalInterface returns the object that
         * the stub constructor registered with attachInterface, but only when the binder is a stub
         * in this process; calls then go straight to the implementation with no parceling. For a
         * binder from another process the lookup gives null, and a new proxy wraps it on each
         * call.
         */
        public static ITrackingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("com.miberen.mapapp.ITrackingService");
            // The instanceof check keeps a local object registered under this descriptor but of
            // another type from being cast. Such a binder falls through to the proxy.
            if (iInterface != null && (iInterface instanceof ITrackingService)) {
                return (ITrackingService) iInterface;
            }
            return new TrackingServiceProxy(obj);
        }

        /**
         * Registering this object under the descriptor is what lets asInterface in the same
         * process return it directly, skipping transact and onTransact.
         */
        public TrackingServiceStub() {
            attachInterface(this, "com.miberen.mapapp.ITrackingService");
        }

        /**
         * The stub is itself the Binder, so it returns this, and passing it to another process
         * sends this object's binder.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs only for calls that arrive through transact, meaning from another process or
         * through a proxy. Each numbered case returns true after writing its reply, and unhandled
         * codes go to the base class.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface reads the token the proxy wrote first and throws
                    // SecurityException on a mismatch, so no argument is read from a parcel meant
                    // for another interface.
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    int locateMeResult = startLocateMe();
                    // This header is written only after the method returns normally. An exception
                    // from the method skips both it and the result write.
                    reply.writeNoException();
                    // The result comes after the header because the proxy calls readException
                    // before readInt.
                    reply.writeInt(locateMeResult);
                    return true;
                case 2:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    stopLocateMe();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    startRecording();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    stopRecording();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    // The name is read straight into the call. A caller that sent null reaches
                    // saveRecording with null.
                    saveRecording(data.readString());
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    resumeTracking();
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    stopAllButRecording();
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    // Java evaluates arguments left to right. So the reads happen in the proxy's
                    // write order: latitude, longitude, name, waypointId. Reordering these
                    // parameters on only one side would silently swap the two doubles.
                    startGoto(data.readDouble(), data.readDouble(), data.readString(), data.readLong());
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    stopGoto();
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    // Every getter case stores its result before writing anything, so the
                    // exception header always comes before the value in the reply.
                    long targetId = getTargetId();
                    reply.writeNoException();
                    reply.writeLong(targetId);
                    return true;
                case 11:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    String targetName = getTargetName();
                    reply.writeNoException();
                    reply.writeString(targetName);
                    return true;
                case 12:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float distanceToGoto = getDistanceToGoto();
                    reply.writeNoException();
                    reply.writeFloat(distanceToGoto);
                    return true;
                case 13:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float bearingToGoto = getBearingToGoto();
                    reply.writeNoException();
                    reply.writeFloat(bearingToGoto);
                    return true;
                case 14:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    Location targetLocation = getTargetLocation();
                    reply.writeNoException();
                    // The leading int is the null marker the proxy checks: 1 followed by the
                    // Location, or 0 alone.
                    if (targetLocation != null) {
                        reply.writeInt(1);
                        // The second argument marks the object as a return value.
                        targetLocation.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 15:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    // The argument is read before the call, and the boolean result goes back as 1
                    // or 0 because the proxy decodes it with readInt.
                    boolean routingStarted = startRouting(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(routingStarted ? 1 : 0);
                    return true;
                case 16:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    stopRouting();
                    reply.writeNoException();
                    return true;
                case 17:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    AGeoPoint gotoPoint = getGotoPoint();
                    reply.writeNoException();
                    // Same null marker as case 14. AGeoPoint's own writeToParcel decides the
                    // fields that follow the 1.
                    if (gotoPoint != null) {
                        reply.writeInt(1);
                        gotoPoint.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 18:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float remainingRouteDistance = getRemainingRouteDistance();
                    reply.writeNoException();
                    reply.writeFloat(remainingRouteDistance);
                    return true;
                case 19:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float coveredRouteDistance = getCoveredRouteDistance();
                    reply.writeNoException();
                    reply.writeFloat(coveredRouteDistance);
                    return true;
                case 20:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    long routeId = getRouteId();
                    reply.writeNoException();
                    reply.writeLong(routeId);
                    return true;
                case 21:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    int stateFlags = getStateFlags();
                    reply.writeNoException();
                    reply.writeInt(stateFlags);
                    return true;
                case 22:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    Location lastLocation = getLastLocation();
                    reply.writeNoException();
                    // Mirrors case 14 for the last location, so getLastLocation and
                    // getTargetLocation share one decoding path in the proxy.
                    if (lastLocation != null) {
                        reply.writeInt(1);
                        lastLocation.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 23:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    long recordStartTime = getRecordStartTime();
                    reply.writeNoException();
                    reply.writeLong(recordStartTime);
                    return true;
                case 24:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    long recordingTime = getRecordingTime();
                    reply.writeNoException();
                    reply.writeLong(recordingTime);
                    return true;
                case 25:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float distance = getDistance();
                    reply.writeNoException();
                    reply.writeFloat(distance);
                    return true;
                case 26:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float totalLength = getTotalLength();
                    reply.writeNoException();
                    reply.writeFloat(totalLength);
                    return true;
                case 27:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float currentSpeed = getCurrentSpeed();
                    reply.writeNoException();
                    reply.writeFloat(currentSpeed);
                    return true;
                case 28:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float rawSpeed = getRawSpeed();
                    reply.writeNoException();
                    reply.writeFloat(rawSpeed);
                    return true;
                case 29:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float averageSpeed = getAverageSpeed();
                    reply.writeNoException();
                    reply.writeFloat(averageSpeed);
                    return true;
                case 30:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float maxSpeed = getMaxSpeed();
                    reply.writeNoException();
                    reply.writeFloat(maxSpeed);
                    return true;
                case 31:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float peakSpeed = getPeakSpeed();
                    reply.writeNoException();
                    reply.writeFloat(peakSpeed);
                    return true;
                case 32:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float acceleration = getAcceleration();
                    reply.writeNoException();
                    reply.writeFloat(acceleration);
                    return true;
                case 33:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float bearing = getBearing();
                    reply.writeNoException();
                    reply.writeFloat(bearing);
                    return true;
                case 34:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float compassHeading = getCompassHeading();
                    reply.writeNoException();
                    reply.writeFloat(compassHeading);
                    return true;
                case 35:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float heading = getHeading();
                    reply.writeNoException();
                    reply.writeFloat(heading);
                    return true;
                case 36:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    // The index is read before the call and passed through unchanged, with no
                    // bounds check at this level.
                    long pointTimestamp = getPointTimestamp(data.readInt());
                    reply.writeNoException();
                    reply.writeLong(pointTimestamp);
                    return true;
                case 37:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float totalAscent = getTotalAscent();
                    reply.writeNoException();
                    reply.writeFloat(totalAscent);
                    return true;
                case 38:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    float sessionTopSpeed = getSessionTopSpeed();
                    reply.writeNoException();
                    reply.writeFloat(sessionTopSpeed);
                    return true;
                case 39:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    int gpsStatus = getGpsStatus();
                    reply.writeNoException();
                    reply.writeInt(gpsStatus);
                    return true;
                case 40:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    int satelliteCount = getSatelliteCount();
                    reply.writeNoException();
                    reply.writeInt(satelliteCount);
                    return true;
                case 41:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    // Java evaluates arguments left to right, so the four reads take north, east,
                    // south, west in the order the proxy wrote them.
                    setBounds(data.readDouble(), data.readDouble(), data.readDouble(), data.readDouble());
                    reply.writeNoException();
                    return true;
                case 42:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    String headingSource = getHeadingSource();
                    reply.writeNoException();
                    reply.writeString(headingSource);
                    return true;
                case 43:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    // The int is read and passed straight through; no bits are checked here.
                    resetCounters(data.readInt());
                    reply.writeNoException();
                    return true;
                case 44:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    // Rebuilds the caller's callback from the binder it sent. When the client is
                    // in another process this gives an object whose calls travel back across
                    // Binder to it.
                    registerListener(TrackingCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 45:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    // Built from the binder again, so this may be a different Java object from the
                    // one given to registerListener, even when both came from the same IBinder.
                    unregisterListener(TrackingCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 46:
                    data.enforceInterface("com.miberen.mapapp.ITrackingService");
                    // The highest numbered code. A new method needs a new unused code, in both the
                    // proxy and a matching case here.
                    dismissWearableNotification();
                    reply.writeNoException();
                    return true;
                // This code answers a request for the descriptor string. It writes no exception
                // header and checks no token, unlike the numbered cases.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.miberen.mapapp.ITrackingService");
                    return true;
                default:
                    // Codes with no case above, including any unknown number, go to Binder's own
                    // handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Starts a goto to the waypoint with this position, name and id. Across processes this is
     * transaction code 8.
     */
    void startGoto(double latitude, double longitude, String name, long waypointId) throws RemoteException;

    /**
     * Code 46. No arguments and no result.
     */
    void dismissWearableNotification() throws RemoteException;

    /**
     * Codes 33, 34 and 35 belong to getBearing, getCompassHeading and getHeading, in that order.
     */
    float getBearing() throws RemoteException;

    float getCompassHeading() throws RemoteException;

    float getRawSpeed() throws RemoteException;

    float getMaxSpeed() throws RemoteException;

    float getAverageSpeed() throws RemoteException;

    float getBearingToGoto() throws RemoteException;

    float getDistanceToGoto() throws RemoteException;

    float getSessionTopSpeed() throws RemoteException;

    long getRouteId() throws RemoteException;

    float getRemainingRouteDistance() throws RemoteException;

    /**
     * May be null. The null travels as a 0 flag in case 22, and the proxy returns null for it.
     */
    Location getLastLocation() throws RemoteException;

    float getCoveredRouteDistance() throws RemoteException;

    /**
     * May return null, sent the same way as getLastLocation.
     */
    Location getTargetLocation() throws RemoteException;

    /**
     * May be null, carried by the same 0 or 1 flag in case 17.
     */
    AGeoPoint getGotoPoint() throws RemoteException;

    float getCurrentSpeed() throws RemoteException;

    float getHeading() throws RemoteException;

    float getPeakSpeed() throws RemoteException;

    float getTotalLength() throws RemoteException;

    float getTotalAscent() throws RemoteException;

    float getAcceleration() throws RemoteException;

    long getRecordStartTime() throws RemoteException;

    /**
     * May be null over Binder, since readString yields null for a null written by the service.
     */
    String getHeadingSource() throws RemoteException;

    long getRecordingTime() throws RemoteException;

    float getDistance() throws RemoteException;

    int getGpsStatus() throws RemoteException;

    /**
     * index is sent unchanged in both directions of the proxy and stub; its valid range is set by
     * the implementation.
     */
    long getPointTimestamp(int index) throws RemoteException;

    /**
     * A raw int, passed without masking, so the implementation's bit layout is all the caller
     * receives.
     */
    int getStateFlags() throws RemoteException;

    int getSatelliteCount() throws RemoteException;

    /**
     * The only start method that returns an int. It goes back through case 1 after the exception
     * header.
     */
    int startLocateMe() throws RemoteException;

    long getTargetId() throws RemoteException;

    String getTargetName() throws RemoteException;

    /**
     * The result crosses Binder as 1 or 0, and any non-zero int reads as true in the proxy.
     */
    boolean startRouting(long routeId) throws RemoteException;

    /**
     * The callback crosses as a binder. In another process the service receives an object that
     * calls back into the registering process.
     */
    void registerListener(TrackingCallback trackingCallback) throws RemoteException;

    void stopAllButRecording() throws RemoteException;

    /**
     * Parameter order is the wire order, north, east, south, west, so renaming or reordering here
     * needs the same change in the proxy and in case 41.
     */
    void setBounds(double north, double east, double south, double west) throws RemoteException;

    /**
     * Code 43. The int reaches the implementation unchanged.
     */
    void resetCounters(int clearFlags) throws RemoteException;

    /**
     * name may be null when it comes from another process, because writeString and readString
     * carry null.
     */
    void saveRecording(String name) throws RemoteException;

    void stopGoto() throws RemoteException;

    void stopLocateMe() throws RemoteException;

    void startRecording() throws RemoteException;

    /**
     * Matching an earlier registration can only rest on the callback's binder, since nothing else
     * is sent.
     */
    void unregisterListener(TrackingCallback trackingCallback) throws RemoteException;

    void stopRecording() throws RemoteException;

    void resumeTracking() throws RemoteException;

    /**
     * Code 16, the stop call paired with startRouting's 15.
     */
    void stopRouting() throws RemoteException;
}

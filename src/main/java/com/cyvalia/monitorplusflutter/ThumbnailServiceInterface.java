/*
 * Binder contract for the thumbnail service, with getVideoDuration and createThumbnail.
 * ThumbnailServiceStub sits on the service side and turns incoming transactions into calls on
 * itself. ThumbnailServiceProxy sits on the client side, packs the arguments into a Parcel and
 * sends them to the remote binder. Both sides must agree on the descriptor string, the transaction
 * codes and the order of values in each Parcel.
 */
package com.cyvalia.monitorplusflutter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ThumbnailServiceInterface extends IInterface {
    double getVideoDuration(String mediaPath);
    boolean createThumbnail(String videoPath, String outputPath);

    abstract class ThumbnailServiceStub extends Binder implements ThumbnailServiceInterface {
        public ThumbnailServiceStub() {
            // Registers the stub under the descriptor so queryLocalInterface can find it within
            // the same process.
            attachInterface(this, "com.cyvalia.monitorplusflutter.IThumbnailService");
        }

        /**
         * Returns the local stub when the binder lives in this process and a proxy otherwise; a
         * null binder gives null.
         */
        public static ThumbnailServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.cyvalia.monitorplusflutter.IThumbnailService");
            if (iin != null && (iin instanceof ThumbnailServiceInterface)) {
                return (ThumbnailServiceInterface) iin;
            }
            return new ThumbnailServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Call codes must begin with the caller's interface token, and enforceInterface
            // rejects a mismatch.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.cyvalia.monitorplusflutter.IThumbnailService");
            }
            // Answers the framework's descriptor query with the interface name.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.cyvalia.monitorplusflutter.IThumbnailService");
                return true;
            }
            switch (code) {
                case TRANSACTION_createThumbnail: {
                    String videoPath = data.readString();
                    // The strings are read in the order the proxy wrote them: video path, then
                    // output path.
                    String thumbnailPath = data.readString();
                    boolean success = createThumbnail(videoPath, thumbnailPath);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false.
                    reply.writeInt(success ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getVideoDuration: {
                    String videoPath = data.readString();
                    double duration = getVideoDuration(videoPath);
                    reply.writeNoException();
                    reply.writeDouble(duration);
                    return true;
                }
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class ThumbnailServiceProxy implements ThumbnailServiceInterface {
            public IBinder remote;

            public ThumbnailServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public double getVideoDuration(String mediaPath) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cyvalia.monitorplusflutter.IThumbnailService");
                    data.writeString(mediaPath);
                    this.remote.transact(TRANSACTION_getVideoDuration, data, reply, 0);
                    // Rethrows any exception the stub recorded; after writeNoException it passes,
                    // and the result is read next.
                    reply.readException();
                    return reply.readDouble();
                } catch (RemoteException e) {
                    // A failed transaction surfaces as an unchecked throw of the same
                    // RemoteException.
                    throw sneakyThrow(e);
                } finally {
                    // Both Parcels are returned to the pool on every path.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean createThumbnail(String videoPath, String outputPath) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.cyvalia.monitorplusflutter.IThumbnailService");
                    data.writeString(videoPath);
                    data.writeString(outputPath);
                    this.remote.transact(TRANSACTION_createThumbnail, data, reply, 0);
                    reply.readException();
                    // Any nonzero int reads as true.
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // Rethrows a checked exception without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        /**
         * Codes 1 and 2 equal IBinder.FIRST_CALL_TRANSACTION and the one after it, so they pass
         * the range check in onTransact.
         */
        private static final int TRANSACTION_createThumbnail = 1;
        private static final int TRANSACTION_getVideoDuration = 2;
    }
}

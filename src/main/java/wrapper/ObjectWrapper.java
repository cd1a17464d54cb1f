package wrapper;

import android.os.IBinder;
import android.os.IInterface;

import ipc.AbstractStub;

/**
 * Binder interface of a wrapped object.
 */
public interface ObjectWrapper extends IInterface {

    abstract class ObjectWrapperStub extends AbstractStub implements ObjectWrapper {

        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        /**
         * Convert a IBinder to a ObjectWrapper interface.
         * Returns the local implementation if the binder has one, or constructs
         * a proxy otherwise.
         */
        public static ObjectWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (iInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) iInterface;
            }
            return new ObjectWrapperProxy(binder);
        }
    }
}

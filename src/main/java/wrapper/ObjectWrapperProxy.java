/*
 * The proxy side of ObjectWrapper. All transaction handling lives in AbstractProxy, and this class
 * only ties the remote binder to the interface descriptor the stub checks.
 */
package wrapper;

import android.os.IBinder;

import ipc.AbstractProxy;

/**
 * Client side of ObjectWrapper for a binder in another process.
 */
public class ObjectWrapperProxy extends AbstractProxy implements ObjectWrapper {

    public ObjectWrapperProxy(IBinder remote) {
        super(remote, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}

/*
 * Robolectric tests of the injection and binder plumbing. The first test checks that the factories
 * build a new object on each get, while SingletonProvider caches the first result, even a null
 * one. The second expects a re-entrant build that yields another instance to be refused. The
 * binder test checks that asInterface gives the local stub or a proxy, that the stub dispatches
 * codes only after checking the interface token, and that the binder's own descriptor query never
 * reaches handleTransaction.
 */
package com.selneno.usbprintservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.di.SingletonProvider;
import config.CacheConfig;
import di.factory.ContextDepFactory;
import di.factory.PageLoader;
import di.factory.PageReader;
import di.factory.ThreeArgFactory;
import ipc.AbstractProxy;
import wrapper.ObjectWrapper;
import wrapper.ObjectWrapperProxy;

@RunWith(RobolectricTestRunner.class)
public class DiAndIpcTest {

    private static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

    @Test
    public void singletonProviderBuildsOnceWhatTheFactoriesBuildEachTime() {
        // The context provider is typed Object and returns the Robolectric application.
        Provider<Object> context = RuntimeEnvironment::getApplication;
        ThreeArgFactory loaders = ThreeArgFactory.create(context, CacheConfig::new, CacheConfig::new);
        // Without the wrapper, each get runs the PageLoader constructor again.
        assertNotSame(loaders.get(), loaders.get());
        Provider<?> loader = SingletonProvider.wrap(loaders);
        PageLoader first = (PageLoader) loader.get();
        assertSame(first, loader.get());
        // Wrapping a provider that is already wrapped returns it unchanged rather than adding a
        // second layer.
        assertSame(loader, SingletonProvider.wrap(loader));

        PageReader reader = ContextDepFactory.create(context, loader).get();
        assertTrue(reader instanceof PageReader);
        // A provider that yields a CacheConfig where a PageLoader is expected fails only at get,
        // with ClassCastException, not when the factory is created.
        assertThrows(ClassCastException.class, () -> ContextDepFactory.create(context, CacheConfig::new).get());
        assertThrows(NullPointerException.class, () -> SingletonProvider.wrap(null));

        AtomicInteger calls = new AtomicInteger();
        // The null result is cached too: the counter shows the inner provider runs once although
        // get is called twice.
        Provider<?> nothing = SingletonProvider.wrap(() -> {
            calls.incrementAndGet();
            return null;
        });
        assertNull(nothing.get());
        assertNull(nothing.get());
        assertEquals(1, calls.get());
    }

    @Test
    public void recursiveCallReturningAnotherInstanceIsRefused() {
        Provider<?>[] self = new Provider<?>[1];
        // On its first get, the wrapped provider calls the wrapper again, and every get returns a
        // new Object. The nested build and the outer build therefore disagree, and the test
        // expects IllegalStateException rather than either value being kept.
        self[0] = SingletonProvider.wrap(new Provider<Object>() {
            private boolean inner;

            @Override
            public Object get() {
                if (!inner) {
                    inner = true;
                    self[0].get();
                }
                return new Object();
            }
        });
        assertThrows(IllegalStateException.class, self[0]::get);
    }

    /** A client that sends transactions the way ObjectWrapperProxy's subclasses would. */
    private static final class Client extends AbstractProxy {
        Client(IBinder remote) {
            super(remote, DESCRIPTOR);
        }

        /**
         * call waits for a reply and send is one-way; both use the same descriptor, so the stub
         * accepts them.
         */
        void call(int code) throws RemoteException {
            transactForResult(code, obtainParcel());
        }

        void send(int code) {
            transactOneway(code, obtainParcel());
        }
    }

    @Test
    public void binderGivesTheLocalStubOrAProxyAndChecksTheToken() throws RemoteException {
        List<Integer> handled = new ArrayList<>();
        ObjectWrapper.ObjectWrapperStub stub = new ObjectWrapper.ObjectWrapperStub() {
            @Override
            protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
                handled.add(code);
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
        };
        // For a local stub, asInterface returns the stub itself, and for null it returns null.
        assertSame(stub, ObjectWrapper.ObjectWrapperStub.asInterface(stub));
        assertNull(ObjectWrapper.ObjectWrapperStub.asInterface(null));
        Binder remote = new Binder();
        ObjectWrapper proxy = ObjectWrapper.ObjectWrapperStub.asInterface(remote);
        assertTrue(proxy instanceof ObjectWrapperProxy);
        // The proxy keeps the binder it was given, so asBinder returns that same object.
        assertSame(remote, proxy.asBinder());

        new Client(stub).call(5);
        assertEquals(List.of(5), handled);
        // A parcel carrying another interface token is refused. The stub writes an exception into
        // the reply, readException rethrows it as SecurityException, and handled stays at [5].
        Parcel wrongToken = Parcel.obtain();
        wrongToken.writeInterfaceToken("other.Interface");
        Parcel refused = Parcel.obtain();
        stub.transact(5, wrongToken, refused, 0);
        assertThrows(SecurityException.class, refused::readException);
        // codes above 0xFFFFFF are the binder's own, such as the descriptor query
        Parcel reply = Parcel.obtain();
        // The reply holds just the descriptor string, and handled is unchanged afterwards.
        assertTrue(stub.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        assertEquals(DESCRIPTOR, reply.readString());
        assertEquals(List.of(5), handled);
        // a one-way call carries its own code too
        new Client(stub).send(6);
        assertEquals(List.of(5, 6), handled);
    }
}

package com.zalnodor.alquran.abdurrahmanassudais;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service of this app returns: a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

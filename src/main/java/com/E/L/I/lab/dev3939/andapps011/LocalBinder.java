package com.E.L.I.lab.dev3939.andapps011;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; they reach the service through serviceRef.
 */
public class LocalBinder extends Binder {
    public final WeakReference<Service> serviceRef;

    public LocalBinder(Service service) {
        serviceRef = new WeakReference<>(service);
    }
}

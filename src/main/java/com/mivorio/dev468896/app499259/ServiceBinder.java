/*
 * Clients call serviceReference.get() to reach the service, which returns null once the service
 * has been collected.
 */
package com.mivorio.dev468896.app499259;

import android.os.Binder;

import java.lang.ref.WeakReference;

//
// The binder a local service hands to its clients. It holds the service only weakly, so a
// client that outlives the service does not keep it in memory.
//
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder( T service )
	{
		this.serviceReference = new WeakReference<T>( service );
	}
}

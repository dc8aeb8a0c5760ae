package lex.jamaicamusic.biz;

import android.app.Service;
import android.os.Binder;

/** Hands a bound client the service object itself. */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(final Service service) {
		this.service = service;
	}

	/**
	 * Callers cast the result to the service class they bound to.
	 */
	public Service getService() {
		return service;
	}
}

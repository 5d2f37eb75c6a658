package com.lanneren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * What Android itself does for the app and Robolectric leaves to the caller: it creates each
 * service the app starts or binds, once, runs the start intents through it and hands the
 * binders to bindService.
 */
public final class Host {

	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();

	private Host() {
	}

	private static <S extends Service> ServiceController<S> controller(Class<S> type, Intent intent) {
		@SuppressWarnings("unchecked")
		ServiceController<S> controller = (ServiceController<S>) services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type, intent).create();
			services.put(type, controller);
		}
		return controller;
	}

	/** Creates the service if needed and runs one start intent through it. */
	public static <S extends Service> S start(Class<S> type, Intent intent) {
		return controller(type, intent).withIntent(intent).startCommand(0, 1).get();
	}

	/** Makes bindService(new Intent(context, type), ...) connect to the one instance of the service. */
	public static <S extends Service> S bindable(Class<S> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, type);
		S service = controller(type, intent).get();
		IBinder binder = service.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
		return service;
	}

	/** Runs every service start the app asked for since the last call; false when there was none. */
	@SuppressWarnings("unchecked")
	public static boolean startRequested() {
		boolean any = false;
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			try {
				start((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
				any = true;
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return any;
	}

	/** Destroys the services, as Android does when the app's process ends. */
	public static void stopAll() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
		try {
			// BluetoothLEService closes its shared GATT client 500 ms after it is destroyed.
			Thread.sleep(600);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

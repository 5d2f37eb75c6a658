package com.lanneren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What Android itself does for the app's services and Robolectric leaves to the caller. Each
 * start the app asks for runs on the service's one instance, created when there is none; a
 * stopService or the service's own stopSelf destroys it, so the next start creates a new
 * instance. Binding is Robolectric's real binding (robolectric.bindRealServices, set in the
 * build): bindService creates the service, and the last client's unbindService destroys it, so
 * the next bindService creates a new instance; unbindService calls no onServiceDisconnected.
 * The app binds some services and starts the others, never both.
 */
public final class Host {

	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private static final Set<String> boundOnly = new HashSet<String>();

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

	/** After the stops asked for so far, creates the service if needed, runs one start intent through it, then the stops it asked for. */
	public static <S extends Service> S start(Class<S> type, Intent intent) {
		stopRequested();
		S service = controller(type, intent).withIntent(intent).startCommand(0, 1).get();
		stopRequested();
		return service;
	}

	/** Destroys each started service that the app stopped or that stopped itself. */
	private static void stopRequested() {
		Set<String> stopped = new HashSet<String>();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
			stopped.add(intent.getComponent().getClassName());
		}
		for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Class<?>, ServiceController<? extends Service>> service = it.next();
			if (stopped.contains(service.getKey().getName()) || shadowOf(service.getValue().get()).isStoppedBySelf()) {
				it.remove();
				service.getValue().destroy();
			}
		}
	}

	/** The app only binds this service; Robolectric also lists each bind intent as a start, which runs nothing. */
	public static void bindable(Class<? extends Service> type) {
		boundOnly.add(type.getName());
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** Runs every service start the app asked for since the last call and returns their intents. */
	@SuppressWarnings("unchecked")
	public static List<Intent> startRequested() {
		List<Intent> started = new ArrayList<Intent>();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (boundOnly.contains(intent.getComponent().getClassName())) {
				continue;
			}
			try {
				start((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
				started.add(intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		stopRequested();
		return started;
	}

	/** Destroys the services, as Android does when the app's process ends. */
	public static void stopAll() {
		Application app = RuntimeEnvironment.getApplication();
		for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections())) {
			app.unbindService(connection);
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
	}
}

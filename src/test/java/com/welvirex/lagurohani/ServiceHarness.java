/*
 * Runs app services inside a Robolectric test the way the system would, so that a screen's
 * startService and bindService calls reach real service instances. The constructor registers
 * binders for the bindable classes up front, which creates those services early. deliver drains
 * Robolectric's record of started intents into onStartCommand. settle alternates the main looper,
 * delivery and each IntentService worker until a whole round finds nothing to do. All paths share
 * one map of live instances, so each class always resolves to the same object.
 */
package com.welvirex.lagurohani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the services a screen starts as Android would: one live instance per service class, created
 * on its first intent; every started intent goes to its onStartCommand (an IntentService's worker
 * thread then runs onHandleIntent), and bindService of the classes given to the constructor connects
 * to their live instances: by the plain intent new Intent(context, class), and the last class given
 * by an intent of any other form too (the screens bind AudioService with an action). {@link #settle()} runs the main looper, the started intents and the
 * workers until nothing is left to do.
 */
final class ServiceHarness {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by the exact class asked for; the insertion order is also the order settle walks the
	 * workers in.
	 */
	private final Map<Class<?>, Service> services = new LinkedHashMap<Class<?>, Service>();
	private final List<Class<?>> bindable;
	/**
	 * Counts up across all deliveries, so each onStartCommand gets a new start id, beginning at 1.
	 */
	private int startId;

	@SafeVarargs
	ServiceHarness(Class<? extends Service>... bindable) {
		this.bindable = Arrays.<Class<?>>asList(bindable);
		for (Class<? extends Service> type : bindable) {
			Intent intent = new Intent(app, type);
			ComponentName name = new ComponentName(app, type);
			// get creates the service here if needed, so bindable services exist before any screen
			// starts; both calls reach onBind of that same instance.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, get(type).onBind(intent));
			// Each call replaces the previous default binding, which is why the order of the
			// constructor's classes matters.
			shadowOf(app).setComponentNameAndServiceForBindService(name, get(type).onBind(intent));
		}
	}

	/** The live instance of a service class, created as Android creates it the first time. */
	<T extends Service> T get(Class<T> type) {
		Service service = services.get(type);
		if (service == null)
			services.put(type, service = Robolectric.buildService(type).create().get());
		return type.cast(service);
	}

	/** Hands every intent started so far to its service; returns whether there was one. */
	boolean deliver() throws Exception {
		boolean delivered = false;
		// The update clause also runs after a continue, so a skipped bind intent still counts as
		// delivered and keeps settle going for one more round.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// Robolectric lists bindService's intents too; a plain one to a bindable class is a bind.
			if (intent.getAction() == null && bindable.contains(type))
				continue;
			get(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
		}
		return delivered;
	}

	/** Runs the main looper, the started intents and the IntentServices' workers until all are idle. */
	void settle() throws Exception {
		// Capped at 100 rounds, so work that keeps posting more work fails the test instead of
		// hanging it.
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = deliver();
			// Copied to an array because delivering or running a worker can call get and add a
			// service to the map during the loop.
			for (Service service : services.values().toArray(new Service[0]))
				if (service instanceof IntentService) {
					// The worker looper is read through IntentService's own private field.
					Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
					// Read before idling, so a worker that had messages marks the round busy even
					// though idle then empties its queue.
					busy |= !worker.getQueue().isIdle();
					shadowOf(worker).idle();
				}
			// Done only when a round delivered nothing, found every worker idle and left the main
			// looper idle too.
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
		throw new AssertionError("the services never settled");
	}

	/** Lets the clock run on (playback moves) and settles. */
	void play(long millis) throws Exception {
		// Settling first means the clock moves only after pending work has started playback.
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}
}

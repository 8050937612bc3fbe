/*
 * Helpers that act as the Android host for tests. They start MonitorService to get its
 * ServerProxy, then pump the main looper while the app's own threads work. Every wait fails the
 * test once ten seconds of real time pass.
 */
package com.galdato.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galdato.communication.ServerProxy;
import com.galdato.service.MonitorService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part for the tests: starts MonitorService as the system would (which creates
 * the ServerProxy), and runs the main looper while the app's worker threads answer.
 */
public final class Host {
	public static final int PORT = 18341;

	public static ServerProxy startService() {
		// create() runs the service's onCreate as the system would on start, and getInstance then
		// returns the proxy for that service.
		MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
		return ServerProxy.getInstance(service);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Idling first runs tasks already posted to the main looper, so a condition they
			// satisfy is seen without any sleep.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The pause gives the app's worker threads time to post results between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not met in time");
	}

	/**
	 * Runs the action while the proxy is held, so the fetch it starts answers only after the main
	 * looper has idled, and returns once that answer is posted to the main looper but not handled.
	 */
	public static void answerLater(ServerProxy proxy, Runnable action) {
		// While this holds the proxy's monitor, any thread that synchronizes on the proxy waits,
		// so it cannot answer before the looper has idled and the block ends.
		synchronized (proxy) {
			action.run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		long end = System.currentTimeMillis() + 10000;
		// isIdle stays true while nothing is due on the main looper; the loop ends once the answer
		// is posted, leaving it unhandled for the test.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			if (System.currentTimeMillis() > end) {
				fail("no answer in time");
			}
			Thread.yield();
		}
	}

	/** Waits for the next activity that any part of the app starts. */
	public static Intent nextStartedActivity() {
		Intent[] started = new Intent[1];
		// A one-slot array lets the lambda store the intent; getNextStartedActivity removes it
		// from the queue, so each call returns the next one.
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	private Host() {}
}

package com.talderel.xiaoling;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talderel.xiaoling.stubserver.StubServer;

import java.util.concurrent.Callable;

/** Shared by the tests: one stub server for the JVM, and waiting for main-looper callbacks. */
public final class TestSupport {

	private static StubServer sServer;

	private TestSupport() {}

	/** Starts the stub server once and points the app's hosts at it through its settings (xiaoling.api.url ...). */
	public static synchronized StubServer server() {
		if (sServer == null) {
			try {
				sServer = StubServer.start(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		sServer.settings().forEach(System::setProperty);
		return sServer;
	}

	/** Idles the main looper until the condition holds (loopj and the stand-ins post results there). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for a callback");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

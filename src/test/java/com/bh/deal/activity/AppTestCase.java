package com.bh.deal.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bh.deal.stub.DealsServer;
import com.bh.deal.util.BaseApplication;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric against the deals API stand-in: the app's host reaches it through
 * the JVM's proxy settings, set before the application starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static DealsServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		if (server == null) {
			server = DealsServer.start(1);
		}
		useServer(server);
	}

	protected static void useServer(DealsServer dealsServer) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(dealsServer.port()));
	}

	/**
	 * Points the app at a closed port, so the next requests fail at once; useServer(server) undoes it.
	 */
	protected static void cutServer() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
	}

	/** The text of the TextView with this id. */
	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A finger put on the view at height y past the tap timeout, then lifted (ACTION_UP: a tap) or
	 * cancelled; the main looper runs after each.
	 */
	protected static void press(View view, float y, int endAction) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, endAction }) {
			MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	/**
	 * Stores a user as LoginActivity does ("0" = logged out).
	 */
	protected static void logIn(String userId, String name, String email, String image) {
		BaseApplication.getInstance().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("user_id", userId)
				.putString("user_name", name).putString("email", email).putString("image", image).commit();
	}

	/**
	 * Lets the main looper run (AsyncTask results, posted work) until the condition holds, 15 s at
	 * most.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

/*
 * Walks the app from its launcher activity through at most four screens, printing each screen's
 * visible views and saving a picture of each; nothing is asserted. launch starts a ChatServer on a
 * free port and then loops over the screens. For each screen it idles the main looper so timers
 * and posted work run, and then shows the screen. It fills in and submits the form when the screen
 * is the login activity, and then builds whichever activity the current one started. next waits
 * for that start, and its null ends the loop early.
 */
package com.miveren.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chatserver.ChatServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pubnub.ShadowPubnubCore;

/**
 * The app's start, for a person to look at: the host (Robolectric) launches the manifest's
 * launcher activity against the stand-in chat server (users alice and bob), follows each screen
 * the app opens, logs in as alice on the login screen, and prints every screen's views and texts
 * (and a PNG of each in target/). Run with: mvn -q test -Dtest=LaunchApp
 * With -Dcomet=1 the server's config turns comet on, and the app's PubNub client goes to the
 * server's PubNub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.pubnub.api", shadows = ShadowPubnubCore.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		// Comet is off unless the property is exactly "1".
		boolean comet = "1".equals(System.getProperty("comet"));
		// Port 0 lets the server take any free port, and getUrl gives the address the app must
		// use.
		ChatServer server = new ChatServer(0, "cometchat/", comet);
		server.addUser("alice", "secret");
		server.addUser("bob", "secret");
		System.out.println("Chat server at " + server.getUrl());
		if (comet) {
			// The shadowed PubNub client is pointed at the server's own PubNub endpoint, so comet
			// traffic stays local.
			ShadowPubnubCore.origin = server.pubnub.getOrigin();
			System.out.println("PubNub stand-in at " + ShadowPubnubCore.origin);
		}
		Activity activity = Robolectric.buildActivity(SplashScreenActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// A null activity means the previous screen started nothing within ten seconds.
		for (int screen = 1; activity != null && screen <= 4; screen++) {
			// Two seconds of looper time let delayed work such as a splash timer fire; the fifty
			// rounds of idle and 20 ms sleep then give background threads about one more second to
			// post results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			for (int i = 0; i < 50; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			show(activity, screen);
			// Only the login screen gets input; any other screen has to move on by itself.
			if (activity instanceof LoginActivity) {
				LoginActivity login = (LoginActivity) activity;
				login.urlField.setText(server.getUrl());
				login.usernameField.setText("alice");
				login.passwordField.setText("secret");
				login.loginButton.performClick();
			}
			activity = next(activity);
		}
		if (comet) {
			System.out.println("Comet: the app subscribed to " + server.pubnub.subscribedChannels() + " PubNub channel(s)");
		}
		server.stop();
	}

	/** The activity the current one starts, waiting up to ten seconds for network answers */
	private static Activity next(Activity activity) throws Exception {
		// The deadline is wall time, polled every 20 ms while idling the looper so callbacks
		// posted by network threads can run.
		long end = System.currentTimeMillis() + 10000;
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) == null) {
			if (System.currentTimeMillis() > end) {
				return null;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void show(Activity activity, int screen) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName()
				+ " \"" + activity.getTitle() + "\"");
		print(root, "  ");
		// Both sizes are raised to at least 1 because a bitmap cannot be created with a zero size,
		// which a view not yet laid out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Each run overwrites target/launch-N.png for screen N, and the target folder must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/launch-" + screen + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view, String indent) {
		// A view that is not visible is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views whose id is not positive print no id, so no resource lookup is made for them.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
				+ (((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "") : "";
		// Only views with an id or text are printed, but the children of every visible group are
		// still visited one indent level deeper.
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}

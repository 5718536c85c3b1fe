/*
 * Launches the app's launcher activity under Robolectric with native rendering, against a
 * CampaignServer on a free loopback port whose address is stored as api_url before the activity is
 * built. The main looper then runs seven seconds of posted work. After that the visible view tree
 * is printed and the window is drawn into a 1280 by 800 PNG, and the server is stopped last.
 */
package com.cylevik.cocacolazero;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylevik.cocacolazero.utils.Pref;

import campaignserver.CampaignServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would (README, "Start"); the normal test run leaves it out. It does
 * the host's part only: the campaign server stub, the install's permissions, the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and apiUrl reads back the port actually bound.
		// The settings path is resolved against the working directory.
		CampaignServer server = new CampaignServer(0, new File("stubs/campaignserver/campaign-server.json"));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Pref.setPrefString(app, "api_url", server.apiUrl());

		// the manifest's launcher entry, as the home screen starts it
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("started " + activity.getClass().getName());
		// Robolectric's main looper is paused, so delayed posts run only when its clock is
		// advanced; idleFor moves it seven seconds and runs everything due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

		View screen = activity.getWindow().getDecorView();
		print(screen, "");
		Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
		// Measuring with EXACTLY specs and laying out at 0,0 gives the window the bitmap's 1280 by
		// 800 size before it is drawn.
		screen.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1280, 800);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist, or this throws.
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen saved as target/start-screen.png");
		server.stop();
	}

	private static void print(View view, String indent) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids whose top byte is 0x7f, the app package's own resources, are looked up by name.
		// NO_ID, framework ids and generated ids print without a name, so getResourceEntryName is
		// never asked for an id it cannot resolve.
		String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
				? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}

/*
 * Base class for the app's Robolectric tests. Before each test it clears the Facebook session and
 * the facebook.account property, starts a campaign server from a generated settings file and
 * points the app at it; after each test it stops the server. Subclasses drive MainActivity through
 * start, signIn or fillForm, each building on the one before, and use click, idle and waitFor so
 * the main looper and background threads can deliver their work. The server, its entries folder
 * and the current activity and controller are shared fields that these helpers overwrite.
 */
package com.cylevik.cocacolazero;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cylevik.cocacolazero.utils.Pref;
import com.facebook.Session;

import campaignserver.CampaignServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the app as Android would, against the campaign server stub and the Facebook stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * A fresh folder for each test holds the settings file, the server's entries and the photos,
	 * and JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected Application app;
	protected CampaignServer server;
	protected File entries;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The active session is static, so clearing it keeps a session signed in by an earlier
		// test in the same JVM out of this one.
		Session.setActiveSession(null);
		System.clearProperty("facebook.account");
		// The default server has the campaign active, version 1.0 (the tests that expect no update
		// alert rely on this) and one video, which the gallery test lists.
		startServer(true, 1.0, "[{\"name\":\"Clip one\",\"url\":\"http://www.youtube.com/watch?v=clip1\"}]");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void startServer(boolean active, double latestVersion, String videos) throws Exception {
		// Tests that need other settings call this again, and stopping the running server first
		// leaves a single server for the @After to stop.
		if (server != null) {
			server.stop();
		}
		entries = tmp.newFolder();
		File settings = tmp.newFile();
		// For example, startServer(false, 1.0, "[]") writes
		// {"activeCampaign":false,"latestVersion":1.0,...,"videos":[]}, with videos spliced in as
		// raw JSON.
		Files.write(settings.toPath(), ("{\"activeCampaign\":" + active + ",\"latestVersion\":" + latestVersion
				+ ",\"commercialUrl\":\"http://www.youtube.com/watch?v=cmrcl1\",\"entriesDir\":\""
				+ entries.getPath() + "\",\"videos\":" + videos + "}").getBytes(StandardCharsets.UTF_8));
		server = new CampaignServer(0, settings);
		// Points the app's api_url preference at this server.
		Pref.setPrefString(app, "api_url", server.apiUrl());
	}

	/** Writes a photo of one colour, as a camera or gallery would leave it. */
	protected static void writePhoto(File file, int width, int height, Bitmap.CompressFormat format) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF336699);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(format, 90, out);
		out.close();
	}

	/** Starts MainActivity and runs it through the splash to the starting page. */
	protected MainActivity start() {
		// setup carries the activity through create, start and resume, so it is visible before the
		// splash delay is idled away.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Six seconds of looper time covers the splash's delayed switch to the starting page.
		idle(6);
		return activity;
	}

	/** A first entry signed in through the login page: PickImagesFragment shows. */
	protected MainActivity signIn() {
		start();
		click(R.id.btnGo);
		idle(2);
		click(R.id.login_button);
		idle(2);
		return activity;
	}

	protected void click(int id) {
		View view = activity.findViewById(id);
		if (view == null) {
			fail("no view " + activity.getResources().getResourceEntryName(id));
		}
		view.performClick();
		// This runs only tasks that are already due, not delayed ones, which is why callers idle
		// further when a step uses a delay.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Idles the main looper while other threads (Volley, the stub) work, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds with a 20 ms sleep give other threads about ten seconds before the test
		// fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Signs in, walks to the form with two photos and the texts, and fills the form. */
	protected Button fillForm() throws Exception {
		signIn();
		File photo1 = tmp.newFile("a.png"), photo2 = tmp.newFile("b.png");
		writePhoto(photo1, 60, 40, Bitmap.CompressFormat.PNG);
		writePhoto(photo2, 60, 40, Bitmap.CompressFormat.PNG);
		// The step callbacks are called directly rather than each page being driven, so only the
		// form page is actually shown.
		activity.onPicturesFinished(photo1.getPath(), photo2.getPath());
		activity.onStatusPicked("Summer by the sea");
		activity.onSlogenFinished("Zero sugar");
		activity.onMemoryFinished("We drove north");
		// Lets the form page attach before its fields are looked up.
		idle(1);
		((EditText) activity.findViewById(R.id.editTextFullName)).setText("Dana Levi");
		((EditText) activity.findViewById(R.id.editTextCell)).setText("0501234567");
		((EditText) activity.findViewById(R.id.editTextEmail)).setText("dana@mail.example");
		((CheckBox) activity.findViewById(R.id.checkBoxTakanon)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.checkBoxAdult)).setChecked(true);
		return (Button) activity.findViewById(R.id.btnSend);
	}
}

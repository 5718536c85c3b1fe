package com.cylevik.cocacolazero;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the app as Android would, against the campaign server stub and the Facebook stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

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
		Session.setActiveSession(null);
		System.clearProperty("facebook.account");
		startServer(true, 1.0, "[{\"name\":\"Clip one\",\"url\":\"http://www.youtube.com/watch?v=clip1\"}]");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void startServer(boolean active, double latestVersion, String videos) throws Exception {
		if (server != null) {
			server.stop();
		}
		entries = tmp.newFolder();
		File settings = tmp.newFile();
		Files.write(settings.toPath(), ("{\"activeCampaign\":" + active + ",\"latestVersion\":" + latestVersion
				+ ",\"commercialUrl\":\"http://www.youtube.com/watch?v=cmrcl1\",\"entriesDir\":\""
				+ entries.getPath() + "\",\"videos\":" + videos + "}").getBytes(StandardCharsets.UTF_8));
		server = new CampaignServer(0, settings);
		Pref.setPrefString(app, "api_url", server.apiUrl());
	}

	/** Starts MainActivity and runs it through the splash to the starting page. */
	protected MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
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
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Idles the main looper while other threads (Volley, the stub) work, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}

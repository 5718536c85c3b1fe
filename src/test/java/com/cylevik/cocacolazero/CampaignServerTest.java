/*
 * Checks what the app does with the config answer at start: storing it, the campaign-over popup,
 * the update alert and the no-network alert. It also checks what an upload of a filled form leaves
 * on the server and in the activity. A test that needs other settings calls startServer before
 * start, and waitFor covers the work done on other threads.
 */
package com.cylevik.cocacolazero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.widget.Button;

import com.cylevik.cocacolazero.fragments.ThankYouFragment;
import com.cylevik.cocacolazero.utils.CampaignDonePopUp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The config call at start and the journey's upload, against the campaign server stub. */
public class CampaignServerTest extends AppTest {

	@Test
	public void activeCampaignStoresConfigWithoutPopup() throws Exception {
		start();
		// The config answer arrives from another thread, so the test waits until the data manager
		// holds it.
		waitFor(() -> activity.mDataManager.getConfig() != null);
		// The config's base URL is the commercialUrl written into the server's settings.
		assertEquals("http://www.youtube.com/watch?v=cmrcl1", activity.mDataManager.getConfig().getBaseURL());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// getFragments may return null when no fragment was ever added, so both that case and a
		// list without dialog fragments pass.
		assertTrue(activity.getSupportFragmentManager().getFragments() == null
				|| activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragment));
	}

	@Test
	public void campaignOverShowsPopupWhoseButtonFinishes() throws Exception {
		startServer(false, 1.0, "[]");
		start();
		waitFor(() -> activity.mDataManager.getConfig() != null);
		// Gives the popup's fragment transaction time to commit after the config arrives.
		idle(1);
		CampaignDonePopUp popup = (CampaignDonePopUp) activity.getSupportFragmentManager().findFragmentByTag("");
		assertNotNull(popup);
		popup.getView().findViewById(R.id.btnClose).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newerVersionAlertOpensStore() throws Exception {
		// Version 2.0 is above the default 1.0, with which the first test sees no alert.
		startServer(true, 2.0, "[]");
		start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertEquals("market://details?id=com.cylevik.cocacolazero",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void noNetworkAtStartShowsAlert() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the test needs no server wait, because the alert is already
		// showing when start returns.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		assertEquals(app.getString(R.string.no_connection),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void journeyReachesServerAndThanks() throws Exception {
		Button send = fillForm();
		send.performClick();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("frag_thank_you") != null);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("frag_thank_you") instanceof ThankYouFragment);
		assertEquals(app.getString(R.string.form_send_success), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isLoaderShowing());
		// After a success the activity drops the check and the photo path it held for the upload.
		assertNull(ReflectionHelpers.getField(activity, "mServiceCheck"));
		assertNull(ReflectionHelpers.getField(activity, "imageFile1"));

		// The first accepted entry goes into entry-1 under the server's entries folder.
		File entry = new File(entries, "entry-1");
		JSONObject fields = new JSONObject(new String(Files.readAllBytes(new File(entry, "fields.json").toPath()), StandardCharsets.UTF_8));
		assertEquals("Zero sugar", fields.getString("stext"));
		assertEquals("We drove north", fields.getString("ltext"));
		assertEquals("Summer by the sea", fields.getString("fbstatus"));
		assertEquals("100000000000001", fields.getString("fbid"));
		assertEquals("Dana Levi", fields.getString("fbfullname"));
		for (String img : new String[] { "img1.jpg", "img2.jpg" }) {
			byte[] jpeg = Files.readAllBytes(new File(entry, img).toPath());
			// Both stored images begin with the JPEG start-of-image marker, although fillForm
			// wrote PNGs.
			assertEquals((byte) 0xFF, jpeg[0]);
			assertEquals((byte) 0xD8, jpeg[1]);
		}
	}

	@Test
	public void refusedJourneyCanBeSentAgain() throws Exception {
		Button send = fillForm();
		// no Facebook name anywhere: the upload lacks fbfullname and the server answers 400
		activity.mDataManager.setfbName(null);
		com.cylevik.cocacolazero.utils.Pref.setPrefString(app, "user_app_name", null);
		send.performClick();
		// The send button is enabled again once the refusal comes back, and that is what this
		// waits on.
		waitFor(() -> send.isEnabled());
		assertEquals(app.getString(R.string.error_no_enough_memory), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isLoaderShowing());
		// A refused upload writes no entry, so the retry below still lands in entry-1.
		assertFalse(new File(entries, "entry-1").exists());

		activity.mDataManager.setfbName("Dana Levi");
		send.performClick();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("frag_thank_you") != null);
		assertTrue(new File(entries, "entry-1").exists());
	}
}

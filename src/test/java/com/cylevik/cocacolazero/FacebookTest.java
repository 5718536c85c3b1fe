/*
 * Covers sign-in, the profile and status requests and the Facebook photo picker. The
 * facebook.account system property decides which account the session serves. Cleared, sign-in
 * gives id 100000000000001 and the name Dana Levi. Pointed at a missing file, sign-in and the
 * status request fail. Pointed at a written JSON file, that account's data is served. Tests switch
 * the property partway through to make later calls fail while earlier answers stay cached.
 */
package com.cylevik.cocacolazero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.cylevik.cocacolazero.fragments.PickImagesFragment;
import com.cylevik.cocacolazero.fragments.PickSlogenFragment;
import com.cylevik.cocacolazero.utils.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Sign-in and Graph requests through the Facebook stand-in. */
public class FacebookTest extends AppTest {

	private PickImagesFragment imagesPage() {
		return (PickImagesFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_upload_pictures");
	}

	@Test
	public void firstEntrySignsInAndShowsPictures() {
		start();
		// A first entry has no stored user, so there is no splash left, no popup button and no
		// visible menu button.
		assertNull(activity.findViewById(R.id.splashLogo));
		assertNull(activity.findViewById(R.id.btnShowPopup));
		assertEquals(View.GONE, activity.findViewById(R.id.wzbarMenu).getVisibility());
		click(R.id.btnGo);
		idle(2);
		assertNotNull(activity.findViewById(R.id.login_button));
		click(R.id.login_button);
		idle(1);
		assertNotNull(imagesPage());
		assertNull(activity.findViewById(R.id.login_button));
		// Sign-in stores the account's id, name and email in preferences and hands the name to the
		// data manager.
		assertEquals("100000000000001", Pref.getPrefString(app, "user_app_id"));
		assertEquals("Dana Levi", Pref.getPrefString(app, "user_app_name"));
		assertEquals("dana.levi@mail.example", Pref.getPrefString(app, "user_app_email"));
		assertEquals("Dana Levi", activity.mDataManager.getFbName());
		assertTrue(activity.slidingEnabled);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wzbarMenu).getVisibility());
	}

	@Test
	public void returningUserGoesStraightToPictures() {
		// A stored access token together with a stored id and name counts as an earlier sign-in,
		// so Go skips the login page.
		app.getSharedPreferences("com.facebook.standin", 0).edit().putString("access_token", "t").commit();
		Pref.setPrefString(app, "user_app_id", "42");
		Pref.setPrefString(app, "user_app_name", "Old Name");
		start();
		assertNotNull(activity.findViewById(R.id.btnShowPopup));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wzbarMenu).getVisibility());
		click(R.id.btnGo);
		idle(2);
		assertNotNull(imagesPage());
		// The stored name and id are used, not those of the default account.
		assertEquals("Old Name", activity.mDataManager.getFbName());
		assertEquals("42", ReflectionHelpers.getField(activity.mDataManager, "fbId"));
	}

	@Test
	public void failedSignInClearsUserAndRetrySucceeds() {
		Pref.setPrefString(app, "user_app_id", "old");
		start();
		click(R.id.btnGo);
		idle(2);
		// Makes this sign-in fail, so the stored id is cleared and the login page stays.
		System.setProperty("facebook.account", "no-such-account.json");
		click(R.id.login_button);
		idle(1);
		assertEquals("", Pref.getPrefString(app, "user_app_id"));
		assertNotNull(activity.findViewById(R.id.login_button));
		assertNull(imagesPage());

		// With the property cleared again, the same login button succeeds without a restart.
		System.clearProperty("facebook.account");
		click(R.id.login_button);
		idle(1);
		assertNotNull(imagesPage());
		assertEquals("100000000000001", Pref.getPrefString(app, "user_app_id"));
	}

	@Test
	public void statusStepListsCachesAndPicks() {
		signIn();
		activity.onPicturesFinished("a", "b");
		idle(1);
		ListView list = (ListView) activity.findViewById(R.id.listViewStatus);
		// ten asked for, one of them empty
		assertEquals(9, list.getAdapter().getCount());
		// The loader shown for the request is hidden once the list arrives, and the nine statuses
		// are kept in the data manager.
		assertFalse(activity.isLoaderShowing());
		assertEquals(9, activity.mDataManager.getStatusList().size());

		click(R.id.btnContinue);
		// Continue without a chosen status only shows a toast and stays on the page.
		assertEquals(app.getString(R.string.error_no_chosen_status), ShadowToast.getTextOfLatestToast());

		// a second visit reads the cache: the account can't be read any more
		System.setProperty("facebook.account", "no-such-account.json");
		activity.onPicturesFinished("a", "b");
		idle(1);
		list = (ListView) activity.findViewById(R.id.listViewStatus);
		assertEquals(9, list.getAdapter().getCount());
		// Picking the row at position 1 stores its text as the chosen status, and continue then
		// moves to the slogan page.
		list.performItemClick(null, 1, 1);
		click(R.id.btnContinue);
		idle(1);
		assertEquals("Best friends forever", ReflectionHelpers.getField(activity, "chosenStatusText"));
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("frag_pick_slogen"));
	}

	@Test
	public void statusFailureHidesLoaderAndContinueWaits() {
		signIn();
		System.setProperty("facebook.account", "no-such-account.json");
		activity.onPicturesFinished("a", "b");
		idle(1);
		// On failure the loader is hidden and an error toast is shown, and continue still asks for
		// a status.
		assertFalse(activity.isLoaderShowing());
		assertEquals(app.getString(R.string.error_no_enough_memory), ShadowToast.getTextOfLatestToast());
		click(R.id.btnContinue);
		assertEquals(app.getString(R.string.error_no_chosen_status), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void answersThatComeAfterLeavingDoNotCrash() {
		signIn();
		// a signed-in user with no stored id: the pictures page asks for the profile; the user leaves
		start();
		Pref.setPrefString(app, "user_app_id", null);
		// Uses performClick rather than click, so no queued task runs before leaveOnceShown
		// decides when to leave.
		activity.findViewById(R.id.btnGo).performClick();
		leaveOnceShown(R.id.imageViewLeft);
		// The profile answer still stores the id after the activity is gone.
		assertEquals("100000000000001", Pref.getPrefString(app, "user_app_id"));

		// the status page asks for the statuses; the user leaves
		activity = start();
		click(R.id.btnGo);
		idle(2);
		activity.onPicturesFinished("a", "b");
		leaveOnceShown(R.id.listViewStatus);
		// A status answer that arrives after destruction is not kept in the data manager.
		assertNull(activity.mDataManager.getStatusList());
	}

	/** Runs the main looper only until the view shows, then destroys the activity and lets the rest run. */
	private void leaveOnceShown(int view) {
		// Runs one task at a time, so answers still pending when the view appears run only after
		// the activity is destroyed.
		while (activity.findViewById(view) == null) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		controller.pause().stop().destroy();
		idle(1);
	}

	@Test
	public void facebookPhotoFillsSlot() throws Exception {
		File thumb = tmp.newFile("thumb.png"), full = tmp.newFile("full.png");
		writePhoto(thumb, 80, 60, Bitmap.CompressFormat.PNG);
		writePhoto(full, 80, 60, Bitmap.CompressFormat.PNG);
		File account = tmp.newFile("account.json");
		// The account has a single photo whose thumbnail and full picture are both local file
		// URLs.
		java.nio.file.Files.write(account.toPath(), ("{\"id\":\"7\",\"first_name\":\"A\",\"last_name\":\"B\",\"photos\":["
				+ "{\"id\":\"p1\",\"picture\":\"file://" + thumb + "\",\"source\":\"file://" + full + "\"}]}").getBytes());
		System.setProperty("facebook.account", account.getPath());
		signIn();
		click(R.id.imageViewLeft);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(1);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2, pick.requestCode);
		assertEquals(FBPhotoPickerActivity.class.getName(), pick.intent.getComponent().getClassName());

		Activity picker = Robolectric.buildActivity(FBPhotoPickerActivity.class, pick.intent).setup().get();
		idle(1);
		// The picker's content is one GridView with a cell for each account photo.
		GridView grid = (GridView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		Intent result = shadowOf(picker).getResultIntent();
		// Tapping a cell returns the photo's source URL, not its thumbnail.
		assertEquals("file://" + full, result.getStringExtra("photoUrl"));

		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
		// The photo is fetched asynchronously, so the test waits until the slot records its saved
		// file.
		waitFor(() -> ReflectionHelpers.getField(imagesPage(), "filePathImage1") != null);
		assertTrue(new File((String) ReflectionHelpers.getField(imagesPage(), "filePathImage1")).exists());
		// A TRUE tag marks the slot as filled.
		assertEquals(Boolean.TRUE, activity.findViewById(R.id.imageViewLeft).getTag());
	}
}

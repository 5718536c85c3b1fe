/*
 * Checks the side menu. It opens from the menu button only after sign-in and closes when an entry
 * is tapped, and each entry either starts its intent or shows its popup. tap opens the menu, taps
 * an entry and checks that the menu has closed; started reads the next intent the activity
 * started. Video entries turn YouTube watch URLs into vnd.youtube URIs that carry the v parameter,
 * as the gallery and commercial tests assert.
 */
package com.cylevik.cocacolazero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevik.cocacolazero.utils.TakanonPopUp;
import com.cylevik.cocacolazero.utils.popUp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The side menu's entries, with a signed-in user. */
public class MenuTest extends AppTest {

	private View menu() {
		return activity.findViewById(R.id.menu_frame);
	}

	/** Opens the menu with its button and taps an entry. */
	private void tap(int entry) {
		click(R.id.wzbarMenu);
		assertEquals(View.VISIBLE, menu().getVisibility());
		click(entry);
		assertEquals(View.GONE, menu().getVisibility());
	}

	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void menuButtonTogglesOnlyAfterSignIn() {
		start();
		click(R.id.wzbarMenu);
		// Before sign-in the menu button leaves the menu hidden.
		assertEquals(View.GONE, menu().getVisibility());
		click(R.id.btnGo);
		idle(2);
		click(R.id.login_button);
		click(R.id.wzbarMenu);
		assertEquals(View.VISIBLE, menu().getVisibility());
		// an entry's text shows beside the slid content
		TextView entry = (TextView) activity.findViewById(R.id.infoOnJounreyText);
		int[] entryAt = new int[2], contentAt = new int[2];
		entry.getLocationInWindow(entryAt);
		((ViewGroup) menu().getParent()).getChildAt(1).getLocationInWindow(contentAt);
		// The entry text's right edge, made of its window x plus its left padding plus the right
		// end of its first line, must not pass the content's left edge; the content is the second
		// child of the menu's parent.
		assertTrue(entryAt[0] + entry.getTotalPaddingLeft() + entry.getLayout().getLineRight(0) <= contentAt[0]);
		click(R.id.wzbarMenu);
		assertEquals(View.GONE, menu().getVisibility());
		tap(R.id.rateText);
		// The tapped entry is highlighted with a background, and an entry that was not tapped has
		// none.
		assertNotNull(activity.findViewById(R.id.rateText).getBackground());
		assertNull(activity.findViewById(R.id.infoOnJounreyText).getBackground());
	}

	@Test
	public void usersVideosListAndPlay() throws Exception {
		signIn();
		tap(R.id.userVideosText);
		Intent intent = started();
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		ListView list = gallery.getListView();
		// The gallery loads the server's video list in the background, so the test waits for the
		// one default video.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Clip one", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertEquals("vnd.youtube:clip1", shadowOf(gallery).getNextStartedActivity().getDataString());
	}

	@Test
	public void galleryRequestFailureToasts() throws Exception {
		// With the server stopped, the gallery's request fails.
		server.stop();
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.gallery_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, gallery.getListView().getAdapter().getCount());
	}

	@Test
	public void explanationShowsOnce() {
		signIn();
		tap(R.id.infoOnJounreyText);
		tap(R.id.infoOnJounreyText);
		// Tapping the explanation twice adds only one popUp, and it is still showing.
		assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof popUp).count());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void commercialPlaysConfigVideo() throws Exception {
		signIn();
		// The commercial entry needs the config, so the test waits for it first.
		waitFor(() -> activity.mDataManager.getConfig() != null);
		tap(R.id.commercialText);
		assertEquals("vnd.youtube:cmrcl1", started().getDataString());
	}

	@Test
	public void commercialWithoutConfigDoesNothing() throws Exception {
		// Without a server there is no config, and the commercial entry then starts nothing.
		server.stop();
		signIn();
		tap(R.id.commercialText);
		assertNull(started());
	}

	@Test
	public void rateOpensStorePage() {
		signIn();
		tap(R.id.rateText);
		assertEquals("market://details?id=com.cylevik.cocacolazero", started().getDataString());
	}

	@Test
	public void sendToFriendMails() {
		signIn();
		tap(R.id.send_to_friendText);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail's text ends with a colon, a space and the share link.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(": " + app.getString(R.string.fb_share_link)));
	}

	/** Taps share and then one of the feed dialog's buttons: 0 share, 1 cancel. */
	private void share(int button) {
		signIn();
		tap(R.id.shareText);
		// The loader stays up while the feed dialog is open.
		assertTrue(activity.isLoaderShowing());
		Dialog feed = ShadowDialog.getLatestDialog();
		ViewGroup post = (ViewGroup) ((ViewGroup) feed.findViewById(android.R.id.content)).getChildAt(0);
		// In the feed dialog's post, child 1 holds the share text, and children 3 and 4 are the
		// share and cancel buttons.
		assertEquals(app.getString(R.string.fb_share_text), ((android.widget.TextView) post.getChildAt(1)).getText());
		post.getChildAt(3 + button).performClick();
		idle(1);
		// Either button hides the loader again.
		assertFalse(activity.isLoaderShowing());
	}

	@Test
	public void shareConfirmedToastsSuccess() {
		share(0);
		assertEquals(app.getString(R.string.send_to_share_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareCancelledToastsError() {
		share(1);
		assertEquals(app.getString(R.string.facebook_share_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void termsShowTakanon() {
		signIn();
		tap(R.id.takanonText);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("") instanceof TakanonPopUp);
	}
}

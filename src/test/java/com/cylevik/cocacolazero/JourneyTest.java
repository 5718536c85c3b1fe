/*
 * Walks the journey's pages one at a time: filling the two picture slots from the camera, the
 * gallery or Facebook, the slogan and memory length limits, the form's checks in order, back
 * navigation and the thank-you page. A slot is filled through a chooser dialog whose positive,
 * negative and neutral buttons open the camera, Facebook and the gallery. Results come back
 * through receiveResult or, after a recreation, through onActivityResult called directly. Camera
 * tests first register MediaStoreHost under the media store authority.
 */
package com.cylevik.cocacolazero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.cylevik.cocacolazero.fragments.PickImagesFragment;
import com.cylevik.cocacolazero.utils.TakanonPopUp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The journey's steps, from the pictures to the thank-you page. */
public class JourneyTest extends AppTest {

	/** The device's media store, as far as a camera intent's file output asks it to scan the file. */
	public static class MediaStoreHost extends ContentProvider {
		/**
		 * Answers any call with a bundle that holds a file URI for the path passed as arg, and
		 * ignores the method name and extras.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		/**
		 * The remaining members do nothing: they return no rows and no type, and nothing is
		 * inserted, deleted or updated.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Taps a slot and one of the chooser's buttons; returns what was started for a result. */
	private ShadowActivity.IntentForResult choose(int slot, int button) {
		click(slot);
		// These are the buttons of the latest alert, which the slot click has just opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(1);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Fills a slot with a photo chosen from the gallery; returns the gallery's intent. */
	private ShadowActivity.IntentForResult fromGallery(int slot) throws Exception {
		ShadowActivity.IntentForResult pick = choose(slot, DialogInterface.BUTTON_NEUTRAL);
		File photo = tmp.newFile();
		writePhoto(photo, 400, 300, Bitmap.CompressFormat.PNG);
		// The gallery's answer carries the chosen picture as a file URI in the intent's data.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		return pick;
	}

	private PickImagesFragment imagesPage() {
		return (PickImagesFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_upload_pictures");
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraPhotoIsRotatedAndFitted() throws Exception {
		Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
		signIn();
		ShadowActivity.IntentForResult shot = choose(R.id.imageViewLeft, DialogInterface.BUTTON_POSITIVE);
		// This is the request code the app uses for a camera shot, and the recreation test below
		// reuses it.
		assertEquals(123, shot.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The app names the output file, and the test writes the camera's picture there itself.
		File file = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals("CocaColaFile1.png", file.getName());
		// the camera writes a landscape picture turned a quarter by EXIF
		writePhoto(file, 400, 300, Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		// The result carries no data, so the picture can only come from the output file the app
		// named.
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewLeft)).getDrawable()).getBitmap();
		// portrait now: fitted to the frame's 225 height, 0.75 of it wide
		assertEquals(225, shown.getHeight());
		// The width comes from 300 × 225 / 400 = 168.75 with the fraction dropped.
		assertEquals(168, shown.getWidth());
		// continue carries the turned, fitted copy
		String saved = (String) ReflectionHelpers.getField(imagesPage(), "filePathImage1");
		// The saved copy sits in a CocaColaZero folder under the slot's fixed file name.
		assertTrue(saved.endsWith("CocaColaZero/CocaColaFile1.png"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedPicturesReachTheirSlotsAfterRecreation() throws Exception {
		Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
		File thumb = tmp.newFile("fb.png");
		writePhoto(thumb, 80, 60, Bitmap.CompressFormat.PNG);
		signIn();
		ShadowActivity.IntentForResult shot = choose(R.id.imageViewLeft, DialogInterface.BUTTON_POSITIVE);
		writePhoto(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 400, 300,
				Bitmap.CompressFormat.JPEG);
		// the activity is made anew while the camera is open
		controller.recreate();
		// recreate replaces the activity, so the field has to be refreshed before it is used.
		activity = controller.get();
		// The result is delivered straight to the new activity with the camera's request code.
		activity.onActivityResult(123, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) activity.findViewById(R.id.imageViewLeft)).getDrawable());
		// Only the slot that asked for the picture is filled, and the right slot stays empty.
		assertNull(((ImageView) activity.findViewById(R.id.imageViewRight)).getDrawable());
		assertTrue(((String) ReflectionHelpers.getField(imagesPage(), "filePathImage1")).endsWith("CocaColaFile1.png"));

		choose(R.id.imageViewRight, DialogInterface.BUTTON_NEGATIVE);
		controller.recreate();
		activity = controller.get();
		// Request code 2 with a photoUrl extra is the Facebook picker's answer, as FacebookTest
		// shows.
		activity.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("photoUrl", "file://" + thumb));
		waitFor(() -> ReflectionHelpers.getField(imagesPage(), "filePathImage2") != null);
		assertEquals(Boolean.TRUE, activity.findViewById(R.id.imageViewRight).getTag());
	}

	@Test
	public void galleryPhotoIsShownAndSaved() throws Exception {
		signIn();
		ShadowActivity.IntentForResult pick = fromGallery(R.id.imageViewRight);
		// The gallery uses its own request code and a GET_CONTENT intent limited to images.
		assertEquals(3, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		assertNotNull(((ImageView) activity.findViewById(R.id.imageViewRight)).getDrawable());
		String saved = (String) ReflectionHelpers.getField(imagesPage(), "filePathImage2");
		assertTrue(saved.endsWith("CocaColaZero/CocaColaFile2.png"));
		// The picture is also saved to the slot's file.
		assertTrue(new File(saved).exists());
	}

	@Test
	public void continueNeedsBothPictures() throws Exception {
		signIn();
		// Continue is refused both with no picture and with one picture filled.
		click(R.id.btnContinue);
		assertEquals(app.getString(R.string.error_no_enough_images), ShadowToast.getTextOfLatestToast());
		fromGallery(R.id.imageViewLeft);
		// Cleared so that the assertion below sees a toast from this click and not the earlier
		// one.
		ShadowToast.reset();
		click(R.id.btnContinue);
		assertEquals(app.getString(R.string.error_no_enough_images), ShadowToast.getTextOfLatestToast());
		fromGallery(R.id.imageViewRight);
		click(R.id.btnContinue);
		idle(1);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("frag_pick_status"));
		// The activity keeps the two saved paths for the upload.
		assertTrue(((String) ReflectionHelpers.getField(activity, "imageFile1")).endsWith("CocaColaFile1.png"));
		assertTrue(((String) ReflectionHelpers.getField(activity, "imageFile2")).endsWith("CocaColaFile2.png"));
	}

	/** Types text into a step's field and taps continue; returns the toast, or null. */
	private String submit(int field, String text) {
		// Reset first, so a null result means the click raised no toast.
		ShadowToast.reset();
		type(field, text);
		click(R.id.btnContinue);
		idle(1);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void sloganLimitsAndRevisit() {
		signIn();
		activity.onStatusPicked("s");
		idle(1);
		assertEquals(app.getString(R.string.error_no_enter_slogen), submit(R.id.editTextSlogen, ""));
		// 50 characters is the longest slogan allowed: 51 is refused, while 50 passes on to the
		// memory page.
		assertEquals(app.getString(R.string.error_slogn_too_long), submit(R.id.editTextSlogen, "x".repeat(51)));
		assertNull(submit(R.id.editTextSlogen, "x".repeat(50)));
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("frag_pick_memory"));
		// Returning to the slogan page shows the text entered before.
		activity.onStatusPicked("s");
		idle(1);
		assertEquals("x".repeat(50), ((EditText) activity.findViewById(R.id.editTextSlogen)).getText().toString());
	}

	@Test
	public void memoryLimits() {
		signIn();
		activity.onSlogenFinished("slogan");
		idle(1);
		assertEquals(app.getString(R.string.error_no_remember_you_Text), submit(R.id.editTextMemory, ""));
		// 245 characters is the memory limit: 246 is refused, while 245 moves on to the form.
		assertEquals(app.getString(R.string.error_remember_too_long), submit(R.id.editTextMemory, "m".repeat(246)));
		assertNull(submit(R.id.editTextMemory, "m".repeat(245)));
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("frag_pick_form"));
	}

	@Test
	public void formChecksEachFieldThenSends() {
		signIn();
		activity.onMemoryFinished("memory");
		idle(1);
		click(R.id.textViewTakanon);
		idle(1);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("") instanceof TakanonPopUp);

		// Each row names a field, the value to enter and the error that send shows before that
		// value is entered; a null value means a checkbox to tick. The cell and email fields take
		// two rows because their first values are still invalid: 050-123 and dana@ keep giving the
		// cell and email errors.
		Object[][] steps = { { R.id.editTextFullName, "Dana Levi", R.string.error_full_name },
				{ R.id.editTextCell, "050-123", R.string.error_cell }, { R.id.editTextCell, "0501234567", R.string.error_cell },
				{ R.id.editTextEmail, "dana@", R.string.error_email }, { R.id.editTextEmail, "dana@mail.example", R.string.error_email },
				{ R.id.checkBoxTakanon, null, R.string.error_takanon }, { R.id.checkBoxAdult, null, R.string.error_adult } };
		Button send = (Button) activity.findViewById(R.id.btnSend);
		// The rows follow the order in which the form checks its fields, so each click has to fail
		// on that row's field.
		for (Object[] step : steps) {
			ShadowToast.reset();
			send.performClick();
			assertEquals(app.getString((Integer) step[2]), ShadowToast.getTextOfLatestToast());
			if (step[1] == null) {
				((CheckBox) activity.findViewById((Integer) step[0])).setChecked(true);
			} else {
				type((Integer) step[0], (String) step[1]);
			}
		}
		send.performClick();
		// A valid form disables send and marks the journey as being sent.
		assertFalse(send.isEnabled());
		assertTrue((Boolean) ReflectionHelpers.getField(activity, "sendingJourney"));
	}

	@Test
	public void backWalksOneStepKeepingTexts() {
		signIn();
		// Back on the pictures page stays on that page.
		activity.onBackPressed();
		assertNotNull(imagesPage());
		activity.onPicturesFinished("a", "b");
		activity.onStatusPicked("status");
		activity.onSlogenFinished("my slogan");
		activity.onMemoryFinished("my memory");
		idle(1);
		// Each back goes one page back, and the page shows the text it was given.
		activity.onBackPressed();
		idle(1);
		assertEquals("my memory", ((EditText) activity.findViewById(R.id.editTextMemory)).getText().toString());
		activity.onBackPressed();
		idle(1);
		assertEquals("my slogan", ((EditText) activity.findViewById(R.id.editTextSlogen)).getText().toString());
		activity.onBackPressed();
		idle(1);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("frag_pick_status"));
	}

	@Test
	public void thankYouPageStartsOverOrOpensGallery() throws Exception {
		fillForm().performClick();
		// Waits for the upload to finish and for the thank-you page to show its gallery button.
		waitFor(() -> activity.findViewById(R.id.btnToGallery) != null);
		click(R.id.btnToGallery);
		assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(R.id.btnTakeAnotherjourney);
		idle(1);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("frag_thank_you"));
		click(R.id.btnGo);
		idle(2);
		assertNotNull(imagesPage());
		// A FALSE tag shows the slot was emptied for the new journey.
		assertEquals(Boolean.FALSE, activity.findViewById(R.id.imageViewLeft).getTag());
	}
}

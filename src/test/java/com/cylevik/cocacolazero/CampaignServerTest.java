package com.cylevik.cocacolazero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;

import com.cylevik.cocacolazero.fragments.ThankYouFragment;
import com.cylevik.cocacolazero.utils.CampaignDonePopUp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The config call at start and the journey's upload, against the campaign server stub. */
public class CampaignServerTest extends AppTest {

	@Test
	public void activeCampaignStoresConfigWithoutPopup() throws Exception {
		start();
		waitFor(() -> activity.mDataManager.getConfig() != null);
		assertEquals("http://www.youtube.com/watch?v=cmrcl1", activity.mDataManager.getConfig().getBaseURL());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(activity.getSupportFragmentManager().getFragments() == null
				|| activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragment));
	}

	@Test
	public void campaignOverShowsPopupWhoseButtonFinishes() throws Exception {
		startServer(false, 1.0, "[]");
		start();
		waitFor(() -> activity.mDataManager.getConfig() != null);
		idle(1);
		CampaignDonePopUp popup = (CampaignDonePopUp) activity.getSupportFragmentManager().findFragmentByTag("");
		assertNotNull(popup);
		popup.getView().findViewById(R.id.btnClose).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newerVersionAlertOpensStore() throws Exception {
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
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		assertEquals(app.getString(R.string.no_connection),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Signs in, walks to the form with two photos and the texts, and fills the form. */
	private Button fillForm() throws Exception {
		signIn();
		File photo1 = tmp.newFile("a.png"), photo2 = tmp.newFile("b.png");
		for (File f : new File[] { photo1, photo2 }) {
			android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888);
			bmp.eraseColor(f == photo1 ? 0xFFFF0000 : 0xFF0000FF);
			FileOutputStream out = new FileOutputStream(f);
			bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		activity.onPicturesFinished(photo1.getPath(), photo2.getPath());
		activity.onStatusPicked("Summer by the sea");
		activity.onSlogenFinished("Zero sugar");
		activity.onMemoryFinished("We drove north");
		idle(1);
		((EditText) activity.findViewById(R.id.editTextFullName)).setText("Dana Levi");
		((EditText) activity.findViewById(R.id.editTextCell)).setText("0501234567");
		((EditText) activity.findViewById(R.id.editTextEmail)).setText("dana@mail.example");
		((android.widget.CheckBox) activity.findViewById(R.id.checkBoxTakanon)).setChecked(true);
		((android.widget.CheckBox) activity.findViewById(R.id.checkBoxAdult)).setChecked(true);
		return (Button) activity.findViewById(R.id.btnSend);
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
		assertNull(ReflectionHelpers.getField(activity, "mServiceCheck"));
		assertNull(ReflectionHelpers.getField(activity, "imageFile1"));

		File entry = new File(entries, "entry-1");
		JSONObject fields = new JSONObject(new String(Files.readAllBytes(new File(entry, "fields.json").toPath()), StandardCharsets.UTF_8));
		assertEquals("Zero sugar", fields.getString("stext"));
		assertEquals("We drove north", fields.getString("ltext"));
		assertEquals("Summer by the sea", fields.getString("fbstatus"));
		assertEquals("100000000000001", fields.getString("fbid"));
		assertEquals("Dana Levi", fields.getString("fbfullname"));
		for (String img : new String[] { "img1.jpg", "img2.jpg" }) {
			byte[] jpeg = Files.readAllBytes(new File(entry, img).toPath());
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
		waitFor(() -> send.isEnabled());
		assertEquals(app.getString(R.string.error_no_enough_memory), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isLoaderShowing());
		assertFalse(new File(entries, "entry-1").exists());

		activity.mDataManager.setfbName("Dana Levi");
		send.performClick();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("frag_thank_you") != null);
		assertTrue(new File(entries, "entry-1").exists());
	}
}

/*
 * Runs a landscape single-activity flow: a splash logo fades into a starting page, which leads
 * either to a Facebook login view or, for an open session, to a chain of fragments. The fragments
 * collect two pictures, a status, a slogen text, a memory text and a contact form, then send them
 * as one JSON POST. Each step's fragment calls back through NavigationListener, and the activity
 * keeps the chosen values in fields, replaces the content frame with the next fragment and records
 * it in currFragment for back navigation and state saving. A config request at creation can open a
 * campaign-done popup or a new-version prompt, and the sendingJourney flag plus a Timer watchdog
 * guard the upload against double submits and silent stalls.
 */
package com.cylevik.cocacolazero;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.fennolio.amilib.utils.DisplayUtils;
import com.fennolio.amilib.utils.VideoUtils;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.cylevik.cocacolazero.fragments.PickFormFragment;
import com.cylevik.cocacolazero.fragments.PickImagesFragment;
import com.cylevik.cocacolazero.fragments.PickMemoryFragment;
import com.cylevik.cocacolazero.fragments.PickSlogenFragment;
import com.cylevik.cocacolazero.fragments.PickStatusFragment;
import com.cylevik.cocacolazero.fragments.ThankYouFragment;
import com.cylevik.cocacolazero.listeners.NavigationListener;
import com.cylevik.cocacolazero.models.Config;
import com.cylevik.cocacolazero.utils.CampaignDonePopUp;
import com.cylevik.cocacolazero.utils.CampaignFinishedExitListener;
import com.cylevik.cocacolazero.utils.DialogHelper;
import com.cylevik.cocacolazero.utils.Logger;
import com.cylevik.cocacolazero.utils.MyProgressDialog;
import com.cylevik.cocacolazero.utils.Pref;
import com.cylevik.cocacolazero.utils.ProjectUtils;
import com.cylevik.cocacolazero.utils.TakanonPopUp;
import com.cylevik.cocacolazero.utils.popUp;
import com.cylevik.cocacolazero.web.WebJsonHelper;
import com.cylevik.pxl.CylevikTracker;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the NavigationListener for every step fragment and as the exit listener of the
 * campaign-done popup, so fragments and popups drive all transitions through the callbacks below.
 */
public class MainActivity extends BaseActivity implements NavigationListener,
		CampaignFinishedExitListener {
	protected int SPLASH_DURATION = 2000;
	private FrameLayout root;
	// facebook vars
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Survives recreation through onSaveInstanceState and onCreate; while true, an
	 * OPENED_TOKEN_UPDATED session state only clears it and skips the login path in
	 * onSessionStateChange.
	 */
	private boolean pendingPublishReauthorization = false;
	/**
	 * Overlay containers inflated into root on top of the content frame; they are set to null once
	 * removed, so the null checks in onSessionStateChange skip overlays that are already gone.
	 */
	private FrameLayout loginContainer, splashContainer,
			startingPageContainer;
	private ImageView splashLogo;
	private ImageView btnMenu;
	protected static final int REAUTH_ACTIVITY_CODE = 100;
	private static final long ANIM_DURATION = 1000;
	private Button btnJourney, btnGo;
	/**
	 * Values gathered step by step. The two image paths come from onPicturesFinished and the texts
	 * from the later steps, and all five are reset to null after a successful upload.
	 */
	private String imageFile1, imageFile2, chosenSlogen, chosenStatusText,
			chosenMemoryText;
	/**
	 * True from the start of uploadUserJourney until the server answers, the request fails or the
	 * three-minute watchdog gives up; onFormFinished ignores submits while it is set.
	 */
	private boolean sendingJourney;
	/**
	 * The step now in the content frame; onBackPressed branches on its class and
	 * onSaveInstanceState stores it under "mContent".
	 */
	private Fragment currFragment;
	/**
	 * Upload watchdog, null whenever no check is pending; startSafeTimer creates it and
	 * stopServiceCheck cancels and clears it.
	 */
	private Timer mServiceCheck;
	private MyProgressDialog progressDialog;
	/**
	 * Mirrors whether showFragmentLoader has a dialog up, so repeated calls do not stack dialogs.
	 */
	private boolean mIsShowing;
	/**
	 * Popups are created on first use and reused afterwards, so each show call only re-adds or
	 * re-shows the same dialog fragment.
	 */
	private popUp popUpOnJourny;
	private CampaignDonePopUp popUpCampaignDone;
	private TakanonPopUp takanonPopUp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// lock screen orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// The config request starts before the views are set up; its response alone decides
		// whether the campaign-done popup or the new-version prompt appears.
		getConfig();

		// The no-connection dialog does not stop creation; the splash and the rest of setup still
		// run.
		if (!ProjectUtils.isNetworkAvailable(this)) {
			ProjectUtils.getNoConnectionDialog(this);
		}

		if (savedInstanceState != null) {
			pendingPublishReauthorization = savedInstanceState.getBoolean(
					PENDING_PUBLISH_KEY, false);
		}

		CylevikTracker.trackAppStart(this, false);

		initViews();

		// A fragment saved under "mContent" is taken back from the fragment manager; when one is
		// found, the splash is skipped below and that step stays on screen.
		if (savedInstanceState != null) {
			restoreCriticalData(savedInstanceState);
			currFragment = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		}

		// Sliding stays off until a login completes or addStartingPageViews finds a session that
		// is not closed, and both places turn the flag and the menu back on together.
		getSlidingMenu().setSlidingEnabled(false);
		slidingEnabled = false;
		if (currFragment == null) {
			showSplash();
		}
	}

	private void initViews() {
		root = (FrameLayout) findViewById(R.id.root);

		progressDialog = new MyProgressDialog(this);

		btnMenu = (ImageView) findViewById(R.id.wzbarMenu);
		if (btnMenu != null)

		{
			// The menu button only opens the sliding menu while slidingEnabled is true, so it does
			// nothing on the splash and the first-time starting page.
			btnMenu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (slidingEnabled) {
						toggle();
					}
				}

			});
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		// putFragment throws for a fragment this manager no longer holds, for example after
		// onStartOverJourneyClicked removed it. The empty catch then leaves "mContent" out of the
		// bundle, so onCreate finds no fragment and shows the splash again.
		try {
			if (currFragment != null) {
				getSupportFragmentManager().putFragment(outState, "mContent",
						currFragment);
			}
		} catch (Exception e) {
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void restoreCriticalData(Bundle savedInstanceState) {
	}

	/**
	 * Timeline: the splash appears at once, the logo starts fading at 3000 ms, and the fade lasts
	 * ANIM_DURATION (1000 ms). At its end the starting page is added and the splash removed about
	 * 1000 ms later, roughly 5000 ms in all.
	 */
	private void showSplash() {
		hideTopBars();
		addSplashViews();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		splashLogo.postDelayed(new Runnable() {
			@Override
			public void run() {

				openAnim();
			}
		}, 3000);
	}

	private void addSplashViews() {
		splashContainer = (FrameLayout) getLayoutInflater().inflate(
				R.layout.activity_splash, null);
		root.addView(splashContainer);
		splashContainer.bringToFront();
		// Looked up through the activity, which works because splashContainer was added to root on
		// the line above.
		splashLogo = (ImageView) findViewById(R.id.splashLogo);
	}

	protected void removeSplashViews() {
		// Deferred by ANIM_DURATION rather than done inside the animation callback that triggers it.
		// setFillAfter keeps the splash faded out until then.
		root.postDelayed(new Runnable() {

			@Override
			public void run() {
				root.removeView(splashContainer);
				splashContainer = null;
			}
		}, ANIM_DURATION);
	}

	/**
	 * Shown after the starting page fades out for a session that is not opened;
	 * onSessionStateChange removes this container once the LoginButton opens the session.
	 */
	public void addLoginViews() {
		loginContainer = (FrameLayout) getLayoutInflater().inflate(
				R.layout.frag_login, null);

		// facebook login button
		if (loginContainer != null) {
			LoginButton login_button = (LoginButton) loginContainer
					.findViewById(R.id.login_button);
			// change background
			login_button.setBackgroundResource(R.drawable.go_btn);
			// The read permissions come from a string-array resource, so the requested Facebook
			// scopes can change without touching code.
			List<String> perms = Arrays.asList(getResources().getStringArray(
					R.array.fb_permissions));
			login_button.setReadPermissions(perms);
			login_button.setOnErrorListener(new LoginButton.OnErrorListener() {
				@Override
				public void onError(FacebookException error) {
				}
			});

			// This is a local variable, not the btnJourney field, so showHomeOnCreate cannot hide
			// this button; the whole login container is removed after login instead.
			Button btnJourney = (Button) loginContainer
					.findViewById(R.id.btnShowPopup);
			btnJourney.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent("Explenation_popup");
					onPopupClicked(getSupportFragmentManager());
				}
			});
			root.addView(loginContainer);
			loginContainer.bringToFront();
			// The menu button is raised again because each newly added overlay would otherwise
			// cover it.
			btnMenu.bringToFront();
		}
	}

	public void addStartingPageViews() {
		final Session session = Session.getActiveSession();
		final SessionState sessionState = session.getState();
		// A state that is not opened gets the plain page with the menu hidden, and Go leads to
		// login. An opened state, or a null one, gets the variant with the explanation popup and
		// an enabled menu, and Go leads straight to the first step.
		if (sessionState != null && !sessionState.isOpened()) {
			startingPageContainer = (FrameLayout) getLayoutInflater().inflate(
					R.layout.frag_starting, null);
			FlurryAgent.logEvent("First_time_entrance");
			hideTopBars();
			if (startingPageContainer != null) {
				btnGo = (Button) startingPageContainer.findViewById(R.id.btnGo);
				btnGo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The state captured here, not a fresh one, decides in
						// openAnimStartingPage whether login or the first step follows.
						openAnimStartingPage(sessionState);
					}
				});
				root.addView(startingPageContainer);
				startingPageContainer.bringToFront();
				btnMenu.bringToFront();
			}
		} else {
			slidingEnabled = true;
			getSlidingMenu().setSlidingEnabled(true);
			showTopBars();
			startingPageContainer = (FrameLayout) getLayoutInflater().inflate(
					R.layout.frag_starting_with_popup, null);

			btnGo = (Button) startingPageContainer.findViewById(R.id.btnGo);
			btnGo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openAnimStartingPage(sessionState);
				}
			});

			btnJourney = (Button) startingPageContainer
					.findViewById(R.id.btnShowPopup);
			btnJourney.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent("Explenation_popup");
					onPopupClicked(getSupportFragmentManager());
				}
			});
			root.addView(startingPageContainer);
			startingPageContainer.bringToFront();
			btnMenu.bringToFront();

		}
	}

	/**
	 * Removal is delayed by ANIM_DURATION to match the fade in openAnimStartingPage; the field
	 * itself is not cleared here.
	 */
	private void removeStartingPage() {
		root.postDelayed(new Runnable() {

			@Override
			public void run() {
				root.removeView(startingPageContainer);
			}
		}, ANIM_DURATION);
	}

	/**
	 * Does nothing unless the activity is resumed, which keeps the fragment commit below out of
	 * the paused or stopped state.
	 */
	protected void showHomeOnCreate() {
		if (isResumed) {
			// The starting page can still be on screen during its delayed removal, so its buttons
			// are hidden and disabled to stop a second tap from starting the flow twice.
			if (btnGo != null) {
				btnGo.setVisibility(View.GONE);
				btnGo.setEnabled(false);
			}
			if (btnJourney != null) {
				btnJourney.setVisibility(View.GONE);
				btnJourney.setEnabled(false);
			}

			currFragment = PickImagesFragment.newInstance(this);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, currFragment,
					FragType.frag_upload_pictures.name());
			// Only this first step goes on the back stack; later steps replace it without adding
			// entries, and onBackPressed, which never calls super, walks back by hand.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			FlurryAgent.logEvent("Choose_pics_page");
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 2, 3 and 123 are forwarded to the pick-image listener registered in mDataManager,
		// and any of them is skipped while no listener is set.
		switch (requestCode) {
		case REAUTH_ACTIVITY_CODE:

			break;
		case 2:
			if (data != null) {
				String photoUrl = data.getStringExtra("photoUrl");
				if (mDataManager.getPickImageListener() != null) {
					mDataManager.getPickImageListener().onPictureDone(photoUrl);
				}
				break;
			}
			// With no data, code 2 returns here and skips both super and the Facebook session
			// below.
			return;
		case 3:
			if (resultCode == RESULT_OK) {
				// Gallery picks arrive as a content URI, which is turned into a file path before
				// it reaches the listener.
				String mCurrentPhotoPath = ProjectUtils.getRealPathFromURI(
						data.getData(), this);
				if (mDataManager.getPickImageListener() != null) {
					mDataManager.getPickImageListener().onPickFromGallery(
							mCurrentPhotoPath);
				}
			}
			break;
		case 123:
			if (resultCode == RESULT_OK) {
				if (mDataManager.getPickImageListener() != null) {
					mDataManager.getPickImageListener().onCameraFinished();
				}
			}
			break;
		}

		// Every code that gets this far, REAUTH_ACTIVITY_CODE included, is also handed to the
		// active Facebook session, which uses it to finish login flows started from the
		// LoginButton.
		super.onActivityResult(requestCode, resultCode, data);
		Session activeSession = Session.getActiveSession();
		activeSession.onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Identifies menu entries and flow steps. Each constant's name() is used as the fragment tag
	 * in replace calls, and title holds a string resource id.
	 */
	public static enum FragType {
		frag_users_videos(R.string.frag_users_videos), frag_info_on_journey(
				R.string.frag_info_on_journey), frag_commercial(
				R.string.commercial), frag_rate(R.string.frag_rate), frag_share(
				R.string.frag_share), frag_send_to_friend(
				R.string.frag_send_to_friend), frag_takanon(
				R.string.frag_takanon), frag_upload_pictures(R.string.pictures),frag_pick_status(R.string.status), frag_pick_slogen(
				R.string.status), frag_pick_memory(R.string.memory), frag_pick_form(
				R.string.form), frag_thank_you(R.string.thank_you);

		private int title;

		FragType(int titleRes) {
			title = titleRes;
		}

	}

	@Override
	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {

		// State changes that arrive while the activity is not resumed are dropped, which keeps the
		// fragment and view work below out of the background.
		if (isResumed) {

			if (pendingPublishReauthorization
					&& state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				pendingPublishReauthorization = false;

			} else if (state.isOpened()) {
				// The stored user id separates a first sign-in from a session that reopens for a
				// user already known.
				String userAppId = Pref.getPrefString(this, "user_app_id");
				// No stored user: never signed in (null), or signed out by onLogoutFromFacebook
				// (empty).
				if (userAppId == null || userAppId.isEmpty()) {
					onLoginToFacebook(session);
					// remove all relevant views!
					if (loginContainer != null) {
						root.removeView(loginContainer);
						loginContainer = null;
					}
					if (splashContainer != null) {
						root.removeView(splashContainer);
						splashContainer = null;
					}
					if (startingPageContainer != null) {
						root.removeView(startingPageContainer);
						startingPageContainer = null;
					}
				}
			} else if (state.isClosed()) {
				onLogoutFromFacebook();

			}
		}

	}

	/**
	 * Fires an async "me" request and continues at once. The enable, home and top-bar steps below
	 * run before the user id is stored, so the id may still be missing when the form is submitted,
	 * and uploadUserJourney handles that case.
	 */
	private void onLoginToFacebook(Session session) {
		Request.executeMeRequestAsync(session,
				new Request.GraphUserCallback() {

					// callback after Graph API response with user object
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {

							if (mDataManager != null) {
								mDataManager.setFbId(user.getId());
								mDataManager.setfbName(user.getFirstName()
										+ " " + user.getLastName());
							}

							// The email is read from the raw user map and is null when the
							// response has no "email" field, which is then stored as is.
							String email = (String) user.asMap().get("email");
							Pref.setPrefString(MainActivity.this,
									"user_app_id", user.getId());
							Pref.setPrefString(MainActivity.this,
									"user_app_name",
									user.getFirstName() + " "
											+ user.getLastName());
							Pref.setPrefString(MainActivity.this,
									"user_app_email", email);
						}

					}
				});


		slidingEnabled = true;
		CocaColaApp.log("facebook logged in");
		getSlidingMenu().setSlidingEnabled(true);
		showHomeOnCreate();
		showTopBars();

	}

	private void onLogoutFromFacebook() {

		CocaColaApp.log("facebook logout");
		// Empty strings, not removals, are stored so onSessionStateChange treats the user as
		// signed out and runs the login path on the next open.
		Pref.setPrefString(this, "user_app_id", "");
		Pref.setPrefString(this, "user_app_name", "");
		Pref.setPrefString(this, "user_app_email", "");
		mDataManager.setFbId("");
		mDataManager.setfbName("");

	}

	private void publishStory() {
		// Called from the menu, so the menu is toggled shut before the feed dialog opens over the
		// activity.
		toggle();
		showFragmentLoader();
		Session session = Session.getActiveSession();
		Bundle postParams = new Bundle();
		postParams.putString("name", getString(R.string.fb_share_app_name));
		postParams.putString("access_token", session.getAccessToken());
		postParams.putString("link", getString(R.string.fb_share_link));

		postParams
				.putString("picture", "http://media.example/apps/share/300pxiconfb.png");

		postParams.putString("description", getString(R.string.fb_share_text));

		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this, Session
				.getActiveSession(), postParams))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						// Each outcome hides the loader, and only a result carrying a post_id
						// counts as posted; cancel, close and errors all show the same share-error
						// toast.
						if (error == null) {
							// When the story is posted, echo the success
							// and the post Id.
							String postId = values.getString("post_id");
							if (postId != null) {

								DialogHelper.toast(MainActivity.this,
										getString(R.string.send_to_share_success));
								hideFragmentLoader();
							} else {
								// User clicked the Cancel button
								DialogHelper
										.toast(MainActivity.this,
												getString(R.string.facebook_share_error));
								hideFragmentLoader();
							}
						} else if (error instanceof FacebookOperationCanceledException) {
							// User clicked the "x" button
							DialogHelper.toast(MainActivity.this,
									getString(R.string.facebook_share_error));
							hideFragmentLoader();
						} else {
							// Generic, ex: network error
							DialogHelper.toast(MainActivity.this,
									getString(R.string.facebook_share_error));
							hideFragmentLoader();
						}
					}
				}).build();
		feedDialog.show();
	}

	@Override
	public void onMenuItemClicked(FragType type) {
		// The menu is toggled closed first for every item, including ones that open another
		// activity or popup.
		toggle();
		switch (type) {
		case frag_users_videos:
			onGalleryClicked();
			break;
		case frag_info_on_journey:
			FlurryAgent.logEvent("Menu_Explenation_popup");
			onPopupClicked(getSupportFragmentManager());
			break;
		case frag_commercial:
			Config conf = mDataManager.getConfig();
			if(conf != null){
				String url =conf.getBaseURL();
				// Keeps the video id after the marker: for a URL ending in watch?v=abc123, indexOf
				// finds the start of the 8-character "watch?v=", and adding 8 leaves "abc123",
				// which is passed to the YouTube helper.
				url = url.substring(url.indexOf("watch?v=") + 8);
				if (url != null) {
					VideoUtils.startYouTube(url, this);
				}
			}
			break;
		case frag_rate:
			ProjectUtils.doRate(this);
			break;
		case frag_send_to_friend:
			ProjectUtils.sendMail(this);
			break;
		case frag_takanon:
			showTakanonPopUp(this, 0, getSupportFragmentManager());
			break;

		}

	}

	@Override
	public void onPopupClicked(FragmentManager manager) {
		showTutorial(this, 0,manager);
	}

	@Override
	public void onPicturesFinished(String cocaColaPath1, String cocaColaPath2) {
		// Stores the two image paths, which are decoded and encoded only at upload time, then
		// moves on to the status step.
		imageFile1 = cocaColaPath1;
		imageFile2 = cocaColaPath2;
		switchToStatusFragment();
	}

	private void switchToStatusFragment() {
		currFragment = PickStatusFragment.newInstance(this);
		// Later steps replace the frame without a back-stack entry, and the enter, exit, pop_enter
		// and pop_exit animations play only on these forward moves.
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter,
						R.anim.pop_exit)
				.replace(R.id.content_frame, currFragment, FragType.frag_pick_status.name())
				.commit();
		FlurryAgent.logEvent("Choose_status_page");
		// System.gc is only a hint to the runtime after each step change; the flow does not depend
		// on it.
		System.gc();
	}
	@Override
	public void onStatusPicked(String statusText) {
		chosenStatusText = statusText;
		// The earlier slogen text is passed in so that returning here shows what was typed before;
		// on the first pass it is null.
		currFragment = PickSlogenFragment.newInstance(this, chosenSlogen);
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter,
						R.anim.pop_exit)
				.replace(R.id.content_frame, currFragment, FragType.frag_pick_slogen.name())
				.commit();
		FlurryAgent.logEvent("Complete_zero_is_page");
		System.gc();
	}

	@Override
	public void onSlogenFinished(String text) {
		chosenSlogen = text;
		// As with the slogen step, chosenMemoryText refills the memory step when the user comes
		// back to it.
		currFragment = PickMemoryFragment.newInstance(this,
				chosenMemoryText);
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter,
						R.anim.pop_exit)
				.replace(R.id.content_frame, currFragment,
						FragType.frag_pick_memory.name()).commit();
		FlurryAgent.logEvent("Remember_you_page");
		System.gc();
	}

	@Override
	public void onMemoryFinished(String text) {
		chosenMemoryText = text;
		currFragment = PickFormFragment.newInstance(this);
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter,
						R.anim.pop_exit)
				.replace(R.id.content_frame, currFragment,
						FragType.frag_pick_form.name()).commit();
		FlurryAgent.logEvent("Details_form_page");
		System.gc();
	}

	@Override
	public void onFormFinished(String fullName, String cell, String email,
			Button btn) {
		// The loader is requested even for a repeated submit, but showFragmentLoader does nothing
		// while one is already up, and the sendingJourney check drops the duplicate upload.
		showFragmentLoader();
		if (!sendingJourney) {
			sendingJourney = true;
			uploadUserJourney(fullName, cell, email, btn);
		}
		System.gc();
	}

	@Override
	public void onGalleryClicked() {
		Intent intent = new Intent(this, GalleryActivity.class);
		startActivity(intent);
		FlurryAgent.logEvent("Menu_Movie_Gallery");
	}

	@Override
	public void onStartOverJourneyClicked() {
		// The starting page overlay is added above the content first, then the current step
		// fragment is removed; currFragment still points at the removed fragment.
		addStartingPageViews();

		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter,
						R.anim.pop_exit).remove(currFragment).commit();
	}

	@Override
	public void onTakanonClicked(String currType) {
		showTakanonPopUp(this, 0, getSupportFragmentManager());
	}

	@Override
	public void onShareClicked() {
		publishStory();

	}
	@Override
	public void OnExitPopUpCampaign() {
		// Called by the campaign-done popup, so an inactive campaign closes the activity when the
		// user leaves that popup.
		finish();
		
	}
	@Override
	public void onBackPressed() {
		// Steps back one at a time: slogen to status, memory to slogen, and form to memory. On the
		// pictures step, the status step or any other fragment nothing happens, and since super is
		// never called the back key never closes the activity here.
		if (!(currFragment instanceof PickImagesFragment)) {
			if (currFragment instanceof PickSlogenFragment )
			{
				currFragment = null;
				switchToStatusFragment();
			}
			else if (currFragment instanceof PickMemoryFragment) {
				currFragment = PickSlogenFragment.newInstance(this,
						chosenSlogen);
				// Backward moves use no custom animations and log the page events again, the same
				// as a forward visit.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_frame, currFragment,
								FragType.frag_pick_slogen.name()).commit();
				FlurryAgent.logEvent("Complete_zero_is_page");
			} else if (currFragment instanceof PickFormFragment) {
				currFragment = PickMemoryFragment.newInstance(this,
						chosenMemoryText);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_frame, currFragment,
								FragType.frag_pick_memory.name()).commit();
				FlurryAgent.logEvent("Remember_you_page");
			} else if (!sendingJourney) {
			}
		}
	}

	private void uploadUserJourney(String fullName, String cell, String email,
			final Button btn) {
		sendingJourney = true;

		Bitmap man1Bitmap;
		Bitmap man2Bitmap;
		try {
			// The frame resource is decoded only for its size; both pictures are scaled to that
			// width and height before encoding.
			Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic_frame);
			int targetW = logoBitmap.getWidth();
			int targetH = logoBitmap.getHeight();
			man1Bitmap = ProjectUtils.getBitmap(imageFile1, targetW, targetH);
			man2Bitmap = ProjectUtils.getBitmap(imageFile2, targetW, targetH);
		}catch (Exception e) {
			sendingJourney = false;
			hideFragmentLoader();
			Toast.makeText(this, getString(R.string.error_no_enough_memory), Toast.LENGTH_LONG).show();
			btn.setEnabled(true);
			return;
		}

		String facId = Pref.getPrefString(this, "user_app_id");
		// A null id means the login callback never stored it; getFacebookKey fetches and stores it
		// in the background, and this attempt is abandoned so that the next submit can use it.
		if (facId == null) {
			getFacebookKey();
			sendingJourney = false;
			hideFragmentLoader();
			Toast.makeText(this, getString(R.string.error_no_enough_memory), Toast.LENGTH_LONG).show();
			btn.setEnabled(true);
		} else {
			JSONObject bodObj = new JSONObject();
			try {
				// Both images go inline as base64 strings next to the form and Facebook fields, so
				// the whole journey travels in a single POST body.
				bodObj.put("img1b64", DataAPI.encodeTobase64(man1Bitmap));
				bodObj.put("platform", 2);
				bodObj.put("fbid", facId);
				bodObj.put("stext", chosenSlogen);
				bodObj.put("ltext", chosenMemoryText);
				bodObj.put("fbstatus", chosenStatusText);
				bodObj.put("fullname", fullName);
				// The in-memory name is preferred, and the stored name from the last login is the
				// fallback after the data manager lost it.
				if (mDataManager.getFbName() != null) {
					bodObj.put("fbfullname", mDataManager.getFbName());
				} else {
					String fbname = Pref
							.getPrefString(this, "user_app_name");
					bodObj.put("fbfullname", fbname);
				}
				bodObj.put("phone", cell);
				bodObj.put("email", email);
				bodObj.put("approve", 1);
				bodObj.put("adult", 1);
				bodObj.put("img2b64", DataAPI.encodeTobase64(man2Bitmap));
			} catch (JSONException e) {
				btn.setEnabled(true);
				Toast.makeText(this, getString(R.string.error_no_enough_memory), Toast.LENGTH_LONG).show();
				sendingJourney = false;
				hideFragmentLoader();
				e.printStackTrace();
			}
			Logger.elad("sending request to server...");
			// Success and error both end the watchdog. Success clears every collected value and
			// shows the thank-you step, while error keeps them so the user can resubmit from the
			// form.
			WebJsonHelper.makeJsonRequest(MainActivity.this, Method.POST,
					Pref.getApiUrl(this) + "form", bodObj,
					new com.android.volley.Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Logger.elad(response.toString());
							Toast.makeText(MainActivity.this,
									getString(R.string.form_send_success),
									Toast.LENGTH_LONG).show();
							hideFragmentLoader();
							imageFile1 = imageFile2 = null;
							chosenSlogen = chosenStatusText = chosenMemoryText = null;
							sendingJourney = false;
							currFragment = ThankYouFragment.newInstance(MainActivity.this);
							getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, currFragment, FragType.frag_thank_you.name()).commit();
							FlurryAgent.logEvent("Thank_you_page");
							stopServiceCheck();
						}
					}, new com.android.volley.Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// The error branch posts its UI work to the main thread before
							// touching the loader, the flag and the button.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MainActivity.this, getString(R.string.error_no_enough_memory), Toast.LENGTH_LONG).show();
									Logger.elad("error: ");
									hideFragmentLoader();
									sendingJourney = false;
									btn.setEnabled(true);
									stopServiceCheck();
								}
							});

						}
					});
			// The watchdog starts right after the request is queued, so it only reports when
			// neither response handler has cleared sendingJourney in time.
			startSafeTimer();
		}

	}

	/**
	 * Repeats the login callback's storage of id, name and email without the navigation steps, so
	 * a later submit finds "user_app_id" set.
	 */
	private void getFacebookKey() {
		Logger.elad("saving info after validate");

		Session session = Session.getActiveSession();
		Request.executeMeRequestAsync(session,
				new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							if (mDataManager != null) {
								mDataManager.setFbId(user.getId());
								mDataManager.setfbName(user.getFirstName()
										+ " " + user.getLastName());
							}
							String email = (String) user.asMap().get("email");
							Pref.setPrefString(MainActivity.this,
									"user_app_id", user.getId());
							Pref.setPrefString(MainActivity.this,
									"user_app_name",
									user.getFirstName() + " "
											+ user.getLastName());
							Pref.setPrefString(MainActivity.this,
									"user_app_email", email);
						}

					}
				});

	}

	/**
	 * Two stages: 1 * 60 * 1000 = 60000 ms after the upload starts, a still-pending upload gets a
	 * warning toast and a second check 2 * 60 * 1000 = 120000 ms later. That check fires 180 s
	 * after the start, gives up and reports through dashboardListener. An upload that finished
	 * before 60 s just stops the timer.
	 */
	private void startSafeTimer() {
		// A cancelled java.util.Timer cannot be scheduled again, so stopServiceCheck also sets the
		// field to null and the next call builds a fresh Timer.
		if (mServiceCheck == null) {
			mServiceCheck = new Timer();
		}
		mServiceCheck.schedule(new TimerTask() {
			@Override
			public void run() {
				// The checks run on the UI thread, where the response handlers reset the same flag
				// and cancel the same timer, so neither changes half-way through a check.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (sendingJourney) {
							DialogHelper
									.toast(MainActivity.this,
											getString(R.string.connection_one_min_error));
							mServiceCheck.schedule(new TimerTask() {

								@Override
								public void run() {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											DialogHelper
													.toast(MainActivity.this,
															getString(R.string.connection_three_min_error));
											hideFragmentLoader();

											mDataManager.dashboardListener
													.showError(null);

											// Clears the flag so onFormFinished will accept a new
											// submit, and ends the timer, whose work is done.
											sendingJourney = false;
											stopServiceCheck();
										}
									});
								}
							}, 2 * 60 * 1000);
						} else {
							stopServiceCheck();

						}
					}
				});

			}
		}, 1 * 60 * 1000);

	}

	/** Ends the upload watchdog. */
	private void stopServiceCheck() {
		if (mServiceCheck != null) {
			mServiceCheck.cancel();
			mServiceCheck = null;
		}
	}

	/**
	 * Reports platform 2 and version 1.0, and expects a "response" object holding ActiveCampaign,
	 * NeedNewVersion and URL. A missing key throws JSONException, which leaves the config unset
	 * and shows no popup, and the frag_commercial menu item then does nothing.
	 */
	private void getConfig() {
		showFragmentLoader();

		JSONObject bodObj = new JSONObject();
		try {
			bodObj.put("platform", 2);
			bodObj.put("version", 1.0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		WebJsonHelper.makeJsonRequest(MainActivity.this, Method.POST,
				Pref.getApiUrl(this) + "config", bodObj,
				new com.android.volley.Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						hideFragmentLoader();
						CocaColaApp.log("getConfig" + response.toString());
						try {
							JSONObject data = response.getJSONObject("response");
							if (data != null) {
								boolean ActiveCampaign = data
										.getBoolean("ActiveCampaign");
								boolean NeedNewVersion = data
										.getBoolean("NeedNewVersion");
								String URL = data.getString("URL");
								Config config = new Config(URL,
										ActiveCampaign, NeedNewVersion);

								// The stored Config is what frag_commercial later reads the video
								// URL from.
								mDataManager.setConfig(config);

								checkConfigValues(ActiveCampaign,
										NeedNewVersion);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new com.android.volley.Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						hideFragmentLoader();
					}
				});

	}
	/**
	 * Reuses one dialog fragment: a visible popup is left alone, an added but hidden one is shown,
	 * and otherwise it is added with an empty tag. commitAllowingStateLoss lets this run even
	 * after the state has been saved, at the cost of the change not being restored.
	 */
	public void showTutorial(Context ctx, int position, FragmentManager manager) {

		FragmentTransaction fragmentTransaction = manager
				.beginTransaction();
		if (popUpOnJourny == null) {
			popUpOnJourny = new popUp();
		}
		if (!popUpOnJourny.isVisible()) {
			popUpOnJourny.setStyle(R.style.Dialog_No_Border,
					android.R.style.Theme_Holo_Light);
			if (popUpOnJourny != null && popUpOnJourny.isAdded()) {
				fragmentTransaction.show(popUpOnJourny);
			} else {
				fragmentTransaction.add(popUpOnJourny, "");
			}
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	protected void checkConfigValues(boolean activeCampaign,
			boolean needNewVersion) {
		// An inactive campaign wins, and the new-version prompt only appears while the campaign is
		// still active.
		if (!activeCampaign){
			showCampaignDone(this, 0, getSupportFragmentManager());
		}
		else if (needNewVersion){
			ProjectUtils.showNeedNewVersion(this);
		}
	}
	public void showCampaignDone(Context ctx, int position, FragmentManager manager) {

		FragmentTransaction fragmentTransaction = manager
				.beginTransaction();
		// The exit listener is set only when the popup is first created, which is enough because
		// the same instance is reused afterwards.
		if (popUpCampaignDone == null) {
			popUpCampaignDone = new CampaignDonePopUp();
			popUpCampaignDone.setListener(this);
		}
		if (!popUpCampaignDone.isVisible()) {
			popUpCampaignDone.setStyle(R.style.Dialog_No_Border,
					android.R.style.Theme_Holo_Light);
			if (popUpCampaignDone != null && popUpCampaignDone.isAdded()) {
				fragmentTransaction.show(popUpCampaignDone);
			} else {
				fragmentTransaction.add(popUpCampaignDone, "");
			}
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	public void showTakanonPopUp(Context ctx,
			int position, FragmentManager manager) {

		FragmentTransaction fragmentTransaction = manager
				.beginTransaction();
		if (takanonPopUp == null) {
			takanonPopUp = new TakanonPopUp();
		}
		if (!takanonPopUp.isVisible()) {

			takanonPopUp.setStyle(R.style.Dialog_No_Border,
					android.R.style.Theme_Holo_Light);
			if (takanonPopUp != null && takanonPopUp.isAdded()) {
				fragmentTransaction.show(takanonPopUp);
			} else {
				fragmentTransaction.add(takanonPopUp, "");
			}

			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Only the fade is started, on the splash logo. setFillAfter keeps the logo invisible until
	 * removeSplashViews drops the container, while the end listener adds the starting page.
	 */
	protected void openAnim() {
		// animations
		int screenWidth = DisplayUtils.getScreenWidth(this);
		// images
		TranslateAnimation moveRighttoLeft = new TranslateAnimation(0, -screenWidth, 0, 0);
		moveRighttoLeft.setDuration(ANIM_DURATION);
		moveRighttoLeft.setFillAfter(true);

		TranslateAnimation moveLeftToRight = new TranslateAnimation(0, screenWidth, 0, 0);
		moveLeftToRight.setDuration(ANIM_DURATION);
		moveLeftToRight.setFillAfter(true);

		final AlphaAnimation fadeoutAnim = new AlphaAnimation(1.0f, 0.0f);
		fadeoutAnim.setDuration(ANIM_DURATION);
		fadeoutAnim.setFillAfter(true);
		fadeoutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				removeSplashViews();
				addStartingPageViews();
			}
		});
		splashLogo.startAnimation(fadeoutAnim);
	}

	protected void openAnimStartingPage(final SessionState session) {
		// Removal is delayed by ANIM_DURATION, so the container is dropped as the fade ends.
		removeStartingPage();
		int screenWidth = DisplayUtils.getScreenWidth(this);
		// images
		TranslateAnimation moveRighttoLeft = new TranslateAnimation(0,
				-screenWidth, 0, 0);
		moveRighttoLeft.setDuration(ANIM_DURATION);
		moveRighttoLeft.setFillAfter(true);

		TranslateAnimation moveLeftToRight = new TranslateAnimation(0,
				screenWidth, 0, 0);
		moveLeftToRight.setDuration(ANIM_DURATION);
		moveLeftToRight.setFillAfter(true);

		final AlphaAnimation fadeoutAnim = new AlphaAnimation(1.0f, 0.0f);
		fadeoutAnim.setDuration(ANIM_DURATION);
		fadeoutAnim.setFillAfter(true);
		fadeoutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// An opened or null state restores the id and name from preferences into the data
				// manager before the first step appears, so the upload has a user without a new
				// Graph request.
				if (session != null && !session.isOpened()) {
					addLoginViews();
				} else {
					mDataManager
							.setFbId(Pref.getPrefString(MainActivity.this, "user_app_id"));
					mDataManager.setfbName(Pref.getPrefString(MainActivity.this,
							"user_app_name"));
					showHomeOnCreate();
					startingPageContainer = null;
				}
				
			}

		});
		// With no container the fade is never started, so its end listener, which opens login or
		// the first step, does not run either.
		if (startingPageContainer != null){
			startingPageContainer.startAnimation(fadeoutAnim);
		}
		
	}

	@Override
	public void showFragmentLoader() {

		// Needs progressDialog to exist, which it does only after initViews, and replaces it with
		// a newly shown dialog so hideFragmentLoader dismisses the most recent one.
		if (progressDialog != null && !isLoaderShowing()) {
			mIsShowing = true;
			progressDialog = MyProgressDialog.show(this, "title", "message");
		}

	}

	@Override
	public void hideFragmentLoader() {

		if (progressDialog != null) {
			mIsShowing = false;
			progressDialog.dismiss();
		}

	}

	public boolean isLoaderShowing() {
		return mIsShowing;
	}

	@Override
	public void hideTopBars() {
		// Only the menu button counts as a top bar here; hiding it also stops taps from reaching
		// toggle.
		btnMenu.setVisibility(View.GONE);

	}

	@Override
	public void showTopBars() {
		btnMenu.setVisibility(View.VISIBLE);
		btnMenu.bringToFront();
	}

	
	@Override
	protected void onStart() {
		// The Flurry session starts before super and is ended in onDestroy, so the logEvent calls
		// between them belong to it.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}

	@Override
	public void onResume() {
		// The install is reported to Facebook with the app id resource on every resume, not just
		// the first.
		Settings.publishInstallAsync(this, getString(R.string.app_id));
		super.onResume();
	}

	@Override
	public void onDestroy() {
		FlurryAgent.onEndSession(this);
		// A pending upload watchdog must not outlive the activity.
		stopServiceCheck();
		super.onDestroy();
	}
}

/*
 * Fills two picture slots, left and right, from the camera, the gallery or a Facebook photo
 * picker. Each request starts on the activity. The results come back through the DataManager,
 * where this fragment registers itself, and arrive in onCameraFinished, onPickFromGallery or
 * onPictureDone. imageId and lastImage hold the slot that the pending request is for, and they are
 * saved across recreation. A filled image is scaled to the frame drawable and written as a PNG,
 * and its path goes into filePathImage1 or filePathImage2. The view's Boolean tag marks the slot
 * as filled. Continue hands both paths to the listener only when both slots are tagged and both
 * paths exist. When no Facebook id is stored in preferences, the user's id, name and email are
 * fetched and saved.
 */
package com.cylevik.cocacolazero.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.cylevik.cocacolazero.CocaColaApp;
import com.cylevik.cocacolazero.FBPhotoPickerActivity;
import com.cylevik.cocacolazero.R;
import com.cylevik.cocacolazero.listeners.DashboardListener;
import com.cylevik.cocacolazero.listeners.OnPictureLoaded;
import com.cylevik.cocacolazero.utils.DialogHelper;
import com.cylevik.cocacolazero.utils.Logger;
import com.cylevik.cocacolazero.utils.Pref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PickImagesFragment extends BaseFragment implements DashboardListener, OnPictureLoaded {

	public static PickImagesFragment newInstance(Context ctx) {
		return new PickImagesFragment();
	}

	/**
	 * Absolute paths of the saved PNG copies. They stay null until a save succeeds and are reset
	 * to null when a save fails.
	 */
	protected String filePathImage1;
	protected String filePathImage2;

	private ImageView imageLeft, imageRight;
	private TextView textViewUploadPictures;
	private Button btnContinue;
	private ImageView frameImageLeft, frameImageRight;

	private ProgressBar progressLeft, progressRight;

	/**
	 * Stays true while an asynchronous load from onPictureDone is running, and blocks the source
	 * dialog for both slots.
	 */
	private boolean imageLoading;
	/**
	 * Slot ids; the initial imageId of 0 matches neither slot.
	 */
	public final int IMAGE_LEFT_ID = 1;
	public final int IMAGE_RIGHT_ID = 2;

	/**
	 * Where the camera was told to write its full-size picture for each slot; onCameraFinished
	 * reads these.
	 */
	private String mCurrentPhotoPathPic1;
	private String mCurrentPhotoPathPic2;
	
	/**
	 * Placeholders that are hidden once their slot shows an image.
	 */
	private  ImageView imageViewRightImage, imageViewLeftImage;

	Bitmap frame;

	public PickImagesFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_upload_pics, container, false);

		// Register before any request starts, so results are delivered to this instance.
		mDataManager.setDashboardListener(this);
		mDataManager.setPicuterDoneListener(this);

		initViews(v);
		setOnClicks();
		// The fetch runs only while no id is stored; once validateAppId saves one, later views
		// skip it.
		if ( Pref.getPrefString(getActivity(), "user_app_id") == null){
			validateAppId();
		}
		return v;
	}

	private void validateAppId() {
		Logger.elad("saving info after validate");
		Session session = Session.getActiveSession();
		// The application's context, which the callback can still use after the user has left.
		final Context context = getActivity().getApplicationContext();

		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					// The callback may run after the fragment is gone, so the DataManager update
					// is guarded and the preferences use the application context.
					if (mDataManager != null) {
						mDataManager.setFbId(user.getId());
						mDataManager.setfbName(user.getFirstName() + " " + user.getLastName());
					}
					// Map.get gives null when the user data has no email entry, and that null is
					// stored as is.
					String email = (String) user.asMap().get("email");
					Pref.setPrefString(context, "user_app_id", user.getId());
					Pref.setPrefString(context, "user_app_name", user.getFirstName() + " " + user.getLastName());
					Pref.setPrefString(context, "user_app_email", email);

					
				}

			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The chosen slot and the camera's files, for a result that comes back after the activity
		// was recreated.
		outState.putInt("imageId", imageId);
		outState.putString("photoPath1", mCurrentPhotoPathPic1);
		outState.putString("photoPath2", mCurrentPhotoPathPic2);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			imageId = savedInstanceState.getInt("imageId");
			// Runs after onCreateView, so the slot id is mapped onto the newly inflated views; an
			// id of 0 gives a null lastImage.
			lastImage = imageId == IMAGE_LEFT_ID ? imageLeft : imageId == IMAGE_RIGHT_ID ? imageRight : null;
			mCurrentPhotoPathPic1 = savedInstanceState.getString("photoPath1");
			mCurrentPhotoPathPic2 = savedInstanceState.getString("photoPath2");
		}
	}

	private void initViews(View v) {
		textViewUploadPictures = (TextView) v.findViewById(R.id.textViewUploadPictures);
		textViewUploadPictures.setTypeface(CocaColaApp.narkisBold);
		imageLeft = (ImageView) v.findViewById(R.id.imageViewLeft);
		imageLeft.setTag(false);
		imageRight = (ImageView) v.findViewById(R.id.imageViewRight);
		imageRight.setTag(false);

		btnContinue = (Button) v.findViewById(R.id.btnContinue);

		frameImageLeft = (ImageView) v.findViewById(R.id.frameImage1);
		frameImageRight = (ImageView) v.findViewById(R.id.frameImage2);

		progressLeft = (ProgressBar) v.findViewById(R.id.imageProgressBarLeft);
		progressRight = (ProgressBar) v.findViewById(R.id.imageProgressBarRight);

		frame = BitmapFactory.decodeResource(getResources(), R.drawable.pic_frame);
		
		imageViewRightImage = (ImageView) v.findViewById(R.id.imageViewRightImage);
		imageViewLeftImage = (ImageView) v.findViewById(R.id.imageViewLeftImage);
	}

	private void setOnClicks() {
		btnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				uploadPictureAndConitune();
			}
		});

		imageLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!imageLoading) {
					showPicSourceSelector(imageLeft, IMAGE_LEFT_ID);
				}
			}
		});

		imageRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!imageLoading) {
					showPicSourceSelector(imageRight, IMAGE_RIGHT_ID);
				}
			}
		});

	}

	protected void uploadPictureAndConitune() {
		// initViews sets both tags to false, so the unboxing cannot see null once the view exists.
		boolean tag = (Boolean) imageLeft.getTag();
		boolean tag2 = (Boolean) imageRight.getTag();
		if (tag && tag2) {
			// A slot can be tagged while its path is still null. onPictureDone sets the tag before
			// its load finishes, and a failed save leaves the path null.
			if (filePathImage1 != null && filePathImage2 != null) {
				mListener.onPicturesFinished(filePathImage1, filePathImage2);
			} else {
				DialogHelper.toast(getActivity(), getString(R.string.error_no_enough_images));
			}
		} else {
			DialogHelper.toast(getActivity(), getString(R.string.error_no_enough_images));
		}
	}

	public void showPicSourceSelector(ImageView imageView, final int imageId) {
		// Record the target slot before the dialog opens, because every source reports back
		// without saying which slot it was for.
		lastImage = imageView;
		this.imageId = imageId;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.choose_From));
		builder.setIcon(R.drawable.ic_launcher);

		builder.setPositiveButton(getString(R.string.take_photo), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				takePicture(imageId);
			}
		});

		builder.setNeutralButton(R.string.choose_existing, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				pickFromGallery();
			}
		});

		builder.setNegativeButton(getString(R.string.choose_facebook), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				showFBPhotoPicker();
			}
		});

		builder.show();
	}

	// ================== Sources ====================

	protected void pickFromGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Because the request starts on the activity, request code 3 goes to the activity's
		// onActivityResult and not to this fragment's. Codes 2 and 123 below work the same way.
		getActivity().startActivityForResult(intent, 3);
	}

	private void showFBPhotoPicker() {
		Intent i = new Intent(getActivity(), FBPhotoPickerActivity.class);
		getActivity().startActivityForResult(i, 2);
	}

	private void takePicture(int imageId) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File photoFile = null;

		// Fixed file names per slot, so taking a new picture overwrites the last one for that
		// slot.
		if (imageId == IMAGE_LEFT_ID) {
			photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CocaColaFile1.png");
			mCurrentPhotoPathPic1 = photoFile.getAbsolutePath();
		} else if (imageId == IMAGE_RIGHT_ID) {
			photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CocaColaFile2.png");
			mCurrentPhotoPathPic2 = photoFile.getAbsolutePath();
		}
		// If creating the file fails it is only logged, and the camera is still launched with that
		// path.
		if (!photoFile.exists()) {
			try {
				photoFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				CocaColaApp.log("camera file creation" + "Couldn't create photo file");
			}
		}

		// With EXTRA_OUTPUT the camera writes the full-size image to this file rather than
		// returning a thumbnail.
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		getActivity().startActivityForResult(takePictureIntent, 123);

	}

	
	
	private int imageId = 0;
	private ImageView lastImage;
	@Override
	public void onPictureDone(String filePath) {
		if (filePath != null ) {
			if (lastImage != null){
				// Clear the old picture so that it is not shown while the new one loads.
				lastImage.setImageResource(android.R.color.transparent);
				lastImage.setImageBitmap(null);
			}
			// Any id other than the left slot's counts as the right slot.
			if ( imageId == IMAGE_LEFT_ID){
				progressLeft.setVisibility(View.VISIBLE);
			}else{
				progressRight.setVisibility(View.VISIBLE);

			}
			imageLoading = true;
			// Loads filePath asynchronously; the callback fills the slot and saves the image as it
			// was loaded.
			UrlImageViewHelper.setUrlDrawable(lastImage, filePath, null , new UrlImageViewCallback() {
				
				@Override
				public void onLoaded(ImageView imageView, Bitmap image, String url,
						boolean loadedFromCache) {
					if (frame != null){
					// imageLoading is reset only when frame is non-null. A null image clears the
					// flag but leaves the spinner showing and the path unchanged.
					imageLoading = false;
						
						if (image != null && frame != null) {
							lastImage.setImageBitmap(image);	
							if (imageId == IMAGE_LEFT_ID) {
								imageViewLeftImage.setVisibility(View.GONE);
								frameImageLeft.bringToFront();
								progressLeft.setVisibility(View.GONE);
								filePathImage1 = savePhoto(image, "CocaColaFile1.png");
							} else {
								imageViewRightImage.setVisibility(View.GONE);
								frameImageRight.bringToFront();
								progressRight.setVisibility(View.GONE);
								

								filePathImage2 = savePhoto(image, "CocaColaFile2.png");
							
							};
						}
					}
				}
			});

			
			
			// The slot is tagged as soon as loading starts, before the image arrives.
			lastImage.setTag(true);
		}
	}	
	
	@Override
	public void onPickFromGallery(String mCurrentPhotoPath) {
		if (imageId == IMAGE_LEFT_ID) {
			try {
				
				imageViewLeftImage.setVisibility(View.GONE);
				
				setImage(imageLeft, mCurrentPhotoPath, frameImageLeft);
				imageLeft.setTag(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				
				imageViewRightImage.setVisibility(View.GONE);

				setImage(imageRight, mCurrentPhotoPath, frameImageRight);
				imageRight.setTag(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void showError(Exception error) {

	}

	@Override
	public void criticalError(Exception error) {

	}

	@Override
	public void onCameraFinished() {
		// The slot is chosen by comparing views. After recreation, lastImage has been rebuilt from
		// imageId in onViewStateRestored.
		if (lastImage == imageLeft) {
			try {
				imageViewLeftImage.setVisibility(View.GONE);

				// setImage stores the scaled copy's path for the slot, null when saving it fails.
				setImage(imageLeft, mCurrentPhotoPathPic1, frameImageLeft);
				imageLeft.setTag(true);
			} catch (IOException e) {

				e.printStackTrace();
			}
		} else {
			try {
				imageViewRightImage.setVisibility(View.GONE);

				setImage(imageRight, mCurrentPhotoPathPic2, frameImageRight);
				imageRight.setTag(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	private void setImage(ImageView image, String fileName, ImageView frameImage) throws IOException {

		if (fileName != null) {
			// The frame's pixel size is the target size for the scaled picture.
			Bitmap frame = BitmapFactory.decodeResource(getResources(), R.drawable.pic_frame);

			int targetW = frame.getWidth();
			int targetH = frame.getHeight();

			// A missing EXIF orientation defaults to 1 (normal). Flips and other values fall
			// through to no rotation.
			int orientation = new ExifInterface(fileName).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			final int angle;

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				angle = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				angle = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				angle = 270;
			} else {
				angle = 0;
			}
			Matrix mat = new Matrix();
			mat.postRotate(angle);

			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;

			// With inJustDecodeBounds set, only the dimensions are read; no pixels are allocated.
			BitmapFactory.decodeFile(fileName, bmOptions);

			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			// Integer division gives the largest whole downsample that still covers the frame. For
			// example, a 3264x2448 photo and a 400x300 frame give min(8, 8) = 8. A photo smaller
			// than the frame gives 0, which BitmapFactory treats as 1.
			int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			Bitmap bitmap = BitmapFactory.decodeFile(fileName, bmOptions);
			

			// decodeFile returns null for an unreadable file. The slot is then left unchanged, but
			// the callers still tag it as filled.
			if (bitmap != null) {
				Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
				// The ratio is short side over long side, so it is at most 1. The long side is
				// scaled to the frame's matching side. For example, a portrait 2448x3264 image has
				// a ratio of 0.75, and with a 300-high frame it becomes 225x300.
				double ratio = (double) Math.min(correctBmp.getWidth(), correctBmp.getHeight()) / Math.max(correctBmp.getWidth(), correctBmp.getHeight());

				Bitmap rs;
				if (correctBmp.getHeight() > correctBmp.getWidth()) {
					int ratioExt = (int) (frame.getHeight() * ratio);

					rs = Bitmap.createScaledBitmap(correctBmp, ratioExt, frame.getHeight(), true);

				} else {
					int ratioExt = (int) (frame.getWidth() * ratio);

					rs = Bitmap.createScaledBitmap(correctBmp, frame.getWidth(), ratioExt, true);
				}

				image.setImageBitmap(rs);
				
				frameImage.bringToFront();
				// The slot's path is chosen by imageId, not by which view was passed in.
				if (imageId == IMAGE_LEFT_ID) {
					filePathImage1 = savePhoto(rs, "CocaColaFile1.png");
				} else {
					filePathImage2 = savePhoto(rs, "CocaColaFile2.png");
				}
			}
		}
	}

	public String savePhoto(Bitmap bmp, String fileName) {
		File imageFileFolder = new File(Environment.getExternalStorageDirectory(), "CocaColaZero");
		// The result of mkdir is ignored, so a folder that already exists is fine.
		imageFileFolder.mkdir();

		File imageFileName = new File(imageFileFolder, fileName);
		// The stream is closed on the error path too.
		try (FileOutputStream out = new FileOutputStream(imageFileName)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure to write shows this toast and returns null, which clears that slot's
			// path for the caller.
			DialogHelper.toast(getActivity(), "תמונה קטנה מידי");
			return null;
		}
		// Reached only after the stream has been closed without an exception.
		return imageFileName.getAbsolutePath();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (getView() != null) {
			ViewGroup parentViewGroup = (ViewGroup) getView().getParent();
			if (parentViewGroup != null) {
				// Removes every child of the container this view was in, not only this fragment's
				// view.
				parentViewGroup.removeAllViews();
			}
		}
	}

	@Override
	public void onGuestUser() {
		
	}
	
	
}

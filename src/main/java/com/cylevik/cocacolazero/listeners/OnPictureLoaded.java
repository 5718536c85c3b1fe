package com.cylevik.cocacolazero.listeners;

/**
 * Receives the pictures that the camera, the gallery or the Facebook picker hand back to
 * MainActivity.
 */
public interface OnPictureLoaded {

	void onPictureDone(String filePath);

	void onPickFromGallery(String mCurrentPhotoPath);

	void onCameraFinished();
}

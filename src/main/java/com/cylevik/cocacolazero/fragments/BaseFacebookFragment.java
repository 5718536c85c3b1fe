package com.cylevik.cocacolazero.fragments;

import android.support.v4.app.Fragment;

/**
 * The support Fragment that the app's screens build on; the Facebook session they use is the
 * activity's (BaseActivity drives it).
 */
public class BaseFacebookFragment extends Fragment {
}

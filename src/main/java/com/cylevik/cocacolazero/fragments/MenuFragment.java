/*
 * A side menu of seven text items, inflated with the MenuTheme style. A click on an item clears
 * the highlight on all of them and gives that item the pressed background. It then tells the
 * attaching activity, through NavigationListener, which FragType to show; the share item calls
 * onShareClicked instead. The journey item is highlighted each time the view is built. The
 * listener is set in onAttach, so a click works only while the fragment is attached to an activity
 * that implements NavigationListener.
 */
package com.cylevik.cocacolazero.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolio.amilib.utils.BatchUtils;
import com.cylevik.cocacolazero.MainActivity;
import com.cylevik.cocacolazero.R;
import com.cylevik.cocacolazero.listeners.NavigationListener;

public class MenuFragment extends Fragment {

	private NavigationListener mListener;

	/**
	 * All seven items are passed to clearSelections, so one added here must also go there, or its
	 * highlight will never be cleared.
	 */
	private TextView journeyText, commercialText, sendToFriendText, shareText, rateText, TakanonText, userVideosText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating through a themed clone of the inflater resolves the layout's attributes
		// against MenuTheme and leaves the activity's theme as it is.
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.MenuTheme);
		LayoutInflater localInflater = inflater.cloneInContext(ctw);
		View v = localInflater.inflate(R.layout.frag_menu, container, false);
		initViews(v);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void initViews(View v) {
		journeyText = (TextView) v.findViewById(R.id.infoOnJounreyText);
		userVideosText = (TextView) v.findViewById(R.id.userVideosText);
		commercialText = (TextView) v.findViewById(R.id.commercialText);
		sendToFriendText = (TextView) v.findViewById(R.id.send_to_friendText);
		shareText = (TextView) v.findViewById(R.id.shareText);
		rateText = (TextView) v.findViewById(R.id.rateText);

		TakanonText = (TextView) v.findViewById(R.id.takanonText);

		setButtonListeners();
		// This only marks the item; the listener is not told, so the activity picks its own first
		// screen.
		setMenuItemSelected(journeyText);
	}

	private void setButtonListeners() {
		// Each handler highlights its item before notifying, so the highlight is already in place
		// when the activity changes screens.
		journeyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuItemSelected(journeyText);
				mListener.onMenuItemClicked(MainActivity.FragType.frag_info_on_journey);
			}
		});

		userVideosText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuItemSelected(userVideosText);
				mListener.onMenuItemClicked(MainActivity.FragType.frag_users_videos);
			}
		});

		commercialText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuItemSelected(commercialText);
				mListener.onMenuItemClicked(MainActivity.FragType.frag_commercial);
			}
		});

		sendToFriendText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuItemSelected(sendToFriendText);
				mListener.onMenuItemClicked(MainActivity.FragType.frag_send_to_friend);
			}
		});

		shareText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuItemSelected(shareText);
				// Share is highlighted like the other items but sends no FragType.
				mListener.onShareClicked();
			}
		});

		rateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuItemSelected(rateText);
				mListener.onMenuItemClicked(MainActivity.FragType.frag_rate);
			}
		});

		TakanonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuItemSelected(TakanonText);
				mListener.onMenuItemClicked(MainActivity.FragType.frag_takanon);
			}
		});
	}

	private void setMenuItemSelected(TextView text) {
		// Clearing first keeps at most one item highlighted.
		clearSelections();
		text.setBackgroundResource(R.drawable.menu_press);
	}

	private void clearSelections() {
		BatchUtils.batchClearBackGrounds(journeyText, userVideosText, commercialText, sendToFriendText, shareText, rateText, TakanonText);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails fast here rather than on the first click.
			mListener = (NavigationListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SideMenuListener");
		}
	}

}

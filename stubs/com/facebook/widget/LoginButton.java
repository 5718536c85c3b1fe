// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): see README, "Stand-ins".
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * A click signs the stand-in account in on the active session (a new one when the last sign-in
 * failed); the error listener hears of a sign-in that fails.
 */
public class LoginButton extends Button {

	public interface OnErrorListener {
		void onError(FacebookException error);
	}

	private List<String> readPermissions = new ArrayList<String>();
	private OnErrorListener onErrorListener;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logIn();
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	private void logIn() {
		Session session = Session.getActiveSession();
		if (session == null || session.getState().isClosed()) {
			session = new Session(getContext());
			Session.setActiveSession(session);
		}
		session.openForRead(readPermissions);
		if (!session.isOpened() && onErrorListener != null) {
			onErrorListener.onError(new FacebookException("Sign-in failed"));
		}
	}
}

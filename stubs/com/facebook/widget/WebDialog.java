// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): see README, "Stand-ins".
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookAccount;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import org.json.JSONObject;

/**
 * The feed dialog: shows the post (name, description, link) with Share and Cancel. Share keeps
 * it in the account's feed and answers its "post_id"; Cancel or back answers a cancel.
 */
public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final OnCompleteListener listener;

	/**
	 * Where the SDK's dialog loads a web page, this one builds plain native views.
	 */
	private WebDialog(Context context, final Bundle params, OnCompleteListener onComplete) {
		super(context);
		listener = onComplete;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (String key : new String[] { "name", "description", "link" }) {
			TextView text = new TextView(context);
			text.setText(params.getString(key));
			layout.addView(text);
		}
		Button share = new Button(context);
		share.setText("Share");
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(params);
			}
		});
		Button cancel = new Button(context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		layout.addView(share);
		layout.addView(cancel);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onComplete(null, new FacebookOperationCanceledException());
			}
		});
	}

	private void share(Bundle params) {
		dismiss();
		try {
			JSONObject post = new JSONObject();
			for (String key : params.keySet()) {
				post.put(key, params.get(key));
			}
			Bundle values = new Bundle();
			values.putString("post_id", FacebookAccount.post(post));
			listener.onComplete(values, null);
		} catch (Exception e) {
			listener.onComplete(null, new FacebookException(e));
		}
	}

	public static class FeedDialogBuilder {

		private final Context context;
		private final Bundle params;
		private OnCompleteListener listener;

		/**
		 * The session is ignored here, whereas the SDK's builder takes its access token from that
		 * session.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, params, listener);
		}
	}
}

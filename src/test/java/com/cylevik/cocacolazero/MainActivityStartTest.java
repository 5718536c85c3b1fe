package com.cylevik.cocacolazero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	@Before
	public void setUp() {
		Session.setActiveSession(null);
	}

	@Test
	public void splashThenFirstEntryPage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.splashLogo));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(activity.findViewById(R.id.splashLogo));
		View go = activity.findViewById(R.id.btnGo);
		assertNotNull(go);
		assertNull(activity.findViewById(R.id.btnShowPopup));
		assertEquals(View.GONE, activity.findViewById(R.id.wzbarMenu).getVisibility());
	}
}

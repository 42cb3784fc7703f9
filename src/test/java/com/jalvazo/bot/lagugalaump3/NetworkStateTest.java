package com.jalvazo.bot.lagugalaump3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

	@Test
	public void connectedOnlyWithAConnectedNetwork() {

		Context context = RuntimeEnvironment.getApplication();
		NetworkState.init(context);
		assertTrue(NetworkState.isConnected());

		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
			.setActiveNetworkInfo(null);
		assertFalse(NetworkState.isConnected());
	}
}

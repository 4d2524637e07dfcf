/*
 * Fakes a connected mobile network and checks that getAPNType returns 2. It then points the static
 * ip and duankou of Network at a loopback port, constructs and destroys a Network, and restores
 * both statics.
 */
package com.quanofen.saomabijia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quanofen.saomabijia.net.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Network's network type check and its long-lived socket. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	@Test
	public void unnamedMobileApnAndUnreachableSocket() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// an APN that reports no name counts as CMWAP
		assertEquals(2, Network.getAPNType(context));

		String ip = Network.ip;
		int port = Network.duankou;
		// this machine, on a port where nothing listens
		Network.ip = "127.0.0.1";
		// Loopback port 1 normally refuses at once, so construction and destroy run with a
		// connection that cannot be made.
		Network.duankou = 1;
		try {
			new Network(context).destroy();
		} finally {
			// Restored in finally so a throwing destroy does not leave later tests on the changed
			// address.
			Network.ip = ip;
			Network.duankou = port;
		}
	}
}

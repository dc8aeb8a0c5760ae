package lex.jamaicamusic.biz;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Tells whether the device has a network. */
final class NetworkUtil {
	private NetworkUtil() {
	}

	/** True when a network interface other than loopback is up. */
	static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when the device has no interfaces.
			while (all != null && all.hasMoreElements()) {
				NetworkInterface ni = all.nextElement();
				// Any interface that is up counts; whether it reaches the internet is not tested.
				if (ni.isUp() && !ni.isLoopback())
					return true;
			}
		} catch (SocketException e) {
			// no interfaces readable: no network
		}
		return false;
	}
}

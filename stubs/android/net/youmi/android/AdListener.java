// Stand-in for the Youmi ad SDK (net.youmi.android): keeps the app's calls working and fetches no ad.
package net.youmi.android;

public interface AdListener {
	void onConnectFailed();

	void onReceiveAd();
}

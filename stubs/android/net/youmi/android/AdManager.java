// Stand-in for the Youmi ad SDK (net.youmi.android): keeps the app's calls working and fetches no ad.
package net.youmi.android;

public class AdManager {
	public static void init(String appId, String appSecret, int requestInterval, boolean testMode, String appVersion) {
	}
}

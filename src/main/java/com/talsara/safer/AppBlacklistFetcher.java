/*
 * Fetches the app blacklist config on its own thread and stores fetchConfig's 0 or 1 in
 * appBlacklistResult.
 */
package com.talsara.safer;

final class AppBlacklistFetcher extends Thread {

	private SAFER safer;

	AppBlacklistFetcher(SAFER instance){
		this.safer = instance;
	}

	@Override
	public final void run() {
		this.safer.appBlacklistResult = this.safer.fetchConfig(this.safer.appBlacklistUrl);
	}
}

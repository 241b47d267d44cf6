/*
 * Fetches the SSID whitelist config on its own thread and stores fetchConfig's 0 or 1 in
 * ssidCheckResult.
 */
package com.talsara.safer;

final class SsidFetcher extends Thread{
	
	/** safer reference **/
	private SAFER safer;
	
	SsidFetcher(SAFER instance) {
		this.safer = instance;
	}
	
	@Override
	public final void run() {
        this.safer.ssidCheckResult = this.safer.fetchConfig(this.safer.ssidWhitelistUrl);
	}
}

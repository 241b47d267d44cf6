/*
 * Fetches the version config on its own thread and stores fetchConfig's 0 or 1 in
 * versionCheckResult.
 */
package com.talsara.safer;

final class VersionFetcher extends Thread{
	
	/** safer reference **/
	private SAFER safer;
	
	VersionFetcher(SAFER instance){
		this.safer = instance;
	}
	
	@Override
	public final void run() {
        this.safer.versionCheckResult = this.safer.fetchConfig(this.safer.versionUrl);
	}
}

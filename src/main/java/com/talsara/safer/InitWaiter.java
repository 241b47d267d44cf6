/*
 * Polls about every 100 ms until none of the three fetch results is still -1. Then it merges and
 * saves the app blacklist and posts INIT_DONE_MESSAGE to SAFER's internal handler.
 */
package com.talsara.safer;

final class InitWaiter extends Thread {

	private SAFER safer;

	InitWaiter(SAFER instance) {
		this.safer = instance;
	}

	@Override
	public final void run() {
		while (true) {
			// 세 설정 스레드가 모두 끝날 때까지 기다린다.
			if (this.safer.versionCheckResult == -1 || this.safer.ssidCheckResult == -1 || this.safer.appBlacklistResult == -1) {
				try {
					synchronized (this) {
						this.wait(100);
					}
				} catch (InterruptedException ex) {
					CaptureAppDetector.log(this.safer.context.getPackageName(), ":SAFER:init InterruptedException: " + ex.getMessage());
				}
				continue;
			}
			// Runs only after appBlacklistResult is set, so saveAppBlacklist can tell whether
			// server entries arrived.
			this.safer.saveAppBlacklist();
			// 초기화 완료 메세지
			CaptureAppDetector.postMessage(this.safer.messageHandler, SAFER.INIT_DONE_MESSAGE, null);


			break;
		}
	}
}

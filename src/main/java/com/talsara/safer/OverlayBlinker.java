/*
 * Waits 500 ms on a one-shot thread started by showOverlay, then posts BLINK_MESSAGE to SAFER's
 * internal handler.
 */
package com.talsara.safer;

final class OverlayBlinker extends Thread {

	private SAFER safer;

	OverlayBlinker(SAFER instance) {
		this.safer = instance;
	}

	@Override
	public final void run() {
		try {
			sleep(500L);
		} catch (InterruptedException e) {
		}

		// 오버레이 깜빡임 메세지
		CaptureAppDetector.postMessage(this.safer.messageHandler, SAFER.BLINK_MESSAGE, null);
	}
}

package com.talsara.safer;

import android.os.Build;

/** kor: 에뮬레이터 환경을 검사하기 위한 클래스 */

final class EmulatorCheck
{
	/**
	 * kor: 에뮬레이터 환경 여부
	 * 
	 * Build.MANUFACTURER	: unknown
	 * Build.MODEL			: sdk
	 */
	private static boolean isEmulator()
	{
		// True when either field matches, compared without regard to case.
		return (	Build.MANUFACTURER.equalsIgnoreCase("unknown")
				||	Build.MODEL.equalsIgnoreCase("sdk")
				);
	}
}

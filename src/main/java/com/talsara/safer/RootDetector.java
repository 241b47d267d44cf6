package com.talsara.safer;

import android.os.Build;

import java.io.File;

/**
 * Rooting check: a su binary or the Superuser app in the usual Android locations, or a build
 * signed with test keys. A false positive keeps SAFER unavailable for the process lifetime, so
 * only Android system paths are tested.
 */
final class RootDetector {

	private static final String[] SU_PATHS = {
			"/system/bin/su",
			"/system/xbin/su",
			"/sbin/su",
			"/system/sd/xbin/su",
			"/system/bin/failsafe/su",
			"/data/local/su",
			"/data/local/bin/su",
			"/data/local/xbin/su",
			"/su/bin/su",
			"/system/app/Superuser.apk"
	};

	private RootDetector() {
	}

	static boolean isRooted() {
		String tags = Build.TAGS;
		// Build.TAGS may be null. The match is on a substring.
		if (tags != null && tags.contains("test-keys")) {
			return true;
		}

		for (String path : SU_PATHS) {
			// Only existence is tested, not whether the file can run. An unreadable directory
			// makes exists false.
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}

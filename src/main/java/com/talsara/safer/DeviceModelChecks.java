/*
 * Answers fixed questions about the running device by looking up android.os.Build.MODEL in static
 * tables that map model names to SDK levels and comparing the stored level with
 * android.os.Build.VERSION.SDK_INT. Each check is a static method that reads the build values on
 * every call, so its result depends only on the device and not on call order.
 */
package com.talsara.safer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * SDK 버전과 디바이스 모델 확인을 위한 기능
 */
final class DeviceModelChecks {
	/**
	 * 이 SDK 버전과 동작하지 않는 모델 리스트 Map<model, unsupported sdk>
	 */
    private static final HashMap<String, Integer> EXACT_SDK_MODELS = new HashMap<String, Integer>()
    {
        private static final long serialVersionUID = -905294215581680254L;
        {
            put("IM-A810S", 10);
            put("IM-A760S", 10);
            put("IM-A810K", 10);
            put("IM-T100K", 10);
            put("IM-A770K", 10);
            put("IM-A710K", 10);

            put("KM-S300", 10);
            put("KM-S220", 10);
            put("KM-S200", 10);

            put("KM-S120", 8);

            put("EV-S100", 10);
            // A second put for an existing key replaces the earlier value, so EV-S100 ends up
            // mapped to 8.
            put("EV-S100", 8);

            put("IM-A725L", 10);
            put("IM-A720L", 10);
            put("IM-A690L", 10);

            put("LG-LU2300", 8);
        }
    };

    private static final HashMap<String, Integer> OLDER_SDK_MODELS = new HashMap<String, Integer>()
    {
        private static final long serialVersionUID = 8174957416741364449L;
        {
            put("LG-SU640", 10);
            put("XT910S", 10);
            put("HTC Sensation Z710e", 10);
            put("SHV-E160S", 10);
            put("SHW-M110S", 10);
            put("SHW-M180S", 10);
            put("SHW-M340S", 10);
            put("SHV-E110S", 10);
            put("SHW-M250K", 10);
            put("SHV-E120K", 10);
            put("Dell Venue", 10);
            put("SHW-M130K", 10);
            put("SHV-E120L", 10);
            put("SHW-M220L", 10);
            put("SHW-M130L", 10);
            put("SHW-M340L", 10);
            put("LG-LU6800", 10);
            put("LG-LU3000", 10);
        }
    };

    private static final HashMap<String, Integer> SDK10_MODELS = new HashMap<String, Integer>()
    {
        private static final long serialVersionUID = -6875131962212693183L;
        {
            put("LG-F100S", 10);
            put("LG-LU5400", 10);
            put("LG-LU6500", 10);
            put("LG-KU8800", 10);
            put("HTC_P515E", 10);
        }
    };

    private static final HashMap<String, Integer> SDK16_MODELS = new HashMap<String, Integer>()
    {
        private static final long serialVersionUID = -8228646745111518072L;
        {
            put("SHV-E250S", 16);
        }
    };

    /** 지원하지 않는 SDK 환경 여부 */
    static boolean isUnsupportedSdk()
    {
        String model = android.os.Build.MODEL;
        // True below API 8, or when the model's table entry equals the running SDK exactly; e.g.
        // KM-S120 is unsupported on API 8 but supported on API 10.
        return
			// 안드로이드 2.2(API8) 미만
			android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO ||
                (EXACT_SDK_MODELS.containsKey(model) &&
                        (EXACT_SDK_MODELS.get(model) == android.os.Build.VERSION.SDK_INT));
    }

    /** sdk가 모델보다 높은가 */
    static boolean isSdkNewerThanModel() {
        String model = android.os.Build.MODEL;
        // Models absent from the table always pass; listed models pass only above their stored
        // level, e.g. LG-SU640 fails on API 10 and passes on API 15.
        return
			!OLDER_SDK_MODELS.containsKey(model)
					|| (OLDER_SDK_MODELS.get(model) < android.os.Build.VERSION.SDK_INT);
    }

    /** SDK10과 동작하지 않는 환경 */
    static boolean isBluetoothBugModel() {
        String model = android.os.Build.MODEL;
        // Matches only a listed model running exactly the stored level, e.g. LG-F100S on API 10;
        // the same model on API 9 or 11 returns false.
        return (SDK10_MODELS.containsKey(model) &&
                (SDK10_MODELS.get(model) == android.os.Build.VERSION.SDK_INT));
    }

    /** SDK16과 동작하지 않는 환경 */
    static boolean isHdmiBugModel() {
        String model = android.os.Build.MODEL;
        // Same exact-level rule, here only for SHV-E250S on API 16.
        return (SDK16_MODELS.containsKey(model)
				&& (SDK16_MODELS.get(model) == android.os.Build.VERSION.SDK_INT));
    }

    /** HDMI 확인이 가능한 제품 */
    static boolean isInBatteryCheckList() {
		// The list is rebuilt on every call, and HdmiMonitor calls this both when registering and
		// on every broadcast; the lookup is an exact, case-sensitive match on the model name.
		ArrayList<String> supportedModels = new ArrayList<String>(Arrays.asList(
                "HTC Sensation Z710e",
                "LG-SU640",
                "LG-F100S",
                "LG-F120S",
                "IM-A760S",
                "IM-A800S",
                "IM-A840S",
                "IM-A820L"
        ));

        return supportedModels.contains(android.os.Build.MODEL);
    }
}

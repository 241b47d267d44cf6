package kr.ixvito.bigplayplus.network;

/**
 * One query parameter. The value is kept exactly as given; callers encode it themselves where
 * needed.
 */
public class ParamData {

	private final String mKey;
	private final String mValue;

	/**
	 * Neither argument is checked, so a null key or value is stored and returned as given.
	 */
	public ParamData(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}

/*
 * Carries one request through the network layer: the API name set by start, the response text
 * filled in by the worker thread, and an optional BaseItem that, when set, receives the result
 * instead of the owner.
 */
package kr.ixvito.bigplayplus.network;

public class BaseObj {

	private String mApiName = "";
	private String mResponseText = "";
	private BaseItem mBaseItem = null;

	public void setResponseText(String msg) {
		mResponseText = msg;
	}

	public String getResponseText() {

		return mResponseText;
	}

	public void setApiName(String apiName) {
		mApiName = apiName;
	}

	public String getApiName() {
		return mApiName;
	}
	
	public void setBaseItem(BaseItem item) {
		mBaseItem = item;
	}

	public BaseItem getBaseItem() {
		return mBaseItem;
	}
}

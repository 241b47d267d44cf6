/*
 * Wraps a native DRM server object so Java code can start and stop it, manage its time source, and
 * install, fetch and delete licenses. Each method forwards the stored native pointer and its
 * arguments to one matching entry point in xsyncmoduleJNI and returns that result unchanged, so
 * success, failure and error codes are decided entirely on the native side. Sessions, files and
 * the cypher callback it hands out are wrappers that do not own their native objects. The wrapper
 * frees its native server once, on the first delete() or on finalization, and its pointer is zero
 * after that.
 */
package com.talsara.drm.xsync;

@SuppressWarnings("all")
public class DRMServer extends NonCopyable {
	/**
	 * Address of the native server. It is set once by the constructor and reset to 0 by delete();
	 * after that every method passes 0 to the native layer.
	 */
	private long swigCPtr;

	/**
	 * The pointer is converted to the base-class pointer for NonCopyable, while this class keeps
	 * the original for its own calls; cMemoryOwn decides whether delete() frees the native object.
	 */
	protected DRMServer(final long cPtr, final boolean cMemoryOwn) {
		super(xsyncmoduleJNI.DRMServer_SWIGUpcast(cPtr), cMemoryOwn);
		swigCPtr = cPtr;
	}

	/**
	 * Lets other wrappers pass a server to native code; a null server becomes pointer 0 rather
	 * than throwing.
	 */
	protected static long getCPtr(final DRMServer obj) {
		return obj == null ? 0 : obj.swigCPtr;
	}

	/**
	 * Lets the garbage collector release a server that was never deleted by hand; delete() does
	 * nothing on a second call, so an earlier explicit delete() is not repeated.
	 */
	@Override protected void finalize() { delete(); }
	/**
	 * Synchronized so that concurrent or repeated calls free the native object at most once: the
	 * first call zeroes swigCPtr, so later calls skip the native delete.
	 */
	@Override public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				// The inherited ownership flag is cleared before the native delete so that a
				// re-entrant call cannot free the same object twice.
				swigCMemOwn = false;
				xsyncmoduleJNI.delete_DRMServer(swigCPtr);
			}
			swigCPtr = 0;
		}
		// The base wrapper is released after this class's own pointer is cleared, so the object is
		// torn down from the subclass upward.
		super.delete();
	}

    /**
     * Both public constructors create a new native server and mark it as owned, so delete() or
     * finalization will free it.
     */
    public DRMServer(String WebHardID, String PrivateKey) {
        this(xsyncmoduleJNI.new_DRMServer__SWIG_0(WebHardID, PrivateKey), true);
    }

    public DRMServer(String WebHardID) {
        this(xsyncmoduleJNI.new_DRMServer__SWIG_1(WebHardID), true);
    }

    /**
     * The three Start overloads differ only in which settings they pass (cache period, listener
     * port); any defaults for omitted values are applied by the native code.
     */
    public boolean Start(int nCachePeriod) {
        return xsyncmoduleJNI.DRMServer_Start__SWIG_0(swigCPtr, this, nCachePeriod);
    }

    public boolean Start() {
        return xsyncmoduleJNI.DRMServer_Start__SWIG_1(swigCPtr, this);
    }

    public boolean Start(int nCachePeriod, int listenerPort) {
        return xsyncmoduleJNI.DRMServer_Start__SWIG_2(swigCPtr, this, nCachePeriod, listenerPort);
    }

    public boolean Stop() {
        return xsyncmoduleJNI.DRMServer_Stop(swigCPtr, this);
    }

    /**
     * The time-related calls return the native success flag; callers must check it, because a
     * failure does not throw.
     */
    public boolean SetTimeServer(String timeServer) {
        return xsyncmoduleJNI.DRMServer_SetTimeServer(swigCPtr, this, timeServer);
    }

    public boolean UpdateTime() {
        return xsyncmoduleJNI.DRMServer_UpdateTime__SWIG_0(swigCPtr, this);
    }

    public boolean UpdateTime(String time) {
        return xsyncmoduleJNI.DRMServer_UpdateTime__SWIG_1(swigCPtr, this, time);
    }

    public boolean UpdateSecureTime() {
        return xsyncmoduleJNI.DRMServer_UpdateSecureTime(swigCPtr, this);
    }

    /**
     * timetosave is passed as a raw native pointer, and a null wrapper becomes pointer 0.
     */
    public boolean SetSecureTimeToHidden(SWIGTYPE_p_long timetosave) {
        return xsyncmoduleJNI.DRMServer_SetSecureTimeToHidden(swigCPtr, this, SWIGTYPE_p_long.getCPtr(timetosave));
    }

    public boolean GetSecureTimeFromHidden(boolean hardware, int expiretime_to_maintain_securetime) {
        return xsyncmoduleJNI.DRMServer_GetSecureTimeFromHidden(swigCPtr, this, hardware, expiretime_to_maintain_securetime);
    }

    public boolean ChangeDeviceTime(String DeviceTime, String CurTime) {
        return xsyncmoduleJNI.DRMServer_ChangeDeviceTime(swigCPtr, this, DeviceTime, CurTime);
    }

    /**
     * The native state comes back as an int and is turned into a State constant by
     * State.swigToEnum.
     */
    public State GetState() {
        return State.swigToEnum(xsyncmoduleJNI.DRMServer_GetState(swigCPtr, this));
    }

    public void SetDeviceKey(String key) {
        xsyncmoduleJNI.DRMServer_SetDeviceKey(swigCPtr, this, key);
    }

    public void SetUserID(String userid) {
        xsyncmoduleJNI.DRMServer_SetUserID(swigCPtr, this, userid);
    }

    /**
     * ppOutEncDevicekey is a native char** output slot; the native call fills the string it points
     * to and returns an int status.
     */
    public int GetEncDeviceKey(String pUserName, SWIGTYPE_p_p_char ppOutEncDevicekey) {
        return xsyncmoduleJNI.DRMServer_GetEncDeviceKey(swigCPtr, this, pUserName, SWIGTYPE_p_p_char.getCPtr(ppOutEncDevicekey));
    }

    public int GetEncTimeValue(String pEncDeviceKey, SWIGTYPE_p_p_char ppOutEncTimeValue) {
        return xsyncmoduleJNI.DRMServer_GetEncTimeValue(swigCPtr, this, pEncDeviceKey, SWIGTYPE_p_p_char.getCPtr(ppOutEncTimeValue));
    }

    /**
     * pOutLicenseData is an output object filled in native memory; both its pointer and the Java
     * object are passed, which keeps it reachable until the call returns.
     */
    public int GetLicense(String pEncTimevalue, LicenseData pOutLicenseData) {
        return xsyncmoduleJNI.DRMServer_GetLicense__SWIG_0(swigCPtr, this, pEncTimevalue, LicenseData.getCPtr(pOutLicenseData), pOutLicenseData);
    }

    /**
     * is_server_licens selects a native variant; the three-argument overload below calls a
     * separate entry point and passes no such flag.
     */
    public int GetLicense(String pEncTimevalue, String PrivateKey, LicenseData pOutLicenseData, boolean is_server_licens) {
        return xsyncmoduleJNI.DRMServer_GetLicense__SWIG_1(swigCPtr, this, pEncTimevalue, PrivateKey, LicenseData.getCPtr(pOutLicenseData), pOutLicenseData, is_server_licens);
    }

    public int GetLicense(String pEncTimevalue, String PrivateKey, LicenseData pOutLicenseData) {
        return xsyncmoduleJNI.DRMServer_GetLicense__SWIG_2(swigCPtr, this, pEncTimevalue, PrivateKey, LicenseData.getCPtr(pOutLicenseData), pOutLicenseData);
    }

    public boolean DBRenewal() {
        return xsyncmoduleJNI.DRMServer_DBRenewal(swigCPtr, this);
    }

    /**
     * Every InstallLicense overload that takes a LicenseResult writes its outcome there and
     * returns an int code; a null LicenseResult is passed as pointer 0.
     */
    public int InstallLicense(String pDRMFullPath, String pszEncLicenseData, String InDBFullPath, LicenseResult pOutLicenseResult, String targetPath) {
        return xsyncmoduleJNI.DRMServer_InstallLicense__SWIG_0(swigCPtr, this, pDRMFullPath, pszEncLicenseData, InDBFullPath, LicenseResult.getCPtr(pOutLicenseResult), pOutLicenseResult, targetPath);
    }

    public int InstallLicense(String pDRMFullPath, String pszEncLicenseData, String InDBFullPath, LicenseResult pOutLicenseResult) {
        return xsyncmoduleJNI.DRMServer_InstallLicense__SWIG_1(swigCPtr, this, pDRMFullPath, pszEncLicenseData, InDBFullPath, LicenseResult.getCPtr(pOutLicenseResult), pOutLicenseResult);
    }

    public int InstallLicense(LicenseResult pOutLicenseResult, String Path, String pDrmtoken) {
        return xsyncmoduleJNI.DRMServer_InstallLicense__SWIG_2(swigCPtr, this, LicenseResult.getCPtr(pOutLicenseResult), pOutLicenseResult, Path, pDrmtoken);
    }

    /**
     * target_id is a Java long passed directly to the native call, not a wrapped pointer.
     */
    public int InstallLicense(String pTBLPath, long target_id) {
        return xsyncmoduleJNI.DRMServer_InstallLicense__SWIG_3(swigCPtr, this, pTBLPath, target_id);
    }

    public int InstallLicense(String pTBLPath, long target_id, LicenseResult pOutLicenseResult) {
        return xsyncmoduleJNI.DRMServer_InstallLicense__SWIG_4(swigCPtr, this, pTBLPath, target_id, LicenseResult.getCPtr(pOutLicenseResult), pOutLicenseResult);
    }

    /**
     * The archive form sends the DRMArchive pointer, so installation works from archive contents
     * rather than from a path.
     */
    public int InstallLicense(DRMArchive arc, LicenseResult pOutLicenseResult, String targetPath) {
        return xsyncmoduleJNI.DRMServer_InstallLicense__SWIG_5(swigCPtr, this, DRMArchive.getCPtr(arc), arc, LicenseResult.getCPtr(pOutLicenseResult), pOutLicenseResult, targetPath);
    }

    public int InstallLicense(DRMArchive arc, LicenseResult pOutLicenseResult) {
        return xsyncmoduleJNI.DRMServer_InstallLicense__SWIG_6(swigCPtr, this, DRMArchive.getCPtr(arc), arc, LicenseResult.getCPtr(pOutLicenseResult), pOutLicenseResult);
    }

    public int DeleteLicenseByPath(String wszPath, String replaceLocal, String InDBFullPath) {
        return xsyncmoduleJNI.DRMServer_DeleteLicenseByPath__SWIG_0(swigCPtr, this, wszPath, replaceLocal, InDBFullPath);
    }

    public int DeleteLicenseByPath(String wszPath, String replaceLocal) {
        return xsyncmoduleJNI.DRMServer_DeleteLicenseByPath__SWIG_1(swigCPtr, this, wszPath, replaceLocal);
    }

    public int DeleteLicenseByPath(String wszPath) {
        return xsyncmoduleJNI.DRMServer_DeleteLicenseByPath__SWIG_2(swigCPtr, this, wszPath);
    }

    public int DeleteLicense(LicenseData target) {
        return xsyncmoduleJNI.DRMServer_DeleteLicense__SWIG_0(swigCPtr, this, LicenseData.getCPtr(target), target);
    }

    public int DeleteLicenseByType(LicenseData target) {
        return xsyncmoduleJNI.DRMServer_DeleteLicenseByType__SWIG_0(swigCPtr, this, LicenseData.getCPtr(target), target);
    }

    public int DeleteLicense(String Path, String DrmToken) {
        return xsyncmoduleJNI.DRMServer_DeleteLicense__SWIG_1(swigCPtr, this, Path, DrmToken);
    }

    public int DeleteLicense(String Path, String DrmToken, String sStoreID, String sPassword) {
        return xsyncmoduleJNI.DRMServer_DeleteLicense__SWIG_2(swigCPtr, this, Path, DrmToken, sStoreID, sPassword);
    }

    /**
     * type.swigValue() dereferences type, so passing a null LicenseType throws
     * NullPointerException before any native call is made.
     */
    public int DeleteLicenseByType(String Path, String DrmToken, String sStoreID, String sPassword, LicenseType type) {
        return xsyncmoduleJNI.DRMServer_DeleteLicenseByType__SWIG_1(swigCPtr, this, Path, DrmToken, sStoreID, sPassword, type.swigValue());
    }

    public int DeleteLicenseByType(String Path, String DrmToken, String sStoreID, String sPassword) {
        return xsyncmoduleJNI.DRMServer_DeleteLicenseByType__SWIG_2(swigCPtr, this, Path, DrmToken, sStoreID, sPassword);
    }

    /**
     * safe_day is handed unchanged to the native routine, which decides which expired licenses are
     * removed.
     */
    public int DeleteExpiredLicenseAll(int safe_day) {
        return xsyncmoduleJNI.DRMServer_DeleteExpiredLicenseAll(swigCPtr, this, safe_day);
    }

    /**
     * A native result of 0 becomes null. Otherwise the session wrapper is created without
     * ownership, so deleting it in Java does not free the native session.
     */
    public DRMSession OpenSession(String Path, String DrmToken) {
        long cPtr = xsyncmoduleJNI.DRMServer_OpenSession__SWIG_0(swigCPtr, this, Path, DrmToken);
        return (cPtr == 0) ? null : new DRMSession(cPtr, false);
    }

    public DRMSession OpenSession(DRMArchive arc, String Path, String DrmToken) {
        long cPtr = xsyncmoduleJNI.DRMServer_OpenSession__SWIG_1(swigCPtr, this, DRMArchive.getCPtr(arc), arc, Path, DrmToken);
        return (cPtr == 0) ? null : new DRMSession(cPtr, false);
    }

    /**
     * CloseSession returns nothing, while CloseSessionImpl reports an int status for the same kind
     * of request.
     */
    public void CloseSession(DRMSession pSession) {
        xsyncmoduleJNI.DRMServer_CloseSession__SWIG_0(swigCPtr, this, DRMSession.getCPtr(pSession), pSession);
    }

    public int CloseSessionImpl(DRMSession pSession) {
        return xsyncmoduleJNI.DRMServer_CloseSessionImpl(swigCPtr, this, DRMSession.getCPtr(pSession), pSession);
    }

    public void SetMimeType(String szExt, String szMimeType) {
        xsyncmoduleJNI.DRMServer_SetMimeType(swigCPtr, this, szExt, szMimeType);
    }

    /**
     * contentType.swigValue() throws NullPointerException if contentType is null. Like every
     * OpenFile variant, it returns null when the native pointer is 0, and a non-owning DRMFile
     * otherwise.
     */
    public DRMFile OpenFile(String Path, enDRMContentType contentType) {
        long cPtr = xsyncmoduleJNI.DRMServer_OpenFile__SWIG_0(swigCPtr, this, Path, contentType.swigValue());
        return (cPtr == 0) ? null : new DRMFile(cPtr, false);
    }

    public DRMFile OpenFile(String Path) {
        long cPtr = xsyncmoduleJNI.DRMServer_OpenFile__SWIG_1(swigCPtr, this, Path);
        return (cPtr == 0) ? null : new DRMFile(cPtr, false);
    }

    public DRMFile OpenFileReadOnly(String Path, enDRMContentType contentType) {
        long cPtr = xsyncmoduleJNI.DRMServer_OpenFileReadOnly__SWIG_0(swigCPtr, this, Path, contentType.swigValue());
        return (cPtr == 0) ? null : new DRMFile(cPtr, false);
    }

    public DRMFile OpenFileReadOnly(String Path) {
        long cPtr = xsyncmoduleJNI.DRMServer_OpenFileReadOnly__SWIG_1(swigCPtr, this, Path);
        return (cPtr == 0) ? null : new DRMFile(cPtr, false);
    }

    public DRMFile OpenFile(DRMArchive arc, String Path) {
        long cPtr = xsyncmoduleJNI.DRMServer_OpenFile__SWIG_2(swigCPtr, this, DRMArchive.getCPtr(arc), arc, Path);
        return (cPtr == 0) ? null : new DRMFile(cPtr, false);
    }

    public DRMFile OpenFile(String Path, String targetFullPath) {
        long cPtr = xsyncmoduleJNI.DRMServer_OpenFile__SWIG_3(swigCPtr, this, Path, targetFullPath);
        return (cPtr == 0) ? null : new DRMFile(cPtr, false);
    }

    /**
     * Only the callback's pointer and Java object are passed; whether native code keeps a
     * reference afterwards is decided by the native side.
     */
    public void setUserCypherModule(UserCypherModuleCallBack pUserCypherModuleCallBack) {
        xsyncmoduleJNI.DRMServer_setUserCypherModule(swigCPtr, this, UserCypherModuleCallBack.getCPtr(pUserCypherModuleCallBack), pUserCypherModuleCallBack);
    }

    /**
     * Each call builds a new non-owning wrapper, so two calls return different Java objects for
     * the same native callback, and == cannot be used to compare them.
     */
    public UserCypherModuleCallBack getUserCypherModule() {
        long cPtr = xsyncmoduleJNI.DRMServer_getUserCypherModule(swigCPtr, this);
        return (cPtr == 0) ? null : new UserCypherModuleCallBack(cPtr, false);
    }

    public void SetTimeOut(int isecond_connection, int isecond_connection_timeout) {
        xsyncmoduleJNI.DRMServer_SetTimeOut(swigCPtr, this, isecond_connection, isecond_connection_timeout);
    }

    public void CloseFile(DRMFile pFile) {
        xsyncmoduleJNI.DRMServer_CloseFile(swigCPtr, this, DRMFile.getCPtr(pFile), pFile);
    }

    /**
     * Pairs with GetLastErrorCode to explain a false or failing int result from the calls above.
     */
    public String GetLastErrorString() {
        return xsyncmoduleJNI.DRMServer_GetLastErrorString(swigCPtr, this);
    }

    public int GetLastErrorCode() {
        return xsyncmoduleJNI.DRMServer_GetLastErrorCode(swigCPtr, this);
    }

    /**
     * IsDBOpened and isDBOpened call two separate native entry points.
     */
    public boolean IsDBOpened() {
        return xsyncmoduleJNI.DRMServer_IsDBOpened(swigCPtr, this);
    }

    public boolean isDBOpened() {
        return xsyncmoduleJNI.DRMServer_isDBOpened(swigCPtr, this);
    }

    public boolean CheckValidDomain(String domain) {
        return xsyncmoduleJNI.DRMServer_CheckValidDomain(swigCPtr, this, domain);
    }

    public String GetDomain() {
        return xsyncmoduleJNI.DRMServer_GetDomain(swigCPtr, this);
    }

    /**
     * opt.swigValue() throws NullPointerException on a null opt; SetDomain returns the String
     * produced by the native call.
     */
    public String SetDomain(String domain, enDomainOpt opt) {
        return xsyncmoduleJNI.DRMServer_SetDomain__SWIG_0(swigCPtr, this, domain, opt.swigValue());
    }

    public String SetDomain(String domain) {
        return xsyncmoduleJNI.DRMServer_SetDomain__SWIG_1(swigCPtr, this, domain);
    }

    /**
     * These no-argument GetLicense, InstallLicense, CloseSession and OpenSession overloads reach
     * separate native entry points and return booleans, unlike the overloads that take arguments.
     */
    public boolean GetLicense() {
        return xsyncmoduleJNI.DRMServer_GetLicense__SWIG_3(swigCPtr, this);
    }

    public boolean InstallLicense() {
        return xsyncmoduleJNI.DRMServer_InstallLicense__SWIG_7(swigCPtr, this);
    }

    public boolean CloseSession() {
        return xsyncmoduleJNI.DRMServer_CloseSession__SWIG_1(swigCPtr, this);
    }

    public boolean OpenSession() {
        return xsyncmoduleJNI.DRMServer_OpenSession__SWIG_2(swigCPtr, this);
    }

    public String GetDBFullPath() {
        return xsyncmoduleJNI.DRMServer_GetDBFullPath(swigCPtr, this);
    }

    /**
     * Like the other Set methods that return a String, this returns whatever the native setter
     * produces.
     */
    public String SetDBFullPath(String real_full_path) {
        return xsyncmoduleJNI.DRMServer_SetDBFullPath(swigCPtr, this, real_full_path);
    }

    public String GetDBDirectory() {
        return xsyncmoduleJNI.DRMServer_GetDBDirectory(swigCPtr, this);
    }

    public String SetDBDirectory(String directory) {
        return xsyncmoduleJNI.DRMServer_SetDBDirectory(swigCPtr, this, directory);
    }

    public String GetDeltaTime() {
        return xsyncmoduleJNI.DRMServer_GetDeltaTime(swigCPtr, this);
    }

    public String SetDeltaTime(String deltatime) {
        return xsyncmoduleJNI.DRMServer_SetDeltaTime(swigCPtr, this, deltatime);
    }

    public String GetRealTime() {
        return xsyncmoduleJNI.DRMServer_GetRealTime(swigCPtr, this);
    }

    public String SetRealTime(String realtime) {
        return xsyncmoduleJNI.DRMServer_SetRealTime(swigCPtr, this, realtime);
    }

    /**
     * The returned time_t wrapper is created with ownership, so its own deletion frees the native
     * value.
     */
    public SWIGTYPE_p_time_t stringToTime(String time, String format) {
        return new SWIGTYPE_p_time_t(xsyncmoduleJNI.DRMServer_stringToTime(swigCPtr, this, time, format), true);
    }

    /**
     * ppSplit and pszArgc are native output pointers; a null wrapper for either is passed as 0.
     */
    public int split(String s, String splitstr, SWIGTYPE_p_p_char ppSplit, SWIGTYPE_p_int pszArgc) {
        return xsyncmoduleJNI.DRMServer_split(swigCPtr, this, s, splitstr, SWIGTYPE_p_p_char.getCPtr(ppSplit), SWIGTYPE_p_int.getCPtr(pszArgc));
    }

}

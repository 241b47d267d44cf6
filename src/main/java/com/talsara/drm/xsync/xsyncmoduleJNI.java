/*
 * Connects Java code to the native xsync_server library in both directions. The static block loads
 * the library and registers upcalls. The static SwigDirector_ methods carry calls from native code
 * into Java callback subclasses, and the long run of native declarations carries calls from Java
 * proxies down into native objects. Native objects travel as raw addresses in long parameters,
 * usually followed by the Java proxy that wraps them, and a zero address stands for a missing
 * object. If loading failed, each native method throws UnsatisfiedLinkError when it is first
 * invoked, so everything else depends on the load having succeeded.
 */
package com.talsara.drm.xsync;

import java.math.BigInteger;

/**
 * Holds only static members, so it is used through the class and never needs an instance; each
 * public member is either an upcall target for native code or a native entry point.
 */
public class xsyncmoduleJNI {
	static {
		// Catching UnsatisfiedLinkError keeps class initialization from failing: the class still
		// loads, the error is only printed, and the first native call made later throws instead.
		try {
			// System.loadLibrary maps the bare name to a platform file name, for example
			// libxsync_server.so on Linux as the message below names, and searches
			// java.library.path for it.
			java.lang.System.loadLibrary("xsync_server");
			// Sets up the native upcalls into the SwigDirector_ methods below. It is reached only
			// when the library loaded.
			swig_module_init();
		}
		catch (UnsatisfiedLinkError e) {
			// The exception text is appended so the cause, such as a missing file or a wrong
			// architecture, shows on standard error; no other record of the failure is kept here.
			java.lang.System.err.println("XSync25 library failed to load. (libxsync_server.so) " + e);
		}
	}

	/**
	 * Native code calls this when a native DRMSessionCallBack whose Java subclass overrides
	 * OnNewConnection fires; self is that Java instance. The session address is wrapped in a new
	 * DRMSession proxy built with false as its second argument, the SWIG convention for a proxy
	 * that does not own the native object, so the proxy must not be used after native code frees
	 * the session. A zero address arrives as null, so overrides have to accept a null session. The
	 * override's boolean goes back to native code unchanged.
	 */
	public static boolean SwigDirector_DRMSessionCallBack_OnNewConnection(DRMSessionCallBack self, long jarg1) {
		return self.OnNewConnection((jarg1 == 0 ? null : new DRMSession(jarg1, false)));
	}

	/**
	 * Code and message are plain values, so they pass through without any wrapping; the override's
	 * boolean is returned to the native caller.
	 */
	public static boolean SwigDirector_DRMSessionCallBack_OnError(DRMSessionCallBack self, int jarg1, String jarg2) {
		return self.OnError(jarg1, jarg2);
	}

	/**
	 * Wraps two native addresses, a server and a session, in fresh non-owning proxies, turning
	 * each zero into null independently, and passes the three strings unchanged. Every call builds
	 * new proxy objects, so == between proxies from two separate callbacks does not tell whether
	 * they wrap the same native session.
	 */
	public static boolean SwigDirector_DRMSessionCallBack_OnLicenseRequired(DRMSessionCallBack self, long jarg1, long jarg2, String jarg3, String jarg4, String jarg5) {
		return self.OnLicenseRequired((jarg1 == 0 ? null : new DRMServer(jarg1, false)), (jarg2 == 0 ? null : new DRMSession(jarg2, false)), jarg3, jarg4, jarg5);
	}

	/**
	 * Same wrapping as OnLicenseRequired without the strings: server and session proxies, either
	 * of which may be null.
	 */
	public static boolean SwigDirector_DRMSessionCallBack_OnTimeUpdateRequired(DRMSessionCallBack self, long jarg1, long jarg2) {
		return self.OnTimeUpdateRequired((jarg1 == 0 ? null : new DRMServer(jarg1, false)), (jarg2 == 0 ? null : new DRMSession(jarg2, false)));
	}

	/**
	 * The downloader address becomes a non-owning Downloader proxy, or null for zero, and the
	 * second long is passed on as is. The method is void, so native code gets no answer back from
	 * OnBegin.
	 */
	public static void SwigDirector_DownloadCallBack_OnBegin(DownloadCallBack self, long jarg1, long jarg2) {
		self.OnBegin((jarg1 == 0 ? null : new Downloader(jarg1, false)), jarg2);
	}

	/**
	 * Adds two int values to the OnBegin arguments and, unlike OnBegin and OnEnd, returns the
	 * override's boolean to the native side.
	 */
	public static boolean SwigDirector_DownloadCallBack_OnReceive(DownloadCallBack self, long jarg1, long jarg2, int jarg3, int jarg4) {
		return self.OnReceive((jarg1 == 0 ? null : new Downloader(jarg1, false)), jarg2, jarg3, jarg4);
	}

	/**
	 * Carries an int code and a message string besides the downloader proxy and the long value;
	 * the boolean result goes back to native code.
	 */
	public static boolean SwigDirector_DownloadCallBack_OnError(DownloadCallBack self, long jarg1, long jarg2, int jarg3, String jarg4) {
		return self.OnError((jarg1 == 0 ? null : new Downloader(jarg1, false)), jarg2, jarg3, jarg4);
	}

	/**
	 * Void like OnBegin: the downloader proxy, or null, and the long value reach the override, and
	 * nothing is returned.
	 */
	public static void SwigDirector_DownloadCallBack_OnEnd(DownloadCallBack self, long jarg1, long jarg2) {
		self.OnEnd((jarg1 == 0 ? null : new Downloader(jarg1, false)), jarg2);
	}

	/**
	 * Upcall for the native user cypher module: the string goes to the Java override and its
	 * String result returns to native code, with JNI converting between Java strings and native
	 * character data on each side.
	 */
	public static String SwigDirector_UserCypherModuleCallBack_GetEncDeviceKey(UserCypherModuleCallBack self, String jarg1) {
		return self.GetEncDeviceKey(jarg1);
	}

	public static String SwigDirector_UserCypherModuleCallBack_GetEncTimeValue(UserCypherModuleCallBack self, String jarg1) {
		return self.GetEncTimeValue(jarg1);
	}

	/**
	 * EncString and DecString below it have the same string-in, string-out shape as the two key
	 * and time upcalls above, with no object wrapping.
	 */
	public static String SwigDirector_UserCypherModuleCallBack_EncString(UserCypherModuleCallBack self, String jarg1) {
		return self.EncString(jarg1);
	}

	public static String SwigDirector_UserCypherModuleCallBack_DecString(UserCypherModuleCallBack self, String jarg1) {
		return self.DecString(jarg1);
	}
	
	/**
	 * From here on every entry is implemented in the native library and has no Java body. Entries
	 * without an address argument are free functions of the library; GetXSyncErrStr and
	 * GetXSyncLicenseType each turn an int into a String on the native side.
	 */
	public final static native String GetXSyncVersion();
	public final static native String GetXSyncRevision();
	public final static native String GetXSyncErrStr(int jarg1);
	public final static native int GetCustomDataLength(String jarg1);
	/**
	 * The caller creates the byte array before the call and the native side writes into it;
	 * GetCustomDataLength just above takes the same string and is the matching length query.
	 */
	public final static native int GetCustomData(String jarg1, byte[] jarg2);
	public final static native String GetXSyncLicenseType(int jarg1);
	/**
	 * Overloads of one native function share a base name and get __SWIG_0, __SWIG_1 and so on as
	 * suffixes, because JNI needs a distinct symbol for each; callers pick the suffix whose
	 * parameters fit. Here the second form also takes an archive address and its proxy.
	 */
	public final static native int XSyncFileHeaderCheck__SWIG_0(String jarg1);
	/**
	 * The DRMArchive proxy follows its raw address so the Java object stays reachable, and is not
	 * finalized, while native code is still using that address during the call.
	 */
	public final static native int XSyncFileHeaderCheck__SWIG_1(long jarg1, DRMArchive jarg1_, String jarg2);
	/**
	 * Frees the native file at the given address; that address must not reach any DRMFile_ entry
	 * afterwards, and freeing the same address twice is a double free.
	 */
	public final static native void delete_DRMFile(long jarg1);
	/**
	 * The seven InstallLicense overloads differ in which of a path string, a LicenseResult and
	 * trailing strings they take; a LicenseResult passed here is the same native object that the
	 * LicenseResult_ getters near the end read.
	 */
	public final static native int DRMFile_InstallLicense__SWIG_0(long jarg1, DRMFile jarg1_, long jarg2, LicenseResult jarg2_, String jarg3);
	public final static native int DRMFile_InstallLicense__SWIG_1(long jarg1, DRMFile jarg1_, long jarg2, LicenseResult jarg2_);
	public final static native int DRMFile_InstallLicense__SWIG_2(long jarg1, DRMFile jarg1_);
	public final static native int DRMFile_InstallLicense__SWIG_3(long jarg1, DRMFile jarg1_, String jarg2, long jarg3, LicenseResult jarg3_, String jarg4);
	public final static native int DRMFile_InstallLicense__SWIG_4(long jarg1, DRMFile jarg1_, String jarg2, long jarg3, LicenseResult jarg3_);
	public final static native int DRMFile_InstallLicense__SWIG_5(long jarg1, DRMFile jarg1_, String jarg2);
	public final static native int DRMFile_InstallLicense__SWIG_6(long jarg1, DRMFile jarg1_, String jarg2, long jarg3);
	/**
	 * Passes a LicenseData by address; the LicenseData_ getters further down read fields of that
	 * same native object.
	 */
	public final static native int DRMFile_GetLicense(long jarg1, DRMFile jarg1_, long jarg2, LicenseData jarg2_);
	public final static native String DRMFile_GetFilePath(long jarg1, DRMFile jarg1_);
	public final static native int DRMFile_getDrmType(long jarg1, DRMFile jarg1_);
	public final static native boolean DRMFile_isOpened(long jarg1, DRMFile jarg1_);
	public final static native long DRMFile_GetLength(long jarg1, DRMFile jarg1_);
	public final static native long DRMFile_GetContentsLength(long jarg1, DRMFile jarg1_);
	public final static native int DRMFile_GetCustomDataLength(long jarg1, DRMFile jarg1_);
	public final static native int DRMFile_GetCustomData(long jarg1, DRMFile jarg1_, byte[] jarg2);
	/**
	 * Both Read forms take a caller-created array for native code to write into, the second with
	 * an extra int before the buffer; Read, Seek, Tell and Write all act on the one native file
	 * named by the first address.
	 */
	public final static native long DRMFile_Read__SWIG_0(long jarg1, DRMFile jarg1_, byte[] jarg2);
	public final static native long DRMFile_Read__SWIG_1(long jarg1, DRMFile jarg1_, int jarg2, byte[] jarg3);
	public final static native long DRMFile_Seek(long jarg1, DRMFile jarg1_, long jarg2);
	public final static native long DRMFile_Tell(long jarg1, DRMFile jarg1_);
	public final static native long DRMFile_Write(long jarg1, DRMFile jarg1_, byte[] jarg2);
	public final static native int DRMFile_Close(long jarg1, DRMFile jarg1_);
	public final static native boolean DRMFile_isReadable(long jarg1, DRMFile jarg1_);
	public final static native boolean DRMFile_NeedReHeader(long jarg1, DRMFile jarg1_);
	public final static native int DRMFile_ReHeader(long jarg1, DRMFile jarg1_, String jarg2, String jarg3);
	public final static native int DRMFile_GetLicenseState(long jarg1, DRMFile jarg1_);
	public final static native boolean DRMFile_IsDRMFile(long jarg1, DRMFile jarg1_);
	public final static native int DRMFile_GetMetaData(long jarg1, DRMFile jarg1_, int jarg2, String jarg3);
	/**
	 * These plain entries dispatch virtually on the native side, so when the object is a Java
	 * subclass the call may come back up through the SwigDirector_ methods above.
	 */
	public final static native boolean DRMSessionCallBack_OnNewConnection(long jarg1, DRMSessionCallBack jarg1_, long jarg2, DRMSession jarg2_);
	public final static native boolean DRMSessionCallBack_OnError(long jarg1, DRMSessionCallBack jarg1_, int jarg2, String jarg3);
	public final static native boolean DRMSessionCallBack_OnLicenseRequired(long jarg1, DRMSessionCallBack jarg1_, long jarg2, DRMServer jarg2_, long jarg3, DRMSession jarg3_, String jarg4, String jarg5, String jarg6);
	/**
	 * Calls the native base-class OnLicenseRequired directly instead of through virtual dispatch,
	 * so a Java subclass can reach the base behaviour, for example from super, without the call
	 * bouncing back into its own override and recursing. In this class only OnLicenseRequired and
	 * OnTimeUpdateRequired have such an explicit entry.
	 */
	public final static native boolean DRMSessionCallBack_OnLicenseRequiredSwigExplicitDRMSessionCallBack(long jarg1, DRMSessionCallBack jarg1_, long jarg2, DRMServer jarg2_, long jarg3, DRMSession jarg3_, String jarg4, String jarg5, String jarg6);
	public final static native boolean DRMSessionCallBack_OnTimeUpdateRequired(long jarg1, DRMSessionCallBack jarg1_, long jarg2, DRMServer jarg2_, long jarg3, DRMSession jarg3_);
	public final static native boolean DRMSessionCallBack_OnTimeUpdateRequiredSwigExplicitDRMSessionCallBack(long jarg1, DRMSessionCallBack jarg1_, long jarg2, DRMServer jarg2_, long jarg3, DRMSession jarg3_);
	/**
	 * Allocates a native callback and returns its address; director_connect is the step that ties
	 * that native object to a Java instance, and without it native calls cannot reach the
	 * SwigDirector_ methods.
	 */
	public final static native long new_DRMSessionCallBack();
	public final static native void delete_DRMSessionCallBack(long jarg1);
	/**
	 * mem_own records whether Java owns the native object, and weak_global chooses a weak rather
	 * than a strong JNI global reference from the native side to the Java object; a strong one
	 * keeps the Java object alive for as long as the native director lives.
	 */
	public final static native void DRMSessionCallBack_director_connect(DRMSessionCallBack obj, long cptr, boolean mem_own, boolean weak_global);
	/**
	 * Moves ownership between Java and native code after construction, with take_or_release
	 * choosing the direction, and adjusts the reference held on the native side to match.
	 */
	public final static native void DRMSessionCallBack_change_ownership(DRMSessionCallBack obj, long cptr, boolean take_or_release);
	/**
	 * Native code receives only the callback's address here, and the proxy argument keeps it
	 * reachable just for this call, so the Java callback object must be held elsewhere for as long
	 * as the session may call it.
	 */
	public final static native void DRMSession_SetCallBack(long jarg1, DRMSession jarg1_, long jarg2, DRMSessionCallBack jarg2_);
	/**
	 * Returns the callback's raw address rather than a Java object; wrapping it in a proxy is up
	 * to the caller.
	 */
	public final static native long DRMSession_GetCallBack(long jarg1, DRMSession jarg1_);
	public final static native void DRMSession_StartBackgroundThread(long jarg1, DRMSession jarg1_);
	public final static native boolean DRMSession_isOpened(long jarg1, DRMSession jarg1_);
	public final static native boolean DRMSession_IsDRMFile(long jarg1, DRMSession jarg1_);
	public final static native boolean DRMSession_IsLocalFile(long jarg1, DRMSession jarg1_);
	public final static native String DRMSession_GetUrl(long jarg1, DRMSession jarg1_);
	public final static native String DRMSession_GetSourceUrl(long jarg1, DRMSession jarg1_);
	public final static native int DRMSession_InstallLicense__SWIG_0(long jarg1, DRMSession jarg1_, long jarg2, LicenseResult jarg2_, String jarg3);
	public final static native int DRMSession_InstallLicense__SWIG_1(long jarg1, DRMSession jarg1_, long jarg2, LicenseResult jarg2_);
	public final static native int DRMSession_InstallLicense__SWIG_2(long jarg1, DRMSession jarg1_);
	public final static native int DRMSession_InstallLicense__SWIG_3(long jarg1, DRMSession jarg1_, String jarg2, long jarg3, LicenseResult jarg3_, String jarg4);
	public final static native int DRMSession_InstallLicense__SWIG_4(long jarg1, DRMSession jarg1_, String jarg2, long jarg3);
	public final static native int DRMSession_GetLicense(long jarg1, DRMSession jarg1_, long jarg2, LicenseData jarg2_);
	public final static native int DRMSession_GetCustomDataLength(long jarg1, DRMSession jarg1_);
	public final static native int DRMSession_GetCustomData(long jarg1, DRMSession jarg1_, byte[] jarg2);
	public final static native void delete_DRMSession(long jarg1);
	/**
	 * Converts a DRMSession address to the address of its native base class; under multiple
	 * inheritance the two can differ, so base-class entries must get the converted value rather
	 * than the original.
	 */
	public final static native long DRMSession_SWIGUpcast(long jarg1);
	/**
	 * LicenseData has new_ and delete_ plus getters only, so Java can read its fields but cannot
	 * set them through this class.
	 */
	public final static native long new_LicenseData();
	public final static native void delete_LicenseData(long jarg1);
	public final static native boolean LicenseData_Readable_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_Title_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_Release_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_Creation_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_CID_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_LID_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_UID_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_DeviceKey_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_Domain_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_LastModified_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_Publisher_get(long jarg1, LicenseData jarg1_);
	public final static native int LicenseData_LicenseType_get(long jarg1, LicenseData jarg1_);
	public final static native int LicenseData_Count_get(long jarg1, LicenseData jarg1_);
	public final static native boolean LicenseData_Encrypted_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_LAURL_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_ArtistURL_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_Description_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_StartDate_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_EndDate_get(long jarg1, LicenseData jarg1_);
	public final static native String LicenseData_Version_get(long jarg1, LicenseData jarg1_);
	/**
	 * Same base-class conversion as DRMSession_SWIGUpcast, here for DRMFile.
	 */
	public final static native long DRMFile_SWIGUpcast(long jarg1);
	/**
	 * DownloadInfo has a delete_ entry but no new_ entry here, so its addresses come from native
	 * calls such as Downloader_GetDownloadInfo, which returns one as a long.
	 */
	public final static native void delete_DownloadInfo(long jarg1);
	public final static native String DownloadInfo_GetSavePath(long jarg1, DownloadInfo jarg1_);
	public final static native long DownloadInfo_GetArchive(long jarg1, DownloadInfo jarg1_);
	public final static native String DownloadInfo_GetUrl(long jarg1, DownloadInfo jarg1_);
	public final static native long DownloadInfo_GetContentSize(long jarg1, DownloadInfo jarg1_);
	public final static native long DownloadInfo_GetDownloadedSize(long jarg1, DownloadInfo jarg1_);
	public final static native String DownloadInfo_GetConnectionType(long jarg1, DownloadInfo jarg1_);
	public final static native String DownloadInfo_GetPostData(long jarg1, DownloadInfo jarg1_);
	public final static native long DownloadInfo_GetID(long jarg1, DownloadInfo jarg1_);
	public final static native boolean DownloadInfo_IsCanceled(long jarg1, DownloadInfo jarg1_);
	public final static native boolean DownloadInfo_IsEnded(long jarg1, DownloadInfo jarg1_);
	/**
	 * Native sides of the DownloadCallBack methods; unlike DRMSessionCallBack, none of them has a
	 * SwigExplicit variant.
	 */
	public final static native void DownloadCallBack_OnBegin(long jarg1, DownloadCallBack jarg1_, long jarg2, Downloader jarg2_, long jarg3);
	public final static native boolean DownloadCallBack_OnReceive(long jarg1, DownloadCallBack jarg1_, long jarg2, Downloader jarg2_, long jarg3, int jarg4, int jarg5);
	public final static native boolean DownloadCallBack_OnError(long jarg1, DownloadCallBack jarg1_, long jarg2, Downloader jarg2_, long jarg3, int jarg4, String jarg5);
	public final static native void DownloadCallBack_OnEnd(long jarg1, DownloadCallBack jarg1_, long jarg2, Downloader jarg2_, long jarg3);
	public final static native long new_DownloadCallBack();
	public final static native void delete_DownloadCallBack(long jarg1);
	public final static native void DownloadCallBack_director_connect(DownloadCallBack obj, long cptr, boolean mem_own, boolean weak_global);
	public final static native void DownloadCallBack_change_ownership(DownloadCallBack obj, long cptr, boolean take_or_release);
	public final static native long Downloader_CreateDownloader__SWIG_0(long jarg1);
	public final static native long Downloader_CreateDownloader__SWIG_1(long jarg1, String jarg2);
	public final static native void Downloader_CloseDownloader(long jarg1, Downloader jarg1_);
	/**
	 * The first AddDownload form takes three strings, the second two strings, an archive address,
	 * a string and then the callback. Each passes a DownloadCallBack proxy that keeps the Java
	 * callback reachable only during this call, so the caller has to keep its own reference while
	 * the download runs. AddDownloadFirst below mirrors both forms.
	 */
	public final static native long Downloader_AddDownload__SWIG_0(long jarg1, Downloader jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, DownloadCallBack jarg5_);
	public final static native long Downloader_AddDownload__SWIG_1(long jarg1, Downloader jarg1_, String jarg2, String jarg3, long jarg4, DRMArchive jarg4_, String jarg5, long jarg6, DownloadCallBack jarg6_);
	public final static native long Downloader_AddDownloadFirst__SWIG_0(long jarg1, Downloader jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, DownloadCallBack jarg5_);
	public final static native long Downloader_AddDownloadFirst__SWIG_1(long jarg1, Downloader jarg1_, String jarg2, String jarg3, long jarg4, DRMArchive jarg4_, String jarg5, long jarg6, DownloadCallBack jarg6_);
	public final static native void Downloader_CancelRequest(long jarg1, Downloader jarg1_, long jarg2);
	public final static native void Downloader_Clear(long jarg1, Downloader jarg1_);
	public final static native void Downloader_SetTimeOut(long jarg1, Downloader jarg1_, int jarg2, int jarg3);
	public final static native void Downloader_Close(long jarg1, Downloader jarg1_);
	public final static native long Downloader_GetDownloadInfo(long jarg1, Downloader jarg1_, long jarg2);
	public final static native long Downloader_GetCurrentRequestID(long jarg1, Downloader jarg1_);
	public final static native void delete_Downloader(long jarg1);
	public final static native long Downloader_SWIGUpcast(long jarg1);
	/**
	 * CreateArchive has a path-taking form and a no-argument form; both hand back a native address
	 * as a long.
	 */
	public final static native long DRMArchive_CreateArchive__SWIG_0(String jarg1);
	public final static native long DRMArchive_CreateArchive__SWIG_1();
	public final static native void DRMArchive_CloseArchive(long jarg1, DRMArchive jarg1_);
	public final static native void delete_DRMArchive(long jarg1);
	/**
	 * The two Open forms differ only by the trailing boolean of the first.
	 */
	public final static native int DRMArchive_Open__SWIG_0(long jarg1, DRMArchive jarg1_, String jarg2, String jarg3, boolean jarg4);
	public final static native int DRMArchive_Open__SWIG_1(long jarg1, DRMArchive jarg1_, String jarg2, String jarg3);
	/**
	 * BigInteger carries values that can pass Java's signed long range, the SWIG mapping for
	 * unsigned 64-bit values: 18446744073709551615 fits a BigInteger but the same bits read as a
	 * long would be -1.
	 */
	public final static native int DRMArchive_New(long jarg1, DRMArchive jarg1_, String jarg2, BigInteger jarg3, String jarg4, BigInteger jarg5);
	public final static native void DRMArchive_Close(long jarg1, DRMArchive jarg1_);
	public final static native boolean DRMArchive_IsOpened(long jarg1, DRMArchive jarg1_);
	public final static native int DRMArchive_Defrag(long jarg1, DRMArchive jarg1_);
	public final static native int DRMArchive_DefragMinimum(long jarg1, DRMArchive jarg1_);
	public final static native BigInteger DRMArchive_GetMaxSize(long jarg1, DRMArchive jarg1_);
	public final static native void DRMArchive_SetMaxSize(long jarg1, DRMArchive jarg1_, BigInteger jarg2);
	public final static native boolean DRMArchive_Exists(long jarg1, DRMArchive jarg1_, String jarg2);
	public final static native boolean DRMArchive_UpdateDate(long jarg1, DRMArchive jarg1_, String jarg2);
	public final static native boolean DRMArchive_IsIncompleted(long jarg1, DRMArchive jarg1_, String jarg2);
	/**
	 * Returns the address of a native enumeration, which DRMArchiveEnum_Reset, Next and GetName
	 * then act on.
	 */
	public final static native long DRMArchive_GetList(long jarg1, DRMArchive jarg1_);
	public final static native long DRMArchive_GetSize(long jarg1, DRMArchive jarg1_, String jarg2);
	public final static native long DRMArchive_GetAllocatedSize(long jarg1, DRMArchive jarg1_, String jarg2);
	public final static native String DRMArchive_GetCustomDataString(long jarg1, DRMArchive jarg1_, String jarg2);
	public final static native long DRMArchive_GetCustomDataLength(long jarg1, DRMArchive jarg1_, String jarg2);
	public final static native int DRMArchive_GetCustomData(long jarg1, DRMArchive jarg1_, String jarg2, byte[] jarg3);
	public final static native long DRMArchive_GetCustomMaxSize(long jarg1, DRMArchive jarg1_);
	public final static native BigInteger DRMArchive_GetTotalAllocatedSize(long jarg1, DRMArchive jarg1_);
	public final static native BigInteger DRMArchive_GetTotalSize(long jarg1, DRMArchive jarg1_);
	public final static native int DRMArchive_SetCustomDataString(long jarg1, DRMArchive jarg1_, String jarg2, String jarg3);
	public final static native int DRMArchive_SetCustomData(long jarg1, DRMArchive jarg1_, String jarg2, byte[] jarg3);
	public final static native int DRMArchive_Allocate(long jarg1, DRMArchive jarg1_, String jarg2, long jarg3);
	public final static native BigInteger DRMArchive_GetLastModifiedTimeStamp(long jarg1, DRMArchive jarg1_, String jarg2);
	public final static native boolean DRMArchive_Delete(long jarg1, DRMArchive jarg1_, String jarg2);
	public final static native void delete_DRMArchiveEnum(long jarg1);
	/**
	 * Takes both the archive and the enumeration, so an enumeration is handed back through the
	 * archive that produced it by GetList.
	 */
	public final static native void DRMArchive_CloseList(long jarg1, DRMArchive jarg1_, long jarg2, DRMArchiveEnum jarg2_);
	public final static native void DRMArchiveEnum_Reset(long jarg1, DRMArchiveEnum jarg1_);
	public final static native boolean DRMArchiveEnum_Next(long jarg1, DRMArchiveEnum jarg1_);
	public final static native String DRMArchiveEnum_GetName(long jarg1, DRMArchiveEnum jarg1_);
	/**
	 * A server is built from one or two strings, and its address is freed with delete_DRMServer.
	 */
	public final static native long new_DRMServer__SWIG_0(String jarg1, String jarg2);
	public final static native long new_DRMServer__SWIG_1(String jarg1);
	public final static native void delete_DRMServer(long jarg1);
	public final static native void DRMServer_SetUserID(long jarg1, DRMServer jarg1_, String jarg2);
	public final static native void DRMServer_SetDeviceKey(long jarg1, DRMServer jarg1_, String jarg2);
	/**
	 * SetDomain returns a String, and its first form also takes an int.
	 */
	public final static native String DRMServer_SetDomain__SWIG_0(long jarg1, DRMServer jarg1_, String jarg2, int jarg3);
	public final static native String DRMServer_SetDomain__SWIG_1(long jarg1, DRMServer jarg1_, String jarg2);
	public final static native String DRMServer_GetDomain(long jarg1, DRMServer jarg1_);
	public final static native String DRMServer_GetDBFullPath(long jarg1, DRMServer jarg1_);
	public final static native String DRMServer_SetDBFullPath(long jarg1, DRMServer jarg1_, String jarg2);
	public final static native boolean DRMServer_CheckValidDomain(long jarg1, DRMServer jarg1_, String jarg2);
	public final static native long DRMServer_stringToTime(long jarg1, DRMServer jarg1_, String jarg2, String jarg3);
	public final static native boolean DRMServer_UpdateSecureTime(long jarg1, DRMServer jarg1_);
	public final static native boolean DRMServer_GetSecureTimeFromHidden(long jarg1, DRMServer jarg1_, boolean jarg2, int jarg3);
	public final static native boolean DRMServer_SetSecureTimeToHidden(long jarg1, DRMServer jarg1_, long jarg2);
	/**
	 * split takes two long values after its strings; they sit where native addresses go in the
	 * other entries.
	 */
	public final static native int DRMServer_split(long jarg1, DRMServer jarg1_, String jarg2, String jarg3, long jarg4, long jarg5);
	public final static native String DRMServer_SetDeltaTime(long jarg1, DRMServer jarg1_, String jarg2);
	public final static native boolean DRMServer_UpdateTime__SWIG_0(long jarg1, DRMServer jarg1_);
	public final static native boolean DRMServer_UpdateTime__SWIG_1(long jarg1, DRMServer jarg1_, String jarg2);
	public final static native boolean DRMServer_ChangeDeviceTime(long jarg1, DRMServer jarg1_, String jarg2, String jarg3);
	public final static native String DRMServer_SetRealTime(long jarg1, DRMServer jarg1_, String jarg2);
	public final static native int DRMServer_GetState(long jarg1, DRMServer jarg1_);
	public final static native String DRMServer_GetDBDirectory(long jarg1, DRMServer jarg1_);
	public final static native String DRMServer_SetDBDirectory(long jarg1, DRMServer jarg1_, String jarg2);
	public final static native boolean DRMServer_DBRenewal(long jarg1, DRMServer jarg1_);
	/**
	 * Start comes in three forms taking no int, one int or two ints; Stop has a single form.
	 */
	public final static native boolean DRMServer_Start__SWIG_0(long jarg1, DRMServer jarg1_, int jarg2);
	public final static native boolean DRMServer_Start__SWIG_1(long jarg1, DRMServer jarg1_);
	public final static native boolean DRMServer_Start__SWIG_2(long jarg1, DRMServer jarg1_, int jarg2, int jarg3);
	public final static native boolean DRMServer_Stop(long jarg1, DRMServer jarg1_);
	/**
	 * GetLicense__SWIG_3 takes only the server and returns boolean, while the other GetLicense
	 * forms return int and take a LicenseData; InstallLicense__SWIG_7, OpenSession__SWIG_2 and
	 * CloseSession__SWIG_1 follow the same pattern.
	 */
	public final static native int DRMServer_GetLicense__SWIG_0(long jarg1, DRMServer jarg1_, String jarg2, long jarg3, LicenseData jarg3_);
	public final static native int DRMServer_GetLicense__SWIG_1(long jarg1, DRMServer jarg1_, String jarg2, String jarg3, long jarg4, LicenseData jarg4_, boolean jarg5);
	public final static native int DRMServer_GetLicense__SWIG_2(long jarg1, DRMServer jarg1_, String jarg2, String jarg3, long jarg4, LicenseData jarg4_);
	public final static native boolean DRMServer_GetLicense__SWIG_3(long jarg1, DRMServer jarg1_);
	public final static native int DRMServer_DeleteLicenseByPath__SWIG_0(long jarg1, DRMServer jarg1_, String jarg2, String jarg3, String jarg4);
	public final static native int DRMServer_DeleteLicenseByPath__SWIG_1(long jarg1, DRMServer jarg1_, String jarg2, String jarg3);
	public final static native int DRMServer_DeleteLicenseByPath__SWIG_2(long jarg1, DRMServer jarg1_, String jarg2);
	public final static native int DRMServer_DeleteLicense__SWIG_0(long jarg1, DRMServer jarg1_, long jarg2, LicenseData jarg2_);
	public final static native int DRMServer_DeleteLicense__SWIG_1(long jarg1, DRMServer jarg1_, String jarg2, String jarg3);
	public final static native int DRMServer_DeleteLicense__SWIG_2(long jarg1, DRMServer jarg1_, String jarg2, String jarg3, String jarg4, String jarg5);
	public final static native int DRMServer_DeleteLicenseByType__SWIG_0(long jarg1, DRMServer jarg1_, long jarg2, LicenseData jarg2_);
	public final static native int DRMServer_DeleteLicenseByType__SWIG_1(long jarg1, DRMServer jarg1_, String jarg2, String jarg3, String jarg4, String jarg5, int jarg6);
	public final static native int DRMServer_DeleteLicenseByType__SWIG_2(long jarg1, DRMServer jarg1_, String jarg2, String jarg3, String jarg4, String jarg5);
	public final static native int DRMServer_DeleteExpiredLicenseAll(long jarg1, DRMServer jarg1_, int jarg2);
	public final static native int DRMServer_GetEncDeviceKey(long jarg1, DRMServer jarg1_, String jarg2, long jarg3);
	public final static native int DRMServer_GetEncTimeValue(long jarg1, DRMServer jarg1_, String jarg2, long jarg3);
	public final static native int DRMServer_InstallLicense__SWIG_0(long jarg1, DRMServer jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, LicenseResult jarg5_, String jarg6);
	public final static native int DRMServer_InstallLicense__SWIG_1(long jarg1, DRMServer jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, LicenseResult jarg5_);
	public final static native int DRMServer_InstallLicense__SWIG_2(long jarg1, DRMServer jarg1_, long jarg2, LicenseResult jarg2_, String jarg3, String jarg4);
	public final static native int DRMServer_InstallLicense__SWIG_3(long jarg1, DRMServer jarg1_, String jarg2, long jarg3);
	public final static native int DRMServer_InstallLicense__SWIG_4(long jarg1, DRMServer jarg1_, String jarg2, long jarg3, long jarg4, LicenseResult jarg4_);
	public final static native int DRMServer_InstallLicense__SWIG_5(long jarg1, DRMServer jarg1_, long jarg2, DRMArchive jarg2_, long jarg3, LicenseResult jarg3_, String jarg4);
	public final static native int DRMServer_InstallLicense__SWIG_6(long jarg1, DRMServer jarg1_, long jarg2, DRMArchive jarg2_, long jarg3, LicenseResult jarg3_);
	public final static native boolean DRMServer_InstallLicense__SWIG_7(long jarg1, DRMServer jarg1_);
	/**
	 * Opens a session by path strings or by archive plus strings and returns its native address;
	 * CloseSession and CloseSessionImpl below take such an address back.
	 */
	public final static native long DRMServer_OpenSession__SWIG_0(long jarg1, DRMServer jarg1_, String jarg2, String jarg3);
	public final static native long DRMServer_OpenSession__SWIG_1(long jarg1, DRMServer jarg1_, long jarg2, DRMArchive jarg2_, String jarg3, String jarg4);
	public final static native boolean DRMServer_OpenSession__SWIG_2(long jarg1, DRMServer jarg1_);
	/**
	 * OpenFileReadOnly and OpenFile return native DRMFile addresses; both DRMServer_CloseFile and
	 * delete_DRMFile accept such an address.
	 */
	public final static native long DRMServer_OpenFileReadOnly__SWIG_0(long jarg1, DRMServer jarg1_, String jarg2, int jarg3);
	public final static native long DRMServer_OpenFileReadOnly__SWIG_1(long jarg1, DRMServer jarg1_, String jarg2);
	public final static native long DRMServer_OpenFile__SWIG_0(long jarg1, DRMServer jarg1_, String jarg2, int jarg3);
	public final static native long DRMServer_OpenFile__SWIG_1(long jarg1, DRMServer jarg1_, String jarg2);
	public final static native long DRMServer_OpenFile__SWIG_2(long jarg1, DRMServer jarg1_, long jarg2, DRMArchive jarg2_, String jarg3);
	public final static native long DRMServer_OpenFile__SWIG_3(long jarg1, DRMServer jarg1_, String jarg2, String jarg3);
	public final static native String DRMServer_GetDeltaTime(long jarg1, DRMServer jarg1_);
	public final static native String DRMServer_GetRealTime(long jarg1, DRMServer jarg1_);
	public final static native String DRMServer_GetLastErrorString(long jarg1, DRMServer jarg1_);
	public final static native int DRMServer_GetLastErrorCode(long jarg1, DRMServer jarg1_);
	/**
	 * isDBOpened and IsDBOpened are separate native entries that differ only in letter case; JNI
	 * symbol names are case-sensitive, so both coexist.
	 */
	public final static native boolean DRMServer_isDBOpened(long jarg1, DRMServer jarg1_);
	public final static native long DRMServer_getUserCypherModule(long jarg1, DRMServer jarg1_);
	/**
	 * The server receives the cypher callback's address; because upcalls run through the Java
	 * object, that object must stay referenced for as long as the server may call it.
	 */
	public final static native void DRMServer_setUserCypherModule(long jarg1, DRMServer jarg1_, long jarg2, UserCypherModuleCallBack jarg2_);
	public final static native boolean DRMServer_IsDBOpened(long jarg1, DRMServer jarg1_);
	public final static native void DRMServer_SetTimeOut(long jarg1, DRMServer jarg1_, int jarg2, int jarg3);
	public final static native boolean DRMServer_SetTimeServer(long jarg1, DRMServer jarg1_, String jarg2);
	public final static native void DRMServer_CloseFile(long jarg1, DRMServer jarg1_, long jarg2, DRMFile jarg2_);
	public final static native void DRMServer_SetMimeType(long jarg1, DRMServer jarg1_, String jarg2, String jarg3);
	/**
	 * CloseSessionImpl returns an int while CloseSession__SWIG_0 returns nothing, though both take
	 * a server and a session.
	 */
	public final static native int DRMServer_CloseSessionImpl(long jarg1, DRMServer jarg1_, long jarg2, DRMSession jarg2_);
	public final static native void DRMServer_CloseSession__SWIG_0(long jarg1, DRMServer jarg1_, long jarg2, DRMSession jarg2_);
	public final static native boolean DRMServer_CloseSession__SWIG_1(long jarg1, DRMServer jarg1_);
	/**
	 * Same base-class conversion as the other SWIGUpcast entries, here for DRMServer.
	 */
	public final static native long DRMServer_SWIGUpcast(long jarg1);
	/**
	 * These entries manage a single native int cell through its address: copy_intp(5) returns a
	 * cell holding 5, intp_assign with 7 overwrites it, intp_value then returns 7, and delete_intp
	 * frees the cell.
	 */
	public final static native int intp_value(long jarg1);
	public final static native void intp_assign(long jarg1, int jarg2);
	public final static native long new_intp();
	public final static native long copy_intp(int jarg1);
	public final static native void delete_intp(long jarg1);
	/**
	 * Each Time field, from year through sec, has a set and get pair acting on the native struct
	 * at the given address; new_Time and delete_Time below allocate and free it.
	 */
	public final static native void Time_year_set(long jarg1, Time jarg1_, int jarg2);
	public final static native int Time_year_get(long jarg1, Time jarg1_);
	public final static native void Time_month_set(long jarg1, Time jarg1_, int jarg2);
	public final static native int Time_month_get(long jarg1, Time jarg1_);
	public final static native void Time_day_set(long jarg1, Time jarg1_, int jarg2);
	public final static native int Time_day_get(long jarg1, Time jarg1_);
	public final static native void Time_hour_set(long jarg1, Time jarg1_, int jarg2);
	public final static native int Time_hour_get(long jarg1, Time jarg1_);
	public final static native void Time_minute_set(long jarg1, Time jarg1_, int jarg2);
	public final static native int Time_minute_get(long jarg1, Time jarg1_);
	public final static native void Time_sec_set(long jarg1, Time jarg1_, int jarg2);
	public final static native int Time_sec_get(long jarg1, Time jarg1_);
	public final static native long new_Time();
	public final static native void delete_Time(long jarg1);
	/**
	 * LicenseResult exposes getters only, so its code, description and result text can be read
	 * from Java but not written.
	 */
	public final static native long new_LicenseResult();
	public final static native void delete_LicenseResult(long jarg1);
	public final static native int LicenseResult_errCode_get(long jarg1, LicenseResult jarg1_);
	public final static native String LicenseResult_Description_get(long jarg1, LicenseResult jarg1_);
	public final static native String LicenseResult_Result_get(long jarg1, LicenseResult jarg1_);
	/**
	 * UserCypherModuleCallBack is connected and re-owned the same way as the other two callback
	 * classes, and has no SwigExplicit entries.
	 */
	public final static native void UserCypherModuleCallBack_director_connect(UserCypherModuleCallBack obj, long cptr, boolean mem_own, boolean weak_global);
	public final static native void UserCypherModuleCallBack_change_ownership(UserCypherModuleCallBack obj, long cptr, boolean take_or_release);
	public final static native long new_UserCypherModuleCallBack();
	public final static native String UserCypherModuleCallBack_GetEncDeviceKey(long jarg1, UserCypherModuleCallBack jarg1_, String jarg2);
	public final static native String UserCypherModuleCallBack_GetEncTimeValue(long jarg1, UserCypherModuleCallBack jarg1_, String jarg2);
	public final static native String UserCypherModuleCallBack_EncString(long jarg1, UserCypherModuleCallBack jarg1_, String jarg2);
	public final static native String UserCypherModuleCallBack_DecString(long jarg1, UserCypherModuleCallBack jarg1_, String jarg2);
	public final static native void delete_UserCypherModuleCallBack(long jarg1);
	/**
	 * NonCopyable has only construction and destruction entries here.
	 */
	public final static native long new_NonCopyable();
	public final static native void delete_NonCopyable(long jarg1);
	/**
	 * Constants are fetched from the native library at call time rather than being fixed in Java,
	 * so they track the loaded library, and each read is a JNI call.
	 */
	public final static native boolean TRUE_get();
	public final static native int FALSE_get();
	public final static native int NULL_get();
	/**
	 * Two length limits for LicenseResult strings, read from native code like the other constants.
	 */
	public final static native int LICENSERESULT_ST_DESCRIPTION_LEN_get();
	public final static native int LICENSERESULT_ST_RESULT_LEN_get();
	public final static native int E_DRM_ENUM_COUNT_get();
	public final static native int E_DRM_MIN_get();
	/**
	 * LICENSE_ values are int constants read one by one from the library.
	 */
	public final static native int LICENSE_UNLIMITED_get();
	public final static native int LICENSE_EXPIRED_get();
	public final static native int LICENSE_TERM_NOT_YET_STARTED_get();
	public final static native int LICENSE_TERM_get();
	public final static native int LICENSE_NO_get();
	public final static native int LICENSE_INVALID_get();
	public final static native int LICENSE_INVALID_UID_get();
	public final static native int LICENSE_INVALID_DOMAIN_get();
	public final static native int LICENSE_ROLLBACK_get();
	public final static native int LICENSE_INVALID_TERM_get();
	public final static native int LICENSE_INVALID_DEVICE_KEY_get();
	public final static native int LICENSE_INVALID_VERSION_get();
	public final static native int LICENSE_IS_NOT_DRM_FILE_get();
	public final static native int LICENSE_ACQ_METHOD_NOT_CALLED_get();
	/**
	 * InvalidRequestID is returned as a long, the same type the Downloader request entries use.
	 */
	public final static native long InvalidRequestID_get();
	/**
	 * InvalidTime is a native global Time: the setter takes a Time address and proxy, and the
	 * getter returns the global's own address.
	 */
	public final static native void InvalidTime_set(long jarg1, Time jarg1_);
	public final static native long InvalidTime_get();
	/**
	 * Private and called only from the static block, after loadLibrary has succeeded.
	 */
	private final static native void swig_module_init();
}

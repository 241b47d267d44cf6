/*
 * Wraps a native DRM session, reporting on its URL, whether it is open, local or DRM-protected,
 * its custom data, and its license install, and attaching a DRMSessionCallBack for events. Each
 * method forwards the stored pointer to xsyncmoduleJNI; sessions handed out by
 * DRMServer.OpenSession do not own their native object.
 */
package com.talsara.drm.xsync;

public class DRMSession extends NonCopyable {
		  /**
		   * Native session address; it is zero after delete(), and later calls then pass 0 to the
		   * native layer.
		   */
		  private long swigCPtr;
		
		  protected DRMSession(final long cPtr, final boolean cMemoryOwn) {
		    super(xsyncmoduleJNI.DRMSession_SWIGUpcast(cPtr), cMemoryOwn);
		    swigCPtr = cPtr;
		  }
		
		  protected static long getCPtr(final DRMSession obj) {
		    return (obj == null) ? 0 : obj.swigCPtr;
		  }
		
		  @Override
		  protected void finalize() { delete(); }
		  @Override
		  public synchronized void delete() {
		    if (swigCPtr != 0) {
		      if (swigCMemOwn) {
		        swigCMemOwn = false;
		        xsyncmoduleJNI.delete_DRMSession(swigCPtr);
		      }
		      swigCPtr=0;
		    }
		    super.delete();
		  }

    public String GetUrl() {
        return xsyncmoduleJNI.DRMSession_GetUrl(swigCPtr, this);
    }

    public String GetSourceUrl() {
        return xsyncmoduleJNI.DRMSession_GetSourceUrl(swigCPtr, this);
    }

    public boolean isOpened() {
        return xsyncmoduleJNI.DRMSession_isOpened(swigCPtr, this);
    }

    public boolean IsLocalFile() {
        return xsyncmoduleJNI.DRMSession_IsLocalFile(swigCPtr, this);
    }

    public boolean IsDRMFile() {
        return xsyncmoduleJNI.DRMSession_IsDRMFile(swigCPtr, this);
    }

    /**
     * pBuffer is filled by native code; GetCustomDataLength can be used first to size the array.
     */
    public int GetCustomData(byte[] pBuffer) {
        return xsyncmoduleJNI.DRMSession_GetCustomData(swigCPtr, this, pBuffer);
    }

    public int GetCustomDataLength() {
        return xsyncmoduleJNI.DRMSession_GetCustomDataLength(swigCPtr, this);
    }

    public int GetLicense(LicenseData ld) {
        return xsyncmoduleJNI.DRMSession_GetLicense(swigCPtr, this, LicenseData.getCPtr(ld), ld);
    }

    public int InstallLicense(LicenseResult outResult, String destPath) {
        return xsyncmoduleJNI.DRMSession_InstallLicense__SWIG_0(swigCPtr, this, LicenseResult.getCPtr(outResult), outResult, destPath);
    }

    public int InstallLicense(LicenseResult outResult) {
        return xsyncmoduleJNI.DRMSession_InstallLicense__SWIG_1(swigCPtr, this, LicenseResult.getCPtr(outResult), outResult);
    }

    public int InstallLicense() {
        return xsyncmoduleJNI.DRMSession_InstallLicense__SWIG_2(swigCPtr, this);
    }

    public int InstallLicense(String in_db, LicenseResult outResult, String destPath) {
        return xsyncmoduleJNI.DRMSession_InstallLicense__SWIG_3(swigCPtr, this, in_db, LicenseResult.getCPtr(outResult), outResult, destPath);
    }

    /**
     * contentInfo is a plain long value passed straight to the native call.
     */
    public int InstallLicense(String in_DRMFullPath, long contentInfo) {
        return xsyncmoduleJNI.DRMSession_InstallLicense__SWIG_4(swigCPtr, this, in_DRMFullPath, contentInfo);
    }

    /**
     * Passes the callback's pointer together with its Java object; a null callback becomes pointer
     * 0.
     */
    public void SetCallBack(DRMSessionCallBack arg0) {
        xsyncmoduleJNI.DRMSession_SetCallBack(swigCPtr, this, DRMSessionCallBack.getCPtr(arg0), arg0);
    }

    /**
     * Returns null when no callback is set; otherwise a new non-owning wrapper is returned on each
     * call.
     */
    public DRMSessionCallBack GetCallBack() {
        long cPtr = xsyncmoduleJNI.DRMSession_GetCallBack(swigCPtr, this);
        return (cPtr == 0) ? null : new DRMSessionCallBack(cPtr, false);
    }

    public void StartBackgroundThread() {
        xsyncmoduleJNI.DRMSession_StartBackgroundThread(swigCPtr, this);
    }

}

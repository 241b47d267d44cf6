/*
 * Wraps a native license result holding an int error code, a result string and a description, each
 * read on demand through a JNI getter. An instance built with the public constructor owns its
 * native object and passes it to delete_LicenseResult on delete or finalize.
 */
package com.talsara.drm.xsync;

public class LicenseResult {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected LicenseResult(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(LicenseResult obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        xsyncmoduleJNI.delete_LicenseResult(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Returned as a plain int; ErrorCode.swigToEnum can convert it when the value matches a
   * constant.
   */
  public int getErrCode() {
    return xsyncmoduleJNI.LicenseResult_errCode_get(swigCPtr, this);
  }

  public String getResult() {
    return xsyncmoduleJNI.LicenseResult_Result_get(swigCPtr, this);
  }

  public String getDescription() {
    return xsyncmoduleJNI.LicenseResult_Description_get(swigCPtr, this);
  }

  public LicenseResult() {
    this(xsyncmoduleJNI.new_LicenseResult(), true);
  }

}

/*
 * Wraps a native license record read through per-field JNI getters; each getter passes the address
 * and this object and returns the field's current value. getLicenseType converts the stored int
 * with LicenseType.swigToEnum. The public constructor creates a new native record with ownership,
 * so delete or finalize passes the address to delete_LicenseData, while wrappers built with
 * cMemoryOwn false only drop the address. The class has getters only, so Java code cannot fill in
 * fields here.
 */
package com.talsara.drm.xsync;

public class LicenseData {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected LicenseData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(LicenseData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  /**
   * The native delete runs at most once, because the flag and the address are both cleared on the
   * first call.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        xsyncmoduleJNI.delete_LicenseData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Throws IllegalArgumentException when the native int matches no LicenseType constant.
   */
  public LicenseType getLicenseType() {
    return LicenseType.swigToEnum(xsyncmoduleJNI.LicenseData_LicenseType_get(swigCPtr, this));
  }

  public boolean getReadable() {
    return xsyncmoduleJNI.LicenseData_Readable_get(swigCPtr, this);
  }

  public boolean getEncrypted() {
    return xsyncmoduleJNI.LicenseData_Encrypted_get(swigCPtr, this);
  }

  public String getLID() {
    return xsyncmoduleJNI.LicenseData_LID_get(swigCPtr, this);
  }

  /**
   * Date fields come back as strings, and nothing on the Java side parses or converts them.
   */
  public String getStartDate() {
    return xsyncmoduleJNI.LicenseData_StartDate_get(swigCPtr, this);
  }

  public String getEndDate() {
    return xsyncmoduleJNI.LicenseData_EndDate_get(swigCPtr, this);
  }

  public String getCreation() {
    return xsyncmoduleJNI.LicenseData_Creation_get(swigCPtr, this);
  }

  public String getLastModified() {
    return xsyncmoduleJNI.LicenseData_LastModified_get(swigCPtr, this);
  }

  public String getTitle() {
    return xsyncmoduleJNI.LicenseData_Title_get(swigCPtr, this);
  }

  public String getArtistURL() {
    return xsyncmoduleJNI.LicenseData_ArtistURL_get(swigCPtr, this);
  }

  public String getPublisher() {
    return xsyncmoduleJNI.LicenseData_Publisher_get(swigCPtr, this);
  }

  public String getDescription() {
    return xsyncmoduleJNI.LicenseData_Description_get(swigCPtr, this);
  }

  public String getRelease() {
    return xsyncmoduleJNI.LicenseData_Release_get(swigCPtr, this);
  }

  public String getVersion() {
    return xsyncmoduleJNI.LicenseData_Version_get(swigCPtr, this);
  }

  public String getDomain() {
    return xsyncmoduleJNI.LicenseData_Domain_get(swigCPtr, this);
  }

  public String getCID() {
    return xsyncmoduleJNI.LicenseData_CID_get(swigCPtr, this);
  }

  public String getLAURL() {
    return xsyncmoduleJNI.LicenseData_LAURL_get(swigCPtr, this);
  }

  public String getUID() {
    return xsyncmoduleJNI.LicenseData_UID_get(swigCPtr, this);
  }

  public String getDeviceKey() {
    return xsyncmoduleJNI.LicenseData_DeviceKey_get(swigCPtr, this);
  }

  public int getCount() {
    return xsyncmoduleJNI.LicenseData_Count_get(swigCPtr, this);
  }

  /**
   * Allocates through new_LicenseData and marks this wrapper as owner, so the record is later
   * passed to delete_LicenseData.
   */
  public LicenseData() {
    this(xsyncmoduleJNI.new_LicenseData(), true);
  }

}

/*
 * The public constructor creates a native object that Java owns and connects it to this instance.
 * Ownership can then be moved with swigReleaseOwnership and swigTakeOwnership. delete frees the
 * native object only while Java owns it.
 */
package com.talsara.drm.xsync;

/**
 * A director class for a user cipher: native code calls the four string methods, which Java
 * subclasses may override. All four are pure virtual natively, so there are no explicit base
 * forms.
 */
public class UserCypherModuleCallBack {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected UserCypherModuleCallBack(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(UserCypherModuleCallBack obj) {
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
        xsyncmoduleJNI.delete_UserCypherModuleCallBack(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Drops ownership before delete, so delete only clears the pointer and leaves the native object
   * alone.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * After release, delete and finalize no longer free the native object, and the native side is
   * told who owns it now.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    xsyncmoduleJNI.UserCypherModuleCallBack_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    xsyncmoduleJNI.UserCypherModuleCallBack_change_ownership(this, swigCPtr, true);
  }

  public String GetEncDeviceKey(String arg0) {
    return xsyncmoduleJNI.UserCypherModuleCallBack_GetEncDeviceKey(swigCPtr, this, arg0);
  }

  public String GetEncTimeValue(String arg0) {
    return xsyncmoduleJNI.UserCypherModuleCallBack_GetEncTimeValue(swigCPtr, this, arg0);
  }

  public String EncString(String arg0) {
    return xsyncmoduleJNI.UserCypherModuleCallBack_EncString(swigCPtr, this, arg0);
  }

  public String DecString(String arg0) {
    return xsyncmoduleJNI.UserCypherModuleCallBack_DecString(swigCPtr, this, arg0);
  }

  /**
   * The connect call needs the pointer and ownership flag that this(...) has just set, so it must
   * come after it.
   */
  public UserCypherModuleCallBack() {
    this(xsyncmoduleJNI.new_UserCypherModuleCallBack(), true);
    xsyncmoduleJNI.UserCypherModuleCallBack_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

}

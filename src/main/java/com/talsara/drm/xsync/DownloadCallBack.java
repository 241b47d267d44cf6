/*
 * Wraps a native download-callback object held by address in swigCPtr, with swigCMemOwn recording
 * whether this wrapper is responsible for passing that address to delete_DownloadCallBack. The
 * public constructor creates the native object and then registers this Java instance through
 * director_connect. Each On* method forwards its arguments, plus the Downloader's address from
 * Downloader.getCPtr, to the JNI layer.
 */
package com.talsara.drm.xsync;

public class DownloadCallBack {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected DownloadCallBack(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper yields 0, so a null argument reaches the JNI call as address 0.
   */
  protected static long getCPtr(DownloadCallBack obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and repeatable: the native delete runs only while an address is held and
   * ownership is set, and zeroing the address afterwards makes a second delete or a later finalize
   * do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        xsyncmoduleJNI.delete_DownloadCallBack(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Ownership is cleared first, so the delete here only zeroes the address and skips
   * delete_DownloadCallBack.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Both ownership methods set the Java flag and pass the same state to change_ownership, which
   * controls whether a later delete calls the native destructor.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    xsyncmoduleJNI.DownloadCallBack_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    xsyncmoduleJNI.DownloadCallBack_change_ownership(this, swigCPtr, true);
  }

  public void OnBegin(Downloader downloader, long requestID) {
    xsyncmoduleJNI.DownloadCallBack_OnBegin(swigCPtr, this, Downloader.getCPtr(downloader), downloader, requestID);
  }

  public boolean OnReceive(Downloader downloader, long requestID, int currentSize, int totalSize) {
    return xsyncmoduleJNI.DownloadCallBack_OnReceive(swigCPtr, this, Downloader.getCPtr(downloader), downloader, requestID, currentSize, totalSize);
  }

  public boolean OnError(Downloader downloader, long requestID, int errorCode, String reason) {
    return xsyncmoduleJNI.DownloadCallBack_OnError(swigCPtr, this, Downloader.getCPtr(downloader), downloader, requestID, errorCode, reason);
  }

  public void OnEnd(Downloader downloader, long requestID) {
    xsyncmoduleJNI.DownloadCallBack_OnEnd(swigCPtr, this, Downloader.getCPtr(downloader), downloader, requestID);
  }

  /**
   * The this(...) call must run first so swigCPtr and swigCMemOwn hold the new address and true
   * before director_connect reads them.
   */
  public DownloadCallBack() {
    this(xsyncmoduleJNI.new_DownloadCallBack(), true);
    xsyncmoduleJNI.DownloadCallBack_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

}

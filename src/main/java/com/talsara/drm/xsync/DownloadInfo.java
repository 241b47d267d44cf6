/*
 * Read-only view of a native download record kept by address; each getter passes that address and
 * this object to a JNI call and returns its result. The copy returned by
 * Downloader.GetDownloadInfo is built with ownership false, so delete on it only drops the
 * address.
 */
package com.talsara.drm.xsync;

public class DownloadInfo {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected DownloadInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DownloadInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  /**
   * The native delete runs only for an owning wrapper with a nonzero address; afterwards the
   * address is 0, so repeated calls do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        xsyncmoduleJNI.delete_DownloadInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long GetID() {
    return xsyncmoduleJNI.DownloadInfo_GetID(swigCPtr, this);
  }

  public boolean IsEnded() {
    return xsyncmoduleJNI.DownloadInfo_IsEnded(swigCPtr, this);
  }

  public boolean IsCanceled() {
    return xsyncmoduleJNI.DownloadInfo_IsCanceled(swigCPtr, this);
  }

  public String GetUrl() {
    return xsyncmoduleJNI.DownloadInfo_GetUrl(swigCPtr, this);
  }

  public String GetPostData() {
    return xsyncmoduleJNI.DownloadInfo_GetPostData(swigCPtr, this);
  }

  public String GetSavePath() {
    return xsyncmoduleJNI.DownloadInfo_GetSavePath(swigCPtr, this);
  }

  /**
   * A zero address from the JNI call becomes null; any other address is wrapped with cMemoryOwn
   * false, so the returned DRMArchive is not marked as its owner.
   */
  public DRMArchive GetArchive() {
    long cPtr = xsyncmoduleJNI.DownloadInfo_GetArchive(swigCPtr, this);
    return (cPtr == 0) ? null : new DRMArchive(cPtr, false);
  }

  public String GetConnectionType() {
    return xsyncmoduleJNI.DownloadInfo_GetConnectionType(swigCPtr, this);
  }

  /**
   * The content size and downloaded size are returned as long, whereas DownloadCallBack.OnReceive
   * receives its sizes as int.
   */
  public long GetContentSize() {
    return xsyncmoduleJNI.DownloadInfo_GetContentSize(swigCPtr, this);
  }

  public long GetDownloadedSize() {
    return xsyncmoduleJNI.DownloadInfo_GetDownloadedSize(swigCPtr, this);
  }

}

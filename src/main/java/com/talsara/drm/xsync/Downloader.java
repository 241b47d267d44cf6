/*
 * Wraps a native downloader that accepts URL requests identified by long IDs and reports their
 * progress to a DownloadCallBack. The static CreateDownloader factories wrap a nonzero native
 * address without ownership. The protected constructor gives NonCopyable an upcast address, so
 * each instance holds two addresses. Requests are added with AddDownload or AddDownloadFirst, then
 * examined with GetDownloadInfo or stopped with CancelRequest, all keyed by the returned ID.
 * CloseDownloader is the static counterpart to the factories.
 */
package com.talsara.drm.xsync;

public class Downloader extends NonCopyable {
  private long swigCPtr;

  protected Downloader(long cPtr, boolean cMemoryOwn) {
    // The base class receives Downloader_SWIGUpcast(cPtr), and this class keeps cPtr itself in its
    // own field.
    super(xsyncmoduleJNI.Downloader_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Downloader obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  /**
   * swigCMemOwn is the inherited field, so once it is cleared here, super.delete only zeroes the
   * base address and skips delete_NonCopyable.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        xsyncmoduleJNI.delete_Downloader(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public void SetTimeOut(int msConnect, int msTimeOut) {
    xsyncmoduleJNI.Downloader_SetTimeOut(swigCPtr, this, msConnect, msTimeOut);
  }

  /**
   * Both the callback's address and the callback object go to the JNI call, and a null callback is
   * passed as 0; the returned long is the kind of ID that GetDownloadInfo and CancelRequest
   * accept.
   */
  public long AddDownload(String url, String savePath, String postData, DownloadCallBack callBack) {
    return xsyncmoduleJNI.Downloader_AddDownload__SWIG_0(swigCPtr, this, url, savePath, postData, DownloadCallBack.getCPtr(callBack), callBack);
  }

  /**
   * This overload also passes a DRMArchive address, or 0 when archive is null.
   */
  public long AddDownload(String url, String savePath, DRMArchive archive, String postData, DownloadCallBack callBack) {
    return xsyncmoduleJNI.Downloader_AddDownload__SWIG_1(swigCPtr, this, url, savePath, DRMArchive.getCPtr(archive), archive, postData, DownloadCallBack.getCPtr(callBack), callBack);
  }

  public long AddDownloadFirst(String url, String savePath, String postData, DownloadCallBack callBack) {
    return xsyncmoduleJNI.Downloader_AddDownloadFirst__SWIG_0(swigCPtr, this, url, savePath, postData, DownloadCallBack.getCPtr(callBack), callBack);
  }

  public long AddDownloadFirst(String url, String savePath, DRMArchive archive, String postData, DownloadCallBack callBack) {
    return xsyncmoduleJNI.Downloader_AddDownloadFirst__SWIG_1(swigCPtr, this, url, savePath, DRMArchive.getCPtr(archive), archive, postData, DownloadCallBack.getCPtr(callBack), callBack);
  }

  public long GetCurrentRequestID() {
    return xsyncmoduleJNI.Downloader_GetCurrentRequestID(swigCPtr, this);
  }

  /**
   * Returns null when the JNI call yields 0, and otherwise a DownloadInfo that does not own its
   * address.
   */
  public DownloadInfo GetDownloadInfo(long requestID) {
    long cPtr = xsyncmoduleJNI.Downloader_GetDownloadInfo(swigCPtr, this, requestID);
    return (cPtr == 0) ? null : new DownloadInfo(cPtr, false);
  }

  public void CancelRequest(long requestID) {
    xsyncmoduleJNI.Downloader_CancelRequest(swigCPtr, this, requestID);
  }

  public void Clear() {
    xsyncmoduleJNI.Downloader_Clear(swigCPtr, this);
  }

  public void Close() {
    xsyncmoduleJNI.Downloader_Close(swigCPtr, this);
  }

  /**
   * Both factories return null for address 0 and wrap any other address with ownership false, so
   * delete on the result calls neither delete_Downloader nor delete_NonCopyable.
   */
  public static Downloader CreateDownloader(long maxDownload) {
    long cPtr = xsyncmoduleJNI.Downloader_CreateDownloader__SWIG_0(maxDownload);
    return (cPtr == 0) ? null : new Downloader(cPtr, false);
  }

  public static Downloader CreateDownloader(long maxDownload, String userAgent) {
    long cPtr = xsyncmoduleJNI.Downloader_CreateDownloader__SWIG_1(maxDownload, userAgent);
    return (cPtr == 0) ? null : new Downloader(cPtr, false);
  }

  /**
   * A null argument is passed to the JNI call as address 0.
   */
  public static void CloseDownloader(Downloader obj) {
    xsyncmoduleJNI.Downloader_CloseDownloader(Downloader.getCPtr(obj), obj);
  }

}

package com.talsara.drm.xsync;

/**
 * Wrapper over a native archive. It has no public constructor; the wrappers handed out by DownloadInfo.GetArchive do not own native memory.
 */
public class DRMArchive {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected DRMArchive(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper passes to native calls as pointer 0.
   */
  protected static long getCPtr(DRMArchive obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Owned memory that delete was never called on is freed when the wrapper is collected, at an
   * unspecified time.
   */
  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  /**
   * Frees native memory only when owned. A repeated call is a no-op once swigCPtr is zero.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        xsyncmoduleJNI.delete_DRMArchive(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

}

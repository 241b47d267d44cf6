/*
 * Keeps a native pointer and an ownership flag. delete, called directly or from finalize, frees
 * the native object only when the wrapper owns it, then zeroes the pointer so that any later call
 * does nothing.
 */
package com.talsara.drm.xsync;

/**
 * Wrapper over a native archive listing; the native side releases it through DRMArchive_CloseList.
 */
public class DRMArchiveEnum {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected DRMArchiveEnum(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper maps to pointer 0.
   */
  protected static long getCPtr(DRMArchiveEnum obj) {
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
        xsyncmoduleJNI.delete_DRMArchiveEnum(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

}

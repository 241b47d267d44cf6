package com.talsara.drm.xsync;

/**
 * Wrapper over a native DRM file. Files from DRMServer.OpenFile arrive with cMemoryOwn false and
 * are released by DRMServer.CloseFile, not by delete().
 */
public class DRMFile extends NonCopyable {
  private long swigCPtr;

  protected DRMFile(long cPtr, boolean cMemoryOwn) {
    // The base keeps its own pointer, from DRMFile_SWIGUpcast, next to cPtr.
    super(xsyncmoduleJNI.DRMFile_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DRMFile obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  /**
   * swigCMemOwn is inherited from NonCopyable and is cleared before super.delete runs;
   * delete_DRMFile runs at most once.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        xsyncmoduleJNI.delete_DRMFile(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

}

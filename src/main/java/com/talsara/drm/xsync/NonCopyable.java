/*
 * Base wrapper for a native object held by address, where swigCMemOwn decides whether delete
 * passes the address to delete_NonCopyable. Subclasses such as Downloader share the protected
 * flag, so clearing it in a subclass also stops this class's native delete.
 */
package com.talsara.drm.xsync;

public class NonCopyable {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected NonCopyable(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(NonCopyable obj) {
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
        xsyncmoduleJNI.delete_NonCopyable(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public NonCopyable() {
    this(xsyncmoduleJNI.new_NonCopyable(), true);
  }

}

/*
 * Keeps a native pointer and whether Java owns it. delete frees an owned struct once and zeroes
 * the pointer.
 */
package com.talsara.drm.xsync;

/**
 * Wrapper over the native Time struct (year, month, day, hour, minute, sec).
 */
public class Time {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected Time(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Time obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      // Because the flag is cleared first, a native delete that throws is not retried.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        xsyncmoduleJNI.delete_Time(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

}

/*
 * Java side of a native session callback that native code invokes on new connections, errors,
 * license requests and time updates. The public constructor creates the native object and connects
 * it to this Java instance, so overridden methods in subclasses receive the native calls. The
 * ownership methods set whether the Java wrapper or the native side frees the object.
 */
package com.talsara.drm.xsync;

public class DRMSessionCallBack {
	  private long swigCPtr;
	  protected boolean swigCMemOwn;
	
	  protected DRMSessionCallBack(final long cPtr, final boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }
	
	  protected static long getCPtr(final DRMSessionCallBack obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }
	
	  @Override
	  protected void finalize() { delete(); }
	
	  /**
	   * With no superclass wrapper, this only frees the native object when owned and zeroes the
	   * pointer, so later calls do nothing.
	   */
	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (swigCMemOwn) {
	        swigCMemOwn = false;
	        xsyncmoduleJNI.delete_DRMSessionCallBack(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }
	
	  /**
	   * Ownership is cleared first, so delete() drops the pointer without freeing the native
	   * object.
	   */
	  protected void swigDirectorDisconnect() {
	    swigCMemOwn = false;
	    delete();
	  }
	
	  /**
	   * Both ownership methods update the Java flag and tell the native side about the change, so
	   * exactly one side remains responsible for freeing.
	   */
	  public void swigReleaseOwnership() {
	    swigCMemOwn = false;
	    xsyncmoduleJNI.DRMSessionCallBack_change_ownership(this, swigCPtr, false);
	  }
	
	  public void swigTakeOwnership() {
	    swigCMemOwn = true;
	    xsyncmoduleJNI.DRMSessionCallBack_change_ownership(this, swigCPtr, true);
	  }
	
	  public boolean OnNewConnection(DRMSession pSession) {
	    return xsyncmoduleJNI.DRMSessionCallBack_OnNewConnection(swigCPtr, this, DRMSession.getCPtr(pSession), pSession);
	  }
	
	  public boolean OnError(int nErrorCode, String wszExtendedErrMsg) {
	    return xsyncmoduleJNI.DRMSessionCallBack_OnError(swigCPtr, this, nErrorCode, wszExtendedErrMsg);
	  }
	
	  /**
	   * A plain DRMSessionCallBack uses the normal native dispatch. A subclass uses the explicit
	   * base-class entry instead, so that a base implementation reached from an override does not
	   * dispatch back into the Java override and recurse.
	   */
	  public boolean OnLicenseRequired(DRMServer pServer, DRMSession pSession, String wszEncRemoteTime, String wszPCName, String wszProcessID) {
	    return (getClass() == DRMSessionCallBack.class) ? xsyncmoduleJNI.DRMSessionCallBack_OnLicenseRequired(swigCPtr, this, DRMServer.getCPtr(pServer), pServer, DRMSession.getCPtr(pSession), pSession, wszEncRemoteTime, wszPCName, wszProcessID) : xsyncmoduleJNI.DRMSessionCallBack_OnLicenseRequiredSwigExplicitDRMSessionCallBack(swigCPtr, this, DRMServer.getCPtr(pServer), pServer, DRMSession.getCPtr(pSession), pSession, wszEncRemoteTime, wszPCName, wszProcessID);
	  }
	
	  public boolean OnTimeUpdateRequired(DRMServer pServer, DRMSession pSession) {
	    return (getClass() == DRMSessionCallBack.class) ? xsyncmoduleJNI.DRMSessionCallBack_OnTimeUpdateRequired(swigCPtr, this, DRMServer.getCPtr(pServer), pServer, DRMSession.getCPtr(pSession), pSession) : xsyncmoduleJNI.DRMSessionCallBack_OnTimeUpdateRequiredSwigExplicitDRMSessionCallBack(swigCPtr, this, DRMServer.getCPtr(pServer), pServer, DRMSession.getCPtr(pSession), pSession);
	  }
	
	  /**
	   * Creates an owned native callback, then registers this instance with it so native events
	   * are routed to this Java object's methods.
	   */
	  public DRMSessionCallBack() {
	    this(xsyncmoduleJNI.new_DRMSessionCallBack(), true);
	    xsyncmoduleJNI.DRMSessionCallBack_director_connect(this, swigCPtr, swigCMemOwn, false);
	  }

}

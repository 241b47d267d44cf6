/*
 * Maps native error numbers to Java constants. E_DRM_MIN reads its number from a JNI getter, and
 * each following constant without an argument takes the previous number plus one through the
 * SwigNext counter, so list order fixes every value from E_DRM_INVALID_RANGE to E_DRM_OK.
 * E_DRM_ENUM_COUNT reads its own number. swigToEnum converts a native int back into a constant.
 */
package com.talsara.drm.xsync;

public enum ErrorCode {
  /**
   * Example: if E_DRM_MIN_get returned 10, E_DRM_INVALID_RANGE would be 11 and
   * E_DRM_FILE_INVALID_NAME 12; inserting or reordering a constant shifts every value after it.
   */
  E_DRM_MIN(xsyncmoduleJNI.E_DRM_MIN_get()),
  E_DRM_INVALID_RANGE,
  E_DRM_FILE_INVALID_NAME,
  E_DRM_INVALID_HEADER,
  E_DRM_IO_ERR,
  E_DRM_NOT_A_DRM_CONTENT,
  E_DRM_NO_SPACE,
  E_DRM_IO_PERMISSION_DENIED,
  E_DRM_DB_BUSY,
  E_DRM_DB_LOCKED,
  E_DRM_DB_NOT_READABLE,
  E_DRM_NOT_READABLE,
  E_DRM_INVALID_DOMAIN,
  E_DRM_INVALID_CID,
  E_DRM_DB_INIT_ERR,
  E_DRM_INVALID_ARG,
  E_DRM_INVALID_CONTEXT,
  E_DRM_FILE_INVALID_META,
  E_DRM_OPEN_FAIL,
  E_DRM_ZIP_ENTRY_DIR_WRONG_ACCESS,
  E_DRM_ZIP_ENTRY_NAME_LEN_MAX_LIMIT,
  E_DRM_ZIP_ENTRY_NOT_FOUND,
  E_DRM_ZIP_INSTANCE_IS_NULL,
  E_DRM_LIC_INVALID_FORM,
  E_DRM_LIC_SRV_INTERNAL_ERR,
  E_DRM_IO_INTERRUPTED,
  E_DRM_ZIP_VERSION_ERR,
  E_DRM_ZIP_BUF_ERR,
  E_DRM_ZIP_MEM_ERR,
  E_DRM_ZIP_DATA_ERR,
  E_DRM_ZIP_STREAM_ERR,
  E_DRM_ZIP_CRC_ERR,
  E_DRM_ZIP_INTERNAL_ERR,
  E_DRM_END_OF_LIST,
  E_DRM_ZIP_INVALID_FILE,
  E_DRM_NOT_SUPPORTED,
  E_DRM_ZIP_INVALID_ARG,
  E_DRM_ZIP_NEED_RANDOMACCESS_PREPARED,
  E_DRM_NOT_IMPLEMENTED,
  E_DRM_DB_SET_PATH_ERR,
  E_DRM_DB_OPEN_ERR,
  E_DRM_SVR_ADD_HANDLER_ERR,
  E_DRM_SRV_NO_HANDLER_ERR,
  E_DRM_SRV_ALREADY_STARTED,
  E_DRM_SRV_BIND_ERR,
  E_DRM_SRV_NO_MATCHED_STATE,
  E_DRM_FILE_NO_FILE_EXISTS,
  E_DRM_SESSION_CLOSE_ERR,
  E_DRM_SESSION_DLMANAGER_INIT_FAILED,
  E_DRM_SESSION_DLMANAGER_DOWNLOAD_FAILED,
  E_DRM_SESSION_LICENSE_INSTALL_FAILED,
  E_DRM_SESSION_GET_LICENSE_FAILED,
  E_DRM_SRV_HTTP_NOT_YET_SUPPORTED,
  E_DRM_SRV_NO_MATCHED_URL_SCHEME,
  E_DRM_SRV_INVALID_ARG,
  E_DRM_SRV_ADD_SESSION_HDR_FAILED,
  E_DRM_SRV_STOPPED,
  E_DRM_SESSION_DLMANAGER_DOWNLOAD_TIMEOUT,
  E_DRM_SESSION_LICENSE_PARSING_FAILED,
  E_DRM_LICENSE_INVALID_DOMAIN,
  E_DRM_LICENSE_RESPONSE_PARSING_FAILED,
  E_DRM_LICENSE_NOT_BASE64_ENCODED,
  E_DRM_FAIL,
  E_DRM_OK,
  E_DRM_ENUM_COUNT(xsyncmoduleJNI.E_DRM_ENUM_COUNT_get());

  public final int swigValue() {
    return swigValue;
  }

  /**
   * The direct index works only when a value equals its constant's position, as with a base of 0.
   * Otherwise a linear scan finds the match, and a value matching no constant throws
   * IllegalArgumentException.
   */
  public static ErrorCode swigToEnum(int swigValue) {
    ErrorCode[] swigValues = ErrorCode.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ErrorCode swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ErrorCode.class + " with value " + swigValue);
  }

  /**
   * Takes the next counter value and advances it, so each implicit constant is one more than the
   * constant before it.
   */
  @SuppressWarnings("unused")
  private ErrorCode() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * Sets the given value and resets the counter to value+1, so the implicit constants after it
   * continue from this point.
   */
  @SuppressWarnings("unused")
  private ErrorCode(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  /**
   * Makes this constant an alias with another constant's value and continues counting after it.
   */
  @SuppressWarnings("unused")
  private ErrorCode(ErrorCode swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter sits in a nested class because an enum constructor may not read the enum's own
   * static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}

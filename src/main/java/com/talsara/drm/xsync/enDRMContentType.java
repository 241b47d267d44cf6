package com.talsara.drm.xsync;

/**
 * Content type taken by DRMServer.OpenFile and OpenFileReadOnly.
 * The C++ enumerators have no initialisers (no _get natives), so their values count
 * 0, 1, 2, ...; their names are not in this tree, so none are declared.
 */
public enum enDRMContentType {
  ;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Values with no constant throw IllegalArgumentException.
   */
  public static enDRMContentType swigToEnum(int swigValue) {
    enDRMContentType[] swigValues = enDRMContentType.class.getEnumConstants();
    // Fast path: when values run 0, 1, 2, ..., a value is its own index. A linear scan covers
    // gaps.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (enDRMContentType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + enDRMContentType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private enDRMContentType() {
    // A constant without a value takes the counter, and an explicit one resets it. For example, A,
    // B(5), C gives 0, 5, 6.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private enDRMContentType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private enDRMContentType(enDRMContentType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    /**
     * Kept in a nested class because enum constructors may not read the enum's own non-constant
     * static fields.
     */
    private static int next = 0;
  }
}

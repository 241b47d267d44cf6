package com.talsara.drm.xsync;

/**
 * Option taken by DRMServer.SetDomain.
 * The C++ enumerators have no initialisers (no _get natives), so their values count
 * 0, 1, 2, ...; their names are not in this tree, so none are declared.
 */
public enum enDomainOpt {
  ;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Values with no constant throw IllegalArgumentException.
   */
  public static enDomainOpt swigToEnum(int swigValue) {
    enDomainOpt[] swigValues = enDomainOpt.class.getEnumConstants();
    // Index lookup works while values are dense from 0; the loop finds any other value.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (enDomainOpt swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + enDomainOpt.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private enDomainOpt() {
    // The counter gives 0, 1, 2, ... and an explicit value restarts it. For example, A, B(7), C
    // gives 0, 7, 8.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private enDomainOpt(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private enDomainOpt(enDomainOpt swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    /**
     * Nested because an enum constructor may not read the enum's own non-constant static fields.
     */
    private static int next = 0;
  }
}

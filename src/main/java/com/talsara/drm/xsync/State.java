package com.talsara.drm.xsync;

/**
 * Server state returned by DRMServer.GetState().
 * The C++ enumerators have no initialisers (no _get natives), so their values count
 * 0, 1, 2, ...; their names are not in this tree, so none are declared.
 */
public enum State {
  ;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Values with no constant throw IllegalArgumentException.
   */
  public static State swigToEnum(int swigValue) {
    // Fast path: when values run 0, 1, 2, ..., a value is its own index. Otherwise a linear scan.
    State[] swigValues = State.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (State swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + State.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private State() {
    // Each constant without a value takes the counter, and an explicit value resets it. For
    // example, A, B(5), C gives 0, 5, 6.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private State(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private State(State swigEnum) {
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

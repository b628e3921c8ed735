/*
 * Allocation urgency for Element.allocate; ordinals run from IMMEDIATE (0) to LOW (3).
 */
package element;

public enum Priority {
    IMMEDIATE,
    HIGH,
    NORMAL,
    LOW
}

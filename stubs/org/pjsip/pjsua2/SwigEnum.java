// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The common part of its enumerations: a named int value. They are classes, not Java enums, so
// that a Kotlin `when` over one needs no branch for each value.
package org.pjsip.pjsua2;

public abstract class SwigEnum {
    private final String name;
    private final int value;

    protected SwigEnum(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}

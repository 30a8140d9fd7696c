// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// Whether an account uses STUN.
package org.pjsip.pjsua2;

public final class pjsua_stun_use {
    public static final pjsua_stun_use PJSUA_STUN_USE_DEFAULT = new pjsua_stun_use("PJSUA_STUN_USE_DEFAULT", 0);

    private final String name;
    private final int value;

    private pjsua_stun_use(String name, int value) {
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

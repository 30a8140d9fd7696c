// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// Whether an account uses STUN.
package org.pjsip.pjsua2;

public final class pjsua_stun_use extends SwigEnum {
    public static final pjsua_stun_use PJSUA_STUN_USE_DEFAULT = new pjsua_stun_use("PJSUA_STUN_USE_DEFAULT", 0);

    private pjsua_stun_use(String name, int value) {
        super(name, value);
    }
}

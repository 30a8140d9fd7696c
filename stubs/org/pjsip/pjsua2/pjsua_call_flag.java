// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// Flags of a call request, one bit each.
package org.pjsip.pjsua2;

public final class pjsua_call_flag extends SwigEnum {
    public static final pjsua_call_flag PJSUA_CALL_UPDATE_CONTACT = new pjsua_call_flag("PJSUA_CALL_UPDATE_CONTACT", 2);
    public static final pjsua_call_flag PJSUA_CALL_REINIT_MEDIA = new pjsua_call_flag("PJSUA_CALL_REINIT_MEDIA", 16);

    private pjsua_call_flag(String name, int value) {
        super(name, value);
    }
}

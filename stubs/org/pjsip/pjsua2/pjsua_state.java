// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The library states, in the order a library goes through them.
package org.pjsip.pjsua2;

public final class pjsua_state extends SwigEnum {
    public static final pjsua_state PJSUA_STATE_NULL = new pjsua_state("PJSUA_STATE_NULL", 0);
    public static final pjsua_state PJSUA_STATE_CREATED = new pjsua_state("PJSUA_STATE_CREATED", 1);
    public static final pjsua_state PJSUA_STATE_INIT = new pjsua_state("PJSUA_STATE_INIT", 2);
    public static final pjsua_state PJSUA_STATE_RUNNING = new pjsua_state("PJSUA_STATE_RUNNING", 4);
    public static final pjsua_state PJSUA_STATE_CLOSING = new pjsua_state("PJSUA_STATE_CLOSING", 5);

    private pjsua_state(String name, int value) {
        super(name, value);
    }
}

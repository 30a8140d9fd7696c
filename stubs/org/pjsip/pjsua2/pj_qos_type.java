// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The QoS type of a transport.
package org.pjsip.pjsua2;

public final class pj_qos_type extends SwigEnum {
    public static final pj_qos_type PJ_QOS_TYPE_VOICE = new pj_qos_type("PJ_QOS_TYPE_VOICE", 4);

    private pj_qos_type(String name, int value) {
        super(name, value);
    }
}

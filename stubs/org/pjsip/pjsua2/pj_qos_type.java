// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The QoS type of a transport.
package org.pjsip.pjsua2;

public final class pj_qos_type {
    public static final pj_qos_type PJ_QOS_TYPE_VOICE = new pj_qos_type("PJ_QOS_TYPE_VOICE", 4);

    private final String name;
    private final int value;

    private pj_qos_type(String name, int value) {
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

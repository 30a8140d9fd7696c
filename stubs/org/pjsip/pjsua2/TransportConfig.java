// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The settings of a SIP transport.
package org.pjsip.pjsua2;

public class TransportConfig {
    private pj_qos_type qosType;
    private long port;

    public void setQosType(pj_qos_type qosType) {
        this.qosType = qosType;
    }

    public void setPort(long port) {
        this.port = port;
    }
}

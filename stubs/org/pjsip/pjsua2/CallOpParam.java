// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The parameters of a call request; the status code is the answer to send (none: the default).
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode;

    public pjsip_status_code getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }
}

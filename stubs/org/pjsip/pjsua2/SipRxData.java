// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// A received SIP message.
package org.pjsip.pjsua2;

public class SipRxData {
    private String wholeMsg = "";

    public String getWholeMsg() {
        return wholeMsg;
    }

    public void setWholeMsg(String wholeMsg) {
        this.wholeMsg = wholeMsg;
    }
}

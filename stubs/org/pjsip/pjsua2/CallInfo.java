// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// What Call.getInfo reports: the call's state and its remote party (a SIP URI with an optional
// display name, as in '"Alice" <sip:100@pbx>').
package org.pjsip.pjsua2;

public class CallInfo {
    private final pjsip_inv_state state;
    private final String remoteUri;

    CallInfo(pjsip_inv_state state, String remoteUri) {
        this.state = state;
        this.remoteUri = remoteUri;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getRemoteUri() {
        return remoteUri;
    }
}

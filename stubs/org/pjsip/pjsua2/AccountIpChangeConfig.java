// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// What an account does when the IP address changes.
package org.pjsip.pjsua2;

public class AccountIpChangeConfig {
    private boolean hangupCalls;
    private long reinviteFlags;

    public boolean getHangupCalls() {
        return hangupCalls;
    }

    public void setHangupCalls(boolean hangupCalls) {
        this.hangupCalls = hangupCalls;
    }

    public long getReinviteFlags() {
        return reinviteFlags;
    }

    public void setReinviteFlags(long reinviteFlags) {
        this.reinviteFlags = reinviteFlags;
    }
}

// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The media part of AccountConfig.
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    private pjmedia_srtp_use srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED;
    private pjsua_ipv6_use ipv6Use = pjsua_ipv6_use.PJSUA_IPV6_DISABLED;

    public pjmedia_srtp_use getSrtpUse() {
        return srtpUse;
    }

    public void setSrtpUse(pjmedia_srtp_use srtpUse) {
        this.srtpUse = srtpUse;
    }

    public pjsua_ipv6_use getIpv6Use() {
        return ipv6Use;
    }

    public void setIpv6Use(pjsua_ipv6_use ipv6Use) {
        this.ipv6Use = ipv6Use;
    }
}

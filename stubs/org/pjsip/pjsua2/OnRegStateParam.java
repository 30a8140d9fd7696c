// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// What Account.onRegState gets: the registrar's answer and the registration's expiration
// (0 after an unregistration).
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private pjsip_status_code code;
    private long expiration;

    public pjsip_status_code getCode() {
        return code;
    }

    public void setCode(pjsip_status_code code) {
        this.code = code;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }
}

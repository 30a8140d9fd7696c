// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// Whether an account uses SRTP.
package org.pjsip.pjsua2;

public final class pjmedia_srtp_use extends SwigEnum {
    public static final pjmedia_srtp_use PJMEDIA_SRTP_DISABLED = new pjmedia_srtp_use("PJMEDIA_SRTP_DISABLED", 0);
    public static final pjmedia_srtp_use PJMEDIA_SRTP_OPTIONAL = new pjmedia_srtp_use("PJMEDIA_SRTP_OPTIONAL", 1);
    public static final pjmedia_srtp_use PJMEDIA_SRTP_MANDATORY = new pjmedia_srtp_use("PJMEDIA_SRTP_MANDATORY", 2);

    private pjmedia_srtp_use(String name, int value) {
        super(name, value);
    }
}

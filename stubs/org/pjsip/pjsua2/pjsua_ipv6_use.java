// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// Whether an account uses IPv6 for media.
package org.pjsip.pjsua2;

public final class pjsua_ipv6_use extends SwigEnum {
    public static final pjsua_ipv6_use PJSUA_IPV6_DISABLED = new pjsua_ipv6_use("PJSUA_IPV6_DISABLED", 0);
    public static final pjsua_ipv6_use PJSUA_IPV6_ENABLED = new pjsua_ipv6_use("PJSUA_IPV6_ENABLED", 1);

    private pjsua_ipv6_use(String name, int value) {
        super(name, value);
    }
}

// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The library version that Endpoint.libVersion reports.
package org.pjsip.pjsua2;

public class Version {
    public String getFull() {
        return "pjsua2 stand-in";
    }
}

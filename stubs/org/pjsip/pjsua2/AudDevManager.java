// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The sound device manager of the endpoint (this stand-in has no sound devices).
package org.pjsip.pjsua2;

public class AudDevManager {
}

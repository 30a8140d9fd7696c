// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// What Call.onCallState gets (the new state is read with Call.getInfo).
package org.pjsip.pjsua2;

public class OnCallStateParam {
}

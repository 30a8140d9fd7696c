// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// What Call.onCallMediaState gets (the media is read with Call.getAudioMedia).
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}

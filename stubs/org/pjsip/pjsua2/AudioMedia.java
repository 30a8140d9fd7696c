// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The audio media port of a call in the conference bridge.
package org.pjsip.pjsua2;

public class AudioMedia {
    private float rxLevel = 1f;

    /** The level of the signal the port receives from the bridge, i.e. what goes to the remote party. */
    public void adjustRxLevel(float level) throws Exception {
        rxLevel = level;
    }
}

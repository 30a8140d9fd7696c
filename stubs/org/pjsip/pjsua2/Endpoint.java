// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The SIP endpoint (the library). Its state follows create (CREATED), init (INIT), start (RUNNING)
// and destroy (NULL); it numbers the transports it creates; there is no network behind it.
package org.pjsip.pjsua2;

public class Endpoint {
    private pjsua_state state = pjsua_state.PJSUA_STATE_NULL;
    private int transportCount;
    private final AudDevManager audDevManager = new AudDevManager();

    public void libCreate() throws Exception {
        if (state != pjsua_state.PJSUA_STATE_NULL) throw new Exception("libCreate: library already created");
        state = pjsua_state.PJSUA_STATE_CREATED;
    }

    /** Threads need no registration here: the stand-in has no thread-bound state. */
    public void libRegisterThread(String name) throws Exception {
    }

    public Version libVersion() {
        return new Version();
    }

    public void libInit(EpConfig prmEpConfig) throws Exception {
        if (state != pjsua_state.PJSUA_STATE_CREATED) throw new Exception("libInit: library not created");
        state = pjsua_state.PJSUA_STATE_INIT;
    }

    /** Returns the new transport's id: 0 for the first one, then 1, 2, ... */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        if (state != pjsua_state.PJSUA_STATE_INIT && state != pjsua_state.PJSUA_STATE_RUNNING)
            throw new Exception("transportCreate: library not initialized");
        return transportCount++;
    }

    public void libStart() throws Exception {
        if (state != pjsua_state.PJSUA_STATE_INIT) throw new Exception("libStart: library not initialized");
        state = pjsua_state.PJSUA_STATE_RUNNING;
    }

    public void libDestroy() throws Exception {
        transportCount = 0;
        state = pjsua_state.PJSUA_STATE_NULL;
    }

    public void delete() {
    }

    public pjsua_state libGetState() {
        return state;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }
}

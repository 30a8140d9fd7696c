// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// A call. Its state changes on each request as pjsua changes it, and each change is reported
// through onCallState: makeCall gives CALLING; a call taken over by its id (an incoming one) is
// INCOMING and stays so on a provisional answer (180); an answer with 2xx gives CONFIRMED, whose
// audio media is then reported through onCallMediaState; any other final answer and hangup give
// DISCONNECTED. Answering, hanging up and the media of a call not in a fitting state throw, as
// pjsua2 does.
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Call {
    // The library's side: the remote party of each INVITE received, and the ids of calls not
    // yet disconnected.
    private static final Map<Integer, String> invites = new HashMap<>();
    private static final Set<Integer> liveIds = new HashSet<>();

    private int id;
    private pjsip_inv_state state;
    private String remoteUri = "";
    private final AudioMedia audioMedia = new AudioMedia();

    public Call(Account acc, int callId) {
        id = callId;
        if (callId == -1) {
            state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
        } else {
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
            synchronized (liveIds) {
                String from = invites.remove(callId);
                if (from != null) remoteUri = from;
                liveIds.add(callId);
            }
        }
    }

    public Call(Account acc) {
        this(acc, -1);
    }

    /** Keeps the From header of an INVITE, without its parameters, for the call with that id. */
    static void received(int callId, String invite) {
        for (String line : invite.split("\r?\n")) {
            if (line.regionMatches(true, 0, "From:", 0, 5)) {
                String from = line.substring(5).trim();
                int end = from.lastIndexOf('>');
                synchronized (liveIds) {
                    invites.put(callId, end >= 0 ? from.substring(0, end + 1) : from.split(";")[0]);
                }
            }
        }
    }

    public int getId() {
        return id;
    }

    public CallInfo getInfo() throws Exception {
        if (id == -1) throw new Exception("getInfo: no such call");
        return new CallInfo(state, remoteUri);
    }

    /** Gives the call the lowest id no other call holds. */
    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (id != -1) throw new Exception("makeCall: call already made");
        synchronized (liveIds) {
            int free = 0;
            while (liveIds.contains(free)) free++;
            liveIds.add(free);
            id = free;
        }
        remoteUri = dstUri;
        changeState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
    }

    public void answer(CallOpParam prm) throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
            throw new Exception("answer: call not ringing");
        }
        if (prm.getStatusCode() == null) throw new Exception("answer: no status code");
        int code = prm.getStatusCode().swigValue();
        if (code < 200) return;
        changeState(code < 300 ? pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                : pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    public void hangup(CallOpParam prm) throws Exception {
        if (id == -1 || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            throw new Exception("hangup: call not active");
        }
        changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    /** The call's audio media, there only while the call is confirmed. */
    public AudioMedia getAudioMedia(int medIdx) throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            throw new Exception("getAudioMedia: no active audio media");
        }
        return audioMedia;
    }

    /** Callback: the call's state changed. */
    public void onCallState(OnCallStateParam prm) {
    }

    /** Callback: the call's media changed. */
    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    private void changeState(pjsip_inv_state newState) {
        state = newState;
        if (newState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            synchronized (liveIds) {
                liveIds.remove(id);
            }
        }
        onCallState(new OnCallStateParam());
        if (newState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            onCallMediaState(new OnCallMediaStateParam());
        }
    }
}

package org.pjsip.pjsip;

import android.util.Log;

import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * A call of a SipAccount. The public fields serve Kotlin property syntax, the getters Java method
 * syntax. channelId and serverCallId come from the invite's X-ChannelID and X-GUID headers;
 * CallActivity fills them, held, recording, recordingId, transferred and extensionCalled from the
 * server's call state.
 */
public class SipCall extends Call {
    private final String tag = SipConstants.Companion.tagPrefix() + SipCall.class.getSimpleName();
    private final SipAccount account;
    public boolean autoAnswer;
    public boolean held;
    public boolean recording;
    public boolean transferred;
    public String channelId = "";
    public String serverCallId = "";
    public String recordingId = "";
    public String extensionCalled = "";
    public CallDetails callInfo;
    private boolean muted;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    // Null until the call is confirmed
    private Long confirmedAtMillis;

    /**
     * An incoming call, known to pjsua2 by its id.
     */
    public SipCall(SipAccount account, int callId) {
        super(account, callId);
        this.account = account;
        try {
            // If getInfo fails the state stays PJSIP_INV_STATE_NULL until the first onCallState.
            state = getInfo().getState();
        } catch (Exception e) {
            Log.e(tag, "getInfo failed: " + e.getMessage());
        }
    }

    /**
     * An outgoing call, which gets its id from makeCall.
     */
    public SipCall(SipAccount account) {
        // The state stays PJSIP_INV_STATE_NULL until pjsua2 reports the first state change.
        super(account);
        this.account = account;
    }

    public SipAccount getAccount() {
        return account;
    }

    public boolean isAutoAnswer() {
        return autoAnswer;
    }

    public boolean isHeld() {
        return held;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isTransferred() {
        return transferred;
    }

    public CallDetails getCallInfo() {
        return callInfo;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public Long getConfirmedAtMillis() {
        return confirmedAtMillis;
    }

    // Kotlin callers read isMuted and write muted (getMuted / setMuted): both reach setMuted.
    public boolean isMuted() {
        return muted;
    }

    public boolean getMuted() {
        return muted;
    }

    /**
     * Mutes or unmutes the microphone for this call. Before the call has audio media this only
     * records the wish; onCallMediaState applies it.
     */
    public void setMuted(boolean muted) {
        // The flag is stored first so that a mute set before the media exists is applied later by
        // onCallMediaState.
        this.muted = muted;
        applyMute();
    }

    public void acceptIncoming() {
        // 200 OK accepts; declineIncoming and rejectBusy answer 603 Decline and 486 Busy Here.
        answerWith(pjsip_status_code.PJSIP_SC_OK);
    }

    public void declineIncoming() {
        answerWith(pjsip_status_code.PJSIP_SC_DECLINE);
    }

    public void rejectBusy() {
        answerWith(pjsip_status_code.PJSIP_SC_BUSY_HERE);
    }

    public void hangUpCall() {
        try {
            // Failures are logged and not passed on to the caller.
            hangup(new CallOpParam());
        } catch (Exception e) {
            Log.e(tag, "hangup failed: " + e.getMessage());
        }
    }

    /**
     * Each state change reaches the call screen; a disconnected call leaves its account.
     */
    @Override
    public void onCallState(OnCallStateParam prm) {
        try {
            state = getInfo().getState();
        } catch (Exception e) {
            Log.e(tag, "onCallState getInfo failed: " + e.getMessage());
            // On failure nobody is told and the call is not dropped; the state keeps its previous
            // value.
            return;
        }
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            // Set on every CONFIRMED report, so a repeated report moves the time forward.
            confirmedAtMillis = System.currentTimeMillis();
        }
        CallListener notifier = account.getSipService().getNotifier();
        // Without a notifier the change is not broadcast, but a disconnected call still leaves the
        // account below.
        if (notifier != null) {
            notifier.onCallState(getId());
        }
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            account.hangupCall(getId());
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        // Media can appear after setMuted was called, so the stored flag is applied again here.
        applyMute();
        CallListener notifier = account.getSipService().getNotifier();
        if (notifier != null) {
            notifier.onCallMediaState(getId());
        }
    }

    private void answerWith(pjsip_status_code code) {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(code);
        try {
            answer(prm);
        } catch (Exception e) {
            Log.e(tag, "answer " + code + " failed: " + e.getMessage());
        }
    }

    // The microphone reaches the remote party through the call's audio media: its level from the
    // bridge is what is sent.
    private void applyMute() {
        try {
            // Index -1 takes the call's first audio media; level 0 silences what is sent, and 1
            // leaves it unchanged.
            getAudioMedia(-1).adjustRxLevel(muted ? 0f : 1f);
        } catch (Exception e) {
            // No audio media yet
        }
    }
}

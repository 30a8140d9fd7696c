// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// A SIP account. No network is behind it: each registration request is answered at once through
// onRegState as a registrar that accepts it answers, 200 with the config's regConfig.timeoutSec as
// expiration (0 when unregistering). What only a network brings (an incoming INVITE, a refused or
// timed-out registration) a test plays by calling the callbacks with the parameters pjsua2 passes.
package org.pjsip.pjsua2;

public class Account {
    private static int nextId;
    private int id = -1;
    private AccountConfig config;

    /** Registers at once when the config names a registrar. */
    public void create(AccountConfig cfg) throws Exception {
        if (config != null) throw new Exception("create: account already created");
        config = cfg;
        id = nextId++;
        if (!cfg.getRegConfig().getRegistrarUri().isEmpty()) answerRegistration(true);
    }

    /** Takes the new config and registers again with it. */
    public void modify(AccountConfig cfg) throws Exception {
        checkCreated();
        config = cfg;
        answerRegistration(true);
    }

    public void setRegistration(boolean renew) throws Exception {
        checkCreated();
        answerRegistration(renew);
    }

    public int getId() {
        return id;
    }

    /** Removes the account: no callback reaches this object afterwards. */
    public void delete() {
        config = null;
    }

    /** Callback: the registrar's answer to a registration request. */
    public void onRegState(OnRegStateParam prm) {
    }

    /**
     * Callback: an INVITE arrived. The library keeps its From header as the remote party of the
     * call that the subclass then takes over with Call(account, prm.getCallId()).
     */
    public void onIncomingCall(OnIncomingCallParam prm) {
        Call.received(prm.getCallId(), prm.getRdata().getWholeMsg());
    }

    private void checkCreated() throws Exception {
        if (config == null) throw new Exception("account not created");
    }

    /**
     * onRegState runs inside the calling method, before it returns; pjsua2 calls it later.
     */
    private void answerRegistration(boolean renew) {
        OnRegStateParam prm = new OnRegStateParam();
        prm.setCode(pjsip_status_code.PJSIP_SC_OK);
        prm.setExpiration(renew ? config.getRegConfig().getTimeoutSec() : 0);
        onRegState(prm);
    }
}

/*
 * Reads one channel of a call from a JSON object into four fixed strings, which CallState scans to
 * find the channel in state "6". A key that is absent or JSON null gives an empty string, so no
 * getter returns null.
 */
package se.zalvanix.unified.model;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class CallChannel {

    private final String id;
    private final String pjsipCallId;
    private final String state;
    private final String accountId;

    public CallChannel(final JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");

        Object opt;
        String obj;
        // Each field uses the same chain. isNull covers both a missing key and a JSON null, and
        // any other value is stored through toString, so a numeric id 12 becomes "12".
        this.id = ((jsonObject.isNull("id") || (opt = jsonObject.opt("id")) == null || (obj = opt.toString()) == null) ? "" : obj);
        this.state = ((jsonObject.isNull("state") || (opt = jsonObject.opt("state")) == null || (obj = opt.toString()) == null) ? "" : obj);
        this.pjsipCallId = ((jsonObject.isNull("pjsip_callid") || (opt = jsonObject.opt("pjsip_callid")) == null || (obj = opt.toString()) == null) ? "" : obj);
        this.accountId = (!jsonObject.isNull("pbx_account_id") && (opt = jsonObject.opt("pbx_account_id")) != null && (obj = opt.toString()) != null) ? obj : "";
    }

    public final String getId() {
        return id;
    }

    public final String getAccountId() {
        return accountId;
    }

    public final String getPjsipCallId() {
        return pjsipCallId;
    }

    public final String getState() {
        return state;
    }
}

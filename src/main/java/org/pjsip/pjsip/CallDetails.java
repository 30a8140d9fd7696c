package org.pjsip.pjsip;

import org.pjsip.pjsua2.CallInfo;

/**
 * The remote party of a call: number and name, taken from the pjsua2 call info's remote URI,
 * '"Alice" <sip:100@pbx>' gives name Alice and number 100. Both are empty without call info.
 */
public final class CallDetails {
    public static final String unknown = "Unknown";
    private String number = "";
    private String name = "";

    public CallDetails(CallInfo info) {
        if (info != null) {
            String uri = info.getRemoteUri();
            // Without a quote indexOf gives -1, so the closing search starts at 0 and finds none,
            // and the name stays empty.
            int quote = uri.indexOf('"');
            int quoteEnd = uri.indexOf('"', quote + 1);
            if (quote >= 0 && quoteEnd > quote) {
                name = uri.substring(quote + 1, quoteEnd);
            }
            // The number lies between "sip:" (4 characters, skipped) and the next '@'; '<sip:pbx>'
            // has no '@' and leaves the number empty.
            int user = uri.indexOf("sip:");
            int at = uri.indexOf('@', user);
            if (user >= 0 && at > user) {
                number = uri.substring(user + 4, at);
            }
        }
    }

    public static String getUnknown() {
        return unknown;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRemoteNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }

    public void setDisplayName(String displayName) {
        this.name = displayName;
    }
}

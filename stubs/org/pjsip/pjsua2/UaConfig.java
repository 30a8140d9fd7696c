// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The user agent part of EpConfig.
package org.pjsip.pjsua2;

public class UaConfig {
    private String userAgent = "";
    private long threadCnt;

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public long getThreadCnt() {
        return threadCnt;
    }

    public void setThreadCnt(long threadCnt) {
        this.threadCnt = threadCnt;
    }
}

// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The logging part of EpConfig.
package org.pjsip.pjsua2;

public class LogConfig {
    private long consoleLevel;
    private long level;

    public long getConsoleLevel() {
        return consoleLevel;
    }

    public void setConsoleLevel(long consoleLevel) {
        this.consoleLevel = consoleLevel;
    }

    public long getLevel() {
        return level;
    }

    public void setLevel(long level) {
        this.level = level;
    }
}

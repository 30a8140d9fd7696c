// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// A list of strings (an account's proxies).
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class StringVector extends ArrayList<String> {
}

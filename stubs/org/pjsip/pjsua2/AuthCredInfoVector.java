// Stand-in for pjsip's pjsua2 Java binding (its native library is not served):
// The list of an account's credentials.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}

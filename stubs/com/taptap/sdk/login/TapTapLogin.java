/*
 * Stand-in for the TapTap sign-in SDK (a sign-in service, not served by any registry): the
 * signed-in account is the one named by the system property taptap.account, none when it is unset.
 */
package com.taptap.sdk.login;

public class TapTapLogin {
    public static String getCurrentTapAccount() {
        return System.getProperty("taptap.account");
    }
}

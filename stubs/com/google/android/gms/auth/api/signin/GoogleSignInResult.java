// Stand-in for Play services' GoogleSignInResult: status and signInAccount.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * No getStatus, getSignInAccount or isSuccess here, unlike Play services.
 */
public final class GoogleSignInResult implements Result {
    public final Status status;
    public final GoogleSignInAccount signInAccount;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        signInAccount = account;
        this.status = status;
    }
}

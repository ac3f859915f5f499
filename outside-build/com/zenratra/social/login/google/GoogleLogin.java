/*
 * Runs a Google sign-in through the Play services client and reports the outcome to a
 * LoginCallback. signIn stores the callback, builds a client that requests the email scope, and
 * launches its intent with request code 9001. The host activity must pass its result on to
 * onActivityResult, which turns the returned account into a LoginResult or a cancel or failure
 * callback. The client is kept in a static field so logout can sign out the session from the
 * latest signIn, and one shared instance is reached through getInstance.
 */
package com.zenratra.social.login.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenratra.auth.m.SType;
import com.zenratra.social.LoginCallback;
import com.zenratra.social.LoginResult;
import com.zenratra.social.login.SocialLogin;
import com.zenratra.utils.DLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.safedk.android.utils.Logger;

public class GoogleLogin implements SocialLogin {
    private String logTag = "YiFans_[GoogleLogin] ";

    /**
     * Static and replaced by every signIn, so logout acts on the client from the most recent call;
     * it is null until the first signIn.
     */
    private static GoogleSignInClient signInClient;

    /**
     * Holds the last successful result; each success replaces it and logout sets it to null.
     */
    private LoginResult loginResult;

    /**
     * Receiver for the pending sign-in; each signIn overwrites it, so only the latest caller hears
     * the outcome, and every notification checks it for null first.
     */
    private LoginCallback callback;

    public static GoogleLogin getInstance() {
        return GoogleLogin.InstanceHolder.INSTANCE;
    }

    private GoogleLogin() {}

    /**
     * INSTANCE is built when this holder class is first initialised, on the first getInstance
     * call, and the JVM's class initialisation makes that one-time step thread-safe.
     */
    static class InstanceHolder {
        static GoogleLogin INSTANCE = new GoogleLogin();
    }

    // Logs the call and skips it when there is no intent to start
    public static void safeStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9001 is the request code used by signIn
        if (requestCode == 9001) {
            if (DLog.isDebug()) DLog.d(this.logTag + "onActivityResult");
            try {
                // getResult(ApiException.class) rethrows the task's failure as ApiException, so
                // errors and cancellations go to the catch block below.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                DLog.d(this.logTag + "_account: " + account.getDisplayName() + "_" + account.getEmail() + "_" + account.getId());

                if (account == null) {
                    if (this.callback != null) this.callback.onLoginFailed(SType.GOOGLE, 3, "Can't get google account");
                } else {
                    // An account whose id is empty is reported as failure code 3, the same as a
                    // missing account.
                    if (!TextUtils.isEmpty(account.getId())) {
                        GoogleAccount googleAccount = new GoogleAccount(account);

                        LoginResult loginResult = new LoginResult();
                        loginResult.account = googleAccount;
                        loginResult.type = SType.GOOGLE;
                        loginResult.userName = account.getDisplayName();
                        loginResult.userId = account.getId();
                        this.loginResult = loginResult;

                        if (this.callback != null) this.callback.onLoginSuccess(this.loginResult);

                    }else {
                        if (this.callback != null) this.callback.onLoginFailed(SType.GOOGLE, 3, "Can't get google account");
                    }
                }
            } catch (ApiException e) {
                if (DLog.isDebug()) DLog.d(this.logTag + " error: " +  e.getStatusCode());

                // Both cancellation status codes become onLoginCanceled; any other status code
                // goes to onLoginFailed together with the exception message.
                if (e.getStatusCode() == GoogleSignInStatusCodes.CANCELED || e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    if (this.callback != null) this.callback.onLoginCanceled(SType.GOOGLE);
                }else {
                    if (this.callback != null) this.callback.onLoginFailed(SType.GOOGLE, e.getStatusCode(), e.getMessage());
                }

            }
        }
    }

    @Override
    public void signIn(Activity activity, LoginCallback callback) {
        this.callback = callback;

        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        GoogleLogin.signInClient = GoogleSignIn.getClient(activity.getApplicationContext(), gso);
        Intent signInIntent = GoogleLogin.signInClient.getSignInIntent();
        safeStartActivityForResult(activity, signInIntent, 9001);
    }

    @Override
    public boolean logout(Context context) {
        if (DLog.isDebug()) DLog.d(this.logTag + "logout");
        try {
            // Without a prior signIn there is no client, so only the cached result is cleared and
            // true is returned; signOut returns a Task, so true means the sign-out was requested,
            // not finished.
            if (GoogleLogin.signInClient != null) GoogleLogin.signInClient.signOut();
            this.loginResult = null;

            return true;
        }catch (Exception e) {
            DLog.e(e);
            return false;
        }
    }
}

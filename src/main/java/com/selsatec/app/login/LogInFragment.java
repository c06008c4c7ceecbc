/*
 * A login screen fragment that signs users in to Firebase by email and password or by Google,
 * sends password reset emails, and slides itself in and out horizontally. Email login runs
 * validateFields, then checkPolicy, which may show privacy policy and terms dialogs before
 * doLogin. Google login runs signInGoogle, then onActivityResult and firebaseAuthWithGoogle, then
 * checkPolicyGoogle. Both paths end in LoginListener.onSuccess. The LoginActivity behind the weak
 * reference supplies firebaseAuth and mGoogleSignInClient. Visibility is driven by show and hide,
 * which animate translation as a fraction of the view's width.
 */
package com.selsatec.app.login;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Property;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.GoogleAuthProvider;
import com.selsatec.app.R;
import com.selsatec.app.ui.MainScreenButtonView;
import com.selsatec.app.util.PreferenceHelper;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * setLoginActivity must be called before any login, reset or Google button is used, since those
 * handlers dereference loginActivity directly. setLoginListener is optional, because every
 * listener call is null-checked.
 */
public class LogInFragment extends Fragment {

    // layout
    DilatingDotsProgressBar progressBar;
    RelativeLayout btnLogin;
    EditText txtEmail;
    EditText txtPassword;
    Button btnForgot;
    Button btnSignup;
    TextView tvLogin;
    ScrollView scrollView;
    /**
     * Clicks on this button are ignored while googleSiginingIn is true.
     */
    MainScreenButtonView btnGoogle;
    MainScreenButtonView ivBack;
    TextView tvPrimary;
    TextView tvSecondary;

    /**
     * When null, back, signup and success events are dropped silently, because every call site
     * checks for null first.
     */
    LoginListener loginListener;
    /**
     * The weak reference does not keep the activity reachable. Each use calls get() and does
     * nothing when the reference has been cleared.
     */
    private WeakReference<LoginActivity> loginActivity;
    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }
    public void setLoginActivity(LoginActivity loginActivity) {
        this.loginActivity = new WeakReference<>(loginActivity);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, as a Fragment's onCreateView
        // requires; the fragment manager adds it later.
        final View view = inflater.inflate(R.layout.fragment_login, container, false);
        this.progressBar = (DilatingDotsProgressBar)view.findViewById(R.id.progressBar);

        // layout
        this.btnLogin = (RelativeLayout)view.findViewById(R.id.btnLogin);
        this.txtEmail = (EditText)view.findViewById(R.id.email);
        this.txtPassword = (EditText)view.findViewById(R.id.password);
        this.txtPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only key-down is handled, so a single press submits once rather than again on
                // key-up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    switch (keyCode)
                    {
                        // ENTER falls through to DPAD_CENTER, so both keys submit, through the
                        // same policy check as the login button.
                        case KeyEvent.KEYCODE_ENTER:

                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            // Any exception thrown by validation or the policy flow is discarded
                            // here. The key is still reported as consumed.
                            try {
                                if(validateFields()) {
                                    checkPolicy();
                                }
                            } catch(Exception e) {

                            }
                            // Returning true consumes ENTER and DPAD_CENTER, so the EditText does
                            // not also apply its default action to them.
                            return true;
                    }
                }
                // Key-up events and all other keys return false and go on to the EditText's normal
                // handling.
                return false;
            }
        });
        this.btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateFields shows its own message when a field is empty, so only the success
                // case needs handling here.
                if (validateFields())
                {
                    checkPolicy();
                }
            }
        });
        this.btnSignup = (Button)view.findViewById(R.id.btnSignup);
        this.btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginListener != null) {
                    loginListener.onSignup();
                }
            }
        });
        this.btnForgot = (Button)view.findViewById(R.id.btnForgot);
        this.btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new reset dialog is built on every click. Its email field is prefilled with
                // the trimmed login email, so a user who has already typed an address can reset
                // with one tap.
                final Dialog resetPassword = new Dialog(getContext());
                resetPassword.setContentView(R.layout.dialog_forgotpassword);
                final EditText etemail = resetPassword.findViewById(R.id.et_email);
                final ProgressBar loading = resetPassword.findViewById(R.id.progressBar);
                loading.setVisibility(View.GONE);
                etemail.setText(txtEmail.getText().toString().trim());

                resetPassword.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoginActivity la = loginActivity.get();
                        if (la != null) {
                            // An empty or whitespace-only address sends nothing and shows a prompt
                            // instead; the dialog stays open.
                            if (!etemail.getText().toString().trim().equals("")) {
                                loading.setVisibility(View.VISIBLE);
                                la.firebaseAuth.sendPasswordResetEmail(etemail.getText().toString().trim())
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                // The spinner is hidden on both outcomes. On failure
                                                // the dialog is left open so the user can correct
                                                // the address and retry.
                                                loading.setVisibility(View.GONE);
                                                if (task.isSuccessful()) {
                                                    resetPassword.dismiss();
                                                    checkYourEmail();
                                                } else {
                                                    // failed alert
                                                    popUpMessage("Something went wrong while resetting please try again.");
                                                }
                                            }
                                        });
                            } else {
                                // enter something
                                popUpMessage("Please enter an email.");
                            }
                        }
                    }
                });
                resetPassword.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetPassword.dismiss();
                    }
                });
                resetPassword.show();
            }
        });
        this.btnGoogle = (MainScreenButtonView)view.findViewById(R.id.btnGoogle);
        btnGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // googleSiginingIn is only true while the Firebase credential sign-in from
                // firebaseAuthWithGoogle is running. It is cleared in that call's completion
                // listener.
                if (googleSiginingIn == true) {
                    return;
                }

                signInGoogle();
            }
        });
        this.tvLogin = (TextView)view.findViewById(R.id.tvLogin);
        this.ivBack = (MainScreenButtonView)view.findViewById(R.id.iv_back);
        this.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginListener != null) {
                    loginListener.onBack();
                }
            }
        });

        // error codes
        errorCodes.put("ERROR_INVALID_CUSTOM_TOKEN", "The custom token format is incorrect. Please check the documentation.");
        // Keys are the codes returned by FirebaseAuthException.getErrorCode. HashMap.put
        // overwrites, so recreating the view leaves the same sixteen entries.
        errorCodes.put("ERROR_CUSTOM_TOKEN_MISMATCH", "The custom token corresponds to a different audience.");
        errorCodes.put("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.");
        errorCodes.put("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        errorCodes.put("ERROR_WRONG_PASSWORD", "The password you entered is invalid.");
        errorCodes.put("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user.");
        errorCodes.put("ERROR_REQUIRES_RECENT_LOGIN", "This operation is sensitive and requires recent authentication. Log in again before retrying this request.");
        errorCodes.put("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL", "An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.");
        errorCodes.put("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        errorCodes.put("ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already associated with a different user account.");
        errorCodes.put("ERROR_USER_DISABLED", "The user account has been disabled by an administrator.");
        errorCodes.put("ERROR_USER_TOKEN_EXPIRED", "The user's credential is no longer valid. The user must sign in again.");
        errorCodes.put("ERROR_USER_NOT_FOUND", "The email you've entered does not exist.");
        errorCodes.put("ERROR_INVALID_USER_TOKEN", "The user's credential is no longer valid. The user must sign in again.");
        errorCodes.put("ERROR_OPERATION_NOT_ALLOWED", "This operation is not allowed. You must enable this service in the console.");
        errorCodes.put("ERROR_WEAK_PASSWORD", "The given password is invalid.");

        this.tvPrimary = (TextView)view.findViewById(R.id.primaryText);
        this.tvSecondary = (TextView)view.findViewById(R.id.secondaryText);

        this.scrollView = (ScrollView)view.findViewById(R.id.scMain);
        // The listener swaps the two headers each time scrollY crosses 150. scrollAtTop records
        // which side of 150 the view was last on, so each fade starts once per crossing. For
        // example, scrolling from 100 to 160 fades the secondary header out and the primary in,
        // and scrolling on to 300 starts nothing new.
        this.scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollY >= 150 && scrollAtTop == true) {
                    scrollAtTop = false;
                    tvSecondary.animate()
                            .alpha(0f)
                            .start();
                    tvPrimary.animate()
                            .alpha(1f)
                            .start();
                } else if (scrollY < 150 && scrollAtTop == false) {
                    scrollAtTop = true;
                    tvSecondary.animate()
                            .alpha(1f)
                            .start();
                    tvPrimary.animate()
                            .alpha(0f)
                            .start();
                }
            }
        });

        return view;
    }
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // hide(false) needs a real width to move the view fully off screen. The listener therefore
        // waits for the first layout with non-zero bounds, then removes itself.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // All-zero bounds mean the view has not been laid out yet. viewInit keeps the
                // initial hide from running twice.
                if (! viewInit && !(left == 0 && top == 0 && right == 0 && bottom == 0)) {
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);
                }
            }
        });
    }

    /**
     * Set just before the Firebase credential sign-in starts, and cleared in its completion
     * listener whatever the outcome.
     */
    boolean googleSiginingIn = false;
    /**
     * Filled in onCreateView. getErrorString uses it to replace Firebase error codes with these
     * messages and falls back to the exception's own message for codes not listed.
     */
    HashMap<String, String> errorCodes = new HashMap<>();
    /**
     * Starts true to match a scroll view at position 0, where the secondary header is the one
     * shown.
     */
    boolean scrollAtTop = true;

    /**
     * Shown only after sendPasswordResetEmail completes successfully and the reset dialog has been
     * dismissed.
     */
    public void checkYourEmail() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Password Reset");
        alertDialog.setMessage("Your password has been reset, please check your email and follow instructions.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }


    // GOOGLE SIGN IN BEGIN
    private static final int RC_SIGN_IN = 9001;
    /**
     * The intent comes from the activity's Google sign-in client. RC_SIGN_IN is the request code
     * that onActivityResult matches.
     */
    private void signInGoogle() {

        LoginActivity la = loginActivity.get();
        if (la != null) {
            Intent signInIntent = la.mGoogleSignInClient.getSignInIntent();
            // Starting from the fragment rather than the activity routes the result back to this
            // fragment's onActivityResult.
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes are left to the superclass call above.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when the Google pick fails or is cancelled. That
                // exception is caught below, so such a result ends here with no message and no
                // Firebase call.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (Exception e) {

            }

        }
    }
    /**
     * The form is locked and the dots shown until the Firebase task completes, so the email path
     * cannot start at the same time.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        LoginActivity la = loginActivity.get();
        if (la != null) {

            txtEmail.setEnabled(false);
            txtPassword.setEnabled(false);
            btnLogin.setEnabled(false);
            tvLogin.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
            this.progressBar.showNow();
            this.googleSiginingIn = true;

            // Only the Google ID token is passed; the access token argument is null.
            AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
            la.firebaseAuth.signInWithCredential(credential)
                    .addOnCompleteListener(this.getActivity(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // A successful credential sign-in has already authenticated the user.
                            // It goes to checkPolicyGoogle, which reports success without calling
                            // doLogin.
                            if (task.isSuccessful()) {
                                checkPolicyGoogle();
                            } else {
                                // failed alert
                                popUpMessage("Something went wrong, please try again.");
                            }
                            // The form is restored on both outcomes. On success this runs right
                            // after checkPolicyGoogle has shown any dialogs, so the dialogs stay
                            // up over an enabled form.
                            txtEmail.setEnabled(true);
                            txtPassword.setEnabled(true);
                            btnLogin.setEnabled(true);
                            tvLogin.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            progressBar.hideNow();
                            googleSiginingIn = false;
                        }
                    });
        }
    }
    // GOOGLE SIGN IN END

    public void checkPolicy() {
        // When both the privacy and terms flags are already true, doLogin runs at once. Otherwise
        // up to two non-cancelable dialogs are shown together, one per unaccepted document, and
        // login starts only from their accept buttons. For example, with both unaccepted,
        // accepting the terms first stores tosaccepted but does not log in. Accepting the privacy
        // policy afterwards then calls doLogin.
        LoginActivity la = loginActivity.get();
        if (la != null) {
            try {
                if (!PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted") ||
                        !PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("tosaccepted")) {

                    // The privacy dialog object is created even when the policy is already
                    // accepted, so the terms decline handler can reference it. In that case it is
                    // never shown.
                    final Dialog dialogPolicy = new Dialog(la);
                    if (!PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted")) {
                        dialogPolicy.setContentView(R.layout.dialog_tos);
                        dialogPolicy.setCancelable(false);
                        String privacyfile = getString(R.string.privacy_policy_file);
                        ((TextView) dialogPolicy.findViewById(R.id.tvTOS)).setText(Html.fromHtml(readFromAssets("text/" + privacyfile)));
                        ((TextView) dialogPolicy.findViewById(R.id.txtTitle)).setText(getString(R.string.privacy_policy));
                        dialogPolicy.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Accepting the privacy policy starts doLogin at once, whatever
                                // the terms flag holds.
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("privacypolicyaccepted", true);
                                doLogin();
                                dialogPolicy.dismiss();
                            }
                        });
                        dialogPolicy.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("privacypolicyaccepted", false);
                                dialogPolicy.dismiss();
                            }
                        });
                        dialogPolicy.show();
                    }
                    final Dialog dialogTos = new Dialog(la);
                    if (!PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("tosaccepted")) {

                        dialogTos.setContentView(R.layout.dialog_tos);
                        dialogTos.setCancelable(false);
                        String tosfile = getString(R.string.tos_file);
                        ((TextView) dialogTos.findViewById(R.id.tvTOS)).setText(Html.fromHtml(readFromAssets("text/" + tosfile)));
                        ((TextView) dialogTos.findViewById(R.id.txtTitle)).setText(getString(R.string.terms_of_service));
                        dialogTos.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("tosaccepted", true);
                                // Login follows only if the privacy flag is also set, so accepting
                                // the terms alone while the privacy dialog is still open does not
                                // log in.
                                if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted")) {
                                    doLogin();
                                }
                                dialogTos.dismiss();
                            }
                        });
                        dialogTos.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("tosaccepted", false);
                                // Declining the terms also closes a still-pending privacy dialog,
                                // so one decline ends the whole prompt.
                                if (!PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted")) {
                                    dialogPolicy.dismiss();
                                }
                                dialogTos.dismiss();
                            }
                        });
                        dialogTos.show();
                    }

                } else {
                    doLogin();
                }
            } catch (Exception e1) {
                popUpMessage("Something went wrong, please try again.");
            }
        }
    }
    /**
     * This mirrors checkPolicy, but each accept path calls loginListener.onSuccess instead of
     * doLogin, because the Google credential sign-in has already completed. Accepting the privacy
     * policy reports success whatever the terms flag holds. Accepting the terms reports success
     * only when the privacy flag is set.
     */
    public void checkPolicyGoogle() {

        LoginActivity la = loginActivity.get();
        if (la != null) {

            try
            {
                if (!PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted") ||
                        !PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("tosaccepted")) {

                    final Dialog dialogPolicy = new Dialog(la);
                    if (!PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted")) {
                        dialogPolicy.setContentView(R.layout.dialog_tos);
                        dialogPolicy.setCancelable(false);
                        String privacyfile = getString(R.string.privacy_policy_file);
                        ((TextView) dialogPolicy.findViewById(R.id.tvTOS)).setText(Html.fromHtml(readFromAssets("text/" + privacyfile)));
                        ((TextView) dialogPolicy.findViewById(R.id.txtTitle)).setText(getString(R.string.privacy_policy));
                        dialogPolicy.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("privacypolicyaccepted", true);

                                if (loginListener != null) {
                                    loginListener.onSuccess();
                                }

                                dialogPolicy.dismiss();
                            }
                        });
                        dialogPolicy.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("privacypolicyaccepted", false);
                                dialogPolicy.dismiss();
                            }
                        });
                        dialogPolicy.show();
                    }
                    final Dialog dialogTos = new Dialog(la);
                    if (!PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("tosaccepted")) {

                        dialogTos.setContentView(R.layout.dialog_tos);
                        dialogTos.setCancelable(false);
                        String tosfile = getString(R.string.tos_file);
                        ((TextView) dialogTos.findViewById(R.id.tvTOS)).setText(Html.fromHtml(readFromAssets("text/" + tosfile)));
                        ((TextView) dialogTos.findViewById(R.id.txtTitle)).setText(getString(R.string.terms_of_service));
                        dialogTos.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("tosaccepted", true);
                                if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted") && loginListener != null) {
                                    loginListener.onSuccess();
                                }
                                dialogTos.dismiss();
                            }
                        });
                        dialogTos.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("tosaccepted", false);
                                if (!PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted")) {
                                    dialogPolicy.dismiss();
                                }
                                dialogTos.dismiss();
                            }
                        });
                        dialogTos.show();
                    }

                } else {
                    if (loginListener != null) {
                        loginListener.onSuccess();
                    }
                }

            } catch (Exception e1) {
                popUpMessage("Something went wrong, please try again.");
            }
        }
    }
    /**
     * Paths are relative to the app's assets directory; callers pass "text/" plus a file name
     * taken from string resources. Lines are appended with no separator, so lines "<p>a" and
     * "b</p>" become "<p>ab</p>". The text therefore depends on its HTML tags for layout. An
     * IOException from open or readLine reaches the caller.
     */
    public String readFromAssets(String filename) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(getActivity().getAssets().open(filename)));

        StringBuilder sb = new StringBuilder();
        String mLine = reader.readLine();
        while (mLine != null) {
            sb.append(mLine); // process line
            mLine = reader.readLine();
        }

        reader.close();
        return sb.toString();
    }

    /**
     * Both fields are trimmed, the password included, so leading or trailing spaces are never
     * sent. The form stays disabled until a Firebase listener restores it.
     */
    public void doLogin() {
        LoginActivity la = loginActivity.get();
        if (la != null) {

            String EmailHolder = txtEmail.getText().toString().trim();
            String PasswordHolder = txtPassword.getText().toString().trim();

            txtEmail.setEnabled(false);
            txtPassword.setEnabled(false);
            btnLogin.setEnabled(false);
            tvLogin.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
            this.progressBar.showNow();

            // On failure both listeners run. The completion listener restores the form and skips
            // onSuccess, and the failure listener shows the mapped error. On success only the
            // completion listener does anything.
            la.firebaseAuth.signInWithEmailAndPassword(EmailHolder, PasswordHolder)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            txtEmail.setEnabled(true);
                            txtPassword.setEnabled(true);

                            if (task.isSuccessful()) {
                                if (loginListener != null) {
                                    loginListener.onSuccess();
                                }
                            }

                            btnLogin.setEnabled(true);
                            tvLogin.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            progressBar.hideNow();

                        }
                        // If something went wrong. we'll be here, see what your error was and show proper error message to user.
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    popUpMessage(getErrorString(e));

                    txtEmail.setEnabled(true);
                    txtPassword.setEnabled(true);
                    btnLogin.setEnabled(true);
                    tvLogin.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    progressBar.hideNow();
                }
            });
        }
    }

    /**
     * Whitespace-only input counts as empty, because the text is trimmed before TextUtils.isEmpty.
     */
    public boolean validateFields()
    {
        String EmailHolder = txtEmail.getText().toString().trim();
        String PasswordHolder = txtPassword.getText().toString().trim();
        if (TextUtils.isEmpty(EmailHolder) || TextUtils.isEmpty(PasswordHolder))
        {
            popUpMessage("Please enter an Email and Password");
            return false;
        } else {
            return true;
        }
    }

    /**
     * The cast throws ClassCastException for exceptions that are not FirebaseAuthException, and
     * the catch below keeps e.getMessage() as the result. For example, a FirebaseAuthException
     * with code ERROR_WRONG_PASSWORD yields "The password you entered is invalid.", while an
     * unknown code keeps the exception's own message.
     */
    public String getErrorString(Exception e) {
        String error = e.getMessage();
        try {
            FirebaseAuthException fAuthe = (FirebaseAuthException) e;
            String errorCode = fAuthe.getErrorCode();
            if (this.errorCodes.containsKey(errorCode))
            {
                error = this.errorCodes.get(errorCode);
            }
        } catch (Exception e1) {

        }
        return error;
    }

    /**
     * The dialog cannot be cancelled by back or outside taps. The positive button dismisses it
     * through AlertDialog's default button behaviour, even though its listener body is empty.
     */
    public void popUpMessage(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This property animates horizontal translation as a fraction of the view's width, so show and
     * hide work in the range -1 to 0 whatever the screen size. For example, on a 400 px wide view,
     * a fraction of -1 sets translationX to -400. get returns 0 for an unmeasured view to avoid
     * dividing by zero.
     */
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_x_fraction") {
        @Override
        public Float get(View view) {
            return view.getWidth() > 0 ? view.getTranslationX() / view.getWidth() : 0;
        }

        @Override
        public void set(View view, Float fraction) {
            view.setTranslationX(fraction * view.getWidth());
        }

    };

    /**
     * Set once by the first non-zero layout in onViewCreated.
     */
    public boolean viewInit = false;
    public boolean isVisible = false;
    /**
     * This is the fraction the next animation starts from: 0 when shown, -1 when hidden, or the
     * value captured from an animation that was interrupted.
     */
    float translationX = 0;
    ObjectAnimator layoutAnimator;

    /**
     * The no-argument show and hide variants always animate.
     */
    public void show() {
        show(true);
    }
    /**
     * If a hide is still running, its current fraction becomes the start point, so the view
     * reverses from where it is rather than jumping. For example, an interrupted hide at -0.4 is
     * animated from -0.4 back to 0. isVisible is set as soon as the animation starts, not when it
     * ends.
     */
    public void show(boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            // Listeners are removed before cancel, so the interrupted animation's end callback
            // cannot overwrite translationX or visibility.
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, new float[] {translationX, 0});
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (getView() != null) {
                        // Visibility is restored at the start so the view is drawn while it slides
                        // in, since a completed animated hide leaves it GONE.
                        getView().setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    translationX = 0;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            // A zero-length animation moves the view to 0 on the next animation frame, with no
            // listener attached.
            layoutAnimator.setDuration(0);
        }
        layoutAnimator.start();
        isVisible = true;
    }

    public void hide() {
        hide(true);
    }
    /**
     * This works like show, but targets a fraction of -1, one full width to the left. The animated
     * branch makes the view GONE when the slide ends. The non-animated branch skips the animator's
     * start call and instead sets the end state directly in a posted runnable.
     */
    public void hide(boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, new float[] {translationX, -1});
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getView() != null) {
                        getView().setVisibility(View.GONE);
                    }
                    translationX = -1;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            layoutAnimator.start();
            isVisible = false;
        } else {
            // new Handler() binds to the calling thread's looper; from onLayoutChange that is the
            // main thread. Posting defers the move until the current layout pass has finished.
            Handler mainHandler = new Handler();
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        translationX = -1;
                        // getWidth is read at run time, after layout, so the view ends exactly one
                        // width off screen.
                        getView().setTranslationX(-getView().getWidth());
                        getView().setVisibility(View.GONE);
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * onBack comes from the back button and onSignup from the signup button. onSuccess fires after
     * a Firebase sign-in, once the privacy policy and terms flags are accepted.
     */
    public interface LoginListener {
        void onBack();
        void onSuccess();
        void onSignup();
    }

}

/*
 * Runs the sign-up screen: it registers an email and password account through the host activity's
 * firebaseAuth, or signs in with Google by launching the activity's Google sign-in client and
 * exchanging the returned ID token for a Firebase credential. Both paths pass a privacy policy and
 * terms gate whose two accepted flags live in PreferenceHelper, and results go to the host through
 * SignupListener. The screen slides sideways through show and hide, which share one animator and a
 * width-fraction property, and swaps two header texts as the form scrolls. setLoginActivity has to
 * be called before the buttons are used, because every action reads the activity through the weak
 * reference and does nothing once it is cleared.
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
 * The host wires this fragment with setSignupListener and setLoginActivity; the view fields below
 * stay null until onCreateView has run.
 */
public class SignUpFragment extends Fragment {
    /**
     * onActivityResult matches this request code to pick the Google picker's result out of any
     * other result delivered to this fragment.
     */
    private static final int RC_SIGN_UP = 9002;
    DilatingDotsProgressBar progressBar;
    RelativeLayout btnRegister;
    TextView tvSignUp;
    EditText txtEmail, txtPassword;
    Button btnLogin;
    MainScreenButtonView btnGoogle, iv_back;

    /**
     * Host callbacks: onLogin when the user switches to the login screen, onBack from the back
     * button, and onSuccess after registration or a Google sign-in that clears the policy gate.
     * Every call site checks for null, so with no listener these events are dropped.
     */
    public interface SignupListener {
        public void onLogin();
        public void onBack();
        public void onSuccess();
    }

    SignupListener signupListener;
    TextView tvSecondary, tvPrimary;
    ScrollView scrollView;

    public void setSignupListener(SignupListener signupListener) {
        this.signupListener = signupListener;
    }

    /**
     * Held weakly so the fragment does not keep the activity alive; the activity supplies
     * firebaseAuth and mGoogleSignInClient.
     */
    private WeakReference<LoginActivity> loginActivity;

    public void setLoginActivity(LoginActivity loginActivity) {
        this.loginActivity = new WeakReference<LoginActivity>(loginActivity);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        progressBar = (DilatingDotsProgressBar) view.findViewById(R.id.progressBar);
        btnRegister = (RelativeLayout) view.findViewById(R.id.btnSignUp);
        // validateFields shows its own message for blank fields, and only when it returns true
        // does checkPolicy run, which may show dialogs before doRegister is reached.
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateFields())
                    checkPolicy();
            }
        });
        txtEmail = (EditText) view.findViewById(R.id.email);
        txtPassword = (EditText) view.findViewById(R.id.password);
        // Only the key-down of Enter or D-pad center is handled, and it returns true so the key is
        // consumed; every other key and action returns false and is passed on.
        txtPassword.setOnKeyListener(new EditText.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            try {
                                // Same checks as the sign-up button. doRegister() still
                                // rejects a blank email or password.
                                if (validateFields())
                                    checkPolicy();
                            } catch (Exception aa) {
                            }
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (signupListener != null)
                    signupListener.onLogin();
            }
        });
        // googleSiginingIn is set only once firebaseAuthWithGoogle starts the Firebase exchange,
        // not while the Google picker is open, so it blocks taps during the exchange alone.
        btnGoogle = (MainScreenButtonView) view.findViewById(R.id.btnGoogle);
        btnGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!googleSiginingIn)
                    signInGoogle();
            }
        });
        iv_back = (MainScreenButtonView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (signupListener != null)
                    signupListener.onBack();
            }
        });
        tvSignUp = (TextView) view.findViewById(R.id.tvSignUp);
        // Runs on every onCreateView, but put replaces existing keys, so a recreated view still
        // leaves these 16 entries. getErrorString uses them to turn a FirebaseAuthException code
        // into the text shown to the user.
        errorCodes.put("ERROR_INVALID_CUSTOM_TOKEN", "The custom token format is incorrect. Please check the documentation.");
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
        tvPrimary = (TextView) view.findViewById(R.id.primaryText);
        tvSecondary = (TextView) view.findViewById(R.id.secondaryText);
        scrollView = (ScrollView) view.findViewById(R.id.scMain);
        // scrollAtTop records which side of the 150 pixel mark was last handled, so the fades
        // start only when that mark is crossed. Example: scrolling from y=100 to 160 fades the
        // secondary text out and the primary in; going on to 300 does nothing, and coming back to
        // 149 reverses the fades.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int x, int y, int oldX, int oldY) {
                if (y >= 150 && scrollAtTop) {
                    scrollAtTop = false;
                    tvSecondary.animate().alpha(0).start();
                    tvPrimary.animate().alpha(1).start();
                } else if (y < 150 && !scrollAtTop) {
                    scrollAtTop = true;
                    tvSecondary.animate().alpha(1).start();
                    tvPrimary.animate().alpha(0).start();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // hide(false) shifts the view by its width, which is 0 before the first layout, so this
        // waits for a layout with non-zero bounds, then removes itself and sets viewInit so it
        // runs once. The fragment therefore starts off-screen and GONE until show is called.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!viewInit && (left != 0 || top != 0 || right != 0 || bottom != 0)) {
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);
                }
            }
        });
    }

    private void signInGoogle() {
        LoginActivity la = this.loginActivity.get();
        if (la != null) {
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult with RC_SIGN_UP.
            Intent signInIntent = la.mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_UP);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored. getResult throws when the picker fails or is cancelled;
        // the catch discards that without a message, and the form was never locked, so nothing
        // needs undoing.
        if (requestCode == RC_SIGN_UP) {
            GoogleSignInAccount account = null;
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (Exception e) {
            }
        }

    }

    /**
     * True while a Google credential exchange is in flight; the Google button ignores taps while
     * it is set.
     */
    boolean googleSiginingIn = false;

    /**
     * Locks the form and shows the progress dots, then exchanges the account's ID token for a
     * Firebase credential. The completion handler unlocks the form on both outcomes, after the
     * policy gate has already been started on success.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        LoginActivity la = this.loginActivity.get();
        if (la != null) {
            txtEmail.setEnabled(false);
            txtPassword.setEnabled(false);
            btnRegister.setEnabled(false);
            tvSignUp.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.showNow();
            googleSiginingIn = true;
            // Only the ID token is passed; the access token argument is null.
            AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
            // Not tied to the activity lifecycle, so the form is unlocked even if the activity
            // stops while the sign-in is in flight.
            la.firebaseAuth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    // Success goes to the policy gate. Failure shows a fixed message rather than
                    // the Firebase error text that the email path shows.
                    if (task.isSuccessful()) {
                        checkPolicyGoogle();
                    } else {
                        popUpMessage("Something went wrong, please try again.");
                    }
                    txtEmail.setEnabled(true);
                    txtPassword.setEnabled(true);
                    btnRegister.setEnabled(true);
                    tvSignUp.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    progressBar.hideNow();
                    googleSiginingIn = false;
                }
            });
        }

    }

    /**
     * Same gate as checkPolicy, but ends in onSuccess instead of doRegister because the Firebase
     * sign-in has already happened. Cases: both flags set reports success at once; only one flag
     * unset shows just that dialog, and accepting it reports success; both unset shows both
     * dialogs, the terms dialog last and so on top.
     */
    public void checkPolicyGoogle() {
        LoginActivity la = this.loginActivity.get();
        if (la != null) {
            try {
                if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted") == true && PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("tosaccepted") == true) {
                    if (signupListener != null)
                        signupListener.onSuccess();
                } else {
                    // Built even when it is not shown, because the terms dialog's decline handler
                    // dismisses it.
                    final Dialog dialogPolicy = new Dialog(la);
                    if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted") == false) {
                        dialogPolicy.setContentView(R.layout.dialog_tos);
                        dialogPolicy.setCancelable(false);

                        // The HTML comes from assets/text/ under a name taken from a string
                        // resource; if reading it throws, the outer catch shows the generic
                        // message and no later dialog is built.
                        String privacyfile = getString(R.string.privacy_policy_file);
                        ((TextView) dialogPolicy.findViewById(R.id.tvTOS)).setText(Html.fromHtml(readFromAssets("text/" + privacyfile)));
                        ((TextView) dialogPolicy.findViewById(R.id.txtTitle)).setText(getString(R.string.privacy_policy));

                        dialogPolicy.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // As on the email path, accepting the policy reports success
                                // without checking the terms flag.
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("privacypolicyaccepted", true);
                                if (signupListener != null)
                                    signupListener.onSuccess();
                                dialogPolicy.dismiss();
                            }
                        });
                        dialogPolicy.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Declining only rewrites the flag and closes this dialog; the
                                // listener is not called.
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("privacypolicyaccepted", false);
                                dialogPolicy.dismiss();
                            }
                        });
                        dialogPolicy.show();
                    }

                    final Dialog dialogTos = new Dialog(la);
                    if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("tosaccepted") == false) {
                        dialogTos.setContentView(R.layout.dialog_tos);
                        dialogTos.setCancelable(false);

                        String tosfile = getString(R.string.tos_file);
                        ((TextView) dialogTos.findViewById(R.id.tvTOS)).setText(Html.fromHtml(readFromAssets("text/" + tosfile)));
                        ((TextView) dialogTos.findViewById(R.id.txtTitle)).setText(getString(R.string.terms_of_service));

                        dialogTos.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("tosaccepted", true);
                                // With the policy still unaccepted, accepting the terms waits for
                                // the policy dialog's accept to report success.
                                if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted") == true) {
                                    if (signupListener != null)
                                        signupListener.onSuccess();
                                }
                                dialogTos.dismiss();
                            }
                        });
                        dialogTos.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("tosaccepted", false);
                                // While the policy is unaccepted, declining the terms also closes
                                // the policy dialog, ending the flow with no callback.
                                if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted") == false) {
                                    dialogPolicy.dismiss();
                                }
                                dialogTos.dismiss();
                            }
                        });
                        dialogTos.show();
                    }
                }
            } catch (Exception e) {
                // Any exception here, such as a failed asset read, shows the generic message;
                // dialogs already shown stay open.
                popUpMessage("Something went wrong, please try again.");
            }
        }
    }

    /**
     * Email path of the policy gate. With both flags already set it registers at once. Otherwise
     * it shows a dialog for each unset flag, and accepting the privacy policy, or the terms once
     * the policy is accepted, calls doRegister().
     */
    public void checkPolicy() {
        LoginActivity la = this.loginActivity.get();
        if (la != null) {
            try {
                if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted") == true && PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("tosaccepted") == true) {
                    // doRegister reads the fields again itself, so text edited while the dialogs
                    // were open is what gets registered.
                    doRegister();
                } else {
                    // Built even when it is not shown, because the terms dialog's decline handler
                    // dismisses it.
                    final Dialog dialogPolicy = new Dialog(la);
                    if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted") == false) {

                        dialogPolicy.setContentView(R.layout.dialog_tos);
                        dialogPolicy.setCancelable(false);

                        String privacyfile = getString(R.string.privacy_policy_file);
                        ((TextView) dialogPolicy.findViewById(R.id.tvTOS)).setText(Html.fromHtml(readFromAssets("text/" + privacyfile)));
                        ((TextView) dialogPolicy.findViewById(R.id.txtTitle)).setText(getString(R.string.privacy_policy));

                        dialogPolicy.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("privacypolicyaccepted", true);
                                // Registration starts here whether or not the terms dialog is
                                // still open. Accepting the terms starts it only when the privacy
                                // policy is already accepted.
                                doRegister();
                                dialogPolicy.dismiss();
                            }
                        });
                        dialogPolicy.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("privacypolicyaccepted", false);
                                dialogPolicy.dismiss();
                            }
                        });
                        dialogPolicy.show();
                    }
                    final Dialog dialogTos = new Dialog(la);
                    if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("tosaccepted") == false) {
                        dialogTos.setContentView(R.layout.dialog_tos);
                        dialogTos.setCancelable(false);

                        String tosfile = getString(R.string.tos_file);
                        ((TextView) dialogTos.findViewById(R.id.tvTOS)).setText(Html.fromHtml(readFromAssets("text/" + tosfile)));
                        ((TextView) dialogTos.findViewById(R.id.txtTitle)).setText(getString(R.string.terms_of_service));

                        dialogTos.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // With the policy still unaccepted, accepting the terms only
                                // stores the flag, and registration waits for the policy dialog.
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("tosaccepted", true);
                                if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted") == true) {
                                    doRegister();
                                }
                                dialogTos.dismiss();
                            }
                        });
                        dialogTos.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PreferenceHelper.getInstance(getActivity()).setBooleanSettingValue("tosaccepted", false);
                                // Declining the terms while the policy is unaccepted closes both
                                // dialogs, so no registration starts.
                                if (PreferenceHelper.getInstance(getContext()).getBooleanSettingsValue("privacypolicyaccepted") == false) {
                                    dialogPolicy.dismiss();
                                }
                                dialogTos.dismiss();
                            }
                        });
                        dialogTos.show();

                    }
                }
            } catch (Exception e) {
                // Failures while building the dialogs, such as an asset read error, end here with
                // the generic message.
                popUpMessage("Something went wrong, please try again.");
            }
        }
    }

    /**
     * Needs the fragment attached, since getActivity supplies the assets. Lines are appended
     * without their line terminators and decoded with the platform default charset.
     */
    public String readFromAssets(String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(filename)));

        StringBuilder sb = new StringBuilder();
        String mLine = reader.readLine();
        while (mLine != null) {
            sb.append(mLine);
            mLine = reader.readLine();
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Re-reads both fields, locks the form and shows the progress dots, then asks Firebase to
     * create the account. Both fields are trimmed, so spaces at either end of the password are not
     * part of the registered password.
     */
    public void doRegister() {
        LoginActivity la = this.loginActivity.get();
        if (la != null) {
            String EmailHolder = txtEmail.getText().toString().trim();

            // Checked again here in case a caller reaches this method without
            // validateFields().
            if (EmailHolder.equals("")) {
                popUpMessage("Please enter a valid email");
            } else {
                String PasswordHolder = txtPassword.getText().toString().trim();
                if (PasswordHolder.equals("")) {
                    popUpMessage("Please enter a valid password");
                } else {
                    // The register button is disabled before the request starts, so a second tap
                    // cannot start another account creation while this one is pending.
                    btnRegister.setEnabled(false);
                    tvSignUp.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);


                    txtEmail.setEnabled(false);
                    txtPassword.setEnabled(false);
                    progressBar.showNow();
                    // Two listeners are attached: onComplete runs for every outcome and unlocks
                    // the form, while onFailure runs only on failure and adds the error message,
                    // so a failure unlocks the form twice, which has no further effect.
                    la.firebaseAuth.createUserWithEmailAndPassword(
                            EmailHolder, PasswordHolder).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            try {
                                // On success onSuccess is called before the form is unlocked;
                                // exceptions inside this handler are swallowed.
                                if (task.isSuccessful()) {
                                    if (signupListener != null)
                                        signupListener.onSuccess();
                                }
                                txtEmail.setEnabled(true);
                                txtPassword.setEnabled(true);
                                btnRegister.setEnabled(true);
                                tvSignUp.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                progressBar.hideNow();
                            } catch (Exception e) {
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Shows the mapped text for known Firebase auth codes and the
                            // exception message otherwise.
                            popUpMessage(getErrorString(e));
                            txtEmail.setEnabled(true);
                            txtPassword.setEnabled(true);
                            btnRegister.setEnabled(true);
                            tvSignUp.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            progressBar.hideNow();
                        }
                    });
                }
            }
        }
    }

    public boolean validateFields() {
        boolean eligible = false;
        String EmailHolder = txtEmail.getText().toString().trim();
        String PasswordHolder = txtPassword.getText().toString().trim();
        if (!TextUtils.isEmpty(EmailHolder) && !TextUtils.isEmpty(PasswordHolder)) {
            if (!EmailHolder.toLowerCase().contains("@internal.example"))
                eligible = true;
        } else {
            popUpMessage("Please enter an Email and Password");
        }
        return eligible;
    }

    /**
     * Error code to message table filled in onCreateView; empty before the view is first created.
     */
    HashMap<String, String> errorCodes = new HashMap<String, String>();

    /**
     * Starts from the exception's own message. The cast throws for exceptions that are not
     * FirebaseAuthException, and the catch keeps that message; a code missing from the table also
     * keeps it. Example: ERROR_EMAIL_ALREADY_IN_USE becomes the "already in use" text.
     */
    public String getErrorString(Exception e) {
        String error = e.getMessage();
        try {
            String errorCode = ((FirebaseAuthException) e).getErrorCode();
            if (errorCodes.containsKey(errorCode))
                error = errorCodes.get(errorCode);
        } catch (Exception ee) {
        }
        return error;

    }

    /**
     * Needs the fragment attached for getContext. The dialog cannot be cancelled by back or an
     * outside tap, and its single OK button only closes it.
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
     * Starts true, matching a form that opens scrolled to the top.
     */
    public boolean scrollAtTop = true;
    /**
     * Set by the first non-empty layout in onViewCreated so the initial hide runs only once.
     */
    public boolean viewInit = false;

    public void show() {
        this.show(true);
    }

    /**
     * One animator shared by show and hide, so either can cut the other short. translationX holds
     * the current offset as a fraction of the view's width: 0 is in place and 1 is one full width
     * to the right.
     */
    ObjectAnimator layoutAnimator;
    float translationX = 0;

    /**
     * If a hide is still running, its current fraction becomes the start point and its listeners
     * are removed before cancel, because cancel also fires onAnimationEnd, which would set GONE
     * and the fraction to 1. Example: a hide stopped at 0.4 makes show animate from 0.4 to 0.
     */
    public void show(boolean animated) {

        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        // Animates from the stored fraction, not from the view's actual offset.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 0);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        // The zero-length path adds no listener, so it neither makes the view visible nor resets
        // translationX to 0.
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (getView() != null)
                        getView().setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Records the resting position so the next hide starts from 0.
                    translationX = 0;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        } else {
            layoutAnimator.setDuration(0);
        }
        layoutAnimator.start();
        // Set as soon as the animation starts, not when it ends.
        isVisible = true;
    }

    public void hide() {
        this.hide(true);
    }

    public boolean isVisible = true;

    /**
     * Animated, slides from the stored fraction to 1 over 300 ms and sets GONE at the end. Not
     * animated, posts the move so it runs after the current layout pass, when the width is known;
     * that path never starts the animator it builds.
     */
    public void hide(boolean animated) {

        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        // A target of 1 is one full width: on a 1080 pixel wide view the offset ends at 1080.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 1);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animated == true) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (getView() != null) {
                        getView().setVisibility(View.GONE);
                    }
                    // Records the off-screen position so a following show starts from 1.
                    translationX = 1;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            layoutAnimator.start();
            // Set at once when animated; on the posted path it changes only if the view still
            // exists when the runnable runs.
            isVisible = false;
        } else {
            // The Handler uses the calling thread's looper, the main thread when this comes from
            // onLayoutChange.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        translationX = 1;
                        // Sets the pixel offset directly, the same as the property would give for
                        // a fraction of 1.
                        getView().setTranslationX(getView().getWidth());
                        getView().setVisibility(View.GONE);
                        isVisible = false;
                    }
                }
            });
        }
    }

    // Translation expressed as a fraction of the view's width
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_x_fraction") {
        @Override
        public Float get(View view) {
            // A zero width returns 0 rather than dividing by zero; a 540 pixel offset on a 1080
            // pixel view reads as 0.5.
            return view.getWidth() <= 0 ? 0 : view.getTranslationX() / view.getWidth();
        }

        @Override
        public void set(View view, Float value) {
            // The fraction is scaled by the current width, so 0.5 on a 1080 pixel view moves it
            // 540 pixels; while the width is 0 every value gives an offset of 0.
            view.setTranslationX(view.getWidth() * value);
        }
    };
}

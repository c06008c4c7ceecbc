/*
 * Presents a start screen whose top and bottom panels fade out when the login or signup button
 * opens the matching fragment from the layout. Fragment callbacks switch between the two forms,
 * return to the start screen, or on success start MainActivity and finish. Google Sign-In and
 * Firebase Auth clients are built here for the fragments, which get this activity through
 * setLoginActivity. The back button closes whichever fragment is visible before leaving the
 * activity.
 */
package com.selsatec.app.login;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;

import java.lang.reflect.Field;

public class LoginActivity extends AppCompatActivity {

    public static final String EXTRA_NEXT_INTENT = "selsatec.LoginActivity.EXTRA_NEXT_INTENT";
    RelativeLayout rlSignup;
    RelativeLayout rlLogin;

    LogInFragment logInFragment;
    SignUpFragment signUpFragment;

    LinearLayout ll_bottom;
    LinearLayout ll_top;

    public GoogleSignInClient mGoogleSignInClient;
    FirebaseAuth firebaseAuth;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        FirebaseApp.initializeApp(this);

        // Keeps the soft keyboard hidden when the screen first appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        firebaseAuth = FirebaseAuth.getInstance();

        // setImportantForAutofill exists only from API 26, so older devices skip it; it excludes
        // the whole window and its children from autofill.
        if(Build.VERSION.SDK_INT >= 26)
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        // Both fragments are declared in the layout, so they exist once setContentView has run and
        // can be fetched by id.
        logInFragment = (LogInFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment);
        logInFragment.setLoginListener(new LogInFragment.LoginListener() {
            @Override
            public void onSignup() {
                logInFragment.hide();
                signUpFragment.show();
                hideKeyboard();
            }

            @Override
            public void onSuccess() {

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the
                // activities above it cleared and receives the intent instead of a new instance
                // being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();

                if(Build.VERSION.SDK_INT < 26) {
                    System.exit(0);
                }
            }

            @Override
            public void onBack() {
                showMainScreen();
                logInFragment.hide();
                hideKeyboard();
            }
        });


        signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentById(R.id.signupFragment);
        signUpFragment.setSignupListener(new SignUpFragment.SignupListener() {
            @Override
            public void onSuccess() {

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();

                if(Build.VERSION.SDK_INT < 26) {
                    System.exit(0);
                }
            }

            @Override
            public void onBack() {
                showMainScreen();
                signUpFragment.hide();
                hideKeyboard();
            }

            @Override
            public void onLogin() {
                signUpFragment.hide();
                logInFragment.show();
                hideKeyboard();
            }
        });


        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        ll_top = (LinearLayout) findViewById(R.id.ll_top);

        rlLogin = (RelativeLayout) findViewById(R.id.rlLogin);
        rlLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMainScreen();
                logInFragment.show();
            }
        });

        rlSignup = (RelativeLayout) findViewById(R.id.rlSignup);
        rlSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMainScreen();
                signUpFragment.show();
            }
        });


        logInFragment.setLoginActivity(this);
        signUpFragment.setLoginActivity(this);
        hideKeyboard();
    }

    public void hideMainScreen() {

        // Guards calls made before the views are bound; only alpha is animated, visibility is left
        // as it is.
        if (ll_bottom != null && ll_top != null) {
            ll_bottom.animate().alpha(0.0f).start();
            ll_top.animate().alpha(0.0f).start();
        }
    }

    public void showMainScreen() {

        if (ll_bottom != null && ll_top != null) {
            ll_bottom.animate().alpha(1.0f).start();
            ll_top.animate().alpha(1.0f).start();
        }
    }

    @Override
    public void onBackPressed() {

        // The login fragment is checked first; the activity is left only when neither fragment is
        // showing.
        if (logInFragment.isVisible) {
            showMainScreen();
            logInFragment.hide();
        } else if (signUpFragment.isVisible) {
            showMainScreen();
            signUpFragment.hide();
        } else {
            super.onBackPressed();
        }
    }

    public void hideKeyboard() {

        try
        {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token comes from the signup fragment's view; if that view is absent the
            // resulting exception is swallowed.
            inputManager.hideSoftInputFromWindow(signUpFragment.getView().getWindowToken(),
                    0);
        }
        catch (Exception exception)
        {
            // Ignore
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clear the Samsung clipboard manager's reference to this activity
        try {
            Object service;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.MANUFACTURER.equals("samsung")) {
                    // The class and its mContext field are found by reflection, and any failure,
                    // such as the class not existing, is swallowed so onDestroy still completes.
                    Class<?> semClipboardManagerClass = Class.forName("com.samsung.android.content.clipboard.SemClipboardManager");
                    service = getSystemService(semClipboardManagerClass);

                    Field field = service.getClass().getDeclaredField("mContext");
                    field.setAccessible(true);
                    field.set(service, null);
                }
            }
        } catch (Exception e) {
        }
    }
}

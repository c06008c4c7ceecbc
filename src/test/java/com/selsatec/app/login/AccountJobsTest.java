/*
 * Robolectric tests of the account screens against FirebaseAuth: sign up with the policy and terms
 * dialogs, e-mail sign-in and its error messages, password reset, Google sign-in, and sign-out
 * from the side bar. openLogin signs out, builds LoginActivity and sets both acceptance flags to
 * one value, and account creates a user with password "secret1" and signs it out again. Every
 * e-mail is unique through System.nanoTime, so the tests do not collide on accounts. Results are
 * read from Robolectric shadows: the latest alert dialog's message, shown dialogs, and the next
 * started Intent, which assertStartedMain expects to be MainActivity.
 */
package com.selsatec.app.login;

import static com.selsatec.app.AppHost.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.selsatec.app.util.PreferenceHelper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/** Sign up, sign in, password reset, Google sign-in, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The tests read getCurrentUser on this instance to tell whether a sign-in took effect.
     */
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    @Test
    public void signUpShowsPolicyAndTermsThenRegisters() {
        String email = unique("new");
        // With neither the policy nor the terms accepted, signing up has to show both dialogs
        // first.
        LoginActivity a = openLogin(false);
        a.findViewById(R.id.rlSignup).performClick();
        View form = a.signUpFragment.getView();
        type(form, email, "secret1");
        form.findViewById(R.id.btnSignUp).performClick();
        idle(0);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The policy is shown before the terms, so they are the second-to-last and last of the
        // shown dialogs.
        Dialog policy = shown.get(shown.size() - 2), terms = shown.get(shown.size() - 1);
        assertEquals("Privacy policy", text(policy, R.id.txtTitle));
        assertTrue(text(policy, R.id.tvTOS).contains("This app uses your location"));
        assertEquals("Terms of service", text(terms, R.id.txtTitle));
        assertFalse(text(terms, R.id.tvTOS).isEmpty());
        // The terms are accepted before the policy, and only then does registration go through and
        // MainActivity start.
        terms.findViewById(R.id.btn_accept).performClick();
        policy.findViewById(R.id.btn_accept).performClick();
        idle(0);
        assertStartedMain(a, email);

        // The same e-mail again: the policy is already accepted and the sign-in service refuses it.
        a = openLogin(true);
        a.findViewById(R.id.rlSignup).performClick();
        form = a.signUpFragment.getView();
        type(form, email, "secret1");
        form.findViewById(R.id.btnSignUp).performClick();
        idle(0);
        // The second sign-up is refused with the sign-in service's own message, and no user is
        // left signed in.
        assertEquals("The email address is already in use by another account.", lastMessage());
        assertNull(auth.getCurrentUser());
    }

    @Test
    public void signInWithEmailAndItsErrors() {
        String email = account();
        LoginActivity a = openLogin(true);
        a.findViewById(R.id.rlLogin).performClick();
        View form = a.logInFragment.getView();
        // Each row gives an e-mail, a password and the expected alert message; none of them may
        // start an activity.
        String[][] cases = {
                {"", "", "Please enter an Email and Password"},
                {unique("nobody"), "secret1", "The email you've entered does not exist."},
                {email, "wrong99", "The password you entered is invalid."}};
        for (String[] c : cases) {
            type(form, c[0], c[1]);
            form.findViewById(R.id.btnLogin).performClick();
            idle(0);
            assertEquals(c[2], lastMessage());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        // Spaces around the e-mail still sign in as the bare address, so the input is trimmed
        // before use.
        type(form, " " + email + " ", "secret1");
        form.findViewById(R.id.btnLogin).performClick();
        idle(0);
        assertStartedMain(a, email);
    }

    /** Enter in the password field asks for the terms not yet accepted; accepting them signs in. */
    @Test
    public void enterSignsInOnceTheTermsAreAccepted() {
        String email = account();
        LoginActivity a = openLogin(true);
        // The policy stays accepted while the terms are reset, so only the terms dialog should
        // appear.
        PreferenceHelper.getInstance(a).setBooleanSettingValue("tosaccepted", false);
        a.findViewById(R.id.rlLogin).performClick();
        View form = a.logInFragment.getView();
        type(form, email, "secret1");
        // The Enter key on the password field submits the form just as the login button does.
        form.findViewById(R.id.password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle(0);
        // Nothing starts until the terms are accepted.
        assertNull(shadowOf(a).getNextStartedActivity());
        acceptTerms();
        assertStartedMain(a, email);
    }

    @Test
    public void resetForgottenPassword() {
        String email = account();
        LoginActivity a = openLogin(true);
        a.findViewById(R.id.rlLogin).performClick();
        View form = a.logInFragment.getView();
        type(form, unique("nobody"), "");
        form.findViewById(R.id.btnForgot).performClick();
        Dialog reset = ShadowDialog.getLatestDialog();
        // The first reset, made before et_email is set by the test, fails and leaves the dialog
        // open.
        reset.findViewById(R.id.btn_reset).performClick();
        idle(0);
        assertEquals("Something went wrong while resetting please try again.", lastMessage());
        assertTrue(reset.isShowing());
        ((EditText) reset.findViewById(R.id.et_email)).setText(email);
        reset.findViewById(R.id.btn_reset).performClick();
        idle(0);
        assertFalse(reset.isShowing());
        // A successful reset closes the dialog and reports success in an alert titled "Password
        // Reset".
        assertEquals("Password Reset", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void signInWithGoogle() {
        String email = unique("google");
        LoginActivity a = openLogin(true);
        a.findViewById(R.id.rlLogin).performClick();
        // A cancelled chooser leaves the screen as it is.
        shadowOf(a).receiveResult(chooseGoogle(a), Activity.RESULT_CANCELED, new Intent());
        idle(0);
        assertNull(auth.getCurrentUser());
        assertFalse(a.isFinishing());
        // The result Intent carries the e-mail that the test then expects as the current user.
        shadowOf(a).receiveResult(chooseGoogle(a), Activity.RESULT_OK, new Intent().putExtra("email", email));
        idle(0);
        assertStartedMain(a, email);

        // Terms not yet accepted: signed in once they are
        a = openLogin(true);
        PreferenceHelper.getInstance(a).setBooleanSettingValue("tosaccepted", false);
        a.findViewById(R.id.rlLogin).performClick();
        shadowOf(a).receiveResult(chooseGoogle(a), Activity.RESULT_OK, new Intent().putExtra("email", email));
        idle(0);
        acceptTerms();
        assertStartedMain(a, email);
    }

    @Test
    public void signOutFromSideBar() throws Exception {
        String email = account();
        // Signing in directly, without the login screen, lets MainActivity open for a signed-in
        // user.
        auth.signInWithEmailAndPassword(email, "secret1");
        idle(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        main.findViewById(R.id.ll_log_out).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the sign-out; afterwards LoginActivity starts and
        // MainActivity finishes.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNull(auth.getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    // Taps the Google button and returns the sign-in screen's Intent it started for a result.
    private static Intent chooseGoogle(LoginActivity a) {
        a.logInFragment.getView().findViewById(R.id.btnGoogle).performClick();
        // The start is also recorded among the plain started activities, so it is drained here;
        // otherwise the next getNextStartedActivity in assertStartedMain would return it instead
        // of the MainActivity start.
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).getNextStartedActivity();
        return chooser.intent;
    }

    private LoginActivity openLogin(boolean policyAccepted) {
        // Signing out first keeps a session from an earlier test from affecting the new screen.
        auth.signOut();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        PreferenceHelper.getInstance(a).setBooleanSettingValue("privacypolicyaccepted", policyAccepted);
        PreferenceHelper.getInstance(a).setBooleanSettingValue("tosaccepted", policyAccepted);
        idle(0);
        return a;
    }

    private static void acceptTerms() {
        Dialog terms = ShadowDialog.getLatestDialog();
        assertEquals("Terms of service", text(terms, R.id.txtTitle));
        terms.findViewById(R.id.btn_accept).performClick();
        idle(0);
    }

    private String account() {
        String email = unique("user");
        // Creating the account also signs it in, hence the signOut that follows.
        auth.createUserWithEmailAndPassword(email, "secret1");
        idle(0);
        auth.signOut();
        return email;
    }

    private void assertStartedMain(LoginActivity a, String email) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Success means MainActivity was started, the login screen is finishing, and the signed-in
        // e-mail is the expected one.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals(email, auth.getCurrentUser().getEmail());
    }

    private static void type(View form, String email, String password) {
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String unique(String name) {
        return name + System.nanoTime() + "@mail.example";
    }
}

/* Stand-in for the Firebase Auth SDK (sign-in service): in-memory accounts; failures carry the real error codes. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

// error codes: ERROR_INVALID_EMAIL, ERROR_WRONG_PASSWORD, ERROR_USER_NOT_FOUND, ERROR_EMAIL_ALREADY_IN_USE,
// ERROR_WEAK_PASSWORD (under 6 characters), ERROR_INVALID_CREDENTIAL; answers arrive on the main thread
public class FirebaseAuth {
    private static FirebaseAuth instance;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /**
     * Accounts live only in these maps for the process, keyed by lower-cased e-mail; the real
     * service keeps them on its servers.
     */
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    /**
     * The signed-in user is held only in memory and is lost with the process, whereas the real SDK
     * restores it on the next launch.
     */
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = users.get(email.toLowerCase());
        if (!EMAIL.matcher(email).matches()) {
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        } else if (user == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        } else if (!password.equals(passwords.get(email.toLowerCase()))) {
            return fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        }
        return signIn(user);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!EMAIL.matcher(email).matches()) {
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        } else if (users.containsKey(email.toLowerCase())) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        } else if (password.length() < 6) {
            return fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
        }
        passwords.put(email.toLowerCase(), password);
        return signIn(newUser(email));
    }

    // a Google credential's token is the account's e-mail (see GoogleSignIn); an unknown one makes a new user
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = credential.idToken;
        if (email == null || !EMAIL.matcher(email).matches()) {
            return fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.");
        }
        FirebaseUser user = users.get(email.toLowerCase());
        return signIn(user != null ? user : newUser(email));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!EMAIL.matcher(email).matches()) {
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        } else if (!users.containsKey(email.toLowerCase())) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        // No e-mail is sent here; the real call sends a reset message to the address.
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> null);
    }

    public void signOut() {
        currentUser = null;
    }

    private FirebaseUser newUser(String email) {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email, System.currentTimeMillis());
        users.put(email.toLowerCase(), user);
        return user;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> new AuthResult());
    }

    private static <T> Task<T> fail(final String errorCode, final String message) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            throw new FirebaseAuthException(errorCode, message);
        });
    }
}

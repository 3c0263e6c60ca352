/*
 * Decides at launch whether a sign-in is needed and runs the sign-in form when it is. onCreate
 * goes straight to goOn when SessionHelper already holds a session. Otherwise it wires the button
 * to attemptLogin, which checks the fields and starts a UserLoginTask. The task calls
 * SessionHelper.signIn off the main thread, and onPostExecute then moves on, marks the password
 * field or offers a retry dialog. mAuthTask is the shared state: it is set when a task starts and
 * cleared in onPostExecute and onCancelled, which keeps a second sign-in from starting while one
 * is running.
 */
package com.rennelix.gripper.ui.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.rennelix.gripper.R;
import com.rennelix.gripper.helper.SessionHelper;
import com.rennelix.gripper.ui.MainActivity;
import com.rennelix.gripper.ui.OnboardingActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The launcher. With a saved session it goes straight on; otherwise it shows the sign-in form.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * This is non-null only while a sign-in is running.
     */
    private UserLoginTask mAuthTask = null;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * The form and the progress view are swapped by showProgress; both fields are set only on the
     * path that inflates the layout.
     */
    private View mLoginFormView;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning before setContentView leaves the view fields null on this path; goOn finishes
        // the activity, so they are never used.
        if (SessionHelper.getSession(this) != null) {
            goOn();
            return;
        }

        setContentView(R.layout.activity_login);

        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.progress);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Onboarding comes first until it has been completed once, then the main screen.
     */
    private void goOn() {
        // For example, with a saved session but onboarding never completed, next is
        // OnboardingActivity.
        Class<?> next = SessionHelper.userCompletedOnboarding(this)
                ? MainActivity.class : OnboardingActivity.class;
        startActivity(new Intent(this, next));
        // finish takes this screen off the back stack, so Back from the next screen does not
        // return to the sign-in form.
        finish();
    }

    /**
     * Checks the form and starts a sign-in. An empty field is told on that field and nothing is
     * sent. Taps while a sign-in is running are ignored.
     */
    private void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // Old errors are cleared first, so a message from an earlier attempt does not stay after
        // the field is corrected.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Only the email is trimmed, so an email of spaces alone counts as empty, while a password
        // is sent exactly as typed.
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        View focusView = null;
        // Password is checked before email: when both are empty, both fields show the error and
        // focus ends on the email field.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.login_error_field_required));
            focusView = mPasswordView;
        }
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.login_error_field_required));
            focusView = mEmailView;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // The form is hidden before the task starts, so it cannot be submitted again while the
        // request is queued.
        showProgress(true);
        mAuthTask = new UserLoginTask(email, password);
        mAuthTask.execute((Void) null);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // Both fades below use the system's short animation duration.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set now and again when the fade ends, so the view ends in the state that
        // show asks for once the alpha animation is over.
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Represents an asynchronous sign-in task.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, SessionHelper.SignInResult> {

        private final String mEmail;
        private final String mPassword;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected SessionHelper.SignInResult doInBackground(Void... params) {
            // Runs on a background thread; the SignInResult it returns picks the branch in
            // onPostExecute.
            return SessionHelper.signIn(LoginActivity.this, mEmail, mPassword);
        }

        @Override
        protected void onPostExecute(final SessionHelper.SignInResult result) {
            // mAuthTask is cleared first so attemptLogin can start a new task, which the retry
            // button relies on.
            mAuthTask = null;
            showProgress(false);

            switch (result) {
                case OK:
                    goOn();
                    break;
                case CREDENTIALS_ERROR:
                    // The error goes on the password field, since either value may be wrong.
                    mPasswordView.setError(getString(R.string.login_error_incorrect_credentials));
                    mPasswordView.requestFocus();
                    break;
                default:
                    // CONNECTION_ERROR and UNKNOWN_ERROR: retry reads the form again.
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle(R.string.connectivity_title)
                            .setMessage(R.string.connectivity_message)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The dialog is dismissed before attemptLogin, which may show
                                    // the progress view again.
                                    dialogInterface.dismiss();
                                    attemptLogin();
                                }
                            })
                            .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create().show();
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task has no result, so only the busy state is undone and the form comes
            // back.
            mAuthTask = null;
            showProgress(false);
        }
    }
}

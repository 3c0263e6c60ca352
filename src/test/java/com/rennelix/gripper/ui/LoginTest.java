/*
 * Drives the sign-in flow through Robolectric activities and checks the stored session and the
 * next activity started after each step. `launch` opens the package's launcher activity, and
 * `submit` fills the form and clicks sign in. The tests cover these cases: the field errors, first
 * sign-in leading to onboarding, a later launch going straight to the main screen, the last
 * onboarding slide, signing out from the drawer, and refreshing the push token. `SessionHelper`
 * holds the state that carries from one step to the next, and every user action is followed by
 * `settle()` before anything is asserted.
 */
package com.rennelix.gripper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;


import com.daimajia.slider.library.SliderLayout;
import com.rennelix.gripper.AppTestCase;
import com.rennelix.gripper.BuildConfig;
import com.rennelix.gripper.R;
import com.rennelix.gripper.helper.PendingHelper;
import com.rennelix.gripper.helper.SessionHelper;
import com.rennelix.gripper.ui.login.LoginActivity;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.ParameterMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTestCase {

    /**
     * Robolectric application context, used for package lookups and for every `SessionHelper` call
     * in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resolves the launch intent the way a home screen would, checks that it targets
     * `LoginActivity`, then builds that activity through `setup()`, which creates, starts and
     * resumes it. The check makes a change to the launcher entry fail here rather than at a later
     * assertion.
     */
    private Activity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Both fields are always overwritten, even with an empty string, so a call never inherits text
     * left in the form by an earlier call.
     */
    private void submit(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        settle();
    }

    @Test
    public void signsInFromTheLauncher() {
        Activity login = launch();
        EditText password = login.findViewById(R.id.password);

        // An empty email with a valid password puts the required-field error on the email field,
        // and no activity is started.
        submit(login, "", PASSWORD);
        assertEquals(login.getString(R.string.login_error_field_required),
                ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A wrong password puts its error on the password field and saves no session.
        submit(login, EMAIL, "wrong");
        assertEquals(login.getString(R.string.login_error_incorrect_credentials), password.getError().toString());
        assertNull(SessionHelper.getSession(context));

        // Valid credentials store the session, open onboarding because it is not yet completed,
        // and finish the login screen.
        submit(login, EMAIL, PASSWORD);
        assertEquals("Ana", SessionHelper.getSession(context).getFirstName());
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        // Once onboarding is done, a saved session skips the form and opens the main screen.
        SessionHelper.completedOnboarding(context);
        Activity again = launch();
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void lastOnboardingSlideOpensTheMainScreen() {
        signIn(EMAIL, PASSWORD);
        SessionHelper.deleteSession(context);
        // The onboarding activity is built directly, so the slider is driven without going through
        // the login screen.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        SliderLayout slider = onboarding.findViewById(R.id.slider);

        // Position 3 is not treated as the end, so nothing is started yet.
        slider.setCurrentPosition(3);
        settle();
        assertNull(shadowOf(onboarding).getNextStartedActivity());

        // Reaching position 4 records onboarding as completed and opens the main screen.
        slider.setCurrentPosition(4);
        settle();
        assertTrue(SessionHelper.userCompletedOnboarding(context));
        assertEquals(MainActivity.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void signsOutFromTheDrawer() throws Exception {
        MainActivity main = startMain();
        // The token is read before signing out so it can be sent to the server afterwards.
        String token = SessionHelper.getSession(context).getToken();

        navigate(main, R.id.drawer_signout);
        // Signing out first opens a confirmation dialog, and only its confirm button performs the
        // sign-out.
        Dialog confirmation = ShadowDialog.getLatestDialog();
        confirmation.findViewById(R.id.confirm_button).performClick();
        settle();

        assertNull(SessionHelper.getSession(context));
        // Signing out clears the session but keeps the onboarding flag.
        assertTrue(SessionHelper.userCompletedOnboarding(context));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Posting the old token to `/pendientes` must return a non-zero `error`, which shows the
        // server no longer accepts that token.
        ParameterMap parameters = new ParameterMap().add("token", token);
        String body = new BasicHttpClient(BuildConfig.BASE_URL).post("/pendientes", parameters).getBodyAsString();
        assertNotEquals(0, new JSONObject(body).getInt("error"));

        // The replacement unregisters the device that signed in only when logout names it.
        signIn(EMAIL, PASSWORD);
        assertTrue(SessionHelper.signOut(context));
    }

    @Test
    public void refreshPushTokenSignsInAgain() {
        // With no session, refreshing the push token does not create one.
        SessionHelper.refreshPushToken(context);
        assertNull(SessionHelper.getSession(context));

        signIn(EMAIL, PASSWORD);
        String token = SessionHelper.getSession(context).getToken();
        // After a sign-in, a refresh stores a different token in the session, and the pending
        // shipment status can then be read.
        SessionHelper.refreshPushToken(context);

        assertNotEquals(token, SessionHelper.getSession(context).getToken());
        assertNotNull(PendingHelper.getPendingShipmentsStatus(context));
    }
}

/*
 * Base class for the Robolectric tests. Once for each test class it starts stubs/server.py as a
 * child process, reads the URL the server prints first, and saves it in system properties. Before
 * each test it sends AsyncTasks to a paused executor, so nothing runs until settle drains the
 * executor and the main looper. The helpers build on each other: startMain signs in through the
 * app's own SessionHelper, starts MainActivity and settles; navigate drives the drawer; texts
 * collects visible text for assertions.
 */
package com.rennelix.gripper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import com.rennelix.gripper.helper.SessionHelper;
import com.rennelix.gripper.ui.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the server replacement in stubs/ for each test class (fresh state) and points
 * BuildConfig.BASE_URL at it. The port is kept for the whole run, since BuildConfig reads the
 * setting once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The account that startMain and the other tests sign in with.
     */
    public static final String EMAIL = "ana@example.com";
    public static final String PASSWORD = "secret1";

    private static Process server;
    private PausedExecutorService mExecutor;

    @BeforeClass
    public static void startServer() throws Exception {
        // The first class passes 0; later classes pass the port saved below, so the URL stays the
        // same across classes.
        String port = System.getProperty("gripper.stubPort", "0");
        server = new ProcessBuilder("python3", "stubs/server.py", port)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server writes its first line, which must be the base URL; the port is
        // the text after the last colon, so a URL ending in :8123 gives 8123.
        String url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("gripper.stubPort", url.substring(url.lastIndexOf(':') + 1));
        System.setProperty("gripper.baseUrl", url);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // waitFor lets the process end before the next class starts a server on the same port.
        server.destroy();
        server.waitFor();
    }

    @Before
    public void pauseAsyncTasks() {
        // A new executor for each test, so tasks queued in one test cannot run in the next.
        mExecutor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(mExecutor);
    }

    /** Runs every AsyncTask and every main-looper message, and the delayed ones, until none is left. */
    protected void settle() {
        // Each pass moves the clock on by one second to run delayed messages and then runs the
        // queued tasks; a task's result is posted back to the main looper, so the loop repeats
        // until a pass runs no task.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } while (mExecutor.runAll() > 0);
        // One last idle for the messages posted by the final pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void signIn(String email, String password) {
        // Called directly on the test thread, so the request reaches the server without waiting on
        // the paused executor.
        SessionHelper.signIn(RuntimeEnvironment.getApplication(), email, password);
        // Onboarding is marked as done, so anything that goes through LoginActivity goes on to
        // MainActivity.
        SessionHelper.completedOnboarding(RuntimeEnvironment.getApplication());
    }

    protected MainActivity startMain() {
        signIn(EMAIL, PASSWORD);
        // setup runs the lifecycle up to resumed; the load it starts waits in the paused executor
        // until settle.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Picks the drawer item as a user would and returns the fragment it then shows. */
    protected Fragment navigate(MainActivity main, int item) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        settle();
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are dropped, so an empty field leaves no entry in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}

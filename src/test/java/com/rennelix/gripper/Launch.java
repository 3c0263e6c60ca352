/*
 * Runs the app from the command line. It asks the package manager for the launcher intent, loads
 * that activity class by name, runs it through setup and settle against the stub server, and then
 * prints the view tree. print shows edit fields by their hint and leaf views by their text, marked
 * [button] when clickable, and descends into groups; a view that is not VISIBLE is skipped with
 * its children.
 */
package com.rennelix.gripper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README), not a test: starts the server replacement, opens the activity that
 * the manifest names as the launcher and prints what its first screen shows.
 */
public class Launch extends AppTestCase {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity comes from the manifest, so changing the launcher needs no change here.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        settle();

        System.out.println("Started " + launcher.getSimpleName() + " against " + BuildConfig.BASE_URL);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested before the leaf case, so a field prints its hint and not any typed
        // text.
        if (view instanceof EditText) {
            System.out.println("[field] " + ((EditText) view).getHint());
        } else if (!(view instanceof ViewGroup)) {
            // texts gives at most one entry for a view that is not a group.
            texts(view).forEach(text -> System.out.println(
                    (view.isClickable() ? "[button] " : "") + text));
        } else {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Hosts the signed-in app: a navigation drawer whose items swap fragments in one content frame, a
 * toolbar whose title follows the shown fragment, and a sign-out flow. onCreate puts the desktop
 * fragment in the frame without a back-stack entry. navigate pops the back stack and, for any
 * other item, pushes one replacement, so the stack holds at most one entry above the desktop. Each
 * back-stack change calls onBackStackChanged, which reads the shown fragment's tag through
 * getCurrentFragmentId to reset the title and the checked drawer item. Sign-out asks for
 * confirmation, then UserLogoutTask signs out in the background and opens LoginActivity.
 */
package com.rennelix.gripper.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rennelix.gripper.R;
import com.rennelix.gripper.helper.SessionHelper;
import com.rennelix.gripper.model.Desktop;
import com.rennelix.gripper.model.Session;
import com.rennelix.gripper.ui.desktop.DesktopFragment;
import com.rennelix.gripper.ui.login.LoginActivity;
import com.rennelix.gripper.ui.orders.OrdersFragment;
import com.rennelix.gripper.ui.storage.StorageFragment;
import com.rennelix.gripper.ui.views.WarningAlert;
import com.google.android.material.navigation.NavigationView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Logout task in flight, or null. attemptLogout checks it so only one task runs, and the task
     * clears it when it finishes or is cancelled.
     */
    private UserLogoutTask mAuthTask = null;
    // UI references.
    private DrawerLayout mDrawerLayout;
    private View mProgressView;
    private NavigationView mNavigationView;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Runs the delayed fragment switch after a drawer tap; see onNavigationItemSelected.
     */
    private final Handler mDrawerActionHandler = new Handler();
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set up the main app view.
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mProgressView = findViewById(R.id.main_progress);

        // Set up toolbar
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The BackStackChangedListener will manage all fragment management from now on.
        FragmentManager fm = getFragmentManager();
        fm.addOnBackStackChangedListener(this);

        // Set up the navigation drawer.
        mNavigationView = findViewById(R.id.navigation);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Add name to drawer
        TextView name = mNavigationView.getHeaderView(0).findViewById(R.id.name);
        // The header shows the stored session's first and last name joined by one space.
        Session session = SessionHelper.getSession(this);
        name.setText(String.format("%s %s", session.getFirstName(), session.getLastName()));

        // Finish with drawer
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState aligns the toolbar's drawer icon with the drawer's current open or closed
        // state.
        mDrawerToggle.syncState();
        mNavigationView.getMenu().findItem(R.id.drawer_dashboard).setChecked(true);

        // Create the initial fragment.
        FragmentTransaction initial = fm.beginTransaction();
        Fragment desktopFragment = new DesktopFragment();
        // The tag "desktop" is what getCurrentFragmentId maps back to the dashboard item.
        initial.replace(R.id.content_frame, desktopFragment, "desktop");
        // This transaction adds no back-stack entry, so onBackStackChanged does not run for it;
        // the desktop's title and checked item are set by hand around it.
        initial.commit();

        // Set toolbar title.
        UIUtils.setToolbarTitle(this, R.string.drawer_dashboard);

        // Set exit text color.
        String tempExit = getString(R.string.drawer_signout);
        Spannable spanString = new SpannableString(tempExit);
        // The color span covers the whole sign-out title, from index 0 to its length.
        spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this ,R.color.exitRed)), 0, tempExit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mNavigationView.getMenu().findItem(R.id.drawer_signout).setTitle(spanString);
        // A null tint list keeps each menu icon's own colors instead of tinting them.
        mNavigationView.setItemIconTintList(null);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context routes this activity's view inflation through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle icon consistent after a configuration change such as rotation.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.home) {
            return mDrawerToggle.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        menuItem.setChecked(true);
        final int navItemId = menuItem.getItemId();
        // Close the navigation drawer
        mDrawerLayout.closeDrawer(GravityCompat.START);
        // The switch runs 350 ms later on the main thread, after the drawer has started closing.
        // The id is copied to a final local so the Runnable can read it.
        mDrawerActionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigate(navItemId);
            }
        }, 350);
        return true;
    }

    /**
     * Writes a Desktop's counts into the action views of the orders, pending and storage menu
     * items, which must be TextViews; for example, 3 orders shows as "(3)".
     */
    public void updateBadgesWithDesktop(Desktop desktop) {
        TextView order_badge = (TextView) mNavigationView.getMenu().findItem(R.id.drawer_orders).getActionView();
        TextView pending_badge = (TextView) mNavigationView.getMenu().findItem(R.id.drawer_pending).getActionView();
        TextView storage_badge = (TextView) mNavigationView.getMenu().findItem(R.id.drawer_storage).getActionView();

        order_badge.setText(String.format("(%d)", desktop.getOrdersCount()));
        pending_badge.setText(String.format("(%d)", desktop.getPendingCount()));
        storage_badge.setText(String.format("(%d)", desktop.getStoredCount()));
    }

    /**
     * Switches the content frame to the fragment for a drawer item. From orders with the stack
     * [orders], choosing storage pops orders and pushes storage, so the stack becomes [storage]
     * and Back returns to the desktop. Choosing the dashboard only pops, which brings back the
     * desktop committed in onCreate.
     */
    private void navigate(int navId) {
        // If we're selecting the current item, do nothing
        if (getCurrentFragmentId() == navId)
            return;

        String title = "";
        Fragment fragment = null;
        String tag = "";

        switch (navId) {
            case R.id.drawer_dashboard:
                fragment = new DesktopFragment();
                title = getString(R.string.drawer_dashboard);
                tag = "desktop";
                break;
            case R.id.drawer_orders:
                fragment = new OrdersFragment();
                title = getString(R.string.drawer_orders);
                tag = "orders";
                break;
            case R.id.drawer_pending:
                fragment = new PendingFragment();
                title = getString(R.string.drawer_pending);
                tag = "pending";
                break;
            case R.id.drawer_storage:
                fragment = new StorageFragment();
                title = getString(R.string.drawer_storage);
                tag = "storage";
                break;
            case R.id.drawer_calculator:
                fragment = new CalculatorFragment();
                title = getString(R.string.drawer_calculator);
                tag = "calculator";
                break;
            // Sign out sets no fragment, so the block below is skipped and only the confirmation
            // dialog appears; the drawer checks the shown fragment's item again.
            case R.id.drawer_signout:
                showLogoutConfirmation();
                mNavigationView.getMenu().findItem(getCurrentFragmentId()).setChecked(true);
                title = getString(R.string.drawer_signout);
                break;
            case R.id.drawer_preferences:
                fragment = new PreferencesFragment();
                title = getString(R.string.drawer_preferences);
                tag = "preferences";
                break;
        }

        if (fragment != null) {
            FragmentManager fm = getFragmentManager();
            // Removes any other fragments!
            fm.popBackStack();
            // If we're on the home fragment we don't add to backstack, the backstack should only be of depth 1
            if (navId != R.id.drawer_dashboard) {
                // The tag serves as both fragment tag and back-stack name, and
                // getCurrentFragmentId relies on the fragment tag.
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.content_frame, fragment, tag);
                transaction.addToBackStack(tag);
                transaction.commit();
            }
            // The title is set here as well as by onBackStackChanged, which runs once the queued
            // pop and push execute.
            UIUtils.setToolbarTitle(this, title);
        }
    }

    /**
     * Opens a warning dialog with the logout message. Only its confirm button, which dismisses the
     * dialog first, leads to attemptLogout.
     */
    private void showLogoutConfirmation() {
        final WarningAlert warningAlert = new WarningAlert();
        warningAlert.showDialog(MainActivity.this, getString(R.string.logout_message),
                getString(R.string.drawer_signout), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        warningAlert.dismissDialog();
                        // Attempt to log out
                        attemptLogout();
                    }
                });
    }

    private void attemptLogout() {
        if (mAuthTask != null) {
            return;
        }

        // Close the drawer
        mDrawerLayout.closeDrawer(GravityCompat.START);

        // Show a progress spinner, and kick off a background task to
        // log out the user.
        showProgress(true);
        // The main layout is hidden behind the spinner before the task starts, so the drawer can't
        // be used during sign-out.
        mAuthTask = new UserLogoutTask();
        mAuthTask.execute((Void) null);
    }

    /**
     * Shows the progress UI and hides the app form.
     */
    private void showProgress(final boolean show) {
        // The drawer layout and the spinner swap places with a short fade: show=true hides the
        // whole drawer layout and shows the spinner, and show=false reverses it. Each visibility
        // is set before the fade and again when it ends.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mDrawerLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        mDrawerLayout.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mDrawerLayout.setVisibility(show ? View.GONE : View.VISIBLE);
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
     * Represents an asynchronous logout task used to sign the user out.
     */
    public class UserLogoutTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; SessionHelper.signOut's Boolean result is passed to
            // onPostExecute.
            return SessionHelper.signOut(MainActivity.this);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field lets attemptLogout start a new task later. The success flag is
            // not read: the login screen opens and this activity finishes either way.
            mAuthTask = null;
            showProgress(false);

            Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * Maps a drawer item id to its title string. Any other id, including the 0 that
     * getCurrentFragmentId returns for an unknown tag, gives "Gripper".
     */
    private String getTitleById(int navId) {
        switch (navId) {
            case R.id.drawer_dashboard:
                return getString(R.string.drawer_dashboard);
            case R.id.drawer_orders:
                return getString(R.string.drawer_orders);
            case R.id.drawer_pending:
                return getString(R.string.drawer_pending);
            case R.id.drawer_storage:
                return getString(R.string.drawer_storage);
            case R.id.drawer_calculator:
                return getString(R.string.drawer_calculator);
            case R.id.drawer_signout:
                return getString(R.string.drawer_signout);
            case R.id.drawer_preferences:
                return getString(R.string.drawer_preferences);
            default:
                return "Gripper";
        }
    }

    /**
     * Maps the tag of the fragment in the content frame back to its drawer item id, using the tags
     * that navigate and onCreate assign. An unmatched tag returns 0, which navigate never treats
     * as the current item.
     */
    private int getCurrentFragmentId() {
        FragmentManager fm = getFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.content_frame);

        // Based on the current tag, we get the id
        switch(currentFragment.getTag()) {
            case "preferences":
                return R.id.drawer_preferences;
            case "calculator":
                return R.id.drawer_calculator;
            case "pending":
                return R.id.drawer_pending;
            case "orders":
                return R.id.drawer_orders;
            case "desktop":
                return R.id.drawer_dashboard;
            case "storage":
                return R.id.drawer_storage;
            case "signout":
                return R.id.drawer_signout;
        }

        return 0;
    }

    @Override
    public void onBackStackChanged() {
        // Grab the current fragment by tag and set the title and drawer selection based on it
        int navId = getCurrentFragmentId();

        // Update page title.
        UIUtils.setToolbarTitle(this, getTitleById(navId));

        // Update drawer selected item.
        mNavigationView.getMenu().findItem(navId).setChecked(true);
    }
}

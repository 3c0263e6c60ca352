/*
 * Static helpers for activities whose layout holds a Toolbar with id toolbar: one adds a back
 * arrow that finishes the activity, and the others set the text of a title view inside that
 * toolbar.
 */
package com.rennelix.gripper.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rennelix.gripper.R;

public class UIUtils {
    public static void addBackButton(final Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(activity.getResources().getDrawable(
                R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the arrow finishes the activity instead of navigating to a parent
                // screen.
                activity.finish();
            }
        });
    }

    public static void setToolbarTitle(Activity activity, int resource) {
        // Resolves the string resource and delegates to the String overload.
        setToolbarTitle(activity, activity.getString(resource));
    }

    public static void setToolbarTitle(Activity activity, String title) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The title is written into a custom TextView inside the toolbar rather than through
        // Toolbar.setTitle.
        TextView titleTextView = toolbar.findViewById(R.id.toolbar_title);
        titleTextView.setText(title);
    }
}

/*
 * Loads the user's account and notification preferences in the background, shows them in an
 * editable form, and sends edits back. onViewCreated binds the views and calls fillUI, which runs
 * GetPreferencesTask. Its result is kept in mPreferences and copied into the text fields, spinners
 * and switches. The floating button calls attemptUpdate, which reads the form back, maps spinner
 * positions into the lists held by mPreferences, and runs UpdatePreferencesTask. Each task field
 * also works as a busy flag: it is set on start and cleared in onPostExecute or onCancelled, so a
 * second request is ignored while one runs.
 */
package com.rennelix.gripper.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.rennelix.gripper.R;
import com.rennelix.gripper.helper.LogHelper;
import com.rennelix.gripper.helper.PreferencesHelper;
import com.rennelix.gripper.model.Card;
import com.rennelix.gripper.model.Department;
import com.rennelix.gripper.model.NotificationPreferences;
import com.rennelix.gripper.model.Preferences;
import com.rennelix.gripper.model.User;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class PreferencesFragment extends Fragment {
    /**
     * Tag passed to LogHelper when the user's delivery type is not in the offered list.
     */
    private static final String TAG = "PreferencesFragment";

    /**
     * Last fetched preferences, or null before the first load, after a failed load or after
     * cancellation; attemptUpdate looks up the selected delivery type and card by position in its
     * lists.
     */
    private Preferences mPreferences;
    /**
     * Non-null only while a fetch is running; fillUI returns early while it is set.
     */
    private GetPreferencesTask mGetPreferencesTask;
    /**
     * Non-null only while an update is running; attemptUpdate returns early while it is set, so
     * repeated taps on the button start a single request.
     */
    private UpdatePreferencesTask mUpdatePreferencesTask;

    // UI references.
    private View mPreferencesFormView;
    private View mProgressView;
    private View mErrorContainerView;
    private FloatingActionButton mFAB;
    private TextView mNameTextView;
    private TextView mEmailTextView;
    private TextView mCITextView;
    private TextView mCountryTextView;
    private EditText mAddressEditText;
    private Spinner mDepartmentSpinner;
    private Spinner mDeliveryTypeSpinner;
    private EditText mPhoneEditText;
    private EditText mCellphoneEditText;
    private Spinner mCardSpinner;
    private EditText mLastFourDigitsEditText;
    private SwitchCompat mDeliveredSwitch;
    private SwitchCompat mStoredSwitch;
    private SwitchCompat mInTransitSwitch;
    private SwitchCompat mScheduledDeliverySwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_preferences, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPreferencesFormView = view.findViewById(R.id.preferences_form);
        mProgressView = view.findViewById(R.id.progress);
        mErrorContainerView = view.findViewById(R.id.error_container);

        mNameTextView = view.findViewById(R.id.name);
        mEmailTextView = view.findViewById(R.id.email);
        mCITextView = view.findViewById(R.id.ci);
        mCountryTextView = view.findViewById(R.id.country);
        mAddressEditText = view.findViewById(R.id.address);

        mDepartmentSpinner = view.findViewById(R.id.department);
        // Department choices come from a fixed string array, so their order has to match the
        // positions used by Department.fromPosition and Department.position.
        ArrayAdapter<CharSequence> departmentAdapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.department_titles_array, R.layout.spinner_item_right);
        departmentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDepartmentSpinner.setAdapter(departmentAdapter);

        // The delivery type and card spinners get their adapters only once preferences arrive,
        // because their entries come from the fetched data.
        mDeliveryTypeSpinner = view.findViewById(R.id.delivery_type);
        mPhoneEditText = view.findViewById(R.id.phone);
        mCellphoneEditText = view.findViewById(R.id.cellphone);
        mCardSpinner = view.findViewById(R.id.card);
        mLastFourDigitsEditText = view.findViewById(R.id.last_four_digits);
        mDeliveredSwitch = view.findViewById(R.id.delivered_switch);
        mStoredSwitch = view.findViewById(R.id.stored_switch);
        mInTransitSwitch = view.findViewById(R.id.in_transit_switch);
        mScheduledDeliverySwitch = view.findViewById(R.id.scheduled_delivery_switch);

        mFAB = view.findViewById(R.id.fab);

        mFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptUpdate();
            }
        });

        Button retryButton = view.findViewById(R.id.retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry after a failed load reruns the fetch; the busy check in fillUI prevents
                // overlapping fetches.
                fillUI();
            }
        });

        // Starts the first load as soon as the views are bound.
        fillUI();
    }

    /**
     * Collects the current form values on the UI thread and starts an asynchronous update of both
     * the account and the notification preferences.
     */
    private void attemptUpdate() {
        if (mUpdatePreferencesTask != null) {
            return;
        }

        PreferencesHelper.UpdatePreferencesParameters updateParameters =
                new PreferencesHelper.UpdatePreferencesParameters();

        updateParameters.address = mAddressEditText.getText().toString();
        // The spinner position maps back to a Department; for example, position 2 gives
        // Department.fromPosition(2), the inverse of the position() call used when the form was
        // filled.
        updateParameters.department = Department.fromPosition(
                mDepartmentSpinner.getSelectedItemPosition());
        updateParameters.phone = mPhoneEditText.getText().toString();
        updateParameters.cellphone = mCellphoneEditText.getText().toString();
        // The delivery type adapter was built from this same list in GetPreferencesTask, so
        // selected position N is the Nth available delivery type.
        updateParameters.deliveryType = mPreferences.getAvailableDeliveryTypes().get(
                mDeliveryTypeSpinner.getSelectedItemPosition());
        // The card spinner shows names built in the same order as getAvailableCards, so the
        // selected position picks the matching Card object.
        updateParameters.card = mPreferences.getAvailableCards().get(
                mCardSpinner.getSelectedItemPosition());
        updateParameters.lastFourDigits = mLastFourDigitsEditText.getText().toString();

        boolean isDeliveredEnabled = mDeliveredSwitch.isChecked();
        boolean isStoredEnabled = mStoredSwitch.isChecked();
        boolean isInTransitEnabled = mInTransitSwitch.isChecked();
        boolean isScheduledDeliveryEnabled = mScheduledDeliverySwitch.isChecked();

        // Argument order is delivered, stored, in transit, scheduled delivery, matching the
        // getters read when the switches were filled.
        NotificationPreferences notificationPreferences = new NotificationPreferences(
                isDeliveredEnabled, isStoredEnabled, isInTransitEnabled, isScheduledDeliveryEnabled);

        // Hides the form and the button while the request runs, so neither can be used mid-update.
        showProgress(true);

        mUpdatePreferencesTask = new UpdatePreferencesTask(updateParameters,
                notificationPreferences);
        mUpdatePreferencesTask.execute((Void) null);
    }

    /**
     * Starts a background fetch unless one is already running.
     */
    private void fillUI() {
        if (mGetPreferencesTask != null) {
            return;
        }

        showProgress(true);

        mGetPreferencesTask = new GetPreferencesTask();
        mGetPreferencesTask.execute((Void) null);
    }

    /**
     * Shows the progress UI and hides the preferences form.
     */
    private void showProgress(final boolean show) {
        // Visibility is set immediately and again in each fade's end listener, so the final state
        // still holds after the alpha animation finishes.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mPreferencesFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mPreferencesFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mPreferencesFormView.setVisibility(show ? View.GONE : View.VISIBLE);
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

        // The error panel is faded out only if it is currently visible, and this happens whether
        // the form is being shown or hidden.
        if (mErrorContainerView.getVisibility() == View.VISIBLE) {
            mErrorContainerView.animate().setDuration(shortAnimTime).alpha(
                    0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mErrorContainerView.setVisibility(View.GONE);
                }
            });
        }

        // Hiding the button while loading keeps attemptUpdate from being triggered before the form
        // has data.
        if (show) {
            mFAB.hide();
        } else {
            mFAB.show();
        }
    }

    /**
     * Shows an Error and hides the progress UI.
     */
    private void showError() {
        // Fades the error panel in and the progress view out, and leaves the form in whatever
        // state showProgress last set.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mErrorContainerView.setVisibility(View.GONE);
        mErrorContainerView.animate().setDuration(shortAnimTime).alpha(
                1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mErrorContainerView.setVisibility(View.VISIBLE);
            }
        });

        mProgressView.setVisibility(View.VISIBLE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Represents an asynchronous update operation.
     */
    private class UpdatePreferencesTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Form values are captured before the task starts, so the background thread never reads
         * the views.
         */
        private PreferencesHelper.UpdatePreferencesParameters mParameters;
        private NotificationPreferences mNotificationPreferences;

        UpdatePreferencesTask(PreferencesHelper.UpdatePreferencesParameters parameters,
                              NotificationPreferences notificationPreferences) {
            mParameters = parameters;
            mNotificationPreferences = notificationPreferences;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The notification update runs only if the first update succeeded, so the task reports
            // success only when both calls return true.
            boolean success = PreferencesHelper.updatePreferences(getActivity(), mParameters);
            if (success) {
                success = PreferencesHelper.updateNotificationPreferences(getActivity(),
                        mNotificationPreferences);
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before the isAdded check, so a later attempt can start even if the fragment
            // was detached meanwhile.
            mUpdatePreferencesTask = null;

            // If the fragment is no longer attached, its views and activity are not touched.
            if (!isAdded()) {
                return;
            }

            showProgress(false);

            // On failure the form stays filled in, and the dialog's retry button resubmits
            // whatever is currently in the form through attemptUpdate.
            if (!success) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.connectivity_title)
                        .setMessage(R.string.connectivity_message)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                attemptUpdate();
                            }
                        })
                        .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create();
                alertDialog.show();
            }
        }

        @Override
        protected void onCancelled() {
            mUpdatePreferencesTask = null;
        }
    }

    /**
     * Represents a get operation that fetches the user's preferences.
     */
    private class GetPreferencesTask extends AsyncTask<Void, Void, Preferences> {
        @Override
        protected Preferences doInBackground(Void... params) {
            // A null from either helper becomes a null result, which onPostExecute shows as an
            // error; notification settings are fetched only after the main preferences load, and
            // are then attached to them.
            Preferences preferences = PreferencesHelper.getPreferences(getActivity());

            if (preferences == null) {
                return null;
            } else {
                NotificationPreferences notificationPreferences =
                        PreferencesHelper.getNotificationPreferences(getActivity());

                if (notificationPreferences == null) {
                    return null;
                }

                preferences.setNotificationPreferences(notificationPreferences);
                return preferences;
            }
        }

        @Override
        protected void onPostExecute(final Preferences preferences) {
            mGetPreferencesTask = null;
            // Stored before the isAdded check, so the field reflects the latest fetch even when
            // the views are not updated.
            mPreferences = preferences;

            if (!isAdded()) {
                return;
            }

            if (mPreferences == null) {
                showError();
            } else {
                showProgress(false);

                User user = mPreferences.getUser();

                mNameTextView.setText(user.getName());
                mEmailTextView.setText(user.getEmail());
                mCITextView.setText(user.getCi());
                // The country is always a fixed string resource rather than a value from the user
                // record.
                mCountryTextView.setText(R.string.uruguay);
                mAddressEditText.setText(user.getAddress());
                mPhoneEditText.setText(user.getPhone());
                mCellphoneEditText.setText(user.getCellphone());
                mLastFourDigitsEditText.setText(user.getLastFourDigits());

                List<String> availableDeliveryTypes = mPreferences.getAvailableDeliveryTypes();
                // indexOf returns -1 when the user's delivery type is not among the offered ones;
                // in that case the spinner keeps its default selection and a warning is logged.
                int deliveryTypeIndex = availableDeliveryTypes.indexOf(user.getDeliveryType());
                ArrayAdapter<String> deliveryTypesAdapter = new ArrayAdapter<>(getActivity(),
                        R.layout.spinner_item_right, availableDeliveryTypes);
                deliveryTypesAdapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
                mDeliveryTypeSpinner.setAdapter(deliveryTypesAdapter);
                if (deliveryTypeIndex >= 0) {
                    mDeliveryTypeSpinner.setSelection(deliveryTypeIndex);
                } else {
                    LogHelper.LOGW(TAG, String.format("Didn't find delivery type: %s",
                            user.getDeliveryType()));
                }

                // Card names are collected in list order, so spinner position N corresponds to
                // cards.get(N), which attemptUpdate relies on.
                List<Card> cards = mPreferences.getAvailableCards();
                List<String> cardNames = new ArrayList<>(cards.size());
                for (Card card : mPreferences.getAvailableCards()) {
                    cardNames.add(card.getName());
                }
                ArrayAdapter<String> cardsAdapter = new ArrayAdapter<>(getActivity(),
                        R.layout.spinner_item_right, cardNames);
                cardsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mCardSpinner.setAdapter(cardsAdapter);
                // The user's card is located through List.indexOf, which compares with
                // Card.equals.
                int userCardIndex = cards.indexOf(user.getCard());
                mCardSpinner.setSelection(userCardIndex);

                // The department selection uses the enum's position, the inverse of
                // Department.fromPosition in attemptUpdate.
                mDepartmentSpinner.setSelection(user.getDepartment().position());

                NotificationPreferences notificationPreferences =
                        mPreferences.getNotificationPreferences();
                mStoredSwitch.setChecked(notificationPreferences.isStoredEnabled());
                mScheduledDeliverySwitch.setChecked(notificationPreferences
                        .isScheduledDeliveryEnabled());
                mInTransitSwitch.setChecked(notificationPreferences.isInTransitEnabled());
                mDeliveredSwitch.setChecked(notificationPreferences.isDeliveredEnabled());
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation is handled like a failed load: the preferences are dropped and the
            // error panel is shown if the fragment is still attached.
            mGetPreferencesTask = null;
            mPreferences = null;

            if (!isAdded()) {
                return;
            }

            showError();
        }
    }
}

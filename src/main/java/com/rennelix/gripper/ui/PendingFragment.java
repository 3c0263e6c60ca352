/*
 * Shows how many pending shipments lack documentation and how many lack a payment method. Once the
 * view exists, fillUI starts GetPendingShipmentsStatusTask, which loads the status through
 * PendingHelper off the main thread. The result either fills the two counts and restores the form,
 * or shows the error container, whose retry button calls fillUI again. The task field doubles as a
 * running flag, so a new load is refused until the running task clears it.
 */
package com.rennelix.gripper.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennelix.gripper.R;
import com.rennelix.gripper.helper.PendingHelper;
import com.rennelix.gripper.model.PendingShipmentsStatus;

public class PendingFragment extends Fragment {

    /**
     * Non-null only while a load runs. It is set in fillUI and cleared in onPostExecute and
     * onCancelled.
     */
    private GetPendingShipmentsStatusTask mGetPendingShipmentStatusTask;

    // UI references.
    private View mPendingFormView;
    private View mErrorContainerView;
    private View mProgressView;
    private TextView mDocumentationMissingTextView;
    private TextView mPaymentMethodMissingTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_pending, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPendingFormView = view.findViewById(R.id.pending_form);
        mErrorContainerView = view.findViewById(R.id.error_container);
        mProgressView = view.findViewById(R.id.progress);
        mDocumentationMissingTextView = view.findViewById(R.id.documentation_missing);
        mPaymentMethodMissingTextView = view.findViewById(R.id.payment_method_missing);

        // Retry reuses fillUI, so a tap during a running load is ignored.
        view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillUI();
            }
        });

        fillUI();
    }

    /**
     * Loads the pending shipments status, unless a load is already running.
     */
    private void fillUI() {
        if (mGetPendingShipmentStatusTask != null) {
            return;
        }

        showProgress(true);
        mGetPendingShipmentStatusTask = new GetPendingShipmentsStatusTask();
        mGetPendingShipmentStatusTask.execute((Void) null);
    }

    /**
     * Shows the progress UI and hides the pending form.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mPendingFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mPendingFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mPendingFormView.setVisibility(show ? View.GONE : View.VISIBLE);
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

        // A visible error container left from an earlier failure is faded out whether show is true
        // or false, so a retry shows only the spinner.
        if (mErrorContainerView.getVisibility() == View.VISIBLE) {
            mErrorContainerView.animate().setDuration(shortAnimTime).alpha(
                    0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mErrorContainerView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Fades the error container in and the spinner out. The pending form keeps the visibility
     * showProgress last gave it, which during a load is hidden.
     */
    private void showError() {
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
     * Represents an asynchronous task used to load the pending shipments status.
     */
    public class GetPendingShipmentsStatusTask extends AsyncTask<Void, Void, PendingShipmentsStatus> {

        /**
         * A null result is what onPostExecute treats as a failed load.
         */
        @Override
        protected PendingShipmentsStatus doInBackground(Void... params) {
            // Get pending shipments status.
            return PendingHelper.getPendingShipmentsStatus(getActivity());
        }

        @Override
        protected void onPostExecute(final PendingShipmentsStatus status) {
            // The field is cleared before the attachment check, so a later fillUI can start a new
            // load even when this result is dropped. A detached fragment's views are stale and
            // getResources throws, so nothing is shown then.
            mGetPendingShipmentStatusTask = null;

            // Check if it's still attached to an activity.
            if (!isAdded())
                return;

            // For example, a status with documentation 2 and payment method 0 shows "2" and "0" in
            // the two text views.
            if (status == null) {
                showError();
            }
            else {
                showProgress(false);

                mDocumentationMissingTextView.setText(Integer.toString(status.getDocumentationMissing()));
                mPaymentMethodMissingTextView.setText(Integer.toString(status.getPaymentMethodMissing()));
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled load is shown like a failed one, with the retry option.
            mGetPendingShipmentStatusTask = null;

            // Check if it's still attached to an activity.
            if (!isAdded())
                return;

            showError();
        }
    }
}

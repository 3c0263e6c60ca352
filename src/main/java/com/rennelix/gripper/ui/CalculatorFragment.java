/*
 * Runs two background jobs, each in an AsyncTask whose field is non-null only while that task
 * runs. One job fetches the product types that fill one spinner. The other runs
 * CalculatorHelper.calculate on parameters built from the form. Both tasks clear their field
 * before anything else in onPostExecute and onCancelled, then stop if the fragment is no longer
 * added, so a late result never touches a detached screen. showProgress and showError switch
 * between the form, the progress view and the error container by fading alpha and setting
 * visibility.
 */
package com.rennelix.gripper.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rennelix.gripper.R;
import com.rennelix.gripper.helper.CalculatorHelper;
import com.rennelix.gripper.model.CalculatorParameters;
import com.rennelix.gripper.model.CalculatorResult;
import com.rennelix.gripper.model.ProductType;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Loads the product types when the view is created, then sends the form to the calculator and
 * shows the result's message and its tuples in order.
 */
public class CalculatorFragment extends Fragment {

    /**
     * Non-null only while the product types load. fillUI uses it to allow one load at a time.
     */
    private GetProductTypesTask mGetProductTypesTask;
    /**
     * Non-null only while a calculation runs. attemptCalculate uses it to allow one at a time.
     */
    private CalculateTask mCalculateTask;

    // UI references.
    private View mCalculatorFormView;
    /**
     * showProgress(true) shows the progress view and hides the form and any visible error.
     * showProgress(false) shows the form again, and showError swaps progress for the error
     * container.
     */
    private View mProgressView;
    private View mErrorContainerView;
    private EditText mCostEditText;
    private Spinner mDeliverySpinner;
    private Spinner mProductTypeSpinner;
    private EditText mWeightEditText;
    private Spinner mUnitSpinner;
    private TextView mMessageTextView;
    private LinearLayout mTuplesLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_calculator, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are looked up once here and reused by every later callback, so none of them
        // exist before onViewCreated.
        mCalculatorFormView = view.findViewById(R.id.calculator_form);
        mProgressView = view.findViewById(R.id.progress);
        mErrorContainerView = view.findViewById(R.id.error_container);
        mCostEditText = view.findViewById(R.id.cost);
        mDeliverySpinner = view.findViewById(R.id.delivery);
        mProductTypeSpinner = view.findViewById(R.id.product_type);
        mWeightEditText = view.findViewById(R.id.weight);
        mUnitSpinner = view.findViewById(R.id.unit);
        mMessageTextView = view.findViewById(R.id.message);
        mTuplesLayout = view.findViewById(R.id.tuples);

        // These arrays must keep the order of Delivery.fromPosition and Unit.fromPosition.
        setAdapter(mDeliverySpinner, ArrayAdapter.createFromResource(getActivity(),
                R.array.calculator_delivery_array, R.layout.spinner_item_right));
        setAdapter(mUnitSpinner, ArrayAdapter.createFromResource(getActivity(),
                R.array.calculator_unit_array, R.layout.spinner_item_right));

        // The calculate button's taps go through attemptCalculate's guard, so repeated taps while
        // a task runs do nothing.
        view.findViewById(R.id.calculate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptCalculate();
            }
        });

        // Retry reloads the product types. It is the way out of the error container that showError
        // displays.
        view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fillUI();
            }
        });

        // Starts the first product-type load. Until it finishes, the product-type spinner has no
        // adapter and returns a null selection, which makes attemptCalculate return early.
        fillUI();
    }

    private static void setAdapter(Spinner spinner, ArrayAdapter<?> adapter) {
        // The open dropdown uses the platform layout, while the closed spinner keeps the layout
        // the adapter was built with.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Loads the product types, unless a load is already running.
     */
    private void fillUI() {
        if (mGetProductTypesTask != null) {
            return;
        }

        // Progress is shown before the task starts, so the form is hidden while the load runs.
        showProgress(true);
        mGetProductTypesTask = new GetProductTypesTask();
        mGetProductTypesTask.execute((Void) null);
    }

    /**
     * Reads the form and starts a calculation. An empty or unreadable number is told on its field
     * and nothing is sent. Taps while a calculation is running are ignored.
     */
    private void attemptCalculate() {
        if (mCalculateTask != null) {
            return;
        }

        // Both fields are read before either is checked, so one tap marks both when both are bad.
        // Focus ends on the weight field because it is read last.
        Float cost = readNumber(mCostEditText);
        Float weight = readNumber(mWeightEditText);
        ProductType productType = (ProductType) mProductTypeSpinner.getSelectedItem();
        // A null product type returns silently, with no field error, because it has no text field
        // to mark.
        if (cost == null || weight == null || productType == null) {
            return;
        }

        // The parameters are built here on the main thread, so the background task never reads
        // views.
        CalculatorParameters parameters = new CalculatorParameters(cost,
                CalculatorParameters.Delivery.fromPosition(mDeliverySpinner.getSelectedItemPosition()),
                productType, weight,
                CalculatorParameters.Unit.fromPosition(mUnitSpinner.getSelectedItemPosition()));

        showProgress(true);
        // The field is set before execute, so a second tap in between sees it and returns.
        mCalculateTask = new CalculateTask(parameters);
        mCalculateTask.execute((Void) null);
    }

    /**
     * Returns the field's number, or null after setting an error on the field. A decimal comma is
     * read as a point.
     */
    private Float readNumber(EditText editText) {
        try {
            // The old error is cleared first, so a corrected field loses its mark.
            editText.setError(null);
            // Spaces around the text are trimmed and a comma becomes a point, so " 12,5 " parses
            // as 12.5. An empty field, or "1.234,5" (which becomes "1.234.5"), throws
            // NumberFormatException and goes to the catch.
            return Float.parseFloat(editText.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            editText.setError(getString(R.string.calculator_error_invalid_number));
            // Moves focus to the field that failed, so the user lands on the bad input.
            editText.requestFocus();
            return null;
        }
    }

    private void showResult(CalculatorResult result) {
        String message = result.getMessage();
        mMessageTextView.setText(message);
        // A null or empty message hides the text view instead of leaving a blank gap.
        mMessageTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

        ArrayList<CalculatorResult.Tuple> tuples = result.getTuples();
        // Sorts the list returned by getTuples in place, using Tuple's compareTo, so rows appear
        // in that order.
        Collections.sort(tuples);

        // Old rows are removed so that repeated calculations do not stack their tuples.
        mTuplesLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (CalculatorResult.Tuple tuple : tuples) {
            // The row is inflated against mTuplesLayout for its layout params but not attached,
            // because addView below adds it exactly once. The value is shown with two decimals in
            // the default locale, so 3.456 shows as 3.46, or as 3,46 in a locale that uses a
            // decimal comma.
            View row = inflater.inflate(R.layout.calculator_tuple_item, mTuplesLayout, false);
            ((TextView) row.findViewById(R.id.label)).setText(tuple.getLabel());
            ((TextView) row.findViewById(R.id.value)).setText(String.format("%.2f", tuple.getValue()));
            mTuplesLayout.addView(row);
        }
    }

    /**
     * Shows the progress UI and hides the calculator form.
     */
    private void showProgress(final boolean show) {
        // The platform's short animation duration times every fade in this method.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set right away and again in onAnimationEnd, so the view is left in the
        // chosen state once its alpha animation finishes.
        mCalculatorFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mCalculatorFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCalculatorFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // The progress view is handled like the form but with the opposite visibility, so exactly
        // one of the two ends up shown.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        // The error container is faded only when it is showing, and it becomes GONE once its fade
        // ends.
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
     * Shows an error and hides the progress UI.
     */
    private void showError() {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The error container fades to full alpha and becomes VISIBLE when the fade ends.
        mErrorContainerView.setVisibility(View.GONE);
        mErrorContainerView.animate().setDuration(shortAnimTime).alpha(
                1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mErrorContainerView.setVisibility(View.VISIBLE);
            }
        });

        // The progress view fades to alpha 0 and becomes GONE, which leaves only the error
        // container with its retry button.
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
     * Loads the product types into their spinner; a failed load shows the error view.
     */
    private class GetProductTypesTask extends AsyncTask<Void, Void, ArrayList<ProductType>> {

        @Override
        protected ArrayList<ProductType> doInBackground(Void... params) {
            // Runs off the main thread. A null return is taken below as a failed load.
            return CalculatorHelper.getProductTypes();
        }

        @Override
        protected void onPostExecute(final ArrayList<ProductType> productTypes) {
            // Cleared before the isAdded check, so a later fillUI can start a new load even when
            // this result is dropped.
            mGetProductTypesTask = null;

            // If the fragment has been detached, getActivity may be null and the views are no
            // longer shown, so nothing is updated.
            if (!isAdded()) {
                return;
            }

            if (productTypes == null) {
                showError();
            } else {
                showProgress(false);
                // A successful load replaces the adapter, which resets the selection to the first
                // type. Each row shows the type's toString.
                setAdapter(mProductTypeSpinner, new ArrayAdapter<>(getActivity(),
                        R.layout.spinner_item_right, productTypes));
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled load is shown as an error, so the retry button is offered.
            mGetProductTypesTask = null;

            if (!isAdded()) {
                return;
            }

            showError();
        }
    }

    /**
     * Runs one calculation; a null result offers a retry.
     */
    private class CalculateTask extends AsyncTask<Void, Void, CalculatorResult> {
        /**
         * Captured at construction, so the background thread uses the form values from the moment
         * of the tap.
         */
        private final CalculatorParameters mParameters;

        CalculateTask(CalculatorParameters parameters) {
            mParameters = parameters;
        }

        @Override
        protected CalculatorResult doInBackground(Void... params) {
            // A null return from the helper is handled below as a connection failure.
            return CalculatorHelper.calculate(mParameters);
        }

        @Override
        protected void onPostExecute(final CalculatorResult result) {
            // Cleared first, so the retry button in the dialog below can start a new task.
            mCalculateTask = null;

            if (!isAdded()) {
                return;
            }

            // Progress is hidden before either outcome, so the form comes back whether or not a
            // result arrived.
            showProgress(false);

            if (result != null) {
                // Only a non-null result replaces the message and rows. A failure keeps the
                // previous result's rows on screen.
                showResult(result);
            } else {
                // Retry runs attemptCalculate again, which re-reads the form as it is then.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.connectivity_title)
                        .setMessage(R.string.connectivity_message)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                attemptCalculate();
                            }
                        })
                        .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create().show();
            }
        }

        @Override
        protected void onCancelled() {
            mCalculateTask = null;

            if (!isAdded()) {
                return;
            }

            // A cancelled calculation only restores the form. No dialog or error is shown.
            showProgress(false);
        }
    }
}

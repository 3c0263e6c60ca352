/*
 * Loads the user's orders on a background task and shows them as a list. It switches between a
 * progress view, the list form, a no-orders message and an error panel with a retry button. fillUI
 * starts GetOrdersTask, and its onPostExecute or onCancelled chooses which view to show and
 * installs an OrdersAdapter over mOrders. Tapping an order opens OrderActivity for a result, and a
 * paid result reloads the list through fillUI. A non-null mGetOrdersTask marks a load in progress,
 * so only one load runs at a time.
 */
package com.rennelix.gripper.ui.orders;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rennelix.gripper.R;
import com.rennelix.gripper.helper.OrdersHelper;
import com.rennelix.gripper.model.Order;

import java.util.ArrayList;
import java.util.List;

public class OrdersFragment extends Fragment {

    /**
     * Request code for OrderActivity; only this code paired with OrderActivity.PAID_RESULT_CODE
     * triggers a reload.
     */
    private static final int SHOW_ORDER_REQUEST_CODE = 123;

    private View mOrdersFormView;
    private View mNoOrdersView;
    private TextView mHelpHeader;
    private View mProgressView;
    private ListView mOrdersListView;
    private View mErrorContainerView;

    private GetOrdersTask mGetOrdersTask;
    /**
     * Null until a load finishes, and set to null again after a cancelled load or a null result.
     */
    private ArrayList<Order> mOrders;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOrdersFormView = view.findViewById(R.id.orders_form);
        mProgressView = view.findViewById(R.id.progress);
        mNoOrdersView = view.findViewById(R.id.no_orders_view);
        mHelpHeader = view.findViewById(R.id.help_header);
        mErrorContainerView = view.findViewById(R.id.error_container);

        mOrdersListView = view.findViewById(R.id.orders);
        mOrdersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into mOrders because the adapter is built over
                // that same list.
                showOrder(mOrders.get(position));
            }
        });

        Button retry = view.findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fillUI();
            }
        });

        // The first load starts as soon as the views are found; retry and a paid result use the
        // same entry point.
        fillUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SHOW_ORDER_REQUEST_CODE && resultCode == OrderActivity.PAID_RESULT_CODE) {
            fillUI();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showOrder(Order order) {
        OrderActivity.start(this, order, SHOW_ORDER_REQUEST_CODE);
    }

    private void fillUI() {
        // Does nothing while a load is running, so repeated retry taps or a paid result during
        // loading never start a second task.
        if (mGetOrdersTask != null) {
            return;
        }

        showProgress(true);
        mGetOrdersTask = new GetOrdersTask();
        mGetOrdersTask.execute((Void) null);
    }

    /**
     * Toggles between the progress UI and the orders form.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Hidden on every toggle; only onPostExecute shows it again, and only for an empty result.
        mNoOrdersView.setVisibility(View.GONE);

        // Visibility is set at once and again when the fade ends, so the final state holds
        // whatever the alpha animation was doing.
        mOrdersFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mOrdersFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mOrdersFormView.setVisibility(show ? View.GONE : View.VISIBLE);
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

        // The error panel is faded out only if it is showing, which happens when a retry follows a
        // failed load.
        if (mErrorContainerView.getVisibility() == View.VISIBLE) {
            mErrorContainerView.animate().setDuration(shortAnimTime).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mErrorContainerView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Fades the error panel in and the progress view out, and leaves the list form hidden as
     * showProgress(true) left it.
     */
    private void showError() {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The panel stays GONE while its alpha animates to 1 and becomes VISIBLE only when that
        // animation ends.
        mErrorContainerView.setVisibility(View.GONE);
        mErrorContainerView.animate().setDuration(shortAnimTime).alpha(1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mErrorContainerView.setVisibility(View.VISIBLE);
            }
        });

        mProgressView.setVisibility(View.VISIBLE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(View.GONE);
            }
        });
    }

    private class OrdersAdapter extends ArrayAdapter<Order> {

        public OrdersAdapter(Context context, int resource, List<Order> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Order order = getItem(position);

            if (convertView == null) {
                // Inflates a row only when there is no recycled view. A recycled row has all three
                // fields overwritten below, so no old text remains.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.order_list_item, parent, false);
            }

            TextView referenceId = convertView.findViewById(R.id.referenceId);
            TextView date = convertView.findViewById(R.id.date);
            TextView total = convertView.findViewById(R.id.total);

            referenceId.setText(Integer.toString(order.getReferenceId()));
            date.setText(order.getDate());
            total.setText(order.getTotal());

            return convertView;
        }
    }

    private class GetOrdersTask extends AsyncTask<Void, Void, ArrayList<Order>> {

        @Override
        protected ArrayList<Order> doInBackground(Void... params) {
            // Runs off the main thread; onPostExecute treats a null return as a failed load.
            return OrdersHelper.getOrders(getActivity());
        }

        @Override
        protected void onPostExecute(final ArrayList<Order> result) {
            // The task field is cleared before the isAdded check, so a later fillUI can start a
            // new load even if this result arrived while the fragment was detached.
            mGetOrdersTask = null;
            mOrders = result;

            // Skips all view work when the fragment is not attached; getActivity() would then be
            // null for the adapter below.
            if (!isAdded()) {
                return;
            }

            if (mOrders == null) {
                showError();
            } else {
                showProgress(false);

                // An empty result shows the no-orders message and hides the help header. The
                // adapter is still set, so the list shows no old rows.
                if (mOrders.isEmpty()) {
                    mNoOrdersView.setVisibility(View.VISIBLE);
                    mHelpHeader.setVisibility(View.GONE);
                } else {
                    mHelpHeader.setVisibility(View.VISIBLE);
                }

                mOrdersListView.setAdapter(new OrdersAdapter(getActivity(), R.layout.order_list_item, mOrders));
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation is handled like a failed load: the order data is dropped and the error
            // panel is shown.
            mGetOrdersTask = null;
            mOrders = null;

            if (!isAdded()) {
                return;
            }

            showError();
        }
    }
}

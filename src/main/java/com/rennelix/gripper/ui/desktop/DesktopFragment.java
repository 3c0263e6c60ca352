/*
 * Loads a desktop record on a background task and shows it as a list. While loading, a progress
 * view replaces the form; on failure an error view with a retry button appears. The list holds a
 * storage switch row, a US address row whose fields copy themselves to the clipboard when tapped,
 * and, when there are shipments, a title row followed by one row per shipment. Flipping the switch
 * runs a second task that toggles storage through DesktopHelper and then either updates the shared
 * Desktop flag and label or puts the switch back.
 */
package com.rennelix.gripper.ui.desktop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.rennelix.gripper.R;
import com.rennelix.gripper.helper.DesktopHelper;
import com.rennelix.gripper.helper.LogHelper;
import com.rennelix.gripper.model.Desktop;
import com.rennelix.gripper.model.Shipment;
import com.rennelix.gripper.model.ShipmentStatus;
import com.rennelix.gripper.model.USAddress;
import com.rennelix.gripper.ui.MainActivity;

public class DesktopFragment extends Fragment {
    private static final String TAG = "DesktopFragment";

    /**
     * Non-null only while a load is running; fillUI uses it as the in-flight guard, and both
     * completion callbacks reset it to null so the retry button can start a new load.
     */
    private GetDesktopTask mGetDesktopTask = null;
    private SetActivateStorageTask mSetActivateStorageTask = null;

    /**
     * Last loaded desktop, or null after a failed load. The adapter is given this same object, so
     * SetActivateStorageTask flipping its storage flag is seen by the adapter's switch listener
     * too.
     */
    private Desktop mDesktop = null;

    private View mDesktopFormView;
    private View mProgressView;
    private View mErrorContainerView;
    private ListView mShipmentsListView;
    /**
     * Set by the adapter each time the storage row is bound, so SetActivateStorageTask can revert
     * the switch or update the label after its background call.
     */
    private SwitchCompat mEnableStorageSwitch;
    private TextView mStorageState;

    private DesktopAdapter mShipmentsListViewAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_desktop, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDesktopFormView = view.findViewById(R.id.desktop_form);
        mProgressView = view.findViewById(R.id.progress);
        mErrorContainerView = view.findViewById(R.id.error_container);
        mShipmentsListView = view.findViewById(R.id.shipments);

        // Retrying goes through fillUI, so repeated taps during a running load start no second
        // task.
        view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillUI();
            }
        });

        fillUI();
    }


    /**
     * Returns early while a load is already running; otherwise shows the spinner and starts
     * GetDesktopTask, whose onPostExecute or onCancelled replaces the spinner.
     */
    private void fillUI() {
        if (mGetDesktopTask != null) {
            return;
        }

        showProgress(true);

        mGetDesktopTask = new GetDesktopTask();
        mGetDesktopTask.execute((Void) null);
    }

    /**
     * Cross-fades the form and the progress view over the platform's short animation time.
     * Visibility is set both before and in the end callback so the final state holds even if the
     * fade is interrupted.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mDesktopFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mDesktopFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mDesktopFormView.setVisibility(show ? View.GONE : View.VISIBLE);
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

        // A retry starts from the error screen, so the error view is faded out and hidden only
        // when it is currently shown.
        if(mErrorContainerView.getVisibility() == View.VISIBLE) {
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
     * Fades the error view in and the spinner out; unlike showProgress it leaves the form view's
     * visibility untouched.
     */
    private void showError() {

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The error container stays GONE while its alpha animates and becomes VISIBLE only in the
        // end callback.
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

    public class GetDesktopTask extends AsyncTask<Void, Void, Desktop> {

        @Override
        protected Desktop doInBackground(Void... arg0) {
            // Runs off the main thread; a null result is treated by onPostExecute as a failed
            // load.
            return DesktopHelper.getDesktop(getActivity());
        }

        @Override
        protected void onPostExecute(final Desktop desktop) {
            // Cleared before the isAdded check, so the guard in fillUI is released even when the
            // fragment has been detached and no UI is touched.
            mGetDesktopTask = null;
            mDesktop = desktop;

            if(!isAdded()) {
                return;
            }

            if (mDesktop == null) {
                showError();

            } else {
                // Cast assumes the host activity is MainActivity; the badges are refreshed from
                // every successful load.
                showProgress(false);

                // Update badges
                ((MainActivity) getActivity()).updateBadgesWithDesktop(mDesktop);

                // Fill shipments list
                mShipmentsListViewAdapter = new DesktopAdapter(mDesktop);
                // A fresh adapter is built for each successful load, so retries replace the whole
                // list rather than patching rows.
                mShipmentsListView.setAdapter(mShipmentsListViewAdapter);
                mShipmentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only shipment rows are enabled (see isEnabled), so position here is
                        // always at or past the first shipment row and getShipment maps it to a
                        // list index.
                        Shipment shipment = mShipmentsListViewAdapter.getShipment(position);
                        ShipmentActivity.start(getActivity(), shipment);
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled load is handled like a failed one: the guard is released and, when still
            // attached, the error view is shown.
            mGetDesktopTask = null;
            mDesktop = null;

            if(!isAdded()) {
                return;
            }

            showError();
        }
    }

    /**
     * Fixed rows come first: position 0 is the storage switch and 1 the US address. With
     * shipments, 2 is the title and shipment i sits at position i + 3.
     */
    public class DesktopAdapter extends BaseAdapter {

        private static final int ACTIVATE_STORAGE_POSITION = 0;
        private static final int US_ADDRESS_POSITION = 1;
        private static final int SHIPMENTS_POSITION = 2;

        private Desktop mDesktop;

        public DesktopAdapter(Desktop desktop) {
            mDesktop = desktop;
        }

        /**
         * Must cover every type id getItemViewType returns; ids run 0 to 4, so five recycle pools
         * are kept.
         */
        @Override
        public int getViewTypeCount() {
            return 5;
        }

        /**
         * Binds one shipment row: date and the mwb text, then a progress bar whose fill colour and
         * level come from the shipment's status.
         */
        private View getShipmentView(Shipment shipment, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.shipment_list_item, parent, false);
            }

            TextView date = convertView.findViewById(R.id.date);
            TextView mwb = convertView.findViewById(R.id.mwb);
            ProgressBar progress = convertView.findViewById(R.id.progress);
            TextView status = convertView.findViewById(R.id.status);

            date.setText(shipment.getDate());
            mwb.setText(shipment.getMwb());

            ShipmentStatus shipmentStatus = shipment.getStatus();

            // Converts 4dp to pixels: densityDpi divided by the 160 dpi baseline, e.g. 480 dpi
            // gives 3.0 and a 12 px corner radius.
            float density = progress.getContext().getResources().getDisplayMetrics().densityDpi/((float)DisplayMetrics.DENSITY_DEFAULT);
            float radius = 4*density;
            // RoundRectShape takes an x and y radius for each of the four corners, hence eight
            // equal values for uniform rounding.
            float[] outerR = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};

            LayerDrawable layerDrawable = (LayerDrawable) progress.getProgressDrawable();
            // Mutating gives this bar its own drawable state, so replacing layers does not change
            // other bars inflated from the same resource.
            layerDrawable.mutate();

            ShapeDrawable progressBackground = new ShapeDrawable(new RoundRectShape(outerR, null, null));
            progressBackground.getPaint().setColor(shipmentStatus.getColor());

            // Clipped horizontally from the left by its level, so the coloured shape shows only
            // the progress fraction of the bar's width.
            ClipDrawable clipDrawable = new ClipDrawable(progressBackground, Gravity.LEFT, ClipDrawable.HORIZONTAL);

            layerDrawable.setDrawableByLayerId(android.R.id.progress, clipDrawable);

            ShapeDrawable secondaryBackground = new ShapeDrawable(new RoundRectShape(outerR, null, null));
            secondaryBackground.getPaint().setColor(Color.parseColor("#e0e0e0"));

            layerDrawable.setDrawableByLayerId(android.R.id.background, secondaryBackground);

            progress.setProgressDrawable(layerDrawable);

            // ProgressBar ignores a call that repeats its current value; resetting to 0 first
            // makes a recycled bar with the same progress apply the level to the newly set clip
            // layer.
            progress.setProgress(0);
            progress.setProgress(shipmentStatus.getProgress());
            progress.invalidate();

            status.setText(shipmentStatus.getName());

            return convertView;
        }

        private View getTitleView(String title, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.desktop_title_item, parent, false);
            }

            return convertView;
        }

        /**
         * Each field is cleared before filling so a recycled row never keeps values from its
         * previous binding when a label is absent.
         */
        private View getUSAddressView(USAddress usAddress, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.us_address_item, parent, false);
            }
            // Find header items
            final TextView fullNameTextView = convertView.findViewById(R.id.fullname);
            fullNameTextView.setText("");
            final TextView addressLine1TextView = convertView.findViewById(R.id.address_line1);
            addressLine1TextView.setText("");
            final TextView addressLine2TextView = convertView.findViewById(R.id.address_line2);
            addressLine2TextView.setText("");
            final TextView cityTextView = convertView.findViewById(R.id.city);
            cityTextView.setText("");
            final TextView stateTextView = convertView.findViewById(R.id.state);
            stateTextView.setText("");
            final TextView zipTextView = convertView.findViewById(R.id.zipcode);
            zipTextView.setText("");
            final TextView countryTextView = convertView.findViewById(R.id.country);
            countryTextView.setText("");
            final TextView phoneTextView = convertView.findViewById(R.id.phone);
            phoneTextView.setText("");

            // Labels are matched case-insensitively against fixed names; unknown labels are
            // ignored, and if a label repeats the last value wins.
            for (USAddress.Line line : usAddress.getLines()) {
                if (line.getLabel().equalsIgnoreCase("full name")) {
                    fullNameTextView.setText(line.getValue());
                } else if (line.getLabel().equalsIgnoreCase("address line 1")) {
                    addressLine1TextView.setText(line.getValue());
                } else if (line.getLabel().equalsIgnoreCase("address line 2")) {
                    addressLine2TextView.setText(line.getValue());
                } else if (line.getLabel().equalsIgnoreCase("city")) {
                    cityTextView.setText(line.getValue());
                } else if (line.getLabel().equalsIgnoreCase("state/province/region")) {
                    stateTextView.setText(line.getValue());
                } else if (line.getLabel().equalsIgnoreCase("ZIP")) {
                    zipTextView.setText(line.getValue());
                } else if (line.getLabel().equalsIgnoreCase("country")) {
                    countryTextView.setText(line.getValue());
                } else if (line.getLabel().equalsIgnoreCase("phone number")) {
                    phoneTextView.setText(line.getValue());
                }
            }

            // Get a handle to the Clipboard Manager
            final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            // Each tap copies whatever the field currently shows, with a plain-text label naming
            // the field, and confirms with a short toast. Listeners are reassigned on every bind,
            // replacing those of the row's earlier use.
            fullNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipData clip = ClipData.newPlainText("Full Name", fullNameTextView.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "Full name copiado!", Toast.LENGTH_SHORT).show();
                }
            });

            addressLine1TextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipData clip = ClipData.newPlainText("Address line 1", addressLine1TextView.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "Address line 1 copiado!", Toast.LENGTH_SHORT).show();
                }
            });

            addressLine2TextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipData clip = ClipData.newPlainText("Address line 2", addressLine2TextView.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "Address line 2 copiado!", Toast.LENGTH_SHORT).show();
                }
            });

            cityTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipData clip = ClipData.newPlainText("City", cityTextView.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "City copiado!", Toast.LENGTH_SHORT).show();
                }
            });

            stateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipData clip = ClipData.newPlainText("State/Province/Region", stateTextView.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "State copiado!", Toast.LENGTH_SHORT).show();
                }
            });

            zipTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipData clip = ClipData.newPlainText("ZIP", zipTextView.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "ZIP copiado!", Toast.LENGTH_SHORT).show();
                }
            });

            countryTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipData clip = ClipData.newPlainText("Country", countryTextView.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "Country copiado!", Toast.LENGTH_SHORT).show();
                }
            });

            phoneTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipData clip = ClipData.newPlainText("Phone", phoneTextView.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "Phone Number copiado!", Toast.LENGTH_SHORT).show();
                }
            });

            return convertView;
        }

        /**
         * Binds the storage row and records its switch and state label in fragment fields so
         * SetActivateStorageTask can update them later.
         */
        private View getActivateStorageItem(boolean enable, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.activate_storage_item, parent, false);
            }

            SwitchCompat activate_storage_switch = convertView.findViewById(R.id.activate_storage_switch);
            // Runs while a recycled row may still carry the previous listener; the guard below
            // stops that from starting a task, since enable equals the stored flag.
            activate_storage_switch.setChecked(enable);
            activate_storage_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // A task starts only when the switch differs from the stored flag. This also
                    // stops the revert in SetActivateStorageTask from looping: after a failure the
                    // flag is unchanged, so setting the switch back matches it and no new task
                    // runs.
                    if(isChecked != mDesktop.isEnableStorage()) {
                        mSetActivateStorageTask = new SetActivateStorageTask();
                        mSetActivateStorageTask.execute((Void) null);
                    }
                }
            });

            mEnableStorageSwitch = activate_storage_switch;

            mStorageState = convertView.findViewById(R.id.storage_state);
            if (mDesktop.isEnableStorage()) {
                mStorageState.setText(getString(R.string.activated));
            } else {
                mStorageState.setText(getString(R.string.disabled));
            }

            return convertView;
        }

        private View getEmptyItem(View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_list_item, parent, false);
            }

            return convertView;
        }

        /**
         * Without shipments only the two fixed rows exist; with n shipments the title is added,
         * e.g. 3 shipments give 3 + 1 + 2 = 6 rows at positions 0 to 5.
         */
        @Override
        public int getCount() {
            int desktopItems = 0;
            if(hasShipments()) {
                desktopItems = desktopItems + mDesktop.getShipments().size() + 1 ;// shipments + title
            }

            desktopItems = desktopItems + 2; // activate storage item + US address item
            return desktopItems;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Only shipment rows respond to taps; the switch and address fields handle their own
         * clicks inside the row.
         */
        @Override
        public boolean isEnabled(int position) {

            return isShipmentItem(position);
        }

        private boolean isActivateStorageItem(int position) {
            return position == ACTIVATE_STORAGE_POSITION;
        }

        private boolean isUSAddressItem(int position) {
            return position == US_ADDRESS_POSITION;
        }

        private boolean isTitleItem(int position) {
            return position == SHIPMENTS_POSITION;
        }

        private boolean hasShipments() {
            return mDesktop.getShipments().size() > 0;
        }

        /**
         * Position 2 is the title when there are shipments, so shipment rows start at 3.
         */
        private boolean isShipmentItem(int position) {
            return position > SHIPMENTS_POSITION && hasShipments();
        }

        private boolean isEmptyItem(int position) {
            return position > SHIPMENTS_POSITION && !hasShipments();
        }

        /**
         * Maps list position to shipment index by skipping the two fixed rows and the title, e.g.
         * position 3 gives index 0 and position 5 gives index 2.
         */
        private Shipment getShipment(int position) {
            return mDesktop.getShipments().get(position - SHIPMENTS_POSITION - 1);
        }

        private String getTitle(int position) {
            if (position == SHIPMENTS_POSITION) {
                return getString(R.string.shipments_title);
            }

            return null;
        }

        /**
         * The title check comes first; since positions 0 to 2 are each matched by exactly one
         * fixed-row test, the order of the later checks does not change the result.
         */
        @Override
        public int getItemViewType(int position) {
            if (isTitleItem(position)) { // Title position
                return 0;

            } else if (isActivateStorageItem(position)) { // Activate / Disable Storage
                return 1;

            } else if(isUSAddressItem(position)){ // USAddress position
                return 2;

            } else if(isShipmentItem(position)){ // Shipment item
                return 3;

            } else if(isEmptyItem(position)){// Empty position
                return 4;

            } else {
                LogHelper.LOGW(TAG, "Unidentified item type");
                // ListView does not recycle a view for such a position.
                return AdapterView.ITEM_VIEW_TYPE_IGNORE;
            }
        }

        /**
         * Dispatches with the same position tests as getItemViewType, so each recycled convertView
         * arrives from the pool of the row kind that uses its layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(isTitleItem(position)) {
                return getTitleView(getTitle(position), convertView, parent);

            } else if(isActivateStorageItem(position)) {
                return getActivateStorageItem(mDesktop.isEnableStorage(), convertView, parent);

            } else if(isUSAddressItem(position)) {
                return getUSAddressView(mDesktop.getUsAddress(), convertView, parent);

            } else if(isShipmentItem(position)) {
                return getShipmentView(getShipment(position), convertView, parent);

            } else if(isEmptyItem(position)){
                return getEmptyItem(convertView, parent);
            }

            return null;
        }

    }

    public class SetActivateStorageTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns whether the server-side toggle succeeded; the local flag is flipped only in
            // onPostExecute after a success.
            return DesktopHelper.toggleEnableStorage(getActivity());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared before the attachment check so the reference does not outlive the task.
            mSetActivateStorageTask = null;

            if(!isAdded()) {
                return;
            }

            // On failure the switch, already moved by the user, is flipped back; the stored flag
            // is untouched, so the listener's guard keeps this from starting another task.
            if (!success) {
                // Enable storage failed. Revert switch
                mEnableStorageSwitch.setChecked(!mEnableStorageSwitch.isChecked());
                Toast.makeText(getActivity(), R.string.enable_storage_error, Toast.LENGTH_SHORT).show();
            } else {
                // The stored flag changes only after the server accepted the toggle, keeping it
                // equal to the switch position, which the listener's comparison depends on.
                mDesktop.setEnableStorage(!mDesktop.isEnableStorage());
                if(mDesktop.isEnableStorage()) {
                    mStorageState.setText(getString(R.string.activated));
                } else {
                    mStorageState.setText(getString(R.string.disabled));
                }

                Toast.makeText(getActivity(), R.string.enable_storage_success, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * A cancelled toggle leaves the switch where the user put it and only reports the error
         * when still attached.
         */
        @Override
        protected void onCancelled() {
            mSetActivateStorageTask = null;
            mDesktop = null;

            if(!isAdded()) {
                return;
            }

            Toast.makeText(getActivity(), R.string.enable_storage_error, Toast.LENGTH_SHORT).show();
        }
    }
}

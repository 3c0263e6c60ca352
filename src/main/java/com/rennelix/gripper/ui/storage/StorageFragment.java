/*
 * Shows the user's stored shipments in a multi-choice list and lets them consolidate,
 * deconsolidate or send the checked ones, using a bottom sheet opened from a floating button.
 * Loading and each action run as AsyncTasks that call StorageHelper off the main thread. Each
 * running task is kept in a field that blocks a second run of the same kind and is set back to
 * null in onPostExecute or onCancelled. A successful action calls fillUI, which reloads the
 * storage, rebuilds the adapter and clears the checked rows. showProgress and showError cross-fade
 * the list form, the spinner and the error container, and the button's visibility follows whether
 * any row is checked.
 */
package com.rennelix.gripper.ui.storage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennelix.gripper.R;
import com.rennelix.gripper.helper.StorageHelper;
import com.rennelix.gripper.model.Storage;
import com.rennelix.gripper.model.StoredShipment;
import com.rennelix.gripper.ui.views.WarningAlert;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class StorageFragment extends Fragment {

    private static final String TAG = "StorageFragment";

    /**
     * Last storage loaded by GetStorageTask; set to null when a load returns nothing or is
     * cancelled.
     */
    private Storage mStorage;
    /**
     * Rebuilt on every successful load; getCheckedStoredShipments maps checked list positions to
     * shipments through it, so it must match the list's current adapter.
     */
    private StoredShipmentsAdapter mStoredShipmentsAdapter;
    private ListView mStoredShipmentsListView;

    /**
     * The four task fields are non-null only while their task runs; fillUI, consolidate,
     * deconsolidate and sendToUruguay return early while their own field is set.
     */
    private GetStorageTask mGetStorageTask;
    private ConsolidateTask mConsolidateTask;
    private DeconsolidateTask mDeconsolidateTask;
    private SendToUruguayTask mSendToUruguayStorageTask;

    private View mStorageFormView;
    private View mNoStorageView;
    private TextView mHelpHeader;
    private View mProgressView;
    private View mErrorContainerView;
    /**
     * Non-null only while the sheet is open; the dismiss listener set in showBottomSheetDialog
     * clears it.
     */
    private BottomSheetDialog mBottomSheetDialog;
    private FloatingActionButton mFAB;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_storage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mStorageFormView = view.findViewById(R.id.storage_form);
        mProgressView = view.findViewById(R.id.progress);
        mNoStorageView = view.findViewById(R.id.no_storage_view);
        mHelpHeader = view.findViewById(R.id.help_header);
        mErrorContainerView = view.findViewById(R.id.error_container);

        mStoredShipmentsListView = view.findViewById(R.id.stored_shipments);
        // In multiple-choice mode each tap toggles that row's checked state, so checks build up
        // across taps without any code in the click listener.
        mStoredShipmentsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mStoredShipmentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // By the time this runs the ListView has already toggled the row, so the checked
                // count includes this tap.
                showMenuItemsIfNeeded();
            }
        });

        mFAB = view.findViewById(R.id.fab);
        mFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheetDialog();
            }
        });
        // Nothing is checked yet, so the button starts hidden.
        hideMenuItems();

        Button btn = view.findViewById(R.id.retry);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry reloads from the error screen; fillUI ignores the tap if a load is already
                // running.
                fillUI();
            }
        });
        fillUI();
    }

    /**
     * Builds a new sheet on each open, so the item list reflects how many rows are checked at that
     * moment. With one checked row the sheet offers Deconsolidate, Send and Cancel; with two or
     * more it also offers Consolidate.
     */
    private void showBottomSheetDialog() {
        mBottomSheetDialog = new BottomSheetDialog(getActivity());
        View sheet = getActivity().getLayoutInflater().inflate(R.layout.storage_bottom_sheet, null);
        RecyclerView recyclerView = sheet.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider_full));
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        BottomSheetAdapter.Item[] allItems = {BottomSheetAdapter.Item.CONSOLIDATE,
                BottomSheetAdapter.Item.DECONSOLIDATE,
                BottomSheetAdapter.Item.SEND_TO_URUGUAY,
                BottomSheetAdapter.Item.CANCEL};
        BottomSheetAdapter.Item[] limitedItems = {BottomSheetAdapter.Item.DECONSOLIDATE,
                BottomSheetAdapter.Item.SEND_TO_URUGUAY,
                BottomSheetAdapter.Item.CANCEL};
        // Consolidation is only offered when more than one shipment is checked
        recyclerView.setAdapter(new BottomSheetAdapter(getActivity(),
                mStoredShipmentsListView.getCheckedItemCount() <= 1 ? limitedItems : allItems,
                new BottomSheetAdapter.ItemListener() {
                    @Override
                    public void onItemSelected(BottomSheetAdapter.Item item) {
                        switch (item) {
                            case CONSOLIDATE:
                                // The first attempt always passes confirmation false; if the
                                // helper answers with an ASK error, the confirm dialog calls
                                // consolidate again with true.
                                consolidate(getCheckedStoredShipments(), false);
                                break;
                            case DECONSOLIDATE:
                                deconsolidate(getCheckedStoredShipments());
                                break;
                            case SEND_TO_URUGUAY:
                                sendToUruguay(getCheckedStoredShipments());
                                break;
                        }
                        // CANCEL matches no case, so it only reaches this dismiss. The null check
                        // is there because the dismiss listener clears the field.
                        if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
                    }
                }));
        mBottomSheetDialog.setContentView(sheet);
        mBottomSheetDialog.show();
        // Clearing the field on dismiss keeps a later click from dismissing a dialog that is
        // already closed.
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mBottomSheetDialog = null;
            }
        });
    }

    /**
     * getCheckedItemPositions can keep rows that were checked and then unchecked, stored with the
     * value false, so each entry's value is tested. For example, checking rows 0 and 2 and then
     * unchecking 0 gives {0:false, 2:true} and returns only the shipment at row 2. The result
     * follows ascending position order, and it is empty when nothing is checked.
     */
    private ArrayList<StoredShipment> getCheckedStoredShipments() {
        SparseBooleanArray checked = mStoredShipmentsListView.getCheckedItemPositions();
        ArrayList<StoredShipment> storedShipments = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++) {
            boolean isChecked = checked.valueAt(i);
            int key = checked.keyAt(i);
            if (isChecked) {
                StoredShipment storedShipment = mStoredShipmentsAdapter.getItem(key);
                storedShipments.add(storedShipment);
            }
        }
        return storedShipments;
    }

    /**
     * Only one load runs at a time. The spinner is shown before the task starts, so the form and
     * the button are hidden while the load runs.
     */
    private void fillUI() {
        if (mGetStorageTask != null) {
            return;
        }
        showProgress(true);
        mGetStorageTask = new GetStorageTask();
        mGetStorageTask.execute((Void) null);
    }

    /**
     * Binds one StoredShipment per row. It reuses convertView when the list supplies one and looks
     * up the six text views on every bind.
     */
    private class StoredShipmentsAdapter extends ArrayAdapter<StoredShipment> {

        public StoredShipmentsAdapter(Context context, int resource, List<StoredShipment> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StoredShipment shipment = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.stored_shipment_list_item, parent, false);
            }

            TextView header = convertView.findViewById(R.id.date);
            TextView mwb = convertView.findViewById(R.id.mwb);
            TextView description = convertView.findViewById(R.id.description);
            TextView pieces = convertView.findViewById(R.id.pieces);
            TextView weight = convertView.findViewById(R.id.weight);
            TextView fob = convertView.findViewById(R.id.fob);

            header.setText(shipment.getDate());
            mwb.setText(shipment.getMwb());
            description.setText(shipment.getDescription());
            // Numbers are turned into text directly: 3 pieces shows "3", and a weight of 3 shows
            // "3.0" because it is a double.
            pieces.setText(Integer.toString(shipment.getPieces()));
            weight.setText(Double.toString(shipment.getWeight()));
            fob.setText(shipment.getFob());

            return convertView;
        }
    }

    private class GetStorageTask extends AsyncTask<Void, Void, Storage> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the button so no action can start against a list that is about to be replaced.
            hideMenuItems();
        }

        @Override
        protected Storage doInBackground(Void... params) {
            // Runs on a background thread. A null result is treated as a failed load in
            // onPostExecute.
            return StorageHelper.getStorage(getActivity());
        }

        @Override
        protected void onPostExecute(final Storage result) {
            // The guard and the stored result are cleared before the isAdded check, so a later
            // fillUI can start even if the fragment was detached while loading.
            mGetStorageTask = null;
            mStorage = result;
            if (!isAdded()) {
                return;
            }
            if (mStorage == null) {
                // A null storage shows the error container with its retry button.
                showError();
            } else {
                // showProgress(false) always hides the empty placeholder, so the empty case below
                // must run after it to show the placeholder again.
                showProgress(false);
                if (mStorage.isEmpty()) {
                    mNoStorageView.setVisibility(View.VISIBLE);
                    mHelpHeader.setVisibility(View.GONE);
                } else {
                    mHelpHeader.setVisibility(View.VISIBLE);
                }
                // The adapter is rebuilt even for empty storage, so rows from an earlier load do
                // not remain.
                mStoredShipmentsAdapter = new StoredShipmentsAdapter(getActivity(),
                        R.layout.stored_shipment_list_item,
                        mStorage.getStoredShipments());
                mStoredShipmentsListView.setAdapter(mStoredShipmentsAdapter);
                // Old checked positions would point at different shipments in the new list, so all
                // checks are dropped; showMenuItemsIfNeeded then hides the button.
                mStoredShipmentsListView.clearChoices();
                showMenuItemsIfNeeded();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation is handled like a failed load: the guard and the storage are cleared
            // and the error view is shown, unless the fragment is no longer attached.
            mGetStorageTask = null;
            mStorage = null;
            if (!isAdded()) {
                return;
            }
            showError();
        }
    }

    /**
     * Shows the button only when at least one row is checked, because every sheet action works on
     * the checked shipments.
     */
    private void showMenuItemsIfNeeded() {
        if (mStoredShipmentsListView.getCheckedItemCount() > 0) {
            mFAB.show();
        } else {
            hideMenuItems();
        }
    }

    private void hideMenuItems() {
        mFAB.hide();
    }

    /**
     * Asks for confirmation before sending. The wording differs for more than one shipment, but
     * both paths start the same task. The task field is set only after the user confirms, so the
     * early return applies only while a send is actually running.
     */
    private void sendToUruguay(final ArrayList<StoredShipment> storedShipments) {
        if (mSendToUruguayStorageTask != null) {
            return;
        }
        if (storedShipments.size() > 1) {
            final WarningAlert wa = new WarningAlert();
            wa.showDialog(getActivity(),
                    getString(R.string.send_to_uruguay_warning),
                    getString(R.string.send),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            wa.dismissDialog();
                            showProgress(true);
                            mSendToUruguayStorageTask = new SendToUruguayTask(storedShipments);
                            mSendToUruguayStorageTask.execute((Void) null);
                        }
                    });
        } else {
            final WarningAlert wa = new WarningAlert();
            wa.showDialog(getActivity(),
                    getString(R.string.send_to_uruguay_confirm),
                    getString(R.string.send),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            wa.dismissDialog();
                            showProgress(true);
                            mSendToUruguayStorageTask = new SendToUruguayTask(storedShipments);
                            mSendToUruguayStorageTask.execute((Void) null);
                        }
                    });
        }
    }

    private class SendToUruguayTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The exact list that was sent, kept so the retry button can resend the same shipments.
         */
        private ArrayList<StoredShipment> mStoredShipments;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the button for the length of the request; the result handlers show it again.
            hideMenuItems();
        }

        SendToUruguayTask(ArrayList<StoredShipment> storedShipments) {
            mStoredShipments = storedShipments;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return StorageHelper.sendToUruguay(getActivity(), mStoredShipments);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            mSendToUruguayStorageTask = null;
            if (!isAdded()) {
                return;
            }
            showProgress(false);
            // Success reloads the storage, which also clears the checks. Failure offers Retry,
            // which goes back through sendToUruguay and therefore asks for confirmation again, or
            // Close, which only restores the button.
            if (result) {
                fillUI();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.connectivity_title)
                        .setMessage(R.string.connectivity_message)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                sendToUruguay(mStoredShipments);
                            }
                        })
                        .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                showMenuItemsIfNeeded();
                            }
                        }).create().show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the guard and restores the button; the spinner shown in sendToUruguay is left
            // as it is here.
            mSendToUruguayStorageTask = null;
            showMenuItemsIfNeeded();
        }
    }

    /**
     * Returns true as soon as any shipment is consolidated; an empty list returns false.
     */
    private boolean consolidatedShipmentSelected(ArrayList<StoredShipment> storedShipments) {
        for (StoredShipment storedShipment : storedShipments) {
            if (storedShipment.isConsolidated()) return true;
        }
        return false;
    }

    /**
     * Refuses to consolidate if any checked shipment is already consolidated, showing a warning
     * with an empty button label and no action. Otherwise it starts the task with the given
     * confirmation flag, which is false from the sheet and true after the helper asks.
     */
    private void consolidate(final ArrayList<StoredShipment> storedShipments, boolean confirmation) {
        if (mConsolidateTask != null) return;
        if (consolidatedShipmentSelected(storedShipments)) {
            new WarningAlert().showDialog(getActivity(),
                    getString(R.string.stored_consolidate_error_message),
                    "",
                    null);
        } else {
            showProgress(true);
            mConsolidateTask = new ConsolidateTask(storedShipments, confirmation);
            mConsolidateTask.execute((Void) null);
        }
    }

    /**
     * Handles the result in three ways. A null result means the request failed and offers a retry.
     * Success reloads the storage. A result with success false is shown according to its error
     * kind.
     */
    private class ConsolidateTask extends AsyncTask<Void, Void, StorageHelper.ConsolidateResult> {

        private ArrayList<StoredShipment> mStoredShipments;
        private boolean mConfirmation;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hideMenuItems();
        }

        ConsolidateTask(ArrayList<StoredShipment> storedShipments, boolean confirmation) {
            mStoredShipments = storedShipments;
            mConfirmation = confirmation;
        }

        @Override
        protected StorageHelper.ConsolidateResult doInBackground(Void... params) {
            return StorageHelper.consolidate(getActivity(), mStoredShipments, mConfirmation);
        }

        @Override
        protected void onPostExecute(final StorageHelper.ConsolidateResult result) {
            mConsolidateTask = null;
            if (!isAdded()) {
                return;
            }
            showProgress(false);

            if (result != null) {
                if (result.success) {
                    fillUI();
                } else {
                    // This Close-only dialog is shared by the UNKNOWN and SHOW cases; the ASK case
                    // uses a WarningAlert and never shows this builder.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.connectivity_title)
                            .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    showMenuItemsIfNeeded();
                                }
                            });
                    // UNKNOWN shows the generic connectivity text. ASK shows the helper's message
                    // with a confirm button that reruns consolidate with confirmation true. SHOW
                    // shows the helper's message with Close only.
                    switch (result.error) {
                        case UNKNOWN:
                            builder.setMessage(R.string.connectivity_message);
                            builder.create().show();
                            break;
                        case ASK:
                            final WarningAlert wa = new WarningAlert();
                            wa.showDialog(getActivity(),
                                    result.message,
                                    getString(R.string.confirm_consolidate),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            wa.dismissDialog();
                                            consolidate(mStoredShipments, true);
                                        }
                                    });
                            break;
                        case SHOW:
                            builder.setMessage(result.message);
                            builder.create().show();
                            break;
                    }
                }
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.connectivity_title)
                        .setMessage(R.string.connectivity_message)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // Retry keeps the original confirmation flag, so a retry after the
                                // user confirmed is sent as confirmed again.
                                consolidate(mStoredShipments, mConfirmation);
                            }
                        })
                        .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                showMenuItemsIfNeeded();
                            }
                        }).create().show();
            }
        }

        @Override
        protected void onCancelled() {
            mConsolidateTask = null;
            showMenuItemsIfNeeded();
        }
    }

    /**
     * This check is the reverse of the one in consolidate: at least one checked shipment must
     * already be consolidated. Two plain shipments get the warning; one consolidated plus one
     * plain starts the task with both.
     */
    private void deconsolidate(final ArrayList<StoredShipment> storedShipments) {
        if (mDeconsolidateTask != null) return;
        if (consolidatedShipmentSelected(storedShipments)) {
            showProgress(true);
            mDeconsolidateTask = new DeconsolidateTask(storedShipments);
            mDeconsolidateTask.execute((Void) null);
        } else {
            new WarningAlert().showDialog(getActivity(),
                    getString(R.string.stored_deconsolidate_error_message),
                    "",
                    null);
        }
    }

    private class DeconsolidateTask extends AsyncTask<Void, Void, StorageHelper.DeconsolidateResult> {

        private ArrayList<StoredShipment> mStoredShipments;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hideMenuItems();
        }

        DeconsolidateTask(ArrayList<StoredShipment> storedShipments) {
            mStoredShipments = storedShipments;
        }

        @Override
        protected StorageHelper.DeconsolidateResult doInBackground(Void... params) {
            // Sends every checked shipment, including any that are not consolidated, to the
            // helper.
            return StorageHelper.deconsolidate(getActivity(), mStoredShipments);
        }

        @Override
        protected void onPostExecute(final StorageHelper.DeconsolidateResult result) {
            mDeconsolidateTask = null;
            if (!isAdded()) {
                return;
            }
            showProgress(false);

            if (result != null) {
                if (result.success) {
                    fillUI();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.connectivity_title)
                            .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    showMenuItemsIfNeeded();
                                }
                            });
                    // Unlike consolidation there is no ASK step. The dialog is shown after the
                    // switch, so an error value that matches neither case still shows the dialog,
                    // with a title and no message.
                    switch (result.error) {
                        case UNKNOWN:
                            builder.setMessage(R.string.connectivity_message);
                            break;
                        case SHOW:
                            builder.setMessage(result.message);
                            break;
                    }
                    builder.create().show();
                }
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.connectivity_title)
                        .setMessage(R.string.connectivity_message)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // Retry goes back through deconsolidate, so the
                                // consolidated-shipment check runs again on the same list.
                                deconsolidate(mStoredShipments);
                            }
                        })
                        .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                showMenuItemsIfNeeded();
                            }
                        }).create().show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the guard and restores the button, as in the other action tasks.
            mDeconsolidateTask = null;
            showMenuItemsIfNeeded();
        }
    }

    /**
     * Switches between the form and the spinner. The empty-storage placeholder is always hidden
     * here, so callers that need it must show it again afterwards. Each view's visibility is set
     * at once and set again when its fade ends. Any visible error container is faded out. The
     * button is hidden while busy and recomputed from the checked rows when not.
     */
    private void showProgress(final boolean show) {
        // Uses the platform's short animation duration so that every fade in this fragment lasts
        // the same time.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mNoStorageView.setVisibility(View.GONE);

        // Setting visibility before the fade makes the change take effect at once; the alpha
        // animation only affects views that are still visible.
        mStorageFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mStorageFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mStorageFormView.setVisibility(show ? View.GONE : View.VISIBLE);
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

        // If error is displayed we need to hide it.
        if (mErrorContainerView.getVisibility() == View.VISIBLE) {
            // The error container's alpha is left at 0 here; showError animates it back to 1 when
            // the next error is shown.
            mErrorContainerView.animate().setDuration(shortAnimTime).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mErrorContainerView.setVisibility(View.GONE);
                }
            });
        }

        if (show) {
            mFAB.hide();
        } else {
            // Ending the progress state shows the button again only if rows are still checked.
            showMenuItemsIfNeeded();
        }
    }

    /**
     * Used when a load fails or is cancelled. It does not touch the form or the button;
     * GetStorageTask already hid the button in onPreExecute, and showProgress(true) had hidden the
     * form.
     */
    private void showError() {
        // Fades in the error container and fades out the progress spinner.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The container stays hidden while its alpha goes back from the 0 left by showProgress to
        // 1, and it becomes visible, fully opaque, only when the animation ends.
        mErrorContainerView.setVisibility(View.GONE);
        mErrorContainerView.animate().setDuration(shortAnimTime).alpha(
                1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mErrorContainerView.setVisibility(View.VISIBLE);
            }
        });

        // The spinner is made visible so that its fade to 0 takes effect, and it is then removed
        // from layout when the fade ends.
        mProgressView.setVisibility(View.VISIBLE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(View.GONE);
            }
        });
    }
}

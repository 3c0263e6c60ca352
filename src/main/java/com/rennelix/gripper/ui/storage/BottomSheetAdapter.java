/*
 * Binds the Item array it is given to rows of a RecyclerView, each row a TextView inflated from
 * bottom_sheet_item that shows the item's string resource. The caller picks which items appear and
 * in what order. A tap on a row passes that row's Item to the ItemListener, which decides what to
 * do with it.
 */
package com.rennelix.gripper.ui.storage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennelix.gripper.R;

/**
 * The rows of the storage bottom sheet, one per given Item, each reporting its tap to the listener.
 */
public class BottomSheetAdapter extends RecyclerView.Adapter<BottomSheetAdapter.ViewHolder> {

    /**
     * Each constant carries the string resource used as its row title.
     */
    public enum Item {
        CONSOLIDATE(R.string.bottom_sheet_consolidate),
        DECONSOLIDATE(R.string.bottom_sheet_deconsolidate),
        SEND_TO_URUGUAY(R.string.bottom_sheet_send_to_uruguay),
        CANCEL(R.string.cancel);

        private final int mTitleResId;

        Item(int titleResId) {
            mTitleResId = titleResId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }
    }

    public interface ItemListener {
        void onItemSelected(Item item);
    }

    private final Context mContext;
    /**
     * Kept as passed: its order is the row order and its length the row count.
     */
    private final Item[] mItems;
    private final ItemListener mListener;

    public BottomSheetAdapter(Context context, Item[] items, ItemListener listener) {
        mContext = context;
        mItems = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // item is final so the click listener keeps this position's Item; a recycled holder gets a
        // new listener on each bind.
        final Item item = mItems[position];
        ((TextView) holder.itemView).setText(item.getTitleResId());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onItemSelected(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}

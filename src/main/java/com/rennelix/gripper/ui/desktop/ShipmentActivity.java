/*
 * Shows one shipment on its own screen. The shipment travels as a Parcelable intent extra: start
 * puts it in the intent, and onCreate reads it back. onCreate then fills the text fields, sets the
 * progress bar from the status, and adds an image view for each photo URL and an inflated row for
 * each history record. setContentView runs before any findViewById, so every lookup here depends
 * on that order.
 */
package com.rennelix.gripper.ui.desktop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rennelix.gripper.R;
import com.rennelix.gripper.model.Shipment;
import com.rennelix.gripper.model.ShipmentRecord;
import com.rennelix.gripper.model.ShipmentStatus;
import com.rennelix.gripper.ui.UIUtils;
import com.squareup.picasso.Picasso;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Shows every field of one shipment, its photos and its history.
 */
public class ShipmentActivity extends AppCompatActivity {

    /**
     * The only key shared by start and onCreate; the shipment reaches this screen under this key
     * alone.
     */
    private static final String EXTRA_SHIPMENT = "ShipmentActivity.EXTRA_SHIPMENT";

    public static void start(Activity activity, Shipment shipment) {
        Intent intent = new Intent(activity, ShipmentActivity.class);
        intent.putExtra(EXTRA_SHIPMENT, shipment);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipment);

        // Reads back the Shipment that start put in the intent, so Shipment must survive being
        // written to and read from a Parcel.
        Shipment shipment = getIntent().getParcelableExtra(EXTRA_SHIPMENT);

        UIUtils.setToolbarTitle(this, R.string.shipment_activity_title);
        UIUtils.addBackButton(this);

        ShipmentStatus status = shipment.getStatus();

        setText(R.id.date, shipment.getDate());
        setText(R.id.mwb, shipment.getMwb());
        setText(R.id.status, status.getName());
        // Double.toString prints a weight of 12.5 as "12.5", as the storage list does.
        setText(R.id.weight, Double.toString(shipment.getWeight()));
        setText(R.id.pieces, Integer.toString(shipment.getPieces()));
        setText(R.id.shipper, shipment.getShipper());
        setText(R.id.description, shipment.getDescription());
        setText(R.id.signature, shipment.getSignature());

        ProgressBar progress = findViewById(R.id.progress);
        // The status sets both how far the bar is filled and its tint, so a new status needs no
        // change here.
        progress.setProgress(status.getProgress());
        progress.setProgressTintList(ColorStateList.valueOf(status.getColor()));

        // One ImageView per photo, each loaded in the background by Picasso.
        LinearLayout photos = findViewById(R.id.photos);
        for (String url : shipment.getPhotos()) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            // MATCH_PARENT width with adjustViewBounds lets each photo fill the column width and
            // take the height its aspect ratio gives.
            photos.addView(imageView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            Picasso.with(this).load(url).into(imageView);
        }

        // One row per history record, in the server's order.
        LinearLayout records = findViewById(R.id.records);
        for (ShipmentRecord record : shipment.getRecords()) {
            // Inflating against the container with attachToRoot false gives the row the
            // container's layout params; addView below then attaches it.
            View row = getLayoutInflater().inflate(R.layout.shipment_record_item, records, false);
            ((TextView) row.findViewById(R.id.record_date)).setText(record.getDate());
            ((TextView) row.findViewById(R.id.record_state)).setText(record.getState());
            records.addView(row);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump act on every view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Each id passed here must name a TextView in activity_shipment.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}

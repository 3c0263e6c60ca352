/*
 * Shows a slider of five onboarding images that changes pages only when the user swipes. When the
 * user reaches the last slide, it records that onboarding is done and opens MainActivity in place
 * of this screen. The slider is built in onCreate with this activity as both click and page
 * listener; only page selection does anything.
 */
package com.rennelix.gripper.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rennelix.gripper.R;
import com.rennelix.gripper.helper.SessionHelper;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

public class OnboardingActivity extends AppCompatActivity implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

    private SliderLayout slider;
    /**
     * Must equal the number of slides added in onCreate. Index SLIDER_COUNT - 1, here 4, is the
     * slide that ends onboarding.
     */
    private static final int SLIDER_COUNT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        slider = findViewById(R.id.slider);
        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Top);
        slider.addOnPageChangeListener(this);
        // With auto cycling stopped, pages change only on a swipe, so reaching the last page needs
        // user action.
        slider.stopAutoCycle();

        DefaultSliderView defaultSliderView = new DefaultSliderView(this);
        defaultSliderView.image(R.drawable.onboarding_step_1).setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(this);
        slider.addSlider(defaultSliderView);
        defaultSliderView = new DefaultSliderView(this);
        defaultSliderView.image(R.drawable.onboarding_step_2).setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(this);
        slider.addSlider(defaultSliderView);
        defaultSliderView = new DefaultSliderView(this);
        defaultSliderView.image(R.drawable.onboarding_step_3).setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(this);
        slider.addSlider(defaultSliderView);
        defaultSliderView = new DefaultSliderView(this);
        defaultSliderView.image(R.drawable.onboarding_step_4).setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(this);
        slider.addSlider(defaultSliderView);
        defaultSliderView = new DefaultSliderView(this);
        defaultSliderView.image(R.drawable.background_login).setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(this);
        slider.addSlider(defaultSliderView);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Selecting index 4 of 0..4 marks onboarding complete. finish() then removes this
        // activity, so Back does not return to it.
        if (position == SLIDER_COUNT - 1) {
            // Mark as completed.
            SessionHelper.completedOnboarding(this);
            // Go to main app.
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}

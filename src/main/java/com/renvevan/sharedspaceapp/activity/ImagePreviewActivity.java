/*
 * Shows the strings from the "imageList" extra in a swipeable pager, starting at a given index,
 * with a row of dot indicators that marks the current page. The order in onCreate matters. Intent
 * data is read first, then the adapter is set, then getData adds the indicator views. Only after
 * that does setListener enable the starting dot, since before getData the row has no children.
 * mCurrentPosition is shared between these steps and updated on every page change.
 */
package com.renvevan.sharedspaceapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.adapter.CustomViewPager;
import com.renvevan.sharedspaceapp.adapter.ImagePreviewAdapter;

import java.util.List;

public class ImagePreviewActivity extends AppCompatActivity {
	private List<String> imageList;

	private LinearLayout main_linear;

	private CustomViewPager viewPager;

	private ImagePreviewAdapter adapter;

	private int mStartPosition;
	private int mCurrentPosition;
	private boolean mIsReturning;
	private int itemPosition;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_image_preview);
		getIntentData();
		initView();
		renderView();
		getData();
		setListener();
	}



	private void setListener() {
		// Guards against the list being missing or the start index lying past the last image; in
		// both cases no child exists at that position.
		if (main_linear.getChildAt(mCurrentPosition) != null) {
			main_linear.getChildAt(mCurrentPosition).setEnabled(true);
		}
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

				// Disabling every other dot and then enabling the selected one leaves exactly one
				// dot enabled, which the indicator drawable can render differently.
				hideAllIndicator(position);
				main_linear.getChildAt(position).setEnabled(true);
				mCurrentPosition = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// Pages shrink as they move off-centre. Position 0 gives scale 1, ±0.5 gives 0.75,
				// and ±1 (one full page away) gives 0.5.
				float scale = Math.abs(1 - Math.abs(position)) / 2 + 0.5f;
				page.setScaleX(scale);
				page.setScaleY(scale);
			}
		});
	}

	private void hideAllIndicator(int position) {
		for (int i = 0; i < imageList.size(); i++) {
			if (i != position) {
				main_linear.getChildAt(i).setEnabled(false);
			}
		}
	}

	private void initView() {
		viewPager = findViewById(R.id.imageBrowseViewPager);
		main_linear = findViewById(R.id.main_linear);
	}

	private void renderView() {
		if (imageList == null) {
			return;
		}
		// A single image gets no indicator row.
		if (imageList.size() == 1) {
			main_linear.setVisibility(View.GONE);
		} else {
			main_linear.setVisibility(View.VISIBLE);
		}
		// itemPosition is passed through unchanged from the "start_item_position" extra.
		adapter = new ImagePreviewAdapter(this, imageList, itemPosition);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(mCurrentPosition);
	}


	private void getIntentData() {
		if (getIntent() != null) {
			mStartPosition = getIntent().getIntExtra("start_item_image_position", 0);
			mCurrentPosition = mStartPosition;
			itemPosition = getIntent().getIntExtra("start_item_position", 0);
			imageList = getIntent().getStringArrayListExtra("imageList");
		}
	}

	private void getData() {
		if (imageList == null) {
			return;
		}
		for (String item : imageList) {
			View view = new View(this);
			view.setBackgroundResource(R.drawable.indicator);
			view.setEnabled(false);
			// Each dot is 20×20 pixels, and every dot after the first gets a 20-pixel left gap, so
			// n dots span 40n−20 pixels.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20,20);
			if (main_linear.getChildCount() > 0) {
				lp.leftMargin = 20;
			}
			main_linear.addView(view, lp);
		}
	}
}

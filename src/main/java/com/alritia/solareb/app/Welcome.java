/*
 * Decides at launch whether to show the intro pages or go straight to Login, based on
 * GlobalConfig.firstInit(false). On the intro path, a ViewPager shows two image pages and a last
 * page that inflates the login layout. A row of dot indicators is built to match the page count.
 * PageChangeListener keeps the focused dot in step with the selected page, and once the last page
 * is selected it starts Login and finishes this activity.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;

import java.util.ArrayList;
import java.util.List;

public class Welcome extends BaseActivity {
	private Activity mContext = this;
	private ViewPager mViewPager = null;
	private MyAdapter mAdapter = new MyAdapter();			// 引导页适配器
	private ImageView[] mIvIndicator;
	/**
	 * Drawable ids, one per page; the -1 entry marks the last page, which is rendered with the
	 * login layout instead.
	 */
	private List<Integer> mListViewpageData = new ArrayList<Integer>();
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		boolean bFirst = GlobalConfig.getInstance().firstInit(false);
		if (!bFirst) {
			Intent intent = new Intent(this, Login.class);
			startActivity(intent);
			finish();
		} else {
			mViewPager = (ViewPager) findViewById(R.id.viewpager_welcome);
			mViewPager.setOnPageChangeListener(new PageChangeListener());
			mViewPager.setAdapter(mAdapter);
			
			mListViewpageData.add(R.drawable.welcome_viewpage_1);
			mListViewpageData.add(R.drawable.welcome_viewpage_2);
			mListViewpageData.add(-1); // 最后一个默认为登录页面
			// The list is filled after setAdapter, so this call is needed for the pager to see the
			// three pages.
			mAdapter.notifyDataSetChanged();
			
			LinearLayout indicatorContainer = (LinearLayout) findViewById(R.id.indicator_container_welcome);
			// One dot per page, so dots and pages share indexes; the first dot starts focused to
			// match the pager's initial page.
			mIvIndicator = new ImageView[mListViewpageData.size()];
			for (int i = 0; i < mListViewpageData.size(); i++) {
				ImageView imageView = new ImageView(mContext);
				// Size and padding are in raw pixels, not dp.
				imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
				imageView.setPadding(20, 0, 20, 0);
				mIvIndicator[i] = imageView;
				if (i == 0) {
					mIvIndicator[i].setBackgroundResource(R.drawable.page_indicator_focused);
				} else {
					mIvIndicator[i].setBackgroundResource(R.drawable.page_indicator);
				}
				indicatorContainer.addView(mIvIndicator[i]);
			}
		}
	}

	@SuppressWarnings("deprecation")
	class MyAdapter extends PagerAdapter {
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its own root view, so an identity check is enough.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return mListViewpageData.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater mInflater = 
					(LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
			View view;
			// The last position is checked before the list lookup, so the -1 entry is never used
			// as a resource id.
			if (position == mListViewpageData.size() - 1) {
				view = mInflater.inflate(R.layout.login, null);
				container.addView(view);
			} else {
				view = mInflater.inflate(R.layout.welcome_viewpage_item, null);
				ImageView image = (ImageView) view.findViewById(R.id.iv_welcome_viewpage_image);
				
				int id = mListViewpageData.get(position);
				
				image.setBackgroundResource(id);
				container.addView(view);
			}
			
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// The selected dot is focused first, and the loop then unfocuses every other dot.
			mIvIndicator[position].setBackgroundResource(R.drawable.page_indicator_focused);
			for(int i=0;i<mIvIndicator.length;i++){
				if(position!=i){
					mIvIndicator[i].setBackgroundResource(R.drawable.page_indicator);
				}
				// This check sits inside the loop, so for the last page (position 2 of 3) the
				// first pass resets dot 0, then opens Login, finishes and breaks out.
				if (position == mListViewpageData.size() - 1) {
					Intent intent = new Intent(mContext, Login.class);
					mContext.startActivity(intent);
					Welcome.this.finish();
					break;
				}
			}
		}
	}
}

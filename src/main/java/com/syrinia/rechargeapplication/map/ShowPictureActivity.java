/*
 * Shows a full-screen, swipeable set of pictures whose file paths arrive in the launching intent
 * under "paths", opening at the index given in "position". onCreate binds the views, builds one
 * dot per picture when there is more than one, and installs a FragmentStatePagerAdapter that makes
 * one ImageDetailFragment per path. A page-change listener moves the highlighted dot to the
 * selected page, tracked in currentPosition. The current page is saved on recreation under
 * "STATE_POSITION" and restored before the first setCurrentItem.
 */
package com.syrinia.rechargeapplication.map;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syrinia.rechargeapplication.R;

import java.util.ArrayList;
import java.util.List;

public class ShowPictureActivity extends FragmentActivity {
    private MyViewPager viewPager;
    private LinearLayout pointGroup;
    private ArrayList<String> picturePaths;
    private PicturePagerAdapter pagerAdapter;

    private int startPosition;
    /**
     * Index of the highlighted dot, so onPageSelected knows which dot to clear.
     */
    private int currentPosition;

    private void setupPagerAndDots() {
        // A single picture gets no dots; each dot is 15x15 pixels with a 20-pixel left gap,
        // coloured status_text when highlighted and navigationTop otherwise.
        if (picturePaths.size() > 1) {
            for (int i = 0; i < picturePaths.size(); i++) {
                ImageView point = new ImageView(this);
                point.setBackgroundResource(i == startPosition ? R.color.status_text : R.color.navigationTop);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
                params.leftMargin = 20;
                pointGroup.addView(point, params);
            }
        }
        // the highlighted dot is the start position
        currentPosition = startPosition;
        pagerAdapter = new PicturePagerAdapter(getSupportFragmentManager(), picturePaths, startPosition);
        viewPager.setAdapter(pagerAdapter);
    }

    private void bindViews() {
        // The intent must carry the "paths" list, since setupPagerAndDots reads its size.
        picturePaths = getIntent().getStringArrayListExtra("paths");
        startPosition = getIntent().getIntExtra("position", 0);

        viewPager = findViewById(R.id.pager);
        pointGroup = findViewById(R.id.ll_point_group);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置全屏，app内部界面
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_showbigpicture);
        bindViews();
        setupPagerAndDots();
        // Attached before setCurrentItem, so a page change made there reaches onPageSelected and
        // moves the highlighted dot.
        viewPager.addOnPageChangeListener(new MyOnPageChangeListener());
        if (savedInstanceState != null) {// 如果Activity被回收后被recreate()
            startPosition = savedInstanceState
                    .getInt("STATE_POSITION");
        }
        viewPager.setCurrentItem(startPosition);
    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            position %= picturePaths.size();
            // 点的定位
            pointGroup.getChildAt(currentPosition).setBackgroundResource(R.color.navigationTop);
            pointGroup.getChildAt(position).setBackgroundResource(R.color.status_text);
            currentPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class PicturePagerAdapter extends FragmentStatePagerAdapter {
        List<String> paths;
        int startPosition;

        public PicturePagerAdapter(FragmentManager fm, List paths, int startPosition) {
            super(fm);
            this.paths = paths;
            this.startPosition = startPosition;
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are built on demand; FragmentStatePagerAdapter drops those for distant
            // pages and keeps only their saved state.
            return ImageDetailFragment.newInstance(paths.get(position));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 在Activity被回收时根据ViewPager的位置信息来保存
        super.onSaveInstanceState(outState);
        outState.putInt("STATE_POSITION", viewPager.getCurrentItem());
    }
}

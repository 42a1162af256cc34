package com.wellaren.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dialog2.PhotoViewerFragment;
import base.BaseActivity;
import com.wellaren.R;

import java.util.ArrayList;

/** Photos to swipe through: one PhotoViewerFragment page per link of IMAGE_LINKS. */
public class ImageViewerActivity extends BaseActivity {
    public ArrayList<String> links;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        links = getIntent().getStringArrayListExtra("IMAGE_LINKS");
        final String cookieString = getIntent().getStringExtra("COOKIE_STRING");
        final String cookieDomain = getIntent().getStringExtra("COOKIE_DOMAIN");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putString("IMAGE_LINK", links.get(position));
                args.putString("COOKIE_STRING", cookieString);
                args.putString("COOKIE_DOMAIN", cookieDomain);
                Fragment page = new PhotoViewerFragment();
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return links.size();
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("SELECTED_POSITION", 0));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}

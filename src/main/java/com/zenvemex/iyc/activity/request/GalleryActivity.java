/*
 * Looks up a request by its token extra and shows its photos in a full-screen pager, with a
 * horizontal thumbnail strip beneath. Both views are built from the same medias list in the same
 * order, so tapping thumbnail n moves the pager to page n. A missing token, an unknown request or
 * an empty photo list finishes the screen before any layout is set.
 */
package com.zenvemex.iyc.activity.request;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseFragmentActivity;
import com.zenvemex.iyc.adapter.MediaViewAdapter;
import com.zenvemex.iyc.fragment.GalleryMediaViewFragment;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.RequestMedia;

import org.lucasr.twowayview.TwoWayView;

import java.util.List;

/**
 * The photos of a request (extra request_token) full screen, one page each, with a strip of
 * thumbnails that opens the page tapped. Closes when the request has no photos.
 */
public class GalleryActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String token = getIntent().getStringExtra(RequestViewActivity.REQUEST_TOKEN);
        // Each step stays null when the step before it is null, so the one check below covers all
        // three failures.
        Request request = token == null ? null : Request.getRequestWithToken(token);
        final List<RequestMedia> medias = request == null ? null : request.getRequestMedia();
        if (medias == null || medias.isEmpty()) {
            finish();
            // The return matters: without it the pager below would be built from a null or empty
            // list.
            return;
        }

        setContentView(R.layout.activity_request_gallery);
        final ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
        // A state pager adapter keeps only pages near the current one alive, so a request with
        // many photos does not hold every page at once.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return GalleryMediaViewFragment.newInstance(medias.get(position));
            }

            @Override
            public int getCount() {
                return medias.size();
            }
        });

        TwoWayView thumbnails = (TwoWayView) findViewById(R.id.list);
        thumbnails.setAdapter(new MediaViewAdapter(this, medias));
        thumbnails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pager.setCurrentItem(position);
            }
        });
    }
}

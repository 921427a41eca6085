/*
 * Shows one banner image in the task list and, on a tap anywhere on the row, hands the banner to
 * BannerClickHandler.
 */
package com.veltevio.spirit.task.view;

import android.view.View;
import android.view.ViewGroup;

import com.veltevio.spirit.R;
import com.veltevio.spirit.view.titlebar.CircleImageView;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.taskutil.BannerClickHandler;
import com.veltevio.spirit.util.ScreenUtils;
import com.veltevio.spirit.widget.RecyclerList;

public class TaskBannerHolder extends RecyclerList.ItemHolder implements View.OnClickListener {

    private CircleImageView bannerImage;

    private BannerProto.Banner bannerInfo;

    public TaskBannerHolder(View view) {
        super(view);

        bannerImage = view.findViewById(R.id.task_banner_img);

        // size the banner by the screen width
        ViewGroup.LayoutParams layoutParams = bannerImage.getLayoutParams();
        // The width is the screen width and the height is that width divided by 2.25, truncated: a
        // 1080 px screen gives a height of 480 px.
        layoutParams.width = ScreenUtils.getScreenWidth();
        layoutParams.height = (int) (ScreenUtils.getScreenWidth() / 2.25f);
        bannerImage.setLayoutParams(layoutParams);

        view.setOnClickListener(this);

    }


    public void bindBanner(BannerData bannerData) {
        // Missing data or info leaves the previous image and bannerInfo in place.
        if (bannerData == null || bannerData.getInfo() == null)
            return;

        bannerInfo = bannerData.getInfo();
        bannerImage.setImage(bannerData.getInfo().getImageUrl());
    }


    @Override
    public void onClick(View v) {
        // Until a bind succeeds, bannerInfo is null and is passed on as null.
        BannerClickHandler.handleBannerClick(v.getContext(), bannerInfo);
    }


    /**
     * Wraps the proto banner that a TaskEntry row carries.
     */
    public static class BannerData {

        private BannerProto.Banner info;

        public BannerProto.Banner getInfo() {
            return info;
        }

        public void setInfo(BannerProto.Banner info) {
            this.info = info;
        }

    }

}

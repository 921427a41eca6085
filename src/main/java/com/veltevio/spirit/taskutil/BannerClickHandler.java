/*
 * Turns a banner tap into navigation. Only web-page banners open a page with the banner's title
 * and URL; other data types are only logged.
 */
package com.veltevio.spirit.taskutil;

import android.content.Context;

import com.veltevio.spirit.R;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.navigation.ViewJumpManager;

public class BannerClickHandler {
    /**
     * Banner 点击
     */
    public static void handleBannerClick(Context context, BannerProto.Banner banner) {
        // Delegates with -1 as the selected tab.
        handleBannerClick(context, banner, -1);
    }

    /**
     * Banner 点击
     */
    public static void handleBannerClick(Context context, BannerProto.Banner banner,int selectedTab) {
        if (banner != null) {
            try {
                Logger.log("BannerClickEvent", "dataType" + "==>" + banner.getDataType().getNumber());
                Logger.log("BannerClickEvent", "BannerId" + "==>" + banner.getBannerId());

                // 只处理数据类型 102，其余类型无法解析
                if (banner.getDataType().getNumber() != BannerProto.BannerDataType.BDT_WEB_PAGE_VALUE) {
                    Logger.log("BannerClickEvent", "banner dataType 解析不了");
                } else {
                    // Opens the banner's URL in a web page, using the banner's title.
                    ViewJumpManager.openWebPage(context, banner.getTitle(), banner.getUrl());
                }
            } catch (Exception e) {
                Logger.log("BannerClickEvent", "Banner click Exception");
                ToastUtils.show(R.string.lower_version_tip);
                e.printStackTrace();
            }
        }
    }
}

/*
 * Binds a BannerProto.GameItem into a list row showing icon, name, a combined score/downloads/size
 * line, a description and a download button. bind stores the item as the button's tag. onClick
 * reads it back and passes the package URL to DownloadManager, whose completion callback installs
 * the saved APK.
 */
package com.veltevio.spirit.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.veltevio.spirit.R;
import android.support.v7.widget.RecyclerView;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.StringUtils;
import com.veltevio.spirit.util.NumberFormatter;
import com.veltevio.spirit.util.PackageUtils;
import com.veltevio.spirit.download.DownloadListener;
import com.veltevio.spirit.download.DownloadManager;
import com.veltevio.spirit.launcher.AppLauncher;
import com.veltevio.spirit.statistics.StatisticsManager;
import com.veltevio.spirit.view.titlebar.CircleImageView;

import java.io.File;

/**
 * App项的ViewHolder
 *
 */
public class AppItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private CircleImageView icon;   // 图标
    private TextView name;          // 名称
    private TextView midDesc;       // 中间描述，用于放置评分等信息
    private TextView bottomDesc;    // 底部描述
    private TextView button;        // 下载按钮

    /**
     * Looks up the five child views once; bind reuses them for every item this holder shows.
     */
    public AppItemHolder(View itemView) {
        super(itemView);

        icon = itemView.findViewById(R.id.common_holder_icon);
        name = itemView.findViewById(R.id.common_holder_name);
        midDesc = itemView.findViewById(R.id.common_holder_mid_desc);
        bottomDesc = itemView.findViewById(R.id.common_holder_bottom_desc);
        button = itemView.findViewById(R.id.common_holder_btn);
    }

    public void bind(BannerProto.GameItem gameItem) {

        icon.setImage(gameItem.getGame().getIcon().getUrl());
        name.setText(gameItem.getGame().getBase().getName());

        // Scores are stored scaled by ten: a raw 85 becomes 8.5. A raw 0 gives 0f, which the
        // checks below treat as no score.
        float score = gameItem.getGame().getScore() / 10f;
        String downloadHint = NumberFormatter.format(gameItem.getGame().getBase().getPackageFile().getDownloadCount());
        String size = StringUtils.format(gameItem.getGame().getSize());
        String middleDescription;

        // Parts are joined in the fixed order score, downloads, size, and any missing part is
        // skipped. With score 8.5, a non-empty download hint D and an empty size, the text is "8.5
        // | D". Missing means a score not above zero or an empty string.
        if (score > 0f && !TextUtils.isEmpty(downloadHint) && !TextUtils.isEmpty(size)) {
            middleDescription = score + " | " + downloadHint + " | " + size;
        } else if (score > 0f && !TextUtils.isEmpty(downloadHint)) {
            middleDescription = score + " | " + downloadHint;
        } else if (score > 0f && !TextUtils.isEmpty(size)) {
            middleDescription = score + " | " + size;
        } else if (!TextUtils.isEmpty(downloadHint) && !TextUtils.isEmpty(size)) {
            middleDescription = downloadHint + " | " + size;
        } else if (score > 0f) {
            middleDescription = String.valueOf(score);
        } else if (!TextUtils.isEmpty(downloadHint)) {
            middleDescription = downloadHint;
        } else if (!TextUtils.isEmpty(size)) {
            middleDescription = size;
        } else {
            middleDescription = "";
        }
        // 设置中间描述信息
        if (!TextUtils.isEmpty(middleDescription)) {
            midDesc.setVisibility(View.VISIBLE);
            midDesc.setText(middleDescription);
        } else {
            midDesc.setVisibility(View.GONE);
        }

        // 设置底部描述信息
        bottomDesc.setText(gameItem.getGame().getDescription());

        // 安装状态
        if (PackageUtils.isInstalled(itemView.getContext(), gameItem.getGame().getBase().getPackageName())) {
            // 已经安装
            button.setText(R.string.common_installed);
            button.setBackgroundResource(R.drawable.common_button_gray);
            // A disabled button receives no clicks, so an installed app cannot start a download
            // from this row.
            button.setEnabled(false);
        } else {
            // 未安装
            button.setText(R.string.common_download);
            button.setBackgroundResource(R.drawable.common_button_blue);
            button.setEnabled(true);
        }

        // 添加下载点击
        button.setOnClickListener(this);
        // The tag is overwritten on every bind, so a recycled holder's button always carries the
        // item currently shown, which onClick reads back.
        button.setTag(gameItem);
    }

    @Override
    public void onClick(View v) {
        // The listener is attached only to the button, and the id check ignores clicks from any
        // other view.
        if (v.getId() == R.id.common_holder_btn) {
            // 点击下载统计
            StatisticsManager.getInstance().report(1313);
            // The cast and the download start run inside try, so a tag of another type or an
            // exception from DownloadManager is only printed.
            try {
                // Button的tag携带应用信息，可用于下载
                BannerProto.GameItem item = (BannerProto.GameItem) v.getTag();
                if (item == null) {
                    return;
                }
                // 开启下载
                startDownload(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开启下载
     *
     * @param item 应用信息
     */
    private void startDownload(BannerProto.GameItem item) {
        // Null items are ignored. Otherwise the package file URL is downloaded into
        // SpiritStorageConfig.downloadDir, using the game name and description, the APK MIME type
        // and a localized failure message.
        if (item == null) {
            return;
        }
        DownloadManager.getInstance().download(item.getGame().getBase().getPackageFile().getUrl(),
                SpiritStorageConfig.downloadDir, item.getGame().getBase().getName(),
                item.getGame().getDescription(), "application/vnd.android.package-archive",
                AppContext.get().getString(R.string.main_text_hint_download_fail), new DownloadListener() {

                    // The saved path is passed straight to AppLauncher.install; the progress and
                    // failure callbacks have empty bodies.
                    @Override
                    public void onComplete(String savePath) {
                        // 直接安装
                        AppLauncher.install(AppContext.get(), new File(savePath));
                    }

                    @Override
                    public void onProgress(int progress, int total) {

                    }

                    @Override
                    public void onFailed() {

                    }
                });
    }
}

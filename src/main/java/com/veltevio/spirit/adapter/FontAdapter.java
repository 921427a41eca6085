/*
 * onBindViewHolder picks one of four states per font from two pieces of shared state: the progress
 * map, keyed by font id, and the lazily loaded libs cache. A tap starts download, whose
 * DownloadManager listener updates progress and redraws only the matching rows. On success,
 * progress is cleared before install verifies and moves the file and posts the version event.
 * notifyDataChanged clears the libs cache, and so does an install that registers the font itself,
 * so the next bind reloads it.
 */
package com.veltevio.spirit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.download.DownloadListener;
import com.veltevio.spirit.download.DownloadManager;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.navigation.UpdateModels;
import com.veltevio.spirit.orclib.OrcLib;
import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.util.FileUtils;
import com.veltevio.spirit.util.HashUtils;
import com.veltevio.spirit.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OCR字库列表。每行一个字库：未安装可下载，有新版本可更新，已安装不可点。
 * 下载先放到下载目录，md5 与服务器一致才移到 tessdataDir/preName.traineddata，
 * 然后发出 UpdateModels.VersionHolder，由字库界面登记到 OrcLib；不一致的文件直接删除。
 */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontHolder> {

    private static final String TAG = "FontAdapter";

    private final Context context;
    /**
     * Server entries in display order; a row's adapter position is its index here.
     */
    private final List<ProductMessage.ProductSummary> fonts = new ArrayList<>();
    // 已登记的字库，绑定时才读（字库界面先校验再画）
    private ArrayList<OrcLib> libs;
    // 正在下载的字库 id 及其进度（百分比）
    private final Map<Integer, Integer> progress = new HashMap<>();

    public FontAdapter(Context context, List<ProductMessage.ProductSummary> list) {
        this.context = context;
        if (list != null) {
            fonts.addAll(list);
        }
    }

    public void addData(List<ProductMessage.ProductSummary> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Index of the first appended row: with 10 rows and 3 new ones, rows 10 to 12 are
        // announced as inserted, so existing rows are not redrawn.
        int start = fonts.size();
        fonts.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    /**
     * 重新读取已登记的字库并重画
     */
    public void notifyDataChanged() {
        // Dropping the cache makes the next libs() call reload from OrcLib.loadLibList during the
        // redraw.
        libs = null;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    @Override
    public FontHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FontHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_script_font, parent, false));
    }

    @Override
    public void onBindViewHolder(FontHolder holder, int position) {
        final ProductMessage.ProductSummary font = fonts.get(position);
        holder.name.setText(font.getName());
        // Holders are recycled, so the progress bar and button state are reset here and each
        // branch below only sets what differs.
        holder.progressBar.setVisibility(View.GONE);
        holder.action.setEnabled(true);

        OrcLib installed = installedLib(font);
        // A running download wins over every other state, so a font being updated shows its
        // progress instead of the update button.
        if (progress.containsKey(font.getId())) {
            int percent = progress.get(font.getId());
            holder.desc.setText(context.getString(R.string.font_item_version, font.getVersion()));
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(percent);
            holder.action.setText(context.getString(R.string.font_item_downloading, percent));
            holder.action.setEnabled(false);
        } else if (installed == null) {
            holder.desc.setText(context.getString(R.string.font_item_version, font.getVersion()));
            holder.action.setText(R.string.font_item_action_download);
        } else if (OrcLib.isOutdated(libs(), font.getId(), font.getVersion())) {
            holder.desc.setText(context.getString(R.string.font_item_update_desc, installed.getVersion(), font.getVersion()));
            holder.action.setText(R.string.font_item_action_update);
        } else {
            holder.desc.setText(context.getString(R.string.font_item_installed_desc, installed.getVersion()));
            holder.action.setText(R.string.font_item_action_installed);
            holder.action.setEnabled(false);
        }

        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while this font's id is still in progress is ignored, so this
                // adapter never starts two downloads of one font.
                if (!progress.containsKey(font.getId())) {
                    download(font);
                }
            }
        });
    }

    private ArrayList<OrcLib> libs() {
        // Loaded on first use and kept until notifyDataChanged or a self-registering install sets
        // libs to null.
        if (libs == null) {
            libs = OrcLib.loadLibList();
        }
        return libs;
    }

    // 已登记且文件还在的字库，否则 null
    private OrcLib installedLib(ProductMessage.ProductSummary font) {
        // Both checks must pass: a registered font whose traineddata file is gone counts as not
        // installed and offers a download again.
        if (!OrcLib.containsLibId(libs(), font.getId()) || !FileUtils.exists(targetPath(font))) {
            return null;
        }
        for (OrcLib lib : libs()) {
            if (lib.getId() == font.getId()) {
                return lib;
            }
        }
        return null;
    }

    private static String targetPath(ProductMessage.ProductSummary font) {
        // tessdataDir already ends with a slash, so a preName of eng gives tessdataDir +
        // eng.traineddata.
        return SpiritStorageConfig.tessdataDir + font.getPreName() + ".traineddata";
    }

    private void download(final ProductMessage.ProductSummary font) {
        Logger.log(TAG, "download font " + font.getName() + " " + font.getVersion() + " from " + font.getDownloadUrl());
        // Setting 0 before the request makes the row show 0% and blocks repeated taps at once,
        // before the first progress callback arrives.
        progress.put(font.getId(), 0);
        notifyFont(font.getId());
        DownloadManager.getInstance().download(font.getDownloadUrl(), SpiritStorageConfig.downloadDir,
                font.getPreName() + ".traineddata", font.getName(), null,
                context.getString(R.string.font_item_download_fail), new DownloadListener() {
                    @Override
                    public void onProgress(int current, int total) {
                        // Multiplying as long keeps current * 100 from overflowing int for large
                        // files: 30,000,000 of 60,000,000 bytes gives 50. A total of 0 or less
                        // shows 0%.
                        progress.put(font.getId(), total > 0 ? (int) (current * 100L / total) : 0);
                        notifyFont(font.getId());
                    }

                    @Override
                    public void onSuccess(String path) {
                        // Progress is removed before install and the redraw, so the row is drawn
                        // in its installed or update state rather than as downloading.
                        progress.remove(font.getId());
                        install(font, new File(path));
                        notifyFont(font.getId());
                    }

                    @Override
                    public void onFailure() {
                        progress.remove(font.getId());
                        notifyFont(font.getId());
                    }
                });
    }

    /**
     * md5 不符的文件删除；相符的移到 tessdata 目录并通知登记
     */
    private void install(ProductMessage.ProductSummary font, File downloaded) {
        String md5 = HashUtils.md5File(downloaded);
        if (!HashUtils.md5Equals(font.getMd5(), md5)) {
            Logger.log(TAG, "md5 of " + downloaded + " is " + md5 + ", expected " + font.getMd5() + ", dropped");
            downloaded.delete();
            ToastUtils.show(R.string.font_item_md5_fail);
            return;
        }
        File target = new File(targetPath(font));
        File dir = target.getParentFile();
        // The tessdata directory is created if missing, since renameTo fails when the parent
        // directory does not exist.
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        // The move is skipped when the download already sits at the target; otherwise an existing
        // target is deleted first and the file renamed, and a failure of either step deletes the
        // download and ends install.
        if (!downloaded.getAbsolutePath().equals(target.getAbsolutePath())
                && ((target.exists() && !target.delete()) || !downloaded.renameTo(target))) {
            Logger.log(TAG, "cannot move " + downloaded + " to " + target);
            downloaded.delete();
            ToastUtils.show(R.string.font_item_download_fail);
            return;
        }
        Logger.log(TAG, "font " + font.getPreName() + " " + font.getVersion() + " installed at " + target);
        // 字库界面已关闭时没有人登记，这里自己登记
        if (!EventBus.getDefault().hasSubscriberForEvent(UpdateModels.VersionHolder.class)) {
            OrcLib.upsertLib(font);
            // Clearing the cache makes the next bind reload the list that now holds this font.
            libs = null;
        }
        // The event is posted whether or not the adapter registered the font itself.
        EventBus.getDefault().post(new UpdateModels.VersionHolder().setVersionInfo(font));
        ToastUtils.show(R.string.font_item_install_success);
    }

    // 刷新该字库所在的行
    private void notifyFont(int id) {
        // Every row with that id is refreshed, not only the first.
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i).getId() == id) {
                notifyItemChanged(i);
            }
        }
    }

    static class FontHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView desc;
        final ProgressBar progressBar;
        final TextView action;

        FontHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_script_font_name);
            desc = itemView.findViewById(R.id.item_script_font_desc);
            progressBar = itemView.findViewById(R.id.item_script_font_progress);
            action = itemView.findViewById(R.id.item_script_font_action);
        }
    }
}

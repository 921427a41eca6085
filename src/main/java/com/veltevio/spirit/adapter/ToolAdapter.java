/*
 * onBindViewHolder and onAction judge a tool's state in the same order: installed package, running
 * download, downloaded apk, otherwise nothing. Downloads are keyed by URL. This adapter's progress
 * map holds percentages, DownloadManager is also asked whether the URL is downloading, and the
 * static downloadedFiles map keeps finished paths for the rest of the process, shared by every
 * instance. The listener refreshes each row using that URL, and onSuccess records the path and
 * starts installation at once.
 */
package com.veltevio.spirit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.download.DownloadListener;
import com.veltevio.spirit.download.DownloadManager;
import com.veltevio.spirit.launcher.AppLauncher;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.util.PackageUtils;
import com.veltevio.spirit.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ROOT工具列表。每行一个工具：已安装则打开，已下载则安装，否则下载 apk，下载完成后直接安装。
 * 状态在绑定和点击时按当前情况重新判断（安装界面回来后不用通知）。
 */
public class ToolAdapter extends RecyclerView.Adapter<ToolAdapter.ToolHolder> {

    private static final String TAG = "ToolAdapter";
    /**
     * Passed with each download so the finished file is typed as an installable package.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    // 下载完成的 apk，按下载地址记录，进程内有效
    private static final Map<String, String> downloadedFiles = new HashMap<>();

    private final Context context;
    private final List<BannerProto.TaskItem> tools = new ArrayList<>();
    // 正在下载的地址及其进度（百分比）
    private final Map<String, Integer> progress = new HashMap<>();

    public ToolAdapter(Context context, List<BannerProto.TaskItem> list) {
        this.context = context;
        if (list != null) {
            tools.addAll(list);
        }
    }

    /**
     * Replaces the rows and redraws all; progress and downloadedFiles are kept, so a download
     * started earlier still shows on rows with its URL.
     */
    public void setData(List<BannerProto.TaskItem> list) {
        tools.clear();
        if (list != null) {
            tools.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addData(List<BannerProto.TaskItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int start = tools.size();
        tools.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    @Override
    public int getItemCount() {
        return tools.size();
    }

    @Override
    public ToolHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ToolHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_root_tool, parent, false));
    }

    @Override
    public void onBindViewHolder(ToolHolder holder, int position) {
        final BannerProto.TaskItem tool = tools.get(position);
        String packageName = tool.getApp().getPackageName();
        String url = downloadUrl(tool);
        holder.name.setText(tool.getApp().getBase().getName());
        // Holders are recycled, so view state is reset before the branch below sets it.
        holder.progressBar.setVisibility(View.GONE);
        holder.action.setEnabled(true);

        // An installed package always shows Open, even if an apk for it is being downloaded or
        // waiting to install.
        if (PackageUtils.isInstalled(context, packageName)) {
            holder.desc.setText(R.string.tool_item_installed);
            holder.action.setText(R.string.tool_item_action_open);
        } else if (isDownloading(url)) {
            // 0 when only DownloadManager knows of the URL, e.g. a download started by another
            // adapter instance.
            int percent = progress.containsKey(url) ? progress.get(url) : 0;
            holder.desc.setText(packageName);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(percent);
            holder.action.setText(context.getString(R.string.tool_item_downloading, percent));
            holder.action.setEnabled(false);
        } else if (downloadedFile(url) != null) {
            holder.desc.setText(R.string.tool_item_downloaded);
            holder.action.setText(R.string.tool_item_action_install);
        } else {
            holder.desc.setText(packageName);
            holder.action.setText(R.string.tool_item_action_download);
        }

        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is judged again at tap time, since the package may have been installed
                // or the file removed after the row was drawn.
                onAction(tool);
            }
        });
    }

    /**
     * 打开、安装或下载，按点击时的状态决定
     */
    private void onAction(BannerProto.TaskItem tool) {
        String packageName = tool.getApp().getPackageName();
        String url = downloadUrl(tool);
        if (PackageUtils.isInstalled(context, packageName)) {
            Logger.log(TAG, "open " + packageName);
            if (!AppLauncher.launch(packageName)) {
                ToastUtils.show(R.string.tool_item_open_fail);
            }
            return;
        }
        // Taps during a download do nothing.
        if (isDownloading(url)) {
            return;
        }
        File apk = downloadedFile(url);
        if (apk != null) {
            install(apk);
            return;
        }
        download(tool);
    }

    private void download(BannerProto.TaskItem tool) {
        final String url = downloadUrl(tool);
        Logger.log(TAG, "download " + tool.getApp().getPackageName() + " from " + url);
        // Progress is only tracked for a non-empty URL, because isDownloading treats an empty URL
        // as never downloading.
        if (!TextUtils.isEmpty(url)) {
            progress.put(url, 0);
            notifyTool(url);
        }
        DownloadManager.getInstance().download(url, SpiritStorageConfig.downloadDir,
                tool.getApp().getBase().getName(), tool.getApp().getPackageName(), APK_MIME,
                context.getString(R.string.tool_item_download_fail), new DownloadListener() {
                    @Override
                    public void onProgress(int current, int total) {
                        // Multiplying as long avoids int overflow for large files: 45,000,000 of
                        // 90,000,000 bytes gives 50; a total of 0 or less gives 0%.
                        progress.put(url, total > 0 ? (int) (current * 100L / total) : 0);
                        notifyTool(url);
                    }

                    @Override
                    public void onSuccess(String path) {
                        progress.remove(url);
                        // The path is recorded before the redraw and install, so the row shows
                        // Install and a cancelled installation can be retried from it.
                        downloadedFiles.put(url, path);
                        notifyTool(url);
                        install(new File(path));
                    }

                    @Override
                    public void onFailure() {
                        // Nothing is recorded on failure, so the row goes back to Download.
                        progress.remove(url);
                        notifyTool(url);
                    }
                });
    }

    private void install(File apk) {
        Logger.log(TAG, "install " + apk);
        // The application context is passed rather than the adapter's context; a false result
        // shows the install-failure toast.
        if (!AppLauncher.install(context.getApplicationContext(), apk)) {
            ToastUtils.show(R.string.tool_item_install_fail);
        }
    }

    private boolean isDownloading(String url) {
        // True when this adapter has progress for the URL or DownloadManager reports it; an empty
        // or null URL is never downloading.
        return !TextUtils.isEmpty(url) && (progress.containsKey(url) || DownloadManager.getInstance().isDownloading(url));
    }

    private static File downloadedFile(String url) {
        String path = downloadedFiles.get(url);
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // A path that is no longer a regular file is dropped from the map and treated as not
        // downloaded.
        if (!file.isFile()) {
            downloadedFiles.remove(url);
            return null;
        }
        return file;
    }

    private static String downloadUrl(BannerProto.TaskItem tool) {
        return tool.getApp().getBase().getDownload().getUrl();
    }

    // 刷新使用该下载地址的行
    private void notifyTool(String url) {
        for (int i = 0; i < tools.size(); i++) {
            // Every row with the same download URL is refreshed, so duplicate entries update
            // together.
            if (url.equals(downloadUrl(tools.get(i)))) {
                notifyItemChanged(i);
            }
        }
    }

    static class ToolHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView desc;
        final ProgressBar progressBar;
        final TextView action;

        ToolHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_root_tool_name);
            desc = itemView.findViewById(R.id.item_root_tool_desc);
            progressBar = itemView.findViewById(R.id.item_root_tool_progress);
            action = itemView.findViewById(R.id.item_root_tool_action);
        }
    }
}

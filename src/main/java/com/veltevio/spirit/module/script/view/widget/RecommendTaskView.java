/*
 * Shows a card recommending one task. setData fills an icon and two text lines from a
 * TaskInfoProto.Task, and the card swallows all touches. The get button handles two cases. A
 * logged-out user is asked to sign in. For a logged-in user with a task in state 0, it reports the
 * task as taken through TaskReportManager; a confirmed result starts the game's package download,
 * opens the task list and removes the card. The card never detaches itself: dismiss posts a
 * RemoveRecommendTaskViewEvent on the default EventBus for a subscriber to handle. A finished
 * download is passed to AppLauncher.install.
 */
package com.veltevio.spirit.module.script.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltevio.spirit.R;
import com.veltevio.spirit.launcher.AppLauncher;
import com.veltevio.spirit.dialog.DialogHost;
import com.veltevio.spirit.dialog.DialogManager;
import com.veltevio.spirit.download.DownloadListener;
import com.veltevio.spirit.download.DownloadManager;
import org.greenrobot.eventbus.EventBus;
import com.veltevio.spirit.taskutil.DefaultIconPicker;
import com.veltevio.spirit.navigation.UpdateModels;
import com.veltevio.spirit.navigation.ViewJumpManager;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.proto.ResponseMessage;
import com.veltevio.spirit.proto.TaskInfoProto;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.jb.TaskReportManager;
import com.veltevio.spirit.view.titlebar.CircleImageView;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.StringUtils;
import com.veltevio.user.model.UserSession;

import java.io.File;

public class RecommendTaskView extends FrameLayout {
    /**
     * Kept from the constructor and used by init to inflate the layout.
     */
    private Context context;
    /**
     * Task from the last non-null setData call. The click handler and the report callback both
     * read it, and a null setData leaves it unchanged.
     */
    private TaskInfoProto.Task recommendTask;

    @BindView(R.id.recommend_task_tips1)
    TextView mRecommendTaskTips1;
    @BindView(R.id.recommend_task_tips2)
    TextView mRecommendTaskTips2;
    @BindView(R.id.recommend_task_get_btn)
    TextView mRecommendTaskGetBtn;
    @BindView(R.id.recommend_task_close_btn)
    ImageView mRecommendTaskCloseBtn;
    @BindView(R.id.recommend_task_icon)
    CircleImageView mRecommendTaskIcon;


    public RecommendTaskView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init(){
        // The layout is inflated into this FrameLayout and then bound, so the @BindView fields are
        // set only after both calls. The null checks in setData skip any field that is not bound.
        LayoutInflater.from(context).inflate(R.layout.main_recommend_task_view, this);
        ButterKnife.bind(this);
    }

    public void setData(TaskInfoProto.Task task) {
        // A null task removes the card rather than clearing its texts, and keeps the previous
        // recommendTask.
        if (task == null) {
            dismiss();
            return;
        }
        recommendTask = task;
        if(mRecommendTaskIcon != null){
            mRecommendTaskIcon.loadImage(task.getGameAction().getGame().getIconUrl(), DefaultIconPicker.nextDrawable());
        }
        if(mRecommendTaskTips1 != null){
            // The first line formats the app name and the task's requirement into
            // task_recommend_tips1. The second formats the honey count into task_recommend_tips2.
            mRecommendTaskTips1.setText(StringUtils.format(AppContext.getContext().getString(R.string.task_recommend_tips1, task.getGameAction().getGame().getAppInfo().getAppName(), task.getRequirement())));
        }
        if(mRecommendTaskTips2 != null){
            mRecommendTaskTips2.setText(StringUtils.format(AppContext.getContext().getString(R.string.task_recommend_tips2, task.getHoneyCount())));
        }
    }

    // Consumes every touch so it does not reach the views underneath.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @OnClick({R.id.recommend_task_get_btn, R.id.recommend_task_close_btn})
    public void onViewClicked(View view) {
        // Both buttons reach this method through the binding class, and the clicked view's id
        // picks the branch.
        switch (view.getId()) {
            case R.id.recommend_task_get_btn:
                if (!UserSession.isLoggedIn()) {
                    DialogManager.showLoginDialog(DialogHost.getInstance().getActivityRef().get());
                } else {
                    // Only a task in state 0 is reported; for any other state a logged-in click
                    // does nothing.
                    if (recommendTask.getState() == 0) {
                        TaskReportManager.getInstance().reportTaskState(recommendTask,
                                TaskInfoProto.HoneyTaskState.XXHoneyTaskState_GotTask, true, new FeedbackCallback() {
                            @Override
                            public void onSuccess(NetResult result) {
                                // Success counts only when the response exists, its result code is
                                // 0, it carries a task, and that task's state is now 1. Anything
                                // else is passed to onFailure; for example, result 0 with a
                                // returned task state of 0 still fails.
                                if (result == null || result.data == null ||
                                        ((ResponseMessage.Response) result.data).getResult() != 0
                                        || !((ResponseMessage.Response) result.data).getChangeTaskStateRes().hasTask()
                                        || ((ResponseMessage.Response) result.data).getChangeTaskStateRes().getTask().getState() != 1) {
                                    onFailure(result);
                                    return;
                                }
                                // The download starts first, then the task list opens, then the
                                // card is removed.
                                startDownload(recommendTask.getGameAction().getGame().getAppInfo());
                                ViewJumpManager.openTaskList();
                                dismiss();
                            }

                            @Override
                            public void onFailure(NetResult result) {
                                // The card stays when the result is null or its code is 1001; any
                                // other failure removes it.
                                if (result != null && result.code != 1001) {
                                    dismiss();
                                }
                            }

                            @Override
                            public void onProgress(int currentStep, int totalStep) {
                            }
                        });
                    }
                }
                break;
            case R.id.recommend_task_close_btn:
                dismiss();
                break;
        }
    }

    private void dismiss() {
        // This only posts the event; the view remains in place until a subscriber to
        // RemoveRecommendTaskViewEvent acts on it.
        EventBus.getDefault().post(new UpdateModels.RemoveRecommendTaskViewEvent());
    }

    private void startDownload(BannerProto.AppInfo item) {
        // A null app info starts no download.
        if (item == null) {
            return;
        }
        // Saves the package under SpiritStorageConfig.downloadDir with the APK MIME type. It
        // passes the app name, the package name and the download_fail hint string.
        DownloadManager.getInstance().download(item.getDownloadInfo().getUrl(),
                SpiritStorageConfig.downloadDir,
                item.getAppName(),
                item.getPackageName(),
                "application/vnd.android.package-archive",
                AppContext.getContext().getString(R.string.main_text_hint_download_fail),
                new DownloadListener() {
                    @Override
                    public void onSuccess(String localFile) {
                        // The saved file path is handed to AppLauncher.install. Progress and
                        // failure are ignored here.
                        AppLauncher.install(AppContext.getContext(), new File(localFile));
                    }

                    @Override
                    public void onProgress(int current, int total) {

                    }

                    @Override
                    public void onFailure() {

                    }
                });
    }
}

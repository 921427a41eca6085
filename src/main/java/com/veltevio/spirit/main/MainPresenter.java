/*
 * Drives the main screen. The constructor binds this presenter to the view and subscribes it to
 * the event bus. start initializes the app, loads script info and, when the config enables the
 * task entrance, fetches a recommended task. Script info arrives through an async callback that
 * clears the loading state, shows the info and author text, and then runs a root and resolution
 * check. A SCRIPT_INFO_UPDATE event re-renders from the shared ScriptInfoManager cache, and the
 * contact, group and guide actions read that same cache. destroy has to be called to undo the
 * registration made in the constructor.
 */
package com.veltevio.spirit.main;

import android.content.Intent;

import com.veltevio.spirit.base.ResultCallback;
import com.veltevio.spirit.callback.MainContract;
import com.veltevio.spirit.dialog.DialogManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.module.setting.view.activity.SettingActivity;
import com.veltevio.spirit.navigation.ViewJumpManager;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.proto.PlatformTypes;
import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.proto.ResponseMessage;
import com.veltevio.spirit.proto.TaskInfoProto;
import com.veltevio.spirit.router.Navigator;
import com.veltevio.spirit.script.ResolutionUtils;
import com.veltevio.spirit.script.ScriptEvent;
import com.veltevio.spirit.script3.AppBootstrap;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.script3.ScriptInfoManager;
import com.veltevio.spirit.task.net.TaskApi;
import com.veltevio.spirit.taskutil.DialogQueue;
import com.veltevio.spirit.time.TimeUtils;
import com.veltevio.spirit.tools.QqUtils;
import com.veltevio.spirit.tools.RootChecker;
import com.veltevio.spirit.util.ClipboardUtils;
import com.veltevio.user.model.UserSession;

import java.util.List;

public class MainPresenter implements MainContract.Presenter
{
    /**
     * The screen this presenter drives; every UI update and every Context used for navigation or
     * dialogs comes through it.
     */
    private final MainContract.View view;

    /**
     * The view gets its presenter before the bus registration, so it holds this presenter by the
     * time any subscribed handler can run.
     */
    public MainPresenter(MainContract.View view)
    {
        this.view = view;
        this.view.setPresenter(this);
        EventBus.getDefault()
                .register(this);
    }

	/**
	 * Runs on the main thread for each TimeUtils event posted on the default bus; the event's
	 * contents are ignored and the view just redraws its time.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTimeTick(TimeUtils time)
	{
		view.refreshTime();
	}
	
	/**
	 * Any other event type is ignored; on an update, the info shown is whatever ScriptInfoManager
	 * currently caches, not something carried in the event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReceiveScriptEvent(ScriptEvent event)
	{
		if(event.getType()==ScriptEvent.EventType.SCRIPT_INFO_UPDATE)
		{
			view.getLoadingView().showNone();
			view.showScriptInfo(ScriptInfoManager.getInstance().getScriptInfo());
		}
	}

    @Override
    public void start()
    {
        AppBootstrap.init(view.getContext());
        loadScriptInfo();
        
        // The recommended task is requested only when the script config turns the task entrance
        // on; otherwise no recommendation request is made.
        if(ScriptConfigManager.getInstance().isTaskEntranceShown())
        {
        	requestRecommendTask();
        }
    }

    @Override
    public void loadScriptInfo()
    {
        // The loading indicator goes up before the request, and each of the three callback
        // branches below takes it down again.
        view.getLoadingView().showLoading();
        ScriptInfoManager.getInstance().clearScriptInfo();
        ScriptInfoManager.getInstance()
                         .requestScriptInfo(new ResultCallback<ProductMessage.ScriptInfo>()
                         {
                             @Override
                             public void onData(ProductMessage.ScriptInfo scriptInfo)
                             {
                                 // Order on success: log the fields, hide loading, show the info
                                 // and the config's author description, then start the root-gated
                                 // resolution check with the supported list.
                                 logProductInfo(scriptInfo);
                                 view.getLoadingView()
                                     .showNone();
								 view.showScriptInfo(scriptInfo);
								 view.showAuthorDescription(ScriptConfigManager.getInstance().getAuthorDescription());
								 adjustResolution(scriptInfo.getSupportedResolutionsList());
                             }

                             // onComplete and onError end the same way: the loading indicator is
                             // cleared and the no-network state is shown.
                             @Override
                             public void onComplete()
                             {
                                 view.getLoadingView()
                                     .showNone();
                                 view.getLoadingView()
                                     .showNoNet();
                             }

                             @Override
                             public void onError(int errorCode)
                             {
                                 view.getLoadingView()
                                     .showNone();
                                 view.getLoadingView()
                                     .showNoNet();
                             }
                         });
    }

    /**
     * Debug dump of the script info fields. Null input returns at once, and the avatar and author
     * name are read only when hasAuthor reports the nested message present.
     */
    private void logProductInfo(ProductMessage.ScriptInfo scriptInfo)
    {
        if (scriptInfo == null) return;
        Logger.log("MainPresenter", "getTouchProductId = " + scriptInfo.getTouchProductId());
        Logger.log("MainPresenter", "getScriptName = " + scriptInfo.getScriptName());
        Logger.log("MainPresenter", "getScheduleType = " + scriptInfo.getScheduleType());
        Logger.log("MainPresenter", "getQuota = " + scriptInfo.getQuota());
        Logger.log("MainPresenter", "getChargeType = " + scriptInfo.getChargeType());
        Logger.log("MainPresenter", "getValidMinutes = " + scriptInfo.getValidMinutes());
        Logger.log("MainPresenter", "getCreditHours = " + scriptInfo.getCreditHours());
        Logger.log("MainPresenter", "getCreditMinutes = " + scriptInfo.getCreditMinutes());
        Logger.log("MainPresenter", "getScriptDescription = " + scriptInfo.getScriptDescription());
        if (scriptInfo.hasAuthor())
        {
            Logger.log("MainPresenter", "getAvatarUrl = " + scriptInfo.getAuthor()
                    .getAvatarUrl());
            Logger.log("MainPresenter", "getName = " + scriptInfo.getAuthor()
                    .getName());
        }

        Logger.log("MainPresenter", "getAuthorQq = " + scriptInfo.getAuthorQq());
        Logger.log("MainPresenter", "getAuthorQqGroup = " + scriptInfo.getAuthorQqGroup());
        Logger.log("MainPresenter", "getScriptVersion = " + scriptInfo.getScriptVersion());
        Logger.log("MainPresenter", "getAppName = " + scriptInfo.getAppName());
        Logger.log("MainPresenter", "getPkgName = " + scriptInfo.getPkgName());
        Logger.log("MainPresenter", "getRunTimestamp = " + scriptInfo.getRunTimestamp());
        Logger.log("MainPresenter", "getGuideUrl = " + scriptInfo.getGuideUrl());
        Logger.log("MainPresenter", "getBuyUrl = " + scriptInfo.getBuyUrl());
    }

    @Override
    public void openGameLibrary()
    {
        // A logged-out user gets the login dialog queued; a logged-in user goes straight to the
        // game_library route and the queue stays empty. next is called in both cases to show
        // whatever was queued.
        DialogQueue queue = new DialogQueue(view.getContext());
        if (!UserSession.isLoggedIn())
        {
            queue.enqueue(DialogManager.createLoginDialog(view.getContext()));
        }
        else
        {
            Navigator.build("game_library")
                     .navigate(view.getContext());
        }
        queue.next();
    }

    private void adjustResolution(final List<PlatformTypes.ResolutionInfo> resolutions)
    {
        // Everything below runs only once RootChecker reports back. Nothing is shown on a
        // non-rooted device, or when the current resolution is already in the supported list.
        RootChecker.check(new RootChecker.Callback()
        {
            @Override
            public void onResult(boolean isRoot)
            {
                if (isRoot && !ResolutionUtils.isCurrentResolutionSupported(view.getContext(), resolutions))
                {
                    int adjustResolutionDensity = 0;
                    int width,
                        height;

                    // Preference order is 720x1280, then 1080x1920, then findBestResolution. For
                    // example, a list holding both 720x1280 and 1080x1920 yields 720, 1280 and
                    // getDensityForWidth(720).
                    if (ResolutionUtils.containsResolution(720, 1280, resolutions))
                    {
                        width = 720;
                        height = 1280;
                        adjustResolutionDensity = ResolutionUtils.getDensityForWidth(720);
                    }
                    else if (ResolutionUtils.containsResolution(1080, 1920, resolutions))
                    {
                        width = 1080;
                        height = 1920;
                        adjustResolutionDensity = ResolutionUtils.getDensityForWidth(1080);
                    }
                    else
                    {
                        PlatformTypes.ResolutionInfo resolutionInfo = ResolutionUtils.findBestResolution(resolutions);
                        if (resolutionInfo != null)
                        {
                            width = resolutionInfo.getWidth();
                            height = resolutionInfo.getHeight();
                            adjustResolutionDensity = ResolutionUtils.getDensityForWidth(resolutionInfo.getWidth());
                        }
                        else
                        {
                            // With no best resolution found, the tip still goes to the view, with
                            // width, height and density all 0.
                            width = 0;
                            height = 0;
                        }
                    }

                    view.showResolutionTip(width, height, adjustResolutionDensity);
                }
            }
        });
    }

    @Override
    public void contactDeveloper()
    {
        // If QQ is installed, this opens a chat with the developer QQ. Otherwise the number is
        // copied to the clipboard. Both need the script info loaded.
        if (QqUtils.isQqInstalled(view.getContext()) && ScriptInfoManager.getInstance().getScriptInfo() != null)
        {
            QqUtils.chatWithQq(view.getContext(), ScriptInfoManager.getInstance()
                                           .getScriptInfo()
                                           .getAuthorQq());
        }
        else if (ScriptInfoManager.getInstance()
                                  .getScriptInfo() != null)
        {
            ClipboardUtils.copy(view.getContext(), ScriptInfoManager.getInstance()
                                           .getScriptInfo()
                                           .getAuthorQq(), "已复制到黏贴板", false);
        }
    }

    @Override
    public void joinQqGroup()
    {
        // Same pattern as contactDeveloper, but with the group number: join through the app when
        // it is installed, otherwise copy the number. Nothing happens while no script info is
        // cached.
        if (QqUtils.isQqInstalled(view.getContext()) && ScriptInfoManager.getInstance().getScriptInfo() != null)
        {
            QqUtils.joinQqGroup(view.getContext(), ScriptInfoManager.getInstance()
                                           .getScriptInfo()
                                           .getAuthorQqGroup());
        }
        else if (ScriptInfoManager.getInstance()
                                  .getScriptInfo() != null)
        {
            ClipboardUtils.copy(view.getContext(), ScriptInfoManager.getInstance()
                                           .getScriptInfo()
                                           .getAuthorQqGroup(), "已复制到黏贴板", false);
        }
    }

    @Override
    public void openSettings()
    {
        // SettingActivity is started with an explicit Intent rather than through a Navigator route
        // like the other screens.
        Intent intent = new Intent(view.getContext(), SettingActivity.class);
        view.getContext()
            .startActivity(intent);
    }

    @Override
    public void openBuyPage()
    {
        // The only difference from openBuyPageDirectly is the true flag; its meaning is decided
        // inside ViewJumpManager.
        ViewJumpManager.openBuyPage(view.getContext(), true);
    }
    
    @Override
    public void openGuide()
    {
    	// Opens the web route with an empty title and the guide URL taken from the cached script
    	// info; nothing opens while there is none.
    	if (ScriptInfoManager.getInstance().getScriptInfo() == null)
    	{
    		return;
    	}
    	// The title is left empty, and the URL comes from the cached script info checked just
    	// above.
    	Navigator.build("web")
    			 .withString("webview_title", "")
    			 .withString("webview_url", ScriptInfoManager.getInstance().getScriptInfo().getGuideUrl())
    			 .navigate(view.getContext());
    }

    @Override
    public void openBuyPageDirectly()
    {
        ViewJumpManager.openBuyPage(view.getContext(), false);
    }

    @Override
    public void destroy()
    {
        // Pairs with the registration in the constructor; the default bus keeps a strong reference
        // to each registered subscriber, so skipping this keeps the presenter and its view
        // reachable.
        EventBus.getDefault()
                .unregister(this);
    }
    
    /**
     * Asks TaskApi for a recommended task and decides from its showType whether to show it. The
     * last shown task id and time are kept in preferences, so the once-only and once-a-day rules
     * hold across restarts.
     */
    private void requestRecommendTask()
    {
    	FeedbackCallback callback = new FeedbackCallback() 
    	{
			@Override
			public void onProgress(int total, int current) 
			{
			}
			
			@Override
			public void onSuccess(NetResult netResult) 
			{
				// A missing result or missing data is ignored without any UI change; otherwise the
				// data is cast to ResponseMessage.Response.
				if(netResult!=null && netResult.data!=null)
				{
					ResponseMessage.Response feedback = (ResponseMessage.Response) netResult.data;
					ResponseMessage.RecommendTaskResponse response = feedback.getRecommendTaskResponse();
					if(response!=null && response.getRecommendTask()!=null)
					{
						TaskInfoProto.Task task = response.getRecommendTask().getTask();
						switch (response.getRecommendTask().getShowType())
						{
							case 1: //同一任务只弹一次
								// -1 is the default when no task id has been stored yet, so the
								// first recommendation is compared against it.
								if(task.getTaskId()!=PreferenceUtils.getLong("KEY_FOR_RECOMMEND_TASK_ID",-1L))
								{
									view.showRecommendTask(task);
									PreferenceUtils.putLong("KEY_FOR_RECOMMEND_TASK_ID", task.getTaskId());
								}
								break;
							case 2: //同一任务间隔一天再弹
								// Skipped only for the same task id within 86400000 ms (24 hours)
								// of the stored time. For example, shown at t and seen again at
								// t+10h, the gap is 36000000 < 86400000, so nothing shows; at
								// t+25h it shows, and both the id and the time are rewritten. A
								// different id shows at once.
								if(task.getTaskId()==PreferenceUtils.getLong("KEY_FOR_RECOMMEND_TASK_ID",-1L) && 
										(System.currentTimeMillis()-PreferenceUtils.getLong("KEY_FOR_RECOMMEND_TIME"))<86400000L)
								{
									
								}
								else
								{
									view.showRecommendTask(task);
									PreferenceUtils.putLong("KEY_FOR_RECOMMEND_TASK_ID", task.getTaskId());
									PreferenceUtils.putLong("KEY_FOR_RECOMMEND_TIME", System.currentTimeMillis());
								}
								break;
							case 3: //每次都弹
								view.showRecommendTask(task);
								break;
							// Any show type other than 1, 2 or 3 displays nothing and stores
							// nothing.
							default:
								
								break;
						}
					}
				}
			}
			
			@Override
			public void onFailure(NetResult netResult) 
			{
				// A failure is only logged with its code; the screen is not changed.
				Logger.log("MainPresenter", "requestRecommendTask--onFailure:"+netResult.code);
			}
		};
		// The outcome comes back through the callback built above, not as a return value.
		TaskApi.queryTaskList(callback);
    }
}

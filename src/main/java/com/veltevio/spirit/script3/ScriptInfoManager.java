/*
 * Loads and caches the script's purchase and quota record in a lazily created singleton and
 * derives licence checks from it. requestScriptInfo answers from the cache, or it queues the
 * callback and starts a fetch. Callers that arrive while a fetch is in flight join the same queue,
 * so one reply serves them all. After each outcome every queued callback is notified once and the
 * queue is emptied. A successful load also posts change events and restarts the countdown that
 * getRemainingMinutes uses to turn the valid-minute allowance into minutes left.
 */
package com.veltevio.spirit.script3;

import com.veltevio.spirit.proto.ProductMessage.ScriptInfo;
import com.veltevio.spirit.proto.ResponseMessages.ScriptInfoList;
import com.veltevio.spirit.proto.ResponseMessages.ScriptInfoResponse;
import com.veltevio.spirit.base.ResultCallback;
import com.veltevio.spirit.time.TimeUtils;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.script.ScriptEvent;
import org.greenrobot.eventbus.EventBus;
import com.veltevio.spirit.script.ScriptInfoChangedEvent;
import com.veltevio.spirit.script.ScriptRequests;

import java.util.concurrent.CopyOnWriteArrayList;

public class ScriptInfoManager {

    private static ScriptInfoManager instance;

    private ScriptInfo scriptInfo;
    /**
     * Set to -1 on each successful load; getRemainingMinutes turns negative values into 0.
     */
    private long remainingMinutes = 0;
    /**
     * 0 means the countdown has not started; getRemainingMinutes stamps the current time on its
     * first call after a load.
     */
    private long lastCheckTime = 0;
    /**
     * True from the start of fetchScriptInfo until its outcome is handled; requestScriptInfo
     * checks it to queue the caller instead of sending a second request.
     */
    private boolean loading = false;

    /**
     * Copy-on-write, so a callback added while the queue is being notified does not break that
     * iteration.
     */
    private CopyOnWriteArrayList<ResultCallback<ScriptInfo>> callbacks = new CopyOnWriteArrayList<>();

    public static ScriptInfoManager getInstance() {
        if (instance == null) {
            synchronized (ScriptInfoManager.class) {
                if (instance == null) {
                    instance = new ScriptInfoManager();
                }
            }
        }
        return instance;
    }

    private ScriptInfoManager() {
    }

    /**
     * Callers queue their callback before calling this; with an empty queue it still loads and
     * caches the info but notifies no one.
     */
    public void fetchScriptInfo() {
        loading = true;
        if (!ScriptRequests.requestScriptInfo(ScriptConfigManager.getInstance().getScriptId(), new FeedbackCallback() {
            @Override
            public void onFailure(NetResult result) {
                for (ResultCallback<ScriptInfo> callback : callbacks) {
                    callback.onError(result.code);
                }
                callbacks.clear();
                loading = false;
            }

            @Override
            public void onProgress(int progress, int total) {
            }

            @Override
            public void onSuccess(NetResult result) {
                ScriptInfoResponse response = (ScriptInfoResponse) result.data;
                if (response.getResult() == 0 && response.getType() == 2) {

                    ScriptInfoList scriptInfoList = response.getScriptInfoList();
                    // Only the first entry of the list is used; an empty or missing list ends in
                    // onComplete and keeps any info cached earlier.
                    if (scriptInfoList != null && scriptInfoList.getScriptInfoCount() > 0) {
                        ScriptInfo scriptInfo = scriptInfoList.getScriptInfo(0);
                        ScriptInfoManager.this.scriptInfo = scriptInfo;
                        EventBus.getDefault().post(new ScriptInfoChangedEvent(ScriptInfoManager.this.scriptInfo));

                        // Restarts the countdown, so elapsed minutes are measured again from the
                        // next getRemainingMinutes call.
                        remainingMinutes = -1;
                        lastCheckTime = 0;
                        EventBus.getDefault().post(new ScriptEvent().setType(ScriptEvent.EventType.SCRIPT_INFO_UPDATE));

                        for (ResultCallback<ScriptInfo> callback : callbacks) {
                            callback.onData(scriptInfo);
                        }
                        callbacks.clear();
                    } else {
                        for (ResultCallback<ScriptInfo> callback : callbacks) {
                            callback.onComplete();
                        }
                        callbacks.clear();
                    }
                } else {
                    for (ResultCallback<ScriptInfo> callback : callbacks) {
                        callback.onError(response.getResult());
                    }
                    callbacks.clear();
                }
                loading = false;
            }
        })) {
            // A request that could not be sent ends in onComplete, not onError.
            for (ResultCallback<ScriptInfo> callback : callbacks) {
                callback.onComplete();
            }
            callbacks.clear();
            loading = false;
        }
    }

    /**
     * The next requestScriptInfo then fetches again.
     */
    public void clearScriptInfo() {
        scriptInfo = null;
    }

    public ScriptInfo getScriptInfo() {
        return scriptInfo;
    }

    public void requestScriptInfo(ResultCallback<ScriptInfo> callback) {
        if (loading) {
            callbacks.add(callback);
        } else {
            if (scriptInfo != null) {
                callback.onData(scriptInfo);
            } else {
                callbacks.add(callback);
                fetchScriptInfo();
            }
        }
    }

    public boolean isScheduled() {
        // Each of these checks returns false while no info is loaded, including after
        // clearScriptInfo.
        return scriptInfo != null && scriptInfo.getScheduleType() != 0;
    }

    public boolean hasQuota() {
        return scriptInfo != null && scriptInfo.getQuota() > 0;
    }

    public boolean isTimed() {
        return scriptInfo != null && scriptInfo.getChargeType() == 2;
    }

    public boolean hasCredits() {
        return scriptInfo != null && (scriptInfo.getCreditHours() > 0 || scriptInfo.getCreditMinutes() > 0);
    }

    // Minutes left, counted down from the first call after the info was loaded.
    public long getRemainingMinutes() {
        if (scriptInfo == null) {
            return 0;
        }
        if (lastCheckTime == 0) {
            lastCheckTime = TimeUtils.now();
        }
        // When scheduled, only charge type 2 with positive valid minutes counts down; every other
        // case gives 0.
        if (isScheduled()) {
            if (scriptInfo.getChargeType() == 2) {
                if (scriptInfo.getValidMinutes() > 0) {
                    // Elapsed time is cut to whole minutes: with 120 valid minutes and 30 minutes
                    // 59 seconds elapsed since lastCheckTime, this gives 120 - 30 = 90.
                    remainingMinutes = scriptInfo.getValidMinutes() - (TimeUtils.now() - lastCheckTime) / 1000 / 60;
                } else {
                    remainingMinutes = 0;
                }
            } else {
                remainingMinutes = 0;
            }
        } else {
            if (scriptInfo.getChargeType() == 2) {
                if (scriptInfo.getValidMinutes() > 0) {
                    remainingMinutes = scriptInfo.getValidMinutes() - (TimeUtils.now() - lastCheckTime) / 1000 / 60;
                } else {
                    remainingMinutes = 0;
                }
            } else if (scriptInfo.getCreditHours() > 0 || scriptInfo.getCreditMinutes() > 0) {
                // Any charge type other than 0 or 1 here leaves remainingMinutes unchanged; right
                // after a load that value is -1, so the method returns 0.
                if (scriptInfo.getChargeType() == 0) {
                    // Charge type 0 does not count down: 2 credit hours give 120, and credit
                    // minutes such as 45 are used only when credit hours is 0.
                    remainingMinutes = scriptInfo.getCreditHours() > 0 ? scriptInfo.getCreditHours() * 60 : scriptInfo.getCreditMinutes();
                } else if (scriptInfo.getChargeType() == 1) {
                    if (scriptInfo.getValidMinutes() > 0) {
                        remainingMinutes = scriptInfo.getValidMinutes() - (TimeUtils.now() - lastCheckTime) / 1000 / 60;
                    } else {
                        remainingMinutes = 0;
                    }
                }
            } else {
                remainingMinutes = 0;
            }
        }

        return remainingMinutes >= 0 ? remainingMinutes : 0;
    }

    public boolean isPermanent() {
        // Needs an exact match; charge type 2 with any other number of valid minutes counts as
        // timed, not permanent.
        return scriptInfo != null && scriptInfo.getChargeType() == 2 && scriptInfo.getValidMinutes() == 52704000;
    }

    // Same checks under the names the settings screen uses
    public boolean isFreeScript() { return hasQuota(); }
    public boolean isAllScriptMode() { return isScheduled(); }
    public boolean isPurchased() { return isTimed(); }
    public boolean canTrial() { return hasCredits(); }
    public long getRemainingTime() { return getRemainingMinutes(); }
}

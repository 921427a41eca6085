/*
 * Keeps the user's honey balance: a cached value stored in preferences under HONEY_MONEY_BALANCE,
 * pushed to HoneyListener objects and refreshed from the server through TaskApi.queryHoneyCounts.
 * The single instance registers itself with UserManager when created, so each user state change
 * reloads the cached balance, notifies listeners and starts a query. Query results go out over
 * EventBus as a new HoneyData: kind 1001 with the server balance and amount on success, kind 1002
 * with the last known values on failure.
 */
package com.veltevio.spirit.ja;

import com.veltevio.spirit.proto.ResponseMessage;
import com.veltevio.spirit.net.NetCallbackAdapter;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.task.net.TaskApi;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.log.Logger;
import org.greenrobot.eventbus.EventBus;
import com.veltevio.user.model.UserManager;
import com.veltevio.user.model.UserStateListener;

import java.util.concurrent.CopyOnWriteArraySet;

public class HoneyManager implements UserStateListener {
    private int balance;
    private volatile boolean requesting = false;
    private CopyOnWriteArraySet<HoneyListener> listeners;
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully built instance.
     */
    private volatile static HoneyManager instance = null;
    private HoneyData honeyData;

    private HoneyManager() {
        listeners = new CopyOnWriteArraySet<>();
        UserManager.getInstance().registerStateListener(this);
        honeyData = new HoneyData();
    }

    public static HoneyManager getInstance() {
        if (instance == null) {
            synchronized (HoneyManager.class) {
                if (instance == null) {
                    instance = new HoneyManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onUserStateChanged(int state) {
        // Falls back to 0 when nothing is stored; listeners get the cached value before the server
        // query below answers.
        balance = PreferenceUtils.getInt("HONEY_MONEY_BALANCE", 0);
        notifyListeners(balance);
        requestHoney();
    }

    private void notifyListeners(int balance) {
        if (listeners == null || listeners.size() <= 0) {
            return;
        }
        for (HoneyListener listener : listeners) {
            listener.onHoneyChanged(balance);
        }
    }

    public void setBalance(int amount) {
        balance = amount;
        // Stored before notifying, so a listener that reads the preference gets the new value.
        PreferenceUtils.putInt("HONEY_MONEY_BALANCE", balance);
        notifyListeners(balance);
    }

    /**
     * Only one query may be in flight; later calls return at once until onSuccess or onFailure
     * resets requesting, or the query is not sent.
     */
    public synchronized void requestHoney() {
        if (requesting) {
            return;
        }
        requesting = true;
        if (!TaskApi.queryHoneyCounts(new NetCallbackAdapter() {
            @Override
            public void onSuccess(NetResult result) {
                ResponseMessage.Response response = (ResponseMessage.Response) result.data;
                ResponseMessage.HoneyCountsRes body = response.getHoneyCountsRes();
                if (honeyData == null) {
                    honeyData = new HoneyData();
                }
                honeyData.setKind(1001);
                honeyData.setBalance(body.getBalance());
                honeyData.setAmount(body.getAmount());

                // Posts a new object rather than honeyData, so later queries that change the
                // shared instance do not alter an event already posted.
                EventBus.getDefault().post(new HoneyData().setKind(1001).setBalance(honeyData.getBalance()).setAmount(honeyData.getAmount()));
                requesting = false;
                Logger.log("HoneyManager","Get Honey Suc:"+body.getBalance()+",  "+body.getAmount());
            }

            @Override
            public void onFailure(NetResult result) {
                requesting = false;
                // Balance and amount stay as the last successful query left them, or 0 if none has
                // succeeded.
                honeyData.setKind(1002);
                EventBus.getDefault().post(new HoneyData().setKind(1002).setBalance(honeyData.getBalance()).setAmount(honeyData.getAmount()));
                Logger.log("HoneyManager","Get Honey Failed:"+honeyData.getBalance()+",  "+honeyData.getAmount());
            }

            @Override
            public void onProgress(int progress, int progressMax) {
            }
        })) {
            // Not sent, so no callback will reset the flag.
            requesting = false;
        }
    }

    /**
     * Returns the shared instance that the query callbacks keep changing, not a copy.
     */
    public HoneyData getHoneyData() {
        return honeyData;
    }
}

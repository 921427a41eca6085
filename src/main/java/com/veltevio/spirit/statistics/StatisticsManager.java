/*
 * Logs events under the Statistics tag. An Event gathers string parameters, and its report writes
 * the event id together with them. The manager's report, track and onEvent log an event with no
 * parameters.
 */
package com.veltevio.spirit.statistics;

import com.veltevio.spirit.log.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 统计事件：按事件 id 和参数打日志，不上报到任何服务器。
 * report / track / onEvent 是同一个动作；builder() / newEvent() / getExtras() 都返回一个新事件，
 * 用 put / addParam 加参数，最后 report / track 提交。
 */
public class StatisticsManager {

    private static final String TAG = "Statistics";

    private static volatile StatisticsManager instance;

    private StatisticsManager() {
    }

    public static StatisticsManager getInstance() {
        if (instance == null) {
            synchronized (StatisticsManager.class) {
                if (instance == null) {
                    instance = new StatisticsManager();
                }
            }
        }
        return instance;
    }

    public void report(int eventId) {
        new Event().report(eventId);
    }

    public void track(int eventId) {
        report(eventId);
    }

    public void onEvent(int eventId) {
        report(eventId);
    }

    public Event builder() {
        return new Event();
    }

    public Event newEvent() {
        return new Event();
    }

    public Event getExtras() {
        return new Event();
    }

    public static class Event {

        /**
         * Insertion order is kept in the log, and putting a key again replaces its value in its
         * first position.
         */
        private final Map<String, String> params = new LinkedHashMap<>();

        public Event put(String key, String value) {
            params.put(key, value);
            return this;
        }

        public Event addParam(String key, String value) {
            return put(key, value);
        }

        public void report(int eventId) {
            // For example put("a", "1").put("b", "2").report(5) logs "event 5 {a=1, b=2}"; with no
            // parameters the text ends in "{}".
            Logger.log(TAG, "event " + eventId + " " + params);
        }

        public void track(int eventId) {
            report(eventId);
        }
    }
}

package com.veltevio.spirit.statistics;

import com.veltevio.spirit.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 统计事件：按事件 id 和参数记在内存里并打日志，不上报到任何服务器。
 * report / track / onEvent 是同一个动作；builder() / newEvent() / getExtras() 都返回一个新事件，
 * 用 put / addParam 加参数，最后 report / track 提交。
 */
public class StatisticsManager {

    private static final String TAG = "Statistics";
    // 内存里最多保留的事件数，超出丢弃最早的
    private static final int MAX_EVENTS = 1000;

    private static volatile StatisticsManager instance;

    private final List<Event> events = new ArrayList<>();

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

    /**
     * 已记录的事件，按发生顺序
     */
    public List<Event> getEvents() {
        synchronized (events) {
            return Collections.unmodifiableList(new ArrayList<>(events));
        }
    }

    private void record(Event event) {
        synchronized (events) {
            events.add(event);
            if (events.size() > MAX_EVENTS) {
                events.remove(0);
            }
        }
        Logger.log(TAG, "event " + event.id + " " + event.params);
    }

    public static class Event {

        private int id;
        private long time;
        private final Map<String, String> params = new LinkedHashMap<>();

        public Event put(String key, String value) {
            params.put(key, value);
            return this;
        }

        public Event addParam(String key, String value) {
            return put(key, value);
        }

        public void report(int eventId) {
            id = eventId;
            time = System.currentTimeMillis();
            getInstance().record(this);
        }

        public void track(int eventId) {
            report(eventId);
        }

        public int getId() {
            return id;
        }

        public long getTime() {
            return time;
        }

        public Map<String, String> getParams() {
            return Collections.unmodifiableMap(params);
        }
    }
}

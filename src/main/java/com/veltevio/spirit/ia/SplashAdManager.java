/*
 * Keeps a local list of splash-screen ads in step with the server and chooses one to show. Once
 * the stored pull time has passed, requestSplashAds fetches the server list, merges it with the
 * serialized cache so show counts, expiry and downloaded paths carry over, saves the result and
 * starts a background image download; before that time it only retries missing downloads.
 * pickSplash walks the cache round-robin from the last shown index kept in preferences. loadCache,
 * saveCache and pickSplash are static synchronized and share the class lock with the download
 * thread's update block.
 */
package com.veltevio.spirit.ia;

import com.veltevio.spirit.proto.SplashProtos;
import com.veltevio.spirit.time.TimeUtils;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.model.PersistedRecord;
import com.veltevio.spirit.jj.RequestManager;
import com.veltevio.spirit.util.FileUtils;
import com.veltevio.spirit.util.HashUtils;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * 闪屏广告信息管理
 */

public class SplashAdManager {

    /**
     * Preference key for the index of the last shown ad; -1 makes the next pick start from the
     * first entry.
     */
    private static final String KEY_POSITION_NAME = "SPLASH_SHOW_POSITION";
    private static final String TAG = "SplashADManager";

    /**
     * 本地广告信息
     */
    public static class SplashAd {
        /**
         * How many times pickSplash has returned this ad; mergeAds carries it over when the server
         * sends the same id again.
         */
        public int showCount;
        public SplashProtos.SplashScreenInfo ad;
        /**
         * Epoch milliseconds after which pickSplash skips the ad.
         */
        public long expireTime;
        /**
         * An empty string means no image has been downloaded yet, which is what downloadImages and
         * pickSplash test for.
         */
        public String localPath = "";
    }

    /**
     * 获取闪屏广告信息；在请求间隔内只下载本地缓存中的图片
     */
    public static void requestSplashAds() {
        Logger.debug(TAG, "begin to request");
        long serverTime = TimeUtils.getServerTime();
        long localTime = System.currentTimeMillis();
        // The stored value is the next allowed pull time and defaults to 0, so the first call
        // always requests; it is enough for either clock to be past it.
        if (serverTime > PreferenceUtils.getLong("SPLASH_PULL_TIME", 0L)
                || localTime > PreferenceUtils.getLong("SPLASH_PULL_TIME", 0L)) {

            Logger.debug(TAG, "时间间隔内，需要请求闪屏");
            // On failure SPLASH_PULL_TIME stays unchanged, so the next call requests again.
            RequestManager.requestSplashScreen(new FeedbackCallback() {
                        @Override
                        public void onSuccess(NetResult result) {
                            Logger.debug(TAG, "request success");
                            SplashProtos.SplashScreenResponse response = ((SplashProtos.ProtoParser) result.data).getSplashScreenResponse();
                            Logger.debug(TAG, "res is " + response);
                            ArrayList<SplashAd> netSplashScreenInfos = toSplashAds(new ArrayList<SplashProtos.SplashScreenInfo>(response.getSplashScreenAdListList()));
                            Logger.debug(TAG, "res.getSplashScreenAdListList() is " + response.getSplashScreenAdListList());
                            Logger.debug(TAG, "netSplashScreenInfos is " + netSplashScreenInfos);
                            for (SplashAd splashAd : netSplashScreenInfos) {
                                Logger.debug(TAG, "服务器上的广告信息："+splashAd.toString());
                            }
                            ArrayList<SplashAd> localInfos = loadCache();
                            for (SplashAd splashAd : localInfos) {
                                Logger.debug(TAG, "本地广告信息：" + splashAd.toString());
                            }
                            // 网络请求下来的 信息与本地的信息merge，获取最终引用放置到磁盘的广告信息
                            ArrayList<SplashAd> finalSplashInfos = mergeAds(netSplashScreenInfos, localInfos);
                            // The list must be saved before the download thread starts, because
                            // that thread reloads the cache and updates entries by id, and it
                            // would not find entries that had not been saved.
                            saveCache(finalSplashInfos);
                            downloadImages(finalSplashInfos);
                            Logger.debug(TAG, "res.getTimeInterval() = " + response.getTimeInterval());
                            // The next pull is due timeInterval seconds after the current server
                            // time; for example, an interval of 600 stores server time plus 600000
                            // ms.
                            PreferenceUtils.putLong("SPLASH_PULL_TIME",TimeUtils.getServerTime() + response.getTimeInterval() * 1000L);
                        }

                        @Override
                        public void onFailure(NetResult result) {
                            Logger.debug(TAG, "request fail");
                        }

                        @Override
                        public void onProgress(int current, int total) {

                        }
                    }
            );
            return;
        }
        downloadImages(loadCache());
    }

    /**
     * Runs on its own thread and changes the entries of the passed list in place. An entry is
     * skipped when it has no ad data, already has a local path, or its download fails. On success
     * the path is set to the splash dir plus the URL hash and written into the cache as it stands
     * then, so show counts that changed meanwhile are kept.
     */
    private static void downloadImages(final ArrayList<SplashAd> infos) {
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < infos.size(); i++) {
                    // Because of short-circuit evaluation, the download runs only when ad is set
                    // and localPath is empty; a failed download leaves localPath empty, so a later
                    // call tries again.
                    if (infos.get(i).ad == null || !(infos.get(i).localPath.equals("") && FileUtils.download(getImageUrl(infos.get(i).ad), SpiritStorageConfig.splashDir + HashUtils.hash(getImageUrl(infos.get(i).ad)))))
                        continue;
                    infos.get(i).localPath = SpiritStorageConfig.splashDir + HashUtils.hash(getImageUrl(infos.get(i).ad));
                    // 下载成功后更新磁盘缓存
                    synchronized (SplashAdManager.class) {
                        // The block holds the class object that the static synchronized cache
                        // methods and pickSplash lock, so this load-modify-save cannot interleave
                        // with a pick that is saving a higher show count.
                        ArrayList<SplashAd> cache = loadCache();
                        for (SplashAd cached : cache) {
                            if (cached.ad != null && cached.ad.getId().equals(infos.get(i).ad.getId())) {
                                cached.localPath = infos.get(i).localPath;
                            }
                        }
                        saveCache(cache);
                    }
                }
            }
        }.start();
    }


    /**
     * Overwrites the whole cache file with a serialized list of PersistedRecord; a write error is
     * only printed and the caller is not told.
     */
    @SuppressWarnings("unchecked")
    private static synchronized void saveCache(ArrayList<SplashAd> datas) {
        ArrayList<PersistedRecord> caches = new ArrayList<>();
        for (SplashAd splashAd : datas) {
            // 解析失败的条目没有广告数据，不再写回
            if (splashAd.ad != null) {
                caches.add(toCacheEntry(splashAd));
            }
        }
        // 序列化
        String cacheFilePath = SpiritStorageConfig.splashConfigFile;
        File file = new File(cacheFilePath);
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(caches);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (oos != null)
                    oos.close();
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty list when the file is missing or unreadable or holds a null list, so
     * callers never get null.
     */
    @SuppressWarnings("unchecked")
    private static synchronized ArrayList<SplashAd> loadCache() {
        ArrayList<SplashAd> cache = new ArrayList<>();
        ObjectInputStream ois = null;
        FileInputStream fis = null;

        try {
            String cacheFilePath = SpiritStorageConfig.splashConfigFile;
            fis = new FileInputStream(cacheFilePath);
            ois = new ObjectInputStream(fis);
            ArrayList<PersistedRecord> records = (ArrayList<PersistedRecord>) ois.readObject();
            if (records != null) {
                ArrayList<SplashAd> ads = new ArrayList<>();
                for (PersistedRecord record : records) {
                    ads.add(fromCacheEntry(record));
                }
                // 返回广告对象集
                cache = ads;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ois != null)
                    ois.close();
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cache;
    }

    // 广告信息转换为对象,放入cache表
    private static PersistedRecord toCacheEntry(SplashAd ad) {
        // Needs a non-null ad, which saveCache checks before calling; the ad is stored as its
        // protobuf bytes in payload.
        PersistedRecord record = new PersistedRecord();
        record.count = ad.showCount;
        record.timestamp = ad.expireTime;
        record.label = ad.localPath;
        record.payload = ad.ad.toByteArray();
        return record;
    }

    private static SplashAd fromCacheEntry(PersistedRecord record) {
        SplashAd ad = new SplashAd();
        ad.showCount = record.count;
        try {
            // If parsing fails, ad stays null: pickSplash never picks this entry and the next save
            // drops it.
            ad.ad = SplashProtos.SplashScreenInfo.parseFrom(record.payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ad.expireTime = record.timestamp;
        ad.localPath = record.label;
        return ad;
    }


    /**
     * New entries start with a count of 0 and an empty path, and expire at local time plus
     * expireSeconds; for example, 86400 seconds gives now plus 86400000 ms.
     */
    private static ArrayList<SplashAd> toSplashAds(ArrayList<SplashProtos.SplashScreenInfo> infos) {
        ArrayList<SplashAd> ads = new ArrayList<SplashAd>();
        for (SplashProtos.SplashScreenInfo splashScreenInfo : infos) {
            Logger.debug(TAG,"net splash :"+splashScreenInfo.getName());
        }
        for (SplashProtos.SplashScreenInfo info : infos) {
            SplashAd ad = new SplashAd();
            ad.showCount = 0;
            ad.ad = info;
            ad.expireTime = System.currentTimeMillis() + info.getExpireSeconds() * 1000L;
            Logger.debug(TAG, "out of data" + info.getName() + "," + info.getExpireSeconds() * 1000L);
            // 广告过期信息与过期的时间
            ads.add(ad);
        }
        return ads;
    }

    /**
     * Returns newAds with state copied in, not the cached objects. Each new ad takes the show
     * count of the first cached ad with the same id, keeps the cached expiry only if expireSeconds
     * is unchanged, and keeps the cached path only if the image URL is unchanged; newCache only
     * counts the matches.
     */
    private static ArrayList<SplashAd> mergeAds(ArrayList<SplashAd> newAds, ArrayList<SplashAd> oldAds) {
        ArrayList<SplashAd> newCache = new ArrayList<>();
        for (int i = 0; i < newAds.size(); i++) {
            for (int j = 0; j < oldAds.size(); j++) {
                if (oldAds.get(j).ad != null && oldAds.get(j).ad.getId().equals(newAds.get(i).ad.getId())) {
                    SplashAd newAd;
                    SplashAd oldAd;
                    oldAd = oldAds.get(j);
                    newAd = newAds.get(i);
                    newCache.add(oldAd);
                    newAd.showCount = oldAd.showCount;
                    if (oldAd.ad.getExpireSeconds() == newAd.ad.getExpireSeconds()) {
                        newAd.expireTime = oldAd.expireTime;
                    }
                    if (getImageUrl(oldAd.ad).equals(getImageUrl(newAd.ad))) {
                        newAd.localPath = oldAd.localPath;
                    }
                    break;
                }
            }
        }
        // Rotation resets unless every new ad matched and both lists have the same length; for
        // example, 2 new ads both found among 3 cached ones still reset, because 3 != 2.
        if (newCache.size() != newAds.size() || oldAds.size() != newAds.size()) {
            //请求回来的广告和本地的广告不一样，则将展示下标回归
            Logger.debug(TAG, "new ad");
            PreferenceUtils.putInt(KEY_POSITION_NAME, -1);
        }
        return newAds;

    }

    public static synchronized SplashAd pickSplash() {
        SplashAd splash = null;
        ArrayList<SplashAd> ads = loadCache();
        int position = PreferenceUtils.getInt(KEY_POSITION_NAME, -1);
        // The scan starts after the last shown entry and wraps to 0 when the stored index is -1 or
        // points at the last entry; with 3 ads and a stored 1 it tries 2, 0, 1, and with a stored
        // 2 it tries 0, 1, 2.
        if (position < 0 || (position + 1) >= ads.size()) {
            position = 0;
        } else {
            position = position + 1;
        }
        int i;
        // Each entry is visited at most once; an empty cache skips the loop and returns null.
        for (i = 0; i < ads.size(); i++, position++) {
            if (position >= ads.size()) {
                position = 0;
            }
            Logger.debug(TAG, "position:" + position);
            boolean hasImage = !ads.get(position).localPath.equals("");
            boolean inTime = System.currentTimeMillis() < ads.get(position).expireTime;
            Logger.debug(TAG, "time:" + System.currentTimeMillis() + ", " + ads.get(position).expireTime);
            boolean underNum;
            // A null ad, left by a failed parse, counts as over the limit, so such an entry is
            // never picked.
            if (ads.get(position).ad != null && ads.get(position).showCount < ads.get(position).ad.getMaxShowCount()) {
                underNum = true;
            } else {
                underNum = false;
            }
            if (hasImage && inTime && underNum) {
                splash = ads.get(position);
                // Storing the chosen index makes the next call start after it, and saving right
                // away keeps the higher count on disk.
                PreferenceUtils.putInt(KEY_POSITION_NAME, position);
                //展示计数
                splash.showCount++;
                //中途保存一次
                saveCache(ads);
                break;
            } else
                Logger.debug(TAG, "不符合条件" + getAdName(ads.get(position).ad));
            Logger.debug(TAG, hasImage + "," + inTime + "," + underNum);
        }

        if (splash != null) {
            // splash.ad cannot be null here, because underNum required it.
            Logger.debug(TAG, "get splash!position:" + PreferenceUtils.getInt(KEY_POSITION_NAME, -1) + ", name" + splash.ad.getName() + ", nowCount:" + splash.showCount);
        } else {
            Logger.debug(TAG, "can not get splash");

        }

        return splash;
    }


    /**
     * Returns "" when getImage() gives null; a null info would throw, so the callers here check ad
     * first.
     */
    public static String getImageUrl(SplashProtos.SplashScreenInfo info) {
        String imageUrl = "";
        if (info.getImage() != null)
            imageUrl = info.getImage().getUrl();
        return imageUrl;
    }

    /**
     * Any exception from getName, including the one thrown for a null info as in pickSplash's
     * rejection log, yields an empty name.
     */
    public static String getAdName(SplashProtos.SplashScreenInfo info) {
        String name;
        try {
            name = info.getName();
        } catch (Exception e) {
            name = "";
        }
        return name;
    }
}

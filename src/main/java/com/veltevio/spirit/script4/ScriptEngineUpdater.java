/*
 * Installs, updates and loads a native script engine whose files live in a "tengine" folder beside
 * the app's cache directory. The installed version is read from file names of the form
 * libtengine.<version>_<suffix>.so, both in the APK asset root and in that folder. initEngine
 * copies the asset files over when the folder has no version or an older one, then removes the
 * older version's files. checkUpdate and startShellServer each run on a new thread and call
 * initEngine first; checkUpdate then fetches a JSON manifest, downloads each listed resource to a
 * "_tmp" file, checks its MD5 and swaps it into place. loadEngineDex makes sure the current
 * version's dex exists and hands it to DexLoader, so every path must come from the same name
 * helpers for versions to be found again.
 */
package com.veltevio.spirit.script4;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.AScriptShellServerMain;
import com.veltevio.spirit.archive.AssetCopier;
import com.veltevio.spirit.archive.ZipExtractor;
import com.veltevio.spirit.helper.FileChooserUtils;
import com.veltevio.spirit.loader.DexLoader;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.download.FileDownloader;
import com.veltevio.spirit.R;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.CpuArchChecker;
import com.veltevio.spirit.util.FileUtils;
import com.veltevio.spirit.util.HashUtils;
import com.veltevio.spirit.util.VersionComparator;
import com.fenbevik.engine.ScriptEngineRunnerProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 脚本引擎自动更新模块
 */
public class ScriptEngineUpdater {

    /**
     * When true, getAssetVersion returns builtinVersion without reading assets, needNewClassPath
     * returns true, and the flag is passed to AssetCopier.copyAsset for the engine files, the
     * nohup binary and the script zip, but not for cmd_proxy.sh.
     */
    public static boolean debugMode = false;

    /**
     * Reported by getAssetVersion only while debugMode is true.
     */
    public static String builtinVersion = "1.9.18";

    /**
     * Called on checkUpdate's worker thread: (true, ok) when the manifest has a newer version,
     * where ok says every resource downloaded and matched its MD5; (false, false) when there is no
     * update or anything throws.
     */
    public interface UpdateCallback {
        void onResult(boolean hasNewUpdate, boolean downloadOk);
    }

    // 对外可获取的工具函数
    public static String getVersionInfo() {
        // Builds the folder version, with the engine's in-memory version appended in parentheses
        // when the two differ; either side falls back to the localized unknown string.
        Context ctx = AppContext.getContext();
        String versionInSoDir = getDataVersion(ctx);
        String versionInMem = ctx.getString(R.string.unknown);

        try {
            // getInstance runs before getEngineVersion; any Throwable from either leaves
            // versionInMem as the unknown string.
            ScriptRunner.getInstance(ctx);
            versionInMem = ScriptRunner.getEngineVersion();
        } catch (Throwable e) {
        }

        if (TextUtils.isEmpty(versionInSoDir)) {
            versionInSoDir = ctx.getString(R.string.unknown);
        }

        try {
            if (TextUtils.isEmpty(versionInMem)) {
                versionInMem = ctx.getString(R.string.unknown);
            }
        } catch (Throwable e) {
        }

        String versionInfo = versionInSoDir;
        // Example: folder "1.9.18" and engine "1.9.17" give "1.9.18(1.9.17)"; when both are
        // unknown only the unknown string is returned.
        if (!versionInSoDir.equals(versionInMem)) {
            versionInfo = versionInSoDir + "(" + versionInMem + ")";
        }

        return versionInfo;
    }

    // 目录组织规则函数，外部需要用到的
    public static void clearCache(Context ctx, String version) {
        // Removes one version's primary so, x86 so, dex and assets.<version>.zip; files extracted
        // from zips are not touched here.
        String dataDataSoFilePath = soPath(ctx, version);
        String x86_dataDataSoFilePath = x86SoPath(ctx, version);
        String dataDataDexFilePath = dexPath(ctx, version);
        String dataDataResFilePath = resZipPath(ctx, version);

        FileChooserUtils.deleteFile(dataDataSoFilePath);
        FileChooserUtils.deleteFile(x86_dataDataSoFilePath);
        FileChooserUtils.deleteFile(dataDataDexFilePath);
        FileChooserUtils.deleteFile(dataDataResFilePath);

        // 删除辅助脚本的zip
        FileChooserUtils.deleteFile(ctx.getCacheDir().getParent() + "/tengine/" + "script_assets." + version + ".zip");
    }

    /**
     * For "1.9.18" this gives "xx_script_sdk.1.9.18.dex"; an empty or null version gives the
     * unversioned name, which downloadResources uses only to locate the folder.
     */
    private static String dexFileName(String version) {
        if (!TextUtils.isEmpty(version)) {
            return String.format("xx_script_sdk.%s.dex", version);
        }

        return "xx_script_sdk.dex";
    }

    private static String dexPath(Context ctx, String version) {
        // Every engine path is <app data dir>/tengine, taken as the parent of the cache directory.
        String path = ctx.getCacheDir().getParent() + "/tengine/" + dexFileName(version);
        Logger.log("ScriptUpdate", "data data dex path : " + path);
        return path;
    }

    private static String resZipPath(Context ctx, String version) {
        // For "1.9.18" the name is "assets.1.9.18.zip"; copyAndUnzipAssistScript also copies the
        // script_assets asset to this path.
        String path = ctx.getCacheDir().getParent() + "/tengine/" + "assets" + "." + version + ".zip";
        Logger.log("ScriptUpdate", "getDataDataResFilePath : " + path);
        return path;
    }

    /**
     * The suffix must keep its underscore, because versionFromFileNames cuts the version at the
     * last underscore; one specific package name gets "_x86.so", every other package gets
     * "_arm.so".
     */
    private static String soFileName(String version) {
        String suffix = "_arm.so";
        if ("com.veltevio.xdesktop".equals(AppContext.getAppContext().getPackageName())) {
            suffix = "_x86.so";
        }
        return String.format("libtengine.%s" + suffix, version);
    }

    private static String x86SoFileName(String version) {
        // Always the x86 name, so ARM packages install both builds, while on the x86 package this
        // name equals soFileName's result.
        return String.format("libtengine.%s" + "_x86.so", version);
    }

    private static String soPath(Context ctx, String version) {
        String path = ctx.getCacheDir().getParent() + "/tengine/" + soFileName(version);
        Logger.log("ScriptUpdate", "data data so path : " + path);
        return path;
    }

    private static String x86SoPath(Context ctx, String version) {
        String path = ctx.getCacheDir().getParent() + "/tengine/" + x86SoFileName(version);
        Logger.log("ScriptUpdate", "data data x86_so path : " + path);
        return path;
    }

    /**
     * Returns "" when the asset listing throws, which callers treat the same as having no version.
     */
    protected static String getAssetVersion(Context ctx) {
        String version = "";
        if (debugMode) {
            version = builtinVersion;
            return version;
        }

        try {
            AssetManager assetManager = ctx.getAssets();
            String[] files = assetManager.list("");
            version = versionFromFileNames(files);
            Logger.log("ScriptUpdate", "asset so Version " + version);
            return version;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getDataVersion(Context ctx) {
        String version = "";
        // Returns "" when the folder is missing or holds no matching so file; initEngine,
        // loadEngineDex and checkUpdate take that empty value to mean nothing is installed.
        File soDestDir = new File(ctx.getCacheDir().getParentFile(), "tengine");
        if (soDestDir.exists() && soDestDir.isDirectory()) {
            String[] files = soDestDir.list();
            version = versionFromFileNames(files);
            Logger.log("ScriptUpdate", "data data so Version " + version);
            return version;
        }

        return version;
    }

    protected static String versionFromFileNames(String[] files) {
        if (null == files) {
            return "";
        }

        // 从列表解析出版本号
        for (String file : files) {
            // Example: "libtengine.1.9.18_arm.so" yields "1.9.18"; the length test rejects the
            // bare "libtengine..so", and "libtengine._arm.so" yields "". The first match in
            // listing order wins, so with two versions present the result depends on that order.
            if (file.startsWith("libtengine.") && file.endsWith(".so") && file.length() > "libtengine..so".length() && file.lastIndexOf("_") > 0) {
                return file.substring("libtengine.".length(), file.lastIndexOf("_"));
            }
        }

        return "";
    }

    /**
     * Copies the files first, then logs their MD5s, then sets permissions, since the permission
     * calls act only on files that already exist.
     */
    protected static void installFromAssets(Context ctx, String version) {
        String assetSoName = soFileName(version);
        String assetDexName = dexFileName(version);
        String x86AssetSoName = x86SoFileName(version);
        AssetCopier.copyAsset(ctx, assetSoName, soPath(ctx, version), debugMode);
        AssetCopier.copyAsset(ctx, assetDexName, dexPath(ctx, version), debugMode);
        AssetCopier.copyAsset(ctx, x86AssetSoName, x86SoPath(ctx, version), debugMode);
        AssetCopier.copyAsset(ctx, "cmd_proxy.sh", ctx.getCacheDir().getParent() + "/tengine/cmd_proxy.sh", false);

        // 拷贝辅助脚本zip到data目录并解压
        copyAndUnzipAssistScript(ctx, version);

        Logger.log("ScriptUpdate", "dex   md5 = " + HashUtils.fileMd5(new File(dexPath(ctx, version))));
        Logger.log("ScriptUpdate", "so    md5 = " + HashUtils.fileMd5(new File(soPath(ctx, version))));
        Logger.log("ScriptUpdate", "sox86 md5 = " + HashUtils.fileMd5(new File(x86SoPath(ctx, version))));

        // The folder itself needs world read and execute so processes running as other users can
        // list and enter it.
        grantPermissions(ctx.getCacheDir().getParent() + "/tengine");
        grantPermissions(dexPath(ctx, version));
        grantPermissions(soPath(ctx, version));
        grantPermissions(x86SoPath(ctx, version));
        grantPermissions(ctx.getCacheDir().getParent() + "/tengine/cmd_proxy.sh");

        installNohup(ctx);
    }

    private static void installNohup(Context ctx) {
        File nohupFolder = new File(ctx.getCacheDir().getParent() + "/tengine/noroot");
        File nohupDest = new File(nohupFolder, "te_nohup");
        // Picks the x86 asset, else arm, else arm64 whenever neither check matches, and copies it
        // into tengine/noroot.
        AssetCopier.copyAsset(ctx, String.format("te_nohup-%s", CpuArchChecker.isX86() ? "x86" : CpuArchChecker.isArm() ? "arm" : "arm64"), nohupDest.getPath(), debugMode);
        grantPermissions(nohupDest.getPath());
    }

    /**
     * 给所有用户开放文件的读、执行权限，写权限只留给本应用
     */
    public static void grantPermissions(String filePath) {
        // Gives everyone read and execute and keeps write for the owner; the boolean results are
        // ignored, so a failed change is silent and only exceptions are logged.
        try {
            File file = new File(filePath);
            file.setReadable(true, false);
            file.setWritable(true, true);
            file.setExecutable(true, false);
        } catch (Exception e) {
            Logger.log("ScriptUpdate", e.toString());
        }
    }

    private static void copyAndUnzipAssistScript(Context ctx, String version) {
        String assistZipPath = resZipPath(ctx, version);
        AssetCopier.copyAsset(ctx, "script_assets." + version + ".zip", assistZipPath, debugMode);
        // Extracts into the tengine folder itself, next to the zip.
        boolean unziped = ZipExtractor.unzip(assistZipPath, new File(assistZipPath).getParent());
        Log.i("ScriptUpdate", "copyAssistScriptResAndUnZip" + unziped);
    }

    /**
     * 初始化脚本引擎
     */
    public static void initEngine(Context ctx) {
        try {
            // In this mode the engine is reinstalled on every call; clearing the old version
            // before copying matters here, because when both versions are equal, clearing
            // afterwards would delete the freshly copied files.
            if (ScriptRunner.enabled) {
                Logger.log("ScriptUpdate", "测试状态，每次都从asset拷贝到data、data目录, 测试状态，每次都从asset拷贝到data、data目录, 测试状态，每次都从asset拷贝到data、data目录");
                String assetVersion = getAssetVersion(ctx);
                String dataVersion = getDataVersion(ctx);

                clearCache(ctx, dataVersion);
                installFromAssets(ctx, assetVersion);
            } else {
                // 1.获取模块版本号
                String assetVersion = getAssetVersion(ctx);
                String dataVersion = getDataVersion(ctx);
                Log.i("ScriptUpdate", "script engine, asset version is " + assetVersion + ", data version " + dataVersion);

                // 2.安装并更新
                if (TextUtils.isEmpty(dataVersion)) {
                    try {
                        File dest = new File(ctx.getCacheDir().getParent(), "tengine");
                        FileUtils.deletePath(dest.getAbsolutePath());
                        FileUtils.makeDirs(dest.getAbsolutePath());
                    } catch (Exception e) {
                    }
                    installFromAssets(ctx, assetVersion);
                } else {
                    // Only upgrades: with data "1.9.17" and asset "1.9.18" it installs 1.9.18 and
                    // then deletes the 1.9.17 files; an equal or newer data version, such as one
                    // downloaded by checkUpdate, is left alone.
                    if (VersionComparator.compare(dataVersion, assetVersion) < 0) {
                        installFromAssets(ctx, assetVersion);
                        clearCache(ctx, dataVersion);
                    }
                }
            }
        } catch (Throwable e) {
            // Catches Throwable, so callers never learn that installation failed.
            Logger.logError("ScriptUpdate", e);
        }
    }

    public static void loadEngineDex(Context ctx) {
        String dataVersion = getDataVersion(ctx);
        // Falls back to the asset version when nothing is installed or its dex is missing, and
        // reassigns dataVersion so the path below points at the newly copied dex.
        if (TextUtils.isEmpty(dataVersion) || !new File(dexPath(ctx, dataVersion)).exists()) {
            dataVersion = getAssetVersion(ctx);
            installFromAssets(ctx, dataVersion);
        }

        File dex = new File(dexPath(ctx, dataVersion));
        final String doutPath = dex.getParent() + "/dexout";

        // The dexout folder receives the loader's optimized output and is created before loading.
        FileUtils.makeDirs(doutPath);
        DexLoader.load(dex.getPath(), doutPath, null, ScriptEngineRunnerProxy.CLASS_NAME_TENGINE);
    }

    private static void createSwitchFiles(Context ctx, final boolean isShellserverLogFileOpen) {
        try {
            // Each switch is a marker file whose presence is the setting; the path is written
            // literally as /data/data/<package>/tengine rather than from the cache directory.
            String shellserverLogFileSwitchPath = String.format("/data/data/%s/tengine/ss_log_file_switch", ctx.getPackageName());

            File shelllogFile = new File(shellserverLogFileSwitchPath);
            Logger.log("ScriptUpdate", "ss_log_file_switch path = " + shelllogFile.getAbsolutePath());

            if (isShellserverLogFileOpen) {
                if (!shelllogFile.exists()) {
                    // Permissions are granted only when the file is created, so an existing marker
                    // keeps whatever mode it had.
                    shelllogFile.createNewFile();
                    grantPermissions(shellserverLogFileSwitchPath);
                }
            } else {
                if (shelllogFile.exists()) {
                    shelllogFile.delete();
                }
            }


            String ss_logcat_switch_path = String.format("/data/data/%s/tengine/ss_logcat_switch", ctx.getPackageName());
            File ssLogcatFile = new File(ss_logcat_switch_path);
            // This marker follows Logger.isDebug, not the method's parameter.
            if (Logger.isDebug) {
                if (!ssLogcatFile.exists()) {
                    ssLogcatFile.createNewFile();
                    grantPermissions(ss_logcat_switch_path);
                }
            } else {
                if (ssLogcatFile.exists()) {
                    ssLogcatFile.delete();
                }
            }
        } catch (Exception e) {
            Logger.logError("ScriptUpdate", e);
        }
    }

    public static void startShellServer(final Context ctx, final boolean isShellserverLogFileOpen, final int mode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Order matters: initEngine puts the engine files in place before ShellEnvInit
                // uses them, and the switch files are written only after ShellEnvInit returns.
                initEngine(ctx);
                Logger.log("ScriptUpdate", "isShellserverLogFileOpen=" + isShellserverLogFileOpen + "， mode=" + mode);

                // The jar path may be null when needNewClassPath is false.
                ScriptEngineRunnerProxy.newInstance(ctx).ShellEnvInit(AScriptShellServerMain.class, mode, getShellJarPath());
                createSwitchFiles(ctx, isShellserverLogFileOpen);
            }
        }).start();
    }

    public static boolean needNewClassPath() {
        Logger.log("ScriptUpdate", "isNeedNewClassPath " + debugMode);
        // Returns true in debugMode or when the manifest's CHANNEL_ID meta-data equals 103; a
        // missing key reads as 100, and a missing meta-data bundle throws NullPointerException,
        // which is caught and yields false.
        if (debugMode)
            return true;
        try {
            ApplicationInfo appInfo = AppContext.getAppContext().getPackageManager()
                    .getApplicationInfo(AppContext.getPackageName(), PackageManager.GET_META_DATA);
            int channelId = appInfo.metaData.getInt("CHANNEL_ID", 100);
            if (channelId == 103) {
                return true;
            }
        } catch (Exception e) {
            Logger.log("ScriptUpdate", e.toString());
        }
        return false;
    }

    public static String getShellJarPath() {
        if (needNewClassPath()) {
            // Returns null when no new class path is needed.
            return String.format("/data/data/%s/files/shell.jar", AppContext.getAppContext().getPackageName());
        }
        return null;
    }

    // 检查脚本更新
    public static void checkUpdate(final Context ctx, final String url, final UpdateCallback callback) {

        // Network and file work runs on a new thread, and the callback runs on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.log("ScriptUpdate", url);
                String curScriptEngineVersion = getDataVersion(ctx);
                // 可能引擎模块还没更新，先更新模块后再去检查版本
                if (TextUtils.isEmpty(curScriptEngineVersion)) {
                    initEngine(ctx);
                    curScriptEngineVersion = getDataVersion(ctx);
                }

                // Any exception from parsing the response or from the steps below ends in
                // onResult(false, false).
                String ret = FileDownloader.requestString(url);
                Logger.log("ScriptUpdate", ret);
                boolean bNeedUpdate = false;
                try {
                    JSONObject jsonObject = new JSONObject(ret);
                    bNeedUpdate = needUpdate(curScriptEngineVersion, jsonObject);
                    if (bNeedUpdate) {
                        boolean bDownloadOk = downloadResources(jsonObject);
                        if (bDownloadOk) {
                            // 下载成功则清理旧版本文件
                            clearCache(ctx, curScriptEngineVersion);
                        }

                        if (null != callback)
                            callback.onResult(true, bDownloadOk);
                    } else {
                        if (null != callback)
                            callback.onResult(false, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != callback)
                        callback.onResult(false, false);
                }
            }
        }).start();
    }

    private static boolean needUpdate(String curScriptEngineVersion, JSONObject jsonResponse) {
        try {
            // Expects a "version" string; a missing key throws and the method returns false.
            String newVersion = jsonResponse.getString("version");
            Logger.log("ScriptUpdate", "curScriptEngineVersion " + curScriptEngineVersion + ", newVersion " + newVersion);
            if (TextUtils.isEmpty(curScriptEngineVersion)) {
                // 引擎模块还没安装完成，就不需要更新了
                Logger.log("ScriptUpdate", "script engine do not need update");
                return false;
            }

            // Example: current "1.9.17" and manifest "1.9.18" give true; equal or older give
            // false.
            if (VersionComparator.compare(curScriptEngineVersion, newVersion) < 0) {
                Logger.log("ScriptUpdate", "script engine new update");
                return true;
            } else {
                Logger.log("ScriptUpdate", "script engine has no update");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean downloadResources(JSONObject jsonResponse) {
        try {
            // Works in two phases: every entry is downloaded to a "_tmp" file and checked first,
            // so an MD5 mismatch or failed download returns false before any live file is
            // replaced.
            JSONArray jsonArray = jsonResponse.getJSONArray("resource");
            List<String> fileNames = new ArrayList<String>();
            File dataDir = new File(dexPath(AppContext.getAppContext(), ""));
            String destDir = dataDir.getParent();
            FileUtils.makeDirs(destDir);

            // 下载文件
            long start = System.currentTimeMillis();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject moduleJson = jsonArray.getJSONObject(i);
                String url = moduleJson.getString("url");
                String md5 = moduleJson.getString("md5");

                // The local name is the URL text after the last slash, e.g.
                // ".../libtengine.1.9.19_arm.so" gives "libtengine.1.9.19_arm.so"; server names
                // must follow the local patterns for getDataVersion and loadEngineDex to find the
                // files.
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                String path = destDir + "/" + fileName;
                String pathTmp = path + "_tmp";

                fileNames.add(fileName);

                // 下载到本地并校验md5
                Logger.log("ScriptUpdate", "pathTmp " + pathTmp);
                boolean bDownloadOk = FileDownloader.download(url, pathTmp);
                if (bDownloadOk) {
                    String localMd5 = HashUtils.fileMd5(new File(pathTmp));
                    if (HashUtils.md5Equals(md5, localMd5)) {
                        Logger.log("ScriptUpdate", pathTmp + " download to local done, md5 equal");
                    } else {
                        Logger.log("ScriptUpdate", pathTmp + " download to local done, but md5 is not equal");
                        return false;
                    }
                } else {
                    Logger.log("ScriptUpdate", "download to local fail");
                    return false;
                }
            }

            Logger.log("ScriptUpdate", "download file cost " + (System.currentTimeMillis() - start));

            // 复制文件到目标目录
            long start2 = System.currentTimeMillis();
            Iterator<String> iterator = fileNames.iterator();
            while (iterator.hasNext()) {
                String path = destDir + "/" + iterator.next();
                File currentFile = new File(path);

                // 文件替换流程
                if (currentFile.exists()) {
                    // The current file is moved to "_old", the "_tmp" file is moved in, then
                    // "_old" is deleted; the rename results are not checked.
                    currentFile.renameTo(new File(path + "_old"));
                    new File(path + "_tmp").renameTo(currentFile);
                    FileChooserUtils.deleteFile(path + "_old");
                } else {
                    new File(path + "_tmp").renameTo(currentFile);
                }

                grantPermissions(currentFile.getPath());

                if (currentFile.getName().endsWith(".zip")) {
                    // For "assets.1.9.19.zip" the folder "assets.1.9.19" is deleted before the zip
                    // is extracted into the tengine folder.
                    String tagetDir = currentFile.getAbsolutePath().substring(0, currentFile.getAbsolutePath().lastIndexOf(".zip"));
                    FileUtils.deleteDir(tagetDir);
                    boolean unzip = ZipExtractor.unzip(currentFile.getAbsolutePath(), currentFile.getParent());
                    Logger.log("ScriptUpdate", "解压 " + currentFile + " 到 " + tagetDir + unzip);
                }
            }

            Logger.log("ScriptUpdate", "copy file to target cost " + (System.currentTimeMillis() - start2));
        } catch (Exception e) {
            // Any exception in either phase returns false; files already swapped in stay in place.
            e.printStackTrace();
            return false;
        }

        return true;
    }
}

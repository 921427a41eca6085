// Stand-in for the app's backend (script, banner, update, feedback, task and account servers, and
// the download host, the engine licence host that always refuses, the engine update JSON): one
// com.sun.net.httpserver.HttpServer on 127.0.0.1, started by tests and the start runner. It speaks
// the app's wire protocol (ProtoRequest envelope, answer of the same type; request types in
// src/main/proto PlatformTypes.RequestType, paths in agreement.ServerUrls) and answers from
// in-memory state that only calls on this class change.
package com.veltevio.stubserver;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.login.LoginRequests;
import com.veltevio.spirit.proto.BannerProto;
import com.veltevio.spirit.proto.PlatformTypes;
import com.veltevio.spirit.proto.PlatformTypes.RequestType;
import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.proto.Protocol;
import com.veltevio.spirit.proto.ProtocolMessage;
import com.veltevio.spirit.proto.ResponseMessage;
import com.veltevio.spirit.proto.ResponseMessages;
import com.veltevio.spirit.proto.SplashProtos;
import com.veltevio.spirit.proto.TaskInfoProto;
import com.veltevio.spirit.proto.UpdateProto;
import com.veltevio.spirit.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Usage: {@code String base = StubServer.start(); ServerEnvironment.setServerBase(base); ...
 * StubServer.stop();}. All state is static and kept until stop() or reset().
 */
public class StubServer {

    /** ScriptInfo.valid_minutes of a permanent purchase. */
    public static final long PERMANENT_MINUTES = 52704000L;

    // Account error codes the app maps (AccountBaseActivity, LoginBaseActivity).
    public static final int ERR_NAME_EXISTS = 1001;
    public static final int ERR_SMS_CODE = 1002;
    public static final int ERR_PHONE_BOUND = 1003;
    public static final int ERR_BAD_REQUEST = 1004;
    public static final int ERR_PASSWORD = 1005;
    public static final int ERR_NO_ACCOUNT = 1006;
    public static final int ERR_TOKEN = 1026;
    public static final int ERR_PHONE_UNREGISTERED = 1028;
    /** Envelope result of a request that needs a signed-in user and has no valid uin + token. */
    public static final int RESULT_NOT_SIGNED_IN = 1001;

    private static final int STATE_NOT_GOT = 0;
    private static final int STATE_GOT = 1;
    private static final int STATE_COMPLETE = 2;
    private static final int STATE_CLAIMED = 3;

    private static final Map<Integer, String> PATHS = new HashMap<>();

    static {
        PATHS.put(RequestType.RT_SCRIPT_INFO_VALUE, ServerUrls.PATH_SCRIPT_INFO);
        PATHS.put(RequestType.RT_FONT_PAGE_VALUE, ServerUrls.PATH_FONTS);
        PATHS.put(RequestType.RT_SCRIPT_CONFIG_VALUE, ServerUrls.PATH_SCRIPT_CONFIG);
        PATHS.put(RequestType.RT_FEEDBACK_VALUE, ServerUrls.PATH_FEEDBACK);
        PATHS.put(RequestType.RT_UPDATE_CHECK_VALUE, ServerUrls.PATH_UPDATE);
        PATHS.put(RequestType.RT_BANNER_VALUE, ServerUrls.PATH_BANNER);
        PATHS.put(RequestType.RT_CLICK_CHECK_VALUE, ServerUrls.PATH_CLICK_CHECK);
        PATHS.put(RequestType.RT_TOOL_LIST_VALUE, ServerUrls.PATH_TOOLS);
        PATHS.put(RequestType.RT_HONEY_TASK_VALUE, ServerUrls.PATH_HONEY_TASK);
        PATHS.put(RequestType.RT_LOGIN_PASSWORD_VALUE, ServerUrls.PATH_LOGIN);
        PATHS.put(RequestType.RT_LOGIN_TOKEN_VALUE, ServerUrls.PATH_LOGIN);
        PATHS.put(RequestType.RT_REGISTER_NAME_VALUE, ServerUrls.PATH_REGISTER);
        PATHS.put(RequestType.RT_REGISTER_PHONE_VALUE, ServerUrls.PATH_REGISTER);
        PATHS.put(RequestType.RT_SEND_SMS_CODE_VALUE, ServerUrls.PATH_SMS);
        PATHS.put(RequestType.RT_VERIFY_SMS_CODE_VALUE, ServerUrls.PATH_SMS);
        PATHS.put(RequestType.RT_CHANGE_PASSWORD_VALUE, ServerUrls.PATH_PASSWORD);
        PATHS.put(RequestType.RT_RESET_PASSWORD_VALUE, ServerUrls.PATH_PASSWORD);
        PATHS.put(RequestType.RT_SPLASH_SCREEN_VALUE, ServerUrls.PATH_SPLASH);
    }

    /** The helper app's installer, which the script config's download_url names. */
    private static final String HELPER_APK = "/files/apk/helper.apk";

    private static final SecureRandom random = new SecureRandom();
    private static HttpServer server;
    private static State state = new State();

    // ---------------------------------------------------------------- lifecycle

    /** Starts on 127.0.0.1 with a free port (once; later calls give the same base). */
    public static String start() {
        return start(0);
    }

    public static synchronized String start(int port) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server not started", e);
            }
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.start();
        }
        return baseUrl();
    }

    /** Stops the server and forgets all state. */
    public static void stop() {
        HttpServer running;
        synchronized (StubServer.class) {
            running = server;
            server = null;
            reset();
        }
        // outside the lock: stop waits for a request in hand, and serving it takes the lock
        if (running != null) {
            running.stop(0);
        }
    }

    /** Back to the first state: no accounts, default catalog, every script unpaid. */
    public static synchronized void reset() {
        state = new State();
    }

    /** "http://127.0.0.1:port", the value for ServerEnvironment.setServerBase. */
    public static synchronized String baseUrl() {
        if (server == null) {
            throw new IllegalStateException("stand-in server not running");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- test controls

    /** The account bought the script for validMinutes (PERMANENT_MINUTES = for ever). */
    public static synchronized void setPurchase(long uin, int scriptId, long validMinutes) {
        Purchase p = state.purchase(uin, scriptId);
        p.chargeType = 2;
        p.validMinutes = validMinutes;
    }

    /** The script offers the account a trial of creditHours / creditMinutes, not started yet. */
    public static synchronized void setTrial(long uin, int scriptId, int creditHours, int creditMinutes) {
        Purchase p = state.purchase(uin, scriptId);
        p.chargeType = 0;
        p.creditHours = creditHours;
        p.creditMinutes = creditMinutes;
        p.validMinutes = 0;
    }

    public static synchronized void setFree(long uin, int scriptId, boolean free) {
        state.purchase(uin, scriptId).quota = free ? 1 : 0;
    }

    /** Stopped operating (ScriptInfo.schedule_type != 0). */
    public static synchronized void setScheduled(int scriptId, boolean scheduled) {
        state.script(scriptId).scheduleType = scheduled ? 1 : 0;
    }

    /** Script config: status 1 = forbidden, with its message; whether the task entry shows. */
    public static synchronized void setScriptConfig(int scriptId, int status, String message, boolean showTaskEntrance) {
        Script s = state.script(scriptId);
        s.configStatus = status;
        s.configMessage = message;
        s.showTaskEntrance = showTaskEntrance;
    }

    /** A newer app version: older version codes get 101, or 103 when forced. */
    public static synchronized void publishUpdate(int versionCode, String version, String description, boolean forced) {
        state.latestVersionCode = versionCode;
        state.latestVersion = version;
        state.updateDescription = description;
        state.forcedUpdate = forced;
        state.files.put("/files/apk/update.apk", apkBytes("update", "com.veltevio.spirit", versionCode));
    }

    /** Engine files of this version at /engine/update.json (one .so; a wrong md5 when corrupt). */
    public static synchronized void publishEngine(String version, boolean corrupt) {
        String path = "/files/engine/libtengine." + version + "_arm.so";
        state.files.put(path, ("engine stand-in " + version).getBytes(StandardCharsets.UTF_8));
        state.files.put(ServerUrls.PATH_ENGINE_UPDATE, ("{\"version\":\"" + version + "\",\"resource\":[{\"url\":\"" + baseUrl() + path
                + "\",\"md5\":\"" + (corrupt ? md5(new byte[0]) : md5Of(path)) + "\"}]}").getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized void addBanner(int bannerId, String title, String url) {
        state.banners.put(bannerId, new String[]{title, url});
    }

    /** RT_CLICK_CHECK answers "blocked" for this banner. */
    public static synchronized void setClickBlocked(int bannerId, boolean blocked) {
        if (blocked) {
            state.blockedBanners.add(bannerId);
        } else {
            state.blockedBanners.remove((Integer) bannerId);
        }
    }

    public static synchronized void clearSplashAds() {
        state.splashAds.clear();
    }

    /** An ad with an image on this server; url "" + bannerId >= 0 = target fetched by RT_BANNER. */
    public static synchronized void addSplashAd(String id, int adClickControl, int bannerId, String url) {
        state.splashAds.add(new SplashAd(id, adClickControl, bannerId, url));
        state.files.put("/files/img/splash_" + id + ".png", png(0xFF, 0x8C, 0x00));
    }

    /** The task ends at this time (epoch seconds). */
    public static synchronized void setTaskEndTime(long taskId, long endTimeSeconds) {
        state.tasks.get(taskId).endTime = endTimeSeconds;
    }

    /** The game trial of a task is done: every account holding it at GotTask moves to Complete. */
    public static synchronized int finishTrial(long taskId) {
        int moved = 0;
        for (Account a : state.accounts) {
            Integer s = a.taskStates.get(taskId);
            if (s != null && s == STATE_GOT) {
                a.taskStates.put(taskId, STATE_COMPLETE);
                moved++;
            }
        }
        return moved;
    }

    /** Creates an account as registration would; returns its uin. */
    public static synchronized long addAccount(String userName, String password, String phone) {
        return state.newAccount(userName, password, phone).uin;
    }

    /** The last SMS code sent to this phone (the stand-in of the text message), or null. */
    public static synchronized String smsCodeFor(String phone) {
        SmsCode code = state.smsCodes.get(phone);
        return code == null ? null : code.code;
    }

    /** Drops every session of the account: its next request gets 1001 / token login 1026. */
    public static synchronized void expireTokens(String userName) {
        Account a = state.findAccount(userName);
        if (a != null) {
            a.tokens.clear();
        }
    }

    public static synchronized int balanceOf(String userName) {
        Account a = state.findAccount(userName);
        return a == null ? 0 : a.balance;
    }

    /** Task state of an account (0 when it never took the task). */
    public static synchronized int taskStateOf(String userName, long taskId) {
        Account a = state.findAccount(userName);
        Integer s = a == null ? null : a.taskStates.get(taskId);
        return s == null ? STATE_NOT_GOT : s;
    }

    /** Registrations answer this code (1029-1033 bans); 0 lets them through again. */
    public static synchronized void setRegisterRefusal(int errorCode) {
        state.registerRefusal = errorCode;
    }

    /** Feedback with content gets this result (0 = received and recorded). */
    public static synchronized void setFeedbackResult(int result) {
        state.feedbackResult = result;
    }

    /** The root tool list holds count tools ("工具1".., packages com.veltevio.demo.tool1..). */
    public static synchronized void setTools(int count) {
        state.tools.clear();
        for (int i = 1; i <= count; i++) {
            state.addTool(i);
        }
    }

    /** The OCR font list holds count fonts ("字库1".., files font_1.dat..). */
    public static synchronized void setFonts(int count) {
        state.fonts.clear();
        for (int i = 1; i <= count; i++) {
            state.addFont(i);
        }
    }

    /** Font n (1-based) is served with other bytes than its announced md5. */
    public static synchronized void corruptFont(int n) {
        String path = "/files/fonts/" + state.fonts.get(n - 1)[1];
        byte[] bytes = state.files.get(path);
        state.announcedMd5.put(path, md5(bytes));
        byte[] broken = bytes.clone();
        broken[broken.length - 1] ^= 0x5A;
        state.files.put(path, broken);
    }

    public static synchronized List<Protocol.FeedbackRequest> feedbacks() {
        return new ArrayList<>(state.feedbacks);
    }

    /** Request types received, in order. */
    public static synchronized List<Integer> requestTypes() {
        return new ArrayList<>(state.requestTypes);
    }

    /** md5 (hex) of a file served by this server, e.g. "/files/fonts/font_1.dat"; null if none. */
    public static synchronized String md5Of(String path) {
        byte[] bytes = state.files.get(path);
        return bytes == null ? null : md5(bytes);
    }

    // ---------------------------------------------------------------- HTTP

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // Unlike a real licence server, this path gives the same fixed refusal whatever the
            // request holds. LicenceClient parses the body, takes code 403, and, since it is not
            // 0, reports REFUSED.
            if (ServerUrls.PATH_ENGINE_VERIFY.equals(path)) {
                // the engine's licence server: there is no key, every script is refused
                reply(exchange, 403, "application/json", "{\"code\":403,\"msg\":\"没有有效的许可证\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("GET".equals(exchange.getRequestMethod())) {
                byte[] file;
                synchronized (StubServer.class) {
                    file = state.files.get(path);
                }
                if (file == null) {
                    reply(exchange, 404, "text/plain", ("no file " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(exchange, 200, contentType(path), file);
                }
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            PlatformTypes.ProtoRequest request;
            try {
                request = PlatformTypes.ProtoRequest.parseFrom(FileUtils.readAll(exchange.getRequestBody()));
            } catch (InvalidProtocolBufferException e) {
                reply(exchange, 400, "text/plain", "body is no ProtoRequest".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!path.equals(PATHS.get(request.getType()))) {
                reply(exchange, 404, "text/plain", ("type " + request.getType() + " is not served at " + path)
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            PlatformTypes.ProtoRequest answer;
            try {
                synchronized (StubServer.class) {
                    state.requestTypes.add(request.getType());
                    answer = answer(request);
                }
            } catch (InvalidProtocolBufferException e) {
                reply(exchange, 400, "text/plain", ("payload unreadable for type " + request.getType())
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(exchange, 200, "application/x-protobuf", answer.toByteArray());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static PlatformTypes.ProtoRequest answer(PlatformTypes.ProtoRequest req) throws InvalidProtocolBufferException {
        ByteString p = req.getPayload();
        switch (req.getType()) {
            case RequestType.RT_SCRIPT_INFO_VALUE:
                return ok(req, scriptInfo(req.getUin(), ResponseMessages.ScriptInfoRequest.parseFrom(p)));
            case RequestType.RT_FONT_PAGE_VALUE:
                return ok(req, fontPage(ResponseMessages.ProductPageRequest.parseFrom(p)));
            case RequestType.RT_SCRIPT_CONFIG_VALUE:
                return ok(req, scriptConfig(Protocol.ScriptConfigRequest.parseFrom(p)));
            case RequestType.RT_FEEDBACK_VALUE:
                return ok(req, feedback(Protocol.FeedbackRequest.parseFrom(p)));
            case RequestType.RT_UPDATE_CHECK_VALUE:
                return ok(req, updateCheck(req, UpdateProto.UpdateCheckRequest.parseFrom(p)));
            case RequestType.RT_BANNER_VALUE:
                return ok(req, banner(BannerProto.BannerRequest.parseFrom(p)));
            case RequestType.RT_CLICK_CHECK_VALUE:
                return ok(req, clickCheck(BannerProto.ClickCheckMessage.parseFrom(p)));
            case RequestType.RT_TOOL_LIST_VALUE:
                return ok(req, toolPage(BannerProto.ToolListRequest.parseFrom(p)));
            case RequestType.RT_HONEY_TASK_VALUE: {
                Account user = state.signedIn(req);
                if (user == null) {
                    return error(req, RESULT_NOT_SIGNED_IN, "未登录或登录已过期");
                }
                return ok(req, honeyTask(user, ResponseMessage.HoneyTaskMessage.parseFrom(p)));
            }
            case RequestType.RT_LOGIN_PASSWORD_VALUE:
                return ok(req, loginByPassword(Protocol.LoginRequest.parseFrom(p)));
            case RequestType.RT_LOGIN_TOKEN_VALUE:
                return ok(req, loginByToken(Protocol.LoginRequest.parseFrom(p)));
            case RequestType.RT_REGISTER_NAME_VALUE:
                return ok(req, registerByName(Protocol.RegisterRequest.parseFrom(p)));
            case RequestType.RT_REGISTER_PHONE_VALUE:
                return ok(req, registerByPhone(Protocol.RegisterRequest.parseFrom(p)));
            case RequestType.RT_SEND_SMS_CODE_VALUE:
                return ok(req, sendSmsCode(Protocol.SmsCodeRequest.parseFrom(p)));
            case RequestType.RT_VERIFY_SMS_CODE_VALUE:
                return ok(req, verifySmsCode(Protocol.SmsCodeRequest.parseFrom(p)));
            case RequestType.RT_CHANGE_PASSWORD_VALUE: {
                Account user = state.signedIn(req);
                if (user == null) {
                    return error(req, RESULT_NOT_SIGNED_IN, "未登录或登录已过期");
                }
                return ok(req, changePassword(user, Protocol.PasswordRequest.parseFrom(p)));
            }
            case RequestType.RT_RESET_PASSWORD_VALUE:
                return ok(req, resetPassword(Protocol.PasswordRequest.parseFrom(p)));
            case RequestType.RT_SPLASH_SCREEN_VALUE:
                return ok(req, splash(SplashProtos.SplashScreenRequest.parseFrom(p)));
            default:
                return error(req, -1, "unknown request type " + req.getType());
        }
    }

    private static PlatformTypes.ProtoRequest ok(PlatformTypes.ProtoRequest req, MessageLite payload) {
        return PlatformTypes.ProtoRequest.newBuilder().setType(req.getType()).setResult(0)
                .setPayload(payload.toByteString()).build();
    }

    private static PlatformTypes.ProtoRequest error(PlatformTypes.ProtoRequest req, int result, String message) {
        return PlatformTypes.ProtoRequest.newBuilder().setType(req.getType()).setResult(result)
                .setMessage(message).build();
    }

    // ---------------------------------------------------------------- script, fonts, config, feedback

    /** The script as the requesting account (the envelope's uin) has it: unpaid unless a test set its purchase. */
    private static ResponseMessages.ScriptInfoResponse scriptInfo(long uin, ResponseMessages.ScriptInfoRequest r) {
        ResponseMessages.ScriptInfoResponse.Builder b = ResponseMessages.ScriptInfoResponse.newBuilder().setType(RequestType.RT_SCRIPT_INFO_VALUE);
        if (r.getScriptId() <= 0) {
            return b.setResult(1).build();
        }
        Script s = state.script(r.getScriptId());
        Purchase p = state.purchase(uin, s.id);
        String base = baseUrl();
        ProductMessage.ScriptInfo info = ProductMessage.ScriptInfo.newBuilder()
                .setTouchProductId(s.id)
                .setScriptName("脚本" + s.id)
                .setScriptDescription("脚本" + s.id + "的说明")
                .setScriptVersion(s.version)
                .setAuthorId(s.authorId())
                .setAuthor(ProductMessage.Author.newBuilder().setName("作者" + s.id)
                        .setAvatarUrl(base + "/files/img/icon.png"))
                .setAuthorQq("10000" + s.id)
                .setAuthorQqGroup("20000" + s.id)
                .setUpdateTime(s.updateTime)
                .setUpdateContent("版本 " + s.version)
                .setScheduleType(s.scheduleType)
                .setChargeType(p.chargeType)
                .setQuota(p.quota)
                .setCreditHours(p.creditHours)
                .setCreditMinutes(p.creditMinutes)
                .setValidMinutes(p.validMinutes)
                .setAppName("游戏" + s.id)
                .setPkgName("com.veltevio.demo.game" + s.id)
                .setGuideUrl(base + "/web/guide.html?script_id=" + s.id)
                .setBuyUrl(base + "/web/buy.html?script_id=" + s.id)
                .addSupportedResolutions(PlatformTypes.ResolutionInfo.newBuilder().setWidth(720).setHeight(1280))
                .addSupportedResolutions(PlatformTypes.ResolutionInfo.newBuilder().setWidth(1080).setHeight(1920))
                .setChannel(ProductMessage.Channel.newBuilder().setName("官方"))
                .build();
        return b.setResult(0).setScriptInfoList(ResponseMessages.ScriptInfoList.newBuilder().addScriptInfo(info)).build();
    }

    private static ResponseMessages.ScriptInfoResponse fontPage(ResponseMessages.ProductPageRequest r) {
        ResponseMessages.ProductPage.Builder page = ResponseMessages.ProductPage.newBuilder().setTotalCount(state.fonts.size());
        String base = baseUrl();
        for (int i = Math.max(0, r.getOffset()); i < state.fonts.size() && i < r.getOffset() + count(r.getCount()); i++) {
            String[] font = state.fonts.get(i);
            String path = "/files/fonts/" + font[1];
            page.addProduct(ProductMessage.ProductSummary.newBuilder().setId(i + 1).setName(font[0]).setVersion("1")
                    .setDownloadUrl(base + path).setMd5(state.announcedMd5.containsKey(path) ? state.announcedMd5.get(path)
                            : md5(state.files.get(path))).setPreName(font[1]));
        }
        return ResponseMessages.ScriptInfoResponse.newBuilder().setResult(0).setType(RequestType.RT_FONT_PAGE_VALUE).setProductPage(page).build();
    }

    private static Protocol.ConfigResponse scriptConfig(Protocol.ScriptConfigRequest r) {
        Protocol.ConfigResponse.Builder b = Protocol.ConfigResponse.newBuilder().setType(RequestType.RT_SCRIPT_CONFIG_VALUE);
        if (r.getScriptId() <= 0) {
            return b.setResult(1).build();
        }
        Script s = state.script(r.getScriptId());
        return b.setResult(0).setScriptConfig(Protocol.ScriptConfigMessage.newBuilder()
                .setDownloadUrl(baseUrl() + HELPER_APK).setStatus(s.configStatus).setMessage(s.configMessage)
                .setShowTaskEntrance(s.showTaskEntrance)).build();
    }

    private static Protocol.ConfigResponse feedback(Protocol.FeedbackRequest r) {
        if (r.getContent().trim().isEmpty()) {
            return Protocol.ConfigResponse.newBuilder().setResult(1).setType(RequestType.RT_FEEDBACK_VALUE).build();
        }
        if (state.feedbackResult != 0) {
            return Protocol.ConfigResponse.newBuilder().setResult(state.feedbackResult).setType(RequestType.RT_FEEDBACK_VALUE).build();
        }
        state.feedbacks.add(r);
        return Protocol.ConfigResponse.newBuilder().setResult(0).setType(RequestType.RT_FEEDBACK_VALUE).build();
    }

    // ---------------------------------------------------------------- update, banners, splash, tools

    private static UpdateProto.UpdateInfo updateCheck(PlatformTypes.ProtoRequest req, UpdateProto.UpdateCheckRequest r) {
        if (r.getVersionCode() >= state.latestVersionCode) {
            return UpdateProto.UpdateInfo.newBuilder()
                    .setUpdateControl(UpdateProto.UpdateControl.newBuilder().setValue(0))
                    .setVersion(req.getPlatform().getAppVersion()).build();
        }
        String apkPath = "/files/apk/update.apk";
        String pkg = req.getPlatform().getPackageName().isEmpty() ? "app" : req.getPlatform().getPackageName();
        return UpdateProto.UpdateInfo.newBuilder()
                .setUpdateControl(UpdateProto.UpdateControl.newBuilder().setValue(state.forcedUpdate ? 103 : 101))
                .setVersion(state.latestVersion)
                .setDescription(state.updateDescription)
                .setPackageInfo(UpdateProto.PackageInfo.newBuilder().setChecksum(md5(state.files.get(apkPath)))
                        .setInstallUrl(baseUrl() + apkPath).setApkName(pkg + "_" + state.latestVersion + ".apk"))
                .build();
    }

    private static BannerProto.BannerResponse banner(BannerProto.BannerRequest r) {
        String[] banner = state.banners.get(r.getBannerId());
        if (banner == null) {
            return BannerProto.BannerResponse.newBuilder().setResult(1).build();
        }
        return BannerProto.BannerResponse.newBuilder().setResult(0).setBanner(bannerMessage(r.getBannerId(), banner)).build();
    }

    private static BannerProto.Banner bannerMessage(int id, String[] banner) {
        return BannerProto.Banner.newBuilder().setBannerId(id).setDataType(BannerProto.BannerDataType.BDT_WEB_PAGE)
                .setTitle(banner[0]).setUrl(absolute(banner[1])).setImageUrl(baseUrl() + "/files/img/banner.png").build();
    }

    private static BannerProto.ClickCheckResponse clickCheck(BannerProto.ClickCheckMessage r) {
        boolean blocked = state.blockedBanners.contains(r.getBannerId());
        return BannerProto.ClickCheckResponse.newBuilder().setCode(blocked ? 1 : 0).build();
    }

    private static SplashProtos.ProtoParser splash(SplashProtos.SplashScreenRequest r) {
        SplashProtos.SplashScreenResponse.Builder b = SplashProtos.SplashScreenResponse.newBuilder()
                .setTimeInterval(state.splashInterval);
        // Ads go only to screens that report a size.
        if (r.getScreenWidth() > 0 && r.getScreenHeight() > 0) {
            for (SplashAd ad : state.splashAds) {
                b.addSplashScreenAdList(SplashProtos.SplashScreenInfo.newBuilder().setId(ad.id).setName("广告" + ad.id)
                        .setExpireSeconds(86400)
                        .setImage(PlatformTypes.Image.newBuilder().setUrl(baseUrl() + "/files/img/splash_" + ad.id + ".png"))
                        .setMaxShowCount(3).setShowSeconds(3).setShowSkip(1)
                        .setAdClickControl(ad.adClickControl).setBannerId(ad.bannerId)
                        .setUrl(absolute(ad.url)).setTitle(ad.url.isEmpty() ? "" : "推广"));
            }
        }
        return SplashProtos.ProtoParser.newBuilder().setSplashScreenResponse(b).build();
    }

    private static BannerProto.ToolListResponse toolPage(BannerProto.ToolListRequest r) {
        BannerProto.ToolListResponse.Builder b = BannerProto.ToolListResponse.newBuilder().setResult(0);
        if (r.getType() != 1) {
            return b.build();
        }
        for (int i = Math.max(0, r.getOffset()); i < state.tools.size() && i < r.getOffset() + count(r.getCount()); i++) {
            String[] tool = state.tools.get(i);
            b.addTool(BannerProto.TaskItem.newBuilder().setApp(app(tool[1], tool[0], "/files/apk/tool_" + (i + 1) + ".apk")));
        }
        return b.build();
    }

    private static BannerProto.App app(String pkg, String name, String apkPath) {
        return BannerProto.App.newBuilder().setPackageName(pkg).setBase(BannerProto.AppBase.newBuilder().setName(name)
                .setDownload(BannerProto.Download.newBuilder().setUrl(baseUrl() + apkPath))).build();
    }

    // ---------------------------------------------------------------- honey tasks

    private static ResponseMessage.Response honeyTask(Account user, ResponseMessage.HoneyTaskMessage m) {
        ResponseMessage.Response.Builder b = ResponseMessage.Response.newBuilder().setCmd(m.getCmd());
        switch (m.getCmd()) {
            case 3: {
                if (!m.hasReportProgress()) {
                    return b.setResult(1105).setMsg("缺少请求内容").build();
                }
                ResponseMessage.ReportProgressRequest r = m.getReportProgress();
                if (!state.tasks.containsKey(r.getTaskId())) {
                    return b.setResult(1101).setMsg("任务不存在").build();
                }
                if (user.state(r.getTaskId()) != STATE_GOT) {
                    return b.setResult(1102).setMsg("任务未领取").build();
                }
                return b.setResult(0).build();
            }
            case 5: {
                ResponseMessage.TaskInfoRes.Builder res = ResponseMessage.TaskInfoRes.newBuilder();
                for (Long id : m.getQueryTaskState().getTaskIdsList()) {
                    if (state.tasks.containsKey(id)) {
                        res.addTask(task(user, state.tasks.get(id)));
                    }
                }
                return b.setResult(0).setTaskInfoRes(res).build();
            }
            case 7:
                return changeTaskState(user, m, b);
            case 18:
                return b.setResult(0).setHoneyCountsRes(ResponseMessage.HoneyCountsRes.newBuilder()
                        .setBalance(user.balance).setAmount(user.earned)).build();
            case 20:
                return taskList(user, b);
            default:
                return b.setResult(1105).setMsg("不支持的操作 " + m.getCmd()).build();
        }
    }

    private static ResponseMessage.Response changeTaskState(Account user, ResponseMessage.HoneyTaskMessage m,
                                                            ResponseMessage.Response.Builder b) {
        if (!m.hasChangeTaskState()) {
            return b.setResult(1105).setMsg("缺少请求内容").build();
        }
        ResponseMessage.ChangeTaskStateRequest r = m.getChangeTaskState();
        TaskDef def = state.tasks.get(r.getTaskId());
        if (def == null) {
            return b.setResult(1101).setMsg("任务不存在").build();
        }
        int current = user.state(def.id);
        if (r.getTargetState() == STATE_GOT) {
            if (current != STATE_NOT_GOT) {
                return b.setResult(1102).setMsg("任务已领取").build();
            }
            if (def.remainCount <= 0) {
                return b.setResult(1103).setMsg("任务已被领完").build();
            }
            def.remainCount--;
            user.taskStates.put(def.id, STATE_GOT);
        } else if (r.getTargetState() == STATE_COMPLETE) {
            // Only the server records a finished trial (finishTrial).
            return b.setResult(1106).setMsg("试玩完成由服务器记录").build();
        } else if (r.getTargetState() == STATE_CLAIMED) {
            if (current != STATE_COMPLETE) {
                return b.setResult(1104).setMsg(current == STATE_CLAIMED ? "蜂蜜已领取" : "任务未完成").build();
            }
            user.taskStates.put(def.id, STATE_CLAIMED);
            user.balance += def.honeyCount;
            user.earned += def.honeyCount;
        } else {
            return b.setResult(1105).setMsg("不能改到状态 " + r.getTargetState()).build();
        }
        return b.setResult(0).setChangeTaskStateRes(ResponseMessage.ChangeTaskStateRes.newBuilder().setTask(task(user, def))).build();
    }

    private static ResponseMessage.Response taskList(Account user, ResponseMessage.Response.Builder b) {
        ResponseMessage.TaskListRes.Builder list = ResponseMessage.TaskListRes.newBuilder()
                .setDescription("完成任务领取蜂蜜，蜂蜜可用于兑换脚本时长");
        for (Map.Entry<Integer, String[]> e : state.banners.entrySet()) {
            list.addBanner(bannerMessage(e.getKey(), e.getValue()));
        }
        int honey = 0;
        int specialHoney = 0;
        int remaining = 0;
        TaskDef recommend = null;
        for (TaskDef def : state.tasks.values()) {
            int s = user.state(def.id);
            list.addTask(task(user, def));
            if (s != STATE_CLAIMED) {
                remaining++;
                if (def.type == 3) {
                    specialHoney += def.honeyCount;
                } else {
                    honey += def.honeyCount;
                }
            }
            if (recommend == null && s == STATE_NOT_GOT && def.remainCount > 0) {
                recommend = def;
            }
        }
        list.setHoneyCount(honey).setSpecialHoneyCount(specialHoney).setRemainingCount(remaining);
        b.setResult(0).setTaskListRes(list);
        if (recommend != null) {
            b.setRecommendTaskResponse(ResponseMessage.RecommendTaskResponse.newBuilder().setRecommendTask(
                    ResponseMessage.RecommendTask.newBuilder().setTask(task(user, recommend)).setShowType(1)));
        }
        return b.build();
    }

    private static TaskInfoProto.Task task(Account user, TaskDef def) {
        String apk = "/files/apk/game_" + def.id + ".apk";
        if (!state.files.containsKey(apk)) {
            state.files.put(apk, apkBytes(def.name, def.packageName(), 1));
        }
        String icon = baseUrl() + "/files/img/icon.png";
        return TaskInfoProto.Task.newBuilder().setTaskId(def.id).setName(def.name).setDesc(def.name + "，领取" + def.honeyCount + "蜂蜜")
                .setState(user.state(def.id)).setType(def.type).setRemainCount(def.remainCount)
                .setEndTime(def.endTime).setExpireTime(0).setHoneyCount(def.honeyCount)
                .setGameAction(BannerProto.GameAction.newBuilder().setGame(BannerProto.ActionGame.newBuilder()
                        .setAppInfo(BannerProto.AppInfo.newBuilder().setPackageName(def.packageName()).setAppName(def.name)
                                .setDownloadInfo(BannerProto.DownloadInfo.newBuilder().setUrl(baseUrl() + apk)))
                        .setIconUrl(icon)))
                .setRequirement(def.type == 3 ? "充值任意金额" : "试玩 3 分钟")
                .build();
    }

    // ---------------------------------------------------------------- accounts

    private static ProtocolMessage.LoginResponse loginByPassword(Protocol.LoginRequest r) {
        Account a = state.findAccount(r.getUserName());
        if (a == null) {
            return loginError(ERR_NO_ACCOUNT, "账号不存在");
        }
        if (!a.password.equals(r.getPassword())) {
            return loginError(ERR_PASSWORD, "账号或密码错误");
        }
        return signIn(a);
    }

    private static ProtocolMessage.LoginResponse loginByToken(Protocol.LoginRequest r) {
        Account a = state.findAccount(r.getUserName());
        if (a == null || r.getToken().isEmpty() || !a.tokens.contains(r.getToken())) {
            return loginError(ERR_TOKEN, "登录已过期，请重新输入密码");
        }
        return signIn(a);
    }

    private static ProtocolMessage.LoginResponse registerByName(Protocol.RegisterRequest r) {
        String name = r.getUserName();
        if (!name.matches("[A-Za-z][A-Za-z0-9_]{3,19}")) {
            return loginError(ERR_BAD_REQUEST, "账号格式错误");
        }
        if (!validPassword(r.getPassword())) {
            return loginError(ERR_BAD_REQUEST, "密码格式错误");
        }
        if (state.findAccount(name) != null) {
            return loginError(ERR_NAME_EXISTS, "云朵号已存在");
        }
        if (state.registerRefusal != 0) {
            return loginError(state.registerRefusal, "注册失败");
        }
        return signIn(state.newAccount(name, r.getPassword(), ""));
    }

    private static ProtocolMessage.LoginResponse registerByPhone(Protocol.RegisterRequest r) {
        if (state.findByPhone(r.getPhone()) != null) {
            return loginError(ERR_PHONE_BOUND, "该手机号已被绑定");
        }
        if (!state.takeSmsCode(r.getPhone(), LoginRequests.SMS_FOR_REGISTER, r.getSmsCode())) {
            return loginError(ERR_SMS_CODE, "验证码错误");
        }
        if (!validPassword(r.getPassword())) {
            return loginError(ERR_BAD_REQUEST, "密码格式错误");
        }
        if (state.registerRefusal != 0) {
            return loginError(state.registerRefusal, "注册失败");
        }
        // A phone account gets a generated name, as it has none of its own.
        String name = "u" + r.getPhone();
        return signIn(state.newAccount(name, r.getPassword(), r.getPhone()));
    }

    private static Protocol.Response sendSmsCode(Protocol.SmsCodeRequest r) {
        if (!r.getPhone().matches("1[3-9]\\d{9}")) {
            return response(ERR_BAD_REQUEST, "手机号格式错误");
        }
        if (r.getPurpose() != LoginRequests.SMS_FOR_REGISTER && r.getPurpose() != LoginRequests.SMS_FOR_RESET_PASSWORD) {
            return response(ERR_BAD_REQUEST, "未知用途 " + r.getPurpose());
        }
        boolean registered = state.findByPhone(r.getPhone()) != null;
        if (r.getPurpose() == LoginRequests.SMS_FOR_REGISTER && registered) {
            return response(ERR_PHONE_BOUND, "该手机号已被绑定");
        }
        if (r.getPurpose() == LoginRequests.SMS_FOR_RESET_PASSWORD && !registered) {
            return response(ERR_PHONE_UNREGISTERED, "该手机号码尚未注册");
        }
        // Unlike a real SMS service, no text message is sent: the six-digit code is only kept in
        // memory, where smsCodeFor reads it.
        state.smsCodes.put(r.getPhone(), new SmsCode(String.format("%06d", random.nextInt(1000000)), r.getPurpose()));
        return response(0, "");
    }

    private static Protocol.Response verifySmsCode(Protocol.SmsCodeRequest r) {
        SmsCode code = state.smsCodes.get(r.getPhone());
        if (code == null || code.purpose != r.getPurpose() || !code.code.equals(r.getCode())) {
            return response(ERR_SMS_CODE, "验证码错误");
        }
        return response(0, "");
    }

    private static Protocol.Response changePassword(Account user, Protocol.PasswordRequest r) {
        if (!user.password.equals(r.getOldPassword())) {
            return response(ERR_PASSWORD, "原密码错误");
        }
        if (!validPassword(r.getNewPassword())) {
            return response(ERR_BAD_REQUEST, "密码格式错误");
        }
        user.password = r.getNewPassword();
        user.tokens.clear();
        return response(0, "");
    }

    private static Protocol.Response resetPassword(Protocol.PasswordRequest r) {
        Account a = state.findByPhone(r.getPhone());
        if (a == null) {
            return response(ERR_PHONE_UNREGISTERED, "该手机号码尚未注册");
        }
        if (!state.takeSmsCode(r.getPhone(), LoginRequests.SMS_FOR_RESET_PASSWORD, r.getSmsCode())) {
            return response(ERR_SMS_CODE, "验证码错误");
        }
        if (!validPassword(r.getNewPassword())) {
            return response(ERR_BAD_REQUEST, "密码格式错误");
        }
        a.password = r.getNewPassword();
        a.tokens.clear();
        return response(0, "");
    }

    private static ProtocolMessage.LoginResponse signIn(Account a) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = hex(bytes);
        a.tokens.add(token);
        return ProtocolMessage.LoginResponse.newBuilder().setResponse(response(0, "")).setUin(a.uin).setToken(token)
                .setUserName(a.userName).setPhone(a.phone).setHeadImgUrl(baseUrl() + "/files/img/avatar.png").build();
    }

    private static ProtocolMessage.LoginResponse loginError(int code, String message) {
        return ProtocolMessage.LoginResponse.newBuilder().setResponse(response(code, message)).build();
    }

    private static Protocol.Response response(int code, String message) {
        return Protocol.Response.newBuilder().setErrorCode(code).setErrorMessage(message).build();
    }

    private static boolean validPassword(String password) {
        return password.length() >= 6 && password.length() <= 16;
    }

    // ---------------------------------------------------------------- helpers

    private static int count(int requested) {
        return requested > 0 ? requested : 20;
    }

    /** Paths of this server ("/web/...") become full URLs; others stay as they are. */
    private static String absolute(String url) {
        return url.startsWith("/") ? baseUrl() + url : url;
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (path.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    static String md5(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** A zip holding one entry. */
    private static byte[] zip(String entry, byte[] content) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
            zip.closeEntry();
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small zip in the place of an APK (not installable; enough to download and check). */
    private static byte[] apkBytes(String label, String pkg, int versionCode) {
        return zip("AndroidManifest.xml", ("<manifest package=\"" + pkg + "\" android:versionCode=\"" + versionCode
                + "\" android:label=\"" + label + "\"/>").getBytes(StandardCharsets.UTF_8));
    }

    /** A 16x16 PNG of one colour. */
    static byte[] png(int r, int g, int b) {
        int size = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[4096];
        int len = deflater.deflate(buf);
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        byte[] idat = new byte[len];
        System.arraycopy(buf, 0, idat, 0, len);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    private static byte[] html(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- state

    private static class Script {
        final int id;
        String version = "1.0";
        long updateTime = System.currentTimeMillis() / 1000;
        int scheduleType;
        int configStatus;
        String configMessage = "";
        boolean showTaskEntrance = true;

        Script(int id) {
            this.id = id;
        }

        String authorId() {
            return String.valueOf(10000 + id);
        }
    }

    /** What one account has of one script. Unpaid: not free, not bought, no trial. */
    private static class Purchase {
        int chargeType;
        int quota;
        int creditHours;
        int creditMinutes;
        long validMinutes;
    }

    private static class TaskDef {
        final long id;
        final String name;
        final int type;
        final int honeyCount;
        int remainCount;
        long endTime = System.currentTimeMillis() / 1000 + 7 * 24 * 3600;

        TaskDef(long id, String name, int type, int honeyCount, int remainCount) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.honeyCount = honeyCount;
            this.remainCount = remainCount;
        }

        String packageName() {
            return "com.veltevio.demo.task" + id;
        }
    }

    private static class Account {
        final long uin;
        final String userName;
        final String phone;
        String password;
        final List<String> tokens = new ArrayList<>();
        int balance;
        int earned;
        final Map<Long, Integer> taskStates = new HashMap<>();

        Account(long uin, String userName, String password, String phone) {
            this.uin = uin;
            this.userName = userName;
            this.password = password;
            this.phone = phone == null ? "" : phone;
        }

        int state(long taskId) {
            Integer s = taskStates.get(taskId);
            return s == null ? STATE_NOT_GOT : s;
        }
    }

    private static class SmsCode {
        final String code;
        final int purpose;

        SmsCode(String code, int purpose) {
            this.code = code;
            this.purpose = purpose;
        }
    }

    private static class SplashAd {
        final String id;
        final int adClickControl;
        final int bannerId;
        final String url;

        SplashAd(String id, int adClickControl, int bannerId, String url) {
            this.id = id;
            this.adClickControl = adClickControl;
            this.bannerId = bannerId;
            this.url = url == null ? "" : url;
        }
    }

    private static class State {
        final Map<Integer, Script> scripts = new HashMap<>();
        // by "uin:scriptId"
        final Map<String, Purchase> purchases = new HashMap<>();
        final List<Account> accounts = new ArrayList<>();
        long nextUin = 10001;
        final Map<String, SmsCode> smsCodes = new HashMap<>();
        int registerRefusal;
        final Map<Long, TaskDef> tasks = new LinkedHashMap<>();
        final Map<Integer, String[]> banners = new LinkedHashMap<>();
        final List<Integer> blockedBanners = new ArrayList<>();
        final List<SplashAd> splashAds = new ArrayList<>();
        int splashInterval = 3600;
        final List<String[]> tools = new ArrayList<>();
        final List<String[]> fonts = new ArrayList<>();
        int latestVersionCode;
        String latestVersion = "";
        String updateDescription = "";
        boolean forcedUpdate;
        final List<Protocol.FeedbackRequest> feedbacks = new ArrayList<>();
        int feedbackResult;
        final Map<String, String> announcedMd5 = new HashMap<>();
        final List<Integer> requestTypes = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();

        State() {
            tasks.put(1L, new TaskDef(1, "试玩星海纪元", 1, 10, 100));
            tasks.put(2L, new TaskDef(2, "试玩方块工坊", 1, 20, 100));
            tasks.put(3L, new TaskDef(3, "首次充值", 3, 50, 100));
            banners.put(1, new String[]{"活动", "/web/banner_1.html"});
            splashAds.add(new SplashAd("1", 0, -1, "/web/ad.html"));
            for (int i = 1; i <= 5; i++) {
                addTool(i);
            }
            for (int i = 1; i <= 3; i++) {
                addFont(i);
            }
            files.put("/files/img/splash_1.png", png(0xFF, 0x8C, 0x00));
            files.put("/files/img/banner.png", png(0x1E, 0x88, 0xE5));
            files.put("/files/img/icon.png", png(0x43, 0xA0, 0x47));
            files.put("/files/img/avatar.png", png(0x8E, 0x24, 0xAA));
            files.put(HELPER_APK, apkBytes("助手", "com.alnoVo", 1));
            // nothing newer published: the engine the app ships in its assets
            files.put(ServerUrls.PATH_ENGINE_UPDATE, "{\"version\":\"1.9.18\",\"resource\":[]}".getBytes(StandardCharsets.UTF_8));
            files.put(ServerUrls.PATH_AGREEMENT, html("用户协议", "使用本软件即表示同意本协议。"));
            files.put(ServerUrls.PATH_FAQ, html("常见问题", "脚本无法运行时请先检查悬浮窗权限。"));
            files.put("/web/buy.html", html("购买", "选择时长后付款。"));
            files.put("/web/guide.html", html("脚本说明", "按游戏内提示使用脚本。"));
            files.put("/web/ad.html", html("推广", "推广页面。"));
            files.put("/web/banner_1.html", html("活动", "活动页面。"));
        }

        void addTool(int i) {
            tools.add(new String[]{"工具" + i, "com.veltevio.demo.tool" + i});
            files.put("/files/apk/tool_" + i + ".apk", apkBytes("工具" + i, "com.veltevio.demo.tool" + i, 1));
        }

        void addFont(int i) {
            String file = "font_" + i + ".dat";
            fonts.add(new String[]{"字库" + i, file});
            StringBuilder font = new StringBuilder("OCR font " + i + "\n");
            for (int c = 0; c < 64; c++) {
                font.append((char) ('0' + (c + i) % 10)).append(':').append(Integer.toHexString(c * 31 + i)).append('\n');
            }
            files.put("/files/fonts/" + file, font.toString().getBytes(StandardCharsets.UTF_8));
            announcedMd5.remove("/files/fonts/" + file);
        }

        Script script(int id) {
            Script s = scripts.get(id);
            if (s == null) {
                s = new Script(id);
                scripts.put(id, s);
                // the author's avatar, at the address helper.AvatarUrls builds
                files.put("/avatar/" + s.authorId(), png(0xF4, 0x51, 0x1E));
            }
            return s;
        }

        Purchase purchase(long uin, int scriptId) {
            Purchase p = purchases.get(uin + ":" + scriptId);
            if (p == null) {
                p = new Purchase();
                purchases.put(uin + ":" + scriptId, p);
            }
            return p;
        }

        Account newAccount(String userName, String password, String phone) {
            Account a = new Account(nextUin++, userName, password, phone);
            accounts.add(a);
            return a;
        }

        /** By user name (ignoring case) or by phone. */
        Account findAccount(String nameOrPhone) {
            for (Account a : accounts) {
                if (a.userName.equalsIgnoreCase(nameOrPhone)) {
                    return a;
                }
            }
            return findByPhone(nameOrPhone);
        }

        Account findByPhone(String phone) {
            if (phone == null || phone.isEmpty()) {
                return null;
            }
            for (Account a : accounts) {
                if (a.phone.equals(phone)) {
                    return a;
                }
            }
            return null;
        }

        /** The user of the envelope's uin + token, or null. */
        Account signedIn(PlatformTypes.ProtoRequest req) {
            for (Account a : accounts) {
                if (a.uin == req.getUin() && a.tokens.contains(req.getToken())) {
                    return a;
                }
            }
            return null;
        }

        /** True when this is the phone's code for this purpose; the code is used up. */
        boolean takeSmsCode(String phone, int purpose, String code) {
            SmsCode sent = smsCodes.get(phone);
            if (sent == null || sent.purpose != purpose || !sent.code.equals(code)) {
                return false;
            }
            smsCodes.remove(phone);
            return true;
        }
    }
}

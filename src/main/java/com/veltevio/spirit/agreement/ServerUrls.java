package com.veltevio.spirit.agreement;

/**
 * Every server URL, built from ServerEnvironment's base address. The fields are rebuilt whenever
 * the base changes.
 */
public class ServerUrls {

    public static final String PATH_SCRIPT_INFO = "/script/info";
    public static final String PATH_FONTS = "/script/fonts";
    public static final String PATH_SCRIPT_CONFIG = "/script/config";
    public static final String PATH_FEEDBACK = "/feedback";
    public static final String PATH_UPDATE = "/update/check";
    public static final String PATH_BANNER = "/banner";
    public static final String PATH_CLICK_CHECK = "/banner/click-check";
    public static final String PATH_TOOLS = "/tools";
    public static final String PATH_HONEY_TASK = "/honey/task";
    public static final String PATH_LOGIN = "/account/login";
    public static final String PATH_REGISTER = "/account/register";
    public static final String PATH_SMS = "/account/sms";
    public static final String PATH_PASSWORD = "/account/password";
    public static final String PATH_SPLASH = "/splash";
    public static final String PATH_AGREEMENT = "/web/agreement.html";
    public static final String PATH_FAQ = "/web/faq.html";
    /** The script engine's verify host (licence server). */
    public static final String PATH_ENGINE_VERIFY = "/engine/verify";
    /** The script engine's online update (JSON with version and files). */
    public static final String PATH_ENGINE_UPDATE = "/engine/update.json";

    public static String honeyTaskUrl;
    /** User agreement page. */
    public static String agreementUrl;
    public static String faqUrl;

    static {
        rebuild();
    }

    public static synchronized void rebuild() {
        honeyTaskUrl = url(PATH_HONEY_TASK);
        agreementUrl = url(PATH_AGREEMENT);
        faqUrl = url(PATH_FAQ);
    }

    /**
     * The current base address plus path.
     */
    public static String url(String path) {
        return ServerEnvironment.getServerBase() + path;
    }
}

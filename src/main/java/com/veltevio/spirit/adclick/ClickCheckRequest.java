/*
 * Collects click-check fields through chainable setters and turns them into a ClickCheckMessage,
 * using the numeric uin or, failing that, the parsed uin text.
 */
package com.veltevio.spirit.adclick;

import android.text.TextUtils;

import com.veltevio.spirit.proto.BannerProto;

/**
 * What a click check asks about: which banner, shown where, tapped by whom.
 */
public class ClickCheckRequest {

    private int type;
    private int platformId;
    private int bannerId;
    /**
     * String fields default to "" and their setters turn null into "", since protobuf builders
     * reject null strings.
     */
    private String userName = "";
    private long uin;
    private String uinText = "";

    public ClickCheckRequest setType(int type) {
        this.type = type;
        return this;
    }

    public ClickCheckRequest setPlatformId(int platformId) {
        this.platformId = platformId;
        return this;
    }

    public ClickCheckRequest setBannerId(int bannerId) {
        this.bannerId = bannerId;
        return this;
    }

    public ClickCheckRequest setUserName(String userName) {
        this.userName = userName == null ? "" : userName;
        return this;
    }

    public ClickCheckRequest setUin(long uin) {
        this.uin = uin;
        return this;
    }

    /**
     * The uin as text, used when no numeric uin was set.
     */
    public ClickCheckRequest setUinText(String uinText) {
        this.uinText = uinText == null ? "" : uinText;
        return this;
    }

    BannerProto.ClickCheckMessage toMessage() {
        long user = uin;
        // A non-zero uin wins; the text is only parsed when uin is 0.
        if (user == 0 && !TextUtils.isEmpty(uinText)) {
            try {
                // Surrounding spaces are trimmed, so " 12345 " becomes 12345; text that is not a
                // long, such as "12a", leaves 0.
                user = Long.parseLong(uinText.trim());
            } catch (NumberFormatException e) {
                user = 0;
            }
        }
        return BannerProto.ClickCheckMessage.newBuilder()
                .setType(type)
                .setPlatformId(platformId)
                .setBannerId(bannerId)
                .setUserName(userName)
                .setUin(user)
                .build();
    }
}

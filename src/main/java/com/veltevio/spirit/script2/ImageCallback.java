package com.veltevio.spirit.script2;

import android.os.RemoteException;

/**
 * 截图结果回调
 */
public interface ImageCallback {

    /**
     * @param path 图片路径
     * @param ok   是否截图成功
     */
    void onSendImage(String path, boolean ok) throws RemoteException;
}

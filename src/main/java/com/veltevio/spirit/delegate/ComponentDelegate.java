/*
 * Declares callbacks only, with no state and no default bodies, so every implementation must
 * supply all eleven methods. The activity hooks come in before/after pairs for create, resume,
 * pause and destroy, each handed the activity concerned. The application pair receives the
 * Application, and handleIntent receives the Intent.
 */
package com.veltevio.spirit.delegate;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/**
 * 运行时在每个组件的生命周期前后调用的钩子：应用创建和结束，Activity 创建、恢复、暂停、销毁的前后。
 */
public interface ComponentDelegate {

    void onApplicationCreated(Application application);

    void onApplicationTerminated(Application application);

    // 组件收到的 Intent
    void handleIntent(Intent intent);

    void beforeActivityCreate(Activity activity);

    void beforeActivityResume(Activity activity);

    void beforeActivityPause(Activity activity);

    void beforeActivityDestroy(Activity activity);

    void afterActivityCreate(Activity activity);

    void afterActivityResume(Activity activity);

    void afterActivityPause(Activity activity);

    void afterActivityDestroy(Activity activity);
}

/*
 * Floating popup for choosing the script engine mode. Three rows are each tied to one mode, and
 * the current mode is marked selected when the popup is built. A tap changes the mode only if it
 * differs from the current one and always closes the popup.
 */
package com.veltevio.spirit.popup;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.window.BaseFloatView;


/**
 * Engine-mode switch popup (tag 110003): one row per mode, the current one selected. Picking
 * another mode sets it (EngineMode posts ScriptModeChangedEvent); any pick or an outside touch closes it.
 */
public class PopupFloatView extends BaseFloatView {

    private static final String TAG = "PopupFloatView";

    public PopupFloatView(Context context) {
        super(context);
        setContentView(R.layout.float_popup_engine_mode);
        bindMode(R.id.popup_mode_in_game, EngineMode.Mode.IN_GAME);
        bindMode(R.id.popup_mode_shell_server, EngineMode.Mode.SHELL_SERVER);
        bindMode(R.id.popup_mode_hybrid, EngineMode.Mode.HYBRID);
    }

    private void bindMode(int viewId, final EngineMode.Mode mode) {
        TextView row = (TextView) findViewById(viewId);
        // The selection is evaluated once, at construction, so a mode changed elsewhere while the
        // popup is open is not reflected.
        row.setSelected(EngineMode.getMode() == mode);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMode(mode);
            }
        });
    }

    private void selectMode(EngineMode.Mode mode) {
        // Tapping the mode that is already active skips setMode and only closes the popup.
        if (EngineMode.getMode() != mode) {
            Logger.log(TAG, "engine mode " + EngineMode.getMode() + " -> " + mode);
            EngineMode.setMode(mode);
        }
        close();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dims what lies behind the popup to 30%. The flag is OR-ed in, so flags set earlier are
        // kept.
        layoutParams.dimAmount = 0.3f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    }
}

/*
 * A list row whose only behaviour is reporting its own fixed view type.
 */
package com.veltevio.spirit.ir;

import com.veltevio.spirit.bm.ListItem;

/**
 * 游戏库第一行：当前引擎模式，占满一行（类型 100）。
 */
public class GameModeItem extends ListItem {

    @Override
    public int getViewType() {
        return 100;
    }
}

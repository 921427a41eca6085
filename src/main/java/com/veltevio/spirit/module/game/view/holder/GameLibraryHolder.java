/*
 * Shows one tile of the game library: either a real game, with its icon and a name cut to six
 * characters, or the shared footer item, which shows an add-game tile. ButterKnife wires the root
 * view's click to onClickRoot. That method opens the "edit_game" route for the footer or starts
 * EngineMode with the tile's game. onClickRoot reads the inherited item field, so bind must have
 * run before a click arrives.
 */
package com.veltevio.spirit.module.game.view.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltevio.spirit.R;
import com.veltevio.spirit.bj.BaseViewHolder;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.taskutil.DefaultIconPicker;
import com.veltevio.spirit.ir.GameLibraryItem;
import com.veltevio.spirit.router.Navigator;
import com.veltevio.spirit.view.IconView;

// 游戏列表中展示游戏图标
public class GameLibraryHolder extends BaseViewHolder<GameLibraryItem> {

    @BindView(R.id.root_game)
    View mRootView;

    @BindView(R.id.image_game_icon)
    IconView mIcon;

    @BindView(R.id.text_app_name)
    TextView mTextName;

    public GameLibraryHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(GameLibraryItem o) {
        super.bind(o);
        // An identity check against the single footer instance, so any other object, even an equal
        // one, is treated as a game.
        if (o == GameLibraryItem.footer) {
            mIcon.setImageResource(R.drawable.icon_add_game);
            mTextName.setText("添加游戏");
        } else {
            mIcon.setImageResource(DefaultIconPicker.nextIconResId());
            mIcon.setImageDrawable(o.getGame().getIcon());
            mIcon.setBackground(null);
            // A name longer than six characters shows its first six plus "...", so a
            // nine-character name shows six characters and the dots. A name of exactly six is
            // shown whole.
            if (o.getGame().name.length() > 6) {
                mTextName.setText(o.getGame().name.substring(0, 6) + "...");
            } else {
                mTextName.setText(o.getGame().name);
            }

        }

    }

    @OnClick(R.id.root_game)
    public void onClickRoot() {

        // The same identity test as in bind decides whether a click adds a game or starts one.
        if (item == GameLibraryItem.footer) {

            Navigator.route("edit_game").start(context);

        } else {

            EngineMode.start(item.game);
        }
    }
}

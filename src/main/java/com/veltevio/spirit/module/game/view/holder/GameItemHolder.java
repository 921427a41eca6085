/*
 * Shows one game entry with its icon, name and a delete icon whose id is handed to
 * BaseViewHolder's click registration. On devices below API level 22 the constructor also moves
 * the delete icon with negative padding and pushes the name down with a top margin. This runs only
 * once per holder, because the constructor runs once and bind only changes content.
 */
package com.veltevio.spirit.module.game.view.holder;

import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.bj.BaseViewHolder;
import com.veltevio.spirit.bo.GameInfo;
import com.veltevio.spirit.ir.GameListItem;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.ScreenUtils;
import com.veltevio.spirit.view.IconView;

public class GameItemHolder extends BaseViewHolder<GameListItem> {

    IconView iconView;
    TextView nameView;
    IconView deleteIcon;

    public GameItemHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon_game);
        nameView = itemView.findViewById(R.id.text_game_name);
        deleteIcon = itemView.findViewById(R.id.icon_delete);

        if (Build.VERSION.SDK_INT < 22) {
            // -10 dp becomes a negative pixel padding, applied only to the left and top; right and
            // bottom are set to 0.
            int padding = ScreenUtils.dpToPxInt(AppContext.getContext(), -10);
            int marginTop = ScreenUtils.dpToPxInt(AppContext.getContext(), 10);
            deleteIcon.setPadding(padding, padding, 0, 0);
            // The cast requires the name view's parent to be a RelativeLayout, and any other
            // parent type throws ClassCastException here.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
            layoutParams.topMargin = marginTop;
            nameView.setLayoutParams(layoutParams);
        }

        setOnClickListener(R.id.icon_delete);
    }

    @Override
    public void bind(GameListItem o) {
        super.bind(o);
        GameInfo game = o.getGame();
        // The icon is set as the view background, so it is stretched to the view's bounds rather
        // than drawn as image content as in GameAddHolder.
        iconView.setBackground(game.getIcon());
        nameView.setText(game.name);
    }
}

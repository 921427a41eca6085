package com.veltevio.spirit.main;

import com.veltevio.spirit.callback.SpiritCallbacks;

public class BasePresenter implements SpiritCallbacks.Completion
{
    private SpiritCallbacks.Marker view;

    /**
     * Keeps the given view. onComplete below does nothing.
     */
    public BasePresenter(SpiritCallbacks.Marker view)
    {
        super();
        this.view = view;
    }

    @Override
    public void onComplete()
    {
    }

}

/*
 * Presenter for the splash contract that holds the marker view it is given; onComplete has an
 * empty body, so completion triggers nothing.
 */
package com.veltevio.spirit.main;

import com.veltevio.spirit.callback.SpiritCallbacks;
import com.veltevio.spirit.contract.SplashContract;

public class SplashPresenter implements SplashContract.Presenter
{
    private SpiritCallbacks.Marker view;

    /**
     * Keeps the given view. onComplete below does nothing.
     */
    public SplashPresenter(SpiritCallbacks.Marker view)
    {
        this.view = view;
    }

    @Override
    public void onComplete()
    {
    }

}

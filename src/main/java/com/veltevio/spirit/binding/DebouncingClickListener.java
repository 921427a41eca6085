package com.veltevio.spirit.binding;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Click listener of the _ViewBinding classes: ButterKnife's debouncing listener, which drops a
 * second click arriving in the same frame. Subclasses implement doClick(View).
 */
public abstract class DebouncingClickListener extends DebouncingOnClickListener {
}

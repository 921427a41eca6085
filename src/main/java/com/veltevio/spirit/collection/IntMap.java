package com.veltevio.spirit.collection;

import android.util.SparseArray;

/**
 * int 键到对象的映射
 */
public class IntMap<V> extends SparseArray<V> {
}

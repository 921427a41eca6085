package com.veltevio.spirit.collection;

import java.util.Arrays;

/**
 * int 键到对象的映射（同 SparseArray）：键有序存放，按二分查找，没有装箱。
 */
public class IntMap<V> {

    private int[] keys;
    private Object[] values;
    private int size;

    public IntMap() {
        this(10);
    }

    public IntMap(int capacity) {
        keys = new int[Math.max(1, capacity)];
        values = new Object[keys.length];
    }

    /**
     * 键对应的值，没有时为 null
     */
    @SuppressWarnings("unchecked")
    public V get(int key) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        return i < 0 ? null : (V) values[i];
    }

    public void put(int key, V value) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        i = ~i;
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(keys, i, keys, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
        keys[i] = key;
        values[i] = value;
        size++;
    }

    public void remove(int key) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        if (i >= 0) {
            System.arraycopy(keys, i + 1, keys, i, size - i - 1);
            System.arraycopy(values, i + 1, values, i, size - i - 1);
            size--;
            values[size] = null;
        }
    }

    public boolean containsKey(int key) {
        return Arrays.binarySearch(keys, 0, size, key) >= 0;
    }

    public int size() {
        return size;
    }

    public int keyAt(int index) {
        return keys[index];
    }

    @SuppressWarnings("unchecked")
    public V valueAt(int index) {
        return (V) values[index];
    }

    public void clear() {
        Arrays.fill(values, 0, size, null);
        size = 0;
    }
}

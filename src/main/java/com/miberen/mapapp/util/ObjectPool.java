package com.miberen.mapapp.util;

import java.util.ArrayList;

/**
 * Pool of re-usable objects that are created on demand by a factory.
 * {@link #reset()} makes all pooled objects available again.
 */
public class ObjectPool<T> {

    public static interface ObjectPoolFactory<T> {
        T create();
    }

    private final ObjectPoolFactory<T> factory;
    private ArrayList<T> pool = new ArrayList<T>();

    private int nextIndex;

    public ObjectPool(ObjectPoolFactory<T> f){
       factory = f;
    }

    /**
     * Pooled objects are not cleared, so later obtain calls return them with their old state.
     */
    public void reset(){
        nextIndex = 0;
    }

    public T obtain(){
        T obj;
        if(nextIndex < pool.size()){
            obj = pool.get(nextIndex);
        } else {
            obj = factory.create();
            // New objects stay in the pool, which only grows.
            pool.add(0, obj);
        }
        nextIndex++;
        return obj;
    }
}

package com.fennovik.kjdp.register.discovery.discoverer;

/**
 * 类名：[ Observable ]
 * 路径：[ com.fennovik.kjdp.register.discovery.discoverer ]
 */
public interface Observable<T> {

    /**
     * Pushes data to the observers of this source.
     */
    void notifyObserver(T data);

}

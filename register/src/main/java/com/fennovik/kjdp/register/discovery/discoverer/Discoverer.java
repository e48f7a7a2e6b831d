/*
 * Registry listener for lists of T that publishes R to observers under a name.
 */
package com.fennovik.kjdp.register.discovery.discoverer;

import com.fennovik.kjdp.register.discovery.NotifyListener;

import java.util.List;

public interface Discoverer<T,R> extends NotifyListener<List<T>,T>, Observable<R> {

    String getDiscoverName();

    void discover();

}

/*
 * Turns a START event into onStart; the context set as the source can be read through getSource.
 */
package com.fennovik.kjdp.container.listener;

public abstract class StartEventListener extends LifeCycleEventListener{

    @Override
    public final void onEvent() {
        this.onStart();
    }

    @Override
    public final String getEventType() {
        return START_EVENT_TYPE;
    }

    public abstract void onStart();

}

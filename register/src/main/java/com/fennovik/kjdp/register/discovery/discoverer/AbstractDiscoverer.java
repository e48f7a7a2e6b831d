/*
 * Base for discoverers that keep a local view of one registry category. discover subscribes the
 * instance to the registry. The registry then calls notify with full batches or extNotify with
 * single entries. Each is filtered to this category and applied under the write lock through the
 * subclass's update or updateData. Each applied change is followed by publishing getActionData()
 * on the EventBus under the category topic. checkNotified lets callers wait for the first applied
 * batch.
 */
package com.fennovik.kjdp.register.discovery.discoverer;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.register.RegisterData;
import com.fennovik.kjdp.register.RegisterFactory;
import com.fennovik.kjdp.register.UrlRegisterData;
import com.fennovik.kjdp.register.discovery.Event;
import com.fennovik.kjdp.register.discovery.event.EventBus;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 类名：[ AbstractDiscoverer ]
 * 路径：[ com.fennovik.kjdp.register.discovery.discoverer ]
 */
public abstract class AbstractDiscoverer<T> implements Discoverer<RegisterData,T> {

    /**
     * 描述：用于监控首次发现是否完成
     */
    private final CountDownLatch firstBatchLatch = new CountDownLatch(1);

    public final static int DEFAULT_RESOLVE_TIMEOUT = 10000;

    /**
     * Serializes update and updateData calls, so a batch and a single-entry change never run at
     * the same time.
     */
    private final ReentrantReadWriteLock wLock = new ReentrantReadWriteLock();

    /**
     * Waits until the first non-empty batch has been applied, or 10 s. A timeout returns silently;
     * an interrupt returns too, with the thread's interrupt flag set again.
     */
    protected void checkNotified() {
        try {
            firstBatchLatch.await(DEFAULT_RESOLVE_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void discover() {
        // Requires RegisterFactory.initRegister to have produced a registry first; otherwise
        // getKjdpRegister returns null here.
        RegisterFactory.getKjdpRegister().subscribe(getCategory(), this);
    }

    @Override
    public final void notify(Event<List<RegisterData>> event) {
        //过滤非当前类型事件
        List<RegisterData> registerData = CollectionUtils.wrap(event.getMessage()).filter((index, data) -> {
            // Entries without a classifier are dropped as well, so a batch made only of such
            // entries counts as empty.
            if (getCategory().equals(data.getCategory()) && !StringUtils.isEmpty(data.getClassifier())) {
                return true;
            }
            return false;
        }).value();

        // An empty filtered batch changes nothing, notifies no observer and does not release
        // checkNotified waiters.
        if (registerData == null || registerData.isEmpty()) {
            return;
        }

        // Observers are notified after the lock is released, and even when update threw, in which
        // case they receive whatever getActionData returns at that point.
        try {
            wLock.writeLock().lock();

            update(registerData);
            // Counted down only after update returns normally. If update throws, checkNotified
            // waiters keep waiting until a later batch succeeds or the timeout passes. Further
            // countDown calls on later batches have no effect.
            firstBatchLatch.countDown();
        } catch (Exception e) {
            LogUtils.error("节点结构更新失败,category:[{}].", getCategory());
            LogUtils.error(e);
        } finally {
            wLock.writeLock().unlock();
        }

        //发布通知
        notifyObserver(getActionData());
    }

    @Override
    public void extNotify(Event<RegisterData> event) {
        //过滤非当前类型事件
        RegisterData registerData = event.getMessage();
        if(ObjectUtils.isNull(registerData)){
            return;
        }
        // Same filter as notify; an entry of another category or without a classifier is ignored
        // and observers are not notified.
        if (getCategory().equals(registerData.getCategory()) && !StringUtils.isEmpty(registerData.getClassifier())) {
            try {
                wLock.writeLock().lock();

                // updateData does nothing unless a subclass overrides it, yet observers are still
                // notified afterwards.
                updateData(registerData);
            } catch (Exception e) {
                LogUtils.error("节点数据更新失败,详细数据:[{}].", registerData.toString());
                LogUtils.error(e);
            } finally {
                wLock.writeLock().unlock();
            }

            //发布通知
            notifyObserver(getActionData());
        }
    }

    @Override
    public final void notifyObserver(T data) {
        // The topic is the category, so bus subscribers of that topic receive this discoverer's
        // action data.
        EventBus.getBus().sendData(getCategory(), data);
    }

    /**
     * 描述：注册信息转UrlData
     *
     * @param registerData 注册信息列表
     * @return
     */
    protected List<UrlRegisterData> toUrlRegisterData(List<RegisterData> registerData) {
        // Each entry's metadata is copied into a new UrlRegisterData; the data map is not carried
        // over.
        return CollectionUtils.wrap(registerData).map((index, data) -> {
            return UrlRegisterData.urlBuilder().withMetaInfo(data.getMetaInfo()).build();
        }).value();
    }

    protected abstract String getCategory();

    protected abstract T getActionData();

    protected abstract void update(List<RegisterData> registerData);

    /**
     * Does nothing by default; subclasses that handle single-entry changes override it.
     */
    protected void updateData(RegisterData registerData){

    }
}

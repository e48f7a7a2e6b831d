/*
 * Stores registrations as ZooKeeper nodes through a Curator client and turns node changes into
 * NotifyListener callbacks. initialization must run before anything else: it sets root and timeout
 * and builds, starts and waits for the client that every other method uses. register and
 * unregister map each RegisterData through toPath, either to a classifier node or, for a live
 * address, to an ephemeral child of it. subscribe starts a CuratorCache on one category path with
 * a CategoryListener, which sends address lists through notify and classifier dataMaps through
 * extNotify. The cache is kept in caches so unsubscribe can close it.
 */
package com.fennovik.kjdp.register.zookeeper.impl;

import com.alibaba.dubbo.common.URL;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.JsonUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.register.KjdpRegister;
import com.fennovik.kjdp.register.RegisterData;
import com.fennovik.kjdp.register.UrlRegisterData;
import com.fennovik.kjdp.register.discovery.NotifyListener;
import com.fennovik.kjdp.register.discovery.event.DefaultEvent;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * 描述：ZooKeeper注册中心(Curator)
 * <p>
 * 节点结构：{root}/{category}/{classifier}/{url}。classifier节点为永久节点, 数据为dataMap的JSON;
 * 带协议的UrlRegisterData为classifier下的临时节点(活动地址), 节点名为编码后的完整url。
 * 订阅按classifier通知：有活动地址时为各地址, 没有时为一条empty协议, classifier节点删除时为一条null协议;
 * classifier节点数据变化通过extNotify通知。
 */
public class ZookeeperRegister implements KjdpRegister {

    /** 配置：连接地址, 如 127.0.0.1:2181 **/
    public static final String ADDRESS_KEY = "register.zookeeper.address";

    /** 配置：根路径, 缺省 /kjdp **/
    public static final String ROOT_KEY = "register.zookeeper.root";

    /** 配置：连接及首次订阅的等待毫秒数, 缺省 15000 **/
    public static final String TIMEOUT_KEY = "register.zookeeper.timeout";

    /**
     * Null until initialization; all register, subscribe and data calls go through it.
     */
    private CuratorFramework client;

    private String root;

    private int timeout;

    /** 订阅缓存：category -> 监听器 -> 节点缓存 **/
    private final ConcurrentMap<String, ConcurrentMap<NotifyListener, CuratorCache>> caches = new ConcurrentHashMap<>();

    public ZookeeperRegister() {
    }

    @Override
    public void initialization(Map<String, String> config) {
        String address = config.get(ADDRESS_KEY);
        if (StringUtils.isEmpty(address)) {
            throw new IllegalArgumentException(ADDRESS_KEY + "未配置");
        }
        root = StringUtils.isEmpty(config.get(ROOT_KEY)) ? "/kjdp" : config.get(ROOT_KEY);
        // A non-numeric value throws NumberFormatException. The same timeout bounds the Curator
        // connection, the connect wait below and each subscribe's wait for its first snapshot.
        timeout = StringUtils.isEmpty(config.get(TIMEOUT_KEY)) ? 15000 : Integer.parseInt(config.get(TIMEOUT_KEY));
        // Retries a failed operation up to three times, with sleeps that grow exponentially from a
        // 1000 ms base.
        client = CuratorFrameworkFactory.builder().connectString(address).connectionTimeoutMs(timeout)
                .retryPolicy(new ExponentialBackoffRetry(1000, 3)).build();
        client.start();
        try {
            // blockUntilConnected returns false when no connection is made within timeout.
            if (!client.blockUntilConnected(timeout, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException(StringUtils.format("连接注册中心[{}]超时", address));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void register(RegisterData registerData) {
        String path = toPath(registerData);
        try {
            if (isLive(registerData)) {
                // 上次会话留下的同名临时节点先删除, 节点归属当前会话
                client.delete().quietly().forPath(path);
                // Missing category and classifier parents are created as persistent nodes, so the
                // classifier outlives the session while this address node disappears with it. The
                // node data is the dataMap JSON.
                client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, toBytes(registerData));
            } else {
                // Creates the classifier or overwrites its data, so registering the same
                // classifier again replaces its dataMap and keeps its address children.
                client.create().orSetData().creatingParentsIfNeeded().forPath(path, toBytes(registerData));
            }
        } catch (Exception e) {
            throw new IllegalStateException(StringUtils.format("注册失败:[{}]", path), e);
        }
    }

    @Override
    public void unregister(RegisterData registerData) {
        String path = toPath(registerData);
        try {
            // quietly turns a missing node into a no-op; deletingChildrenIfNeeded lets a
            // classifier be removed together with its live addresses.
            client.delete().quietly().deletingChildrenIfNeeded().forPath(path);
        } catch (Exception e) {
            throw new IllegalStateException(StringUtils.format("注销失败:[{}]", path), e);
        }
    }

    @Override
    public void subscribe(String category, NotifyListener<List<RegisterData>, RegisterData> listener) {
        String path = ZKPaths.makePath(root, category);
        try {
            // Creates root and category if absent, so the cache has a node to watch even before
            // anything is registered under the category.
            ZKPaths.mkdirs(client.getZookeeperClient().getZooKeeper(), path);
            CuratorCache cache = CuratorCache.build(client, path);
            CategoryListener cacheListener = new CategoryListener(category, path, cache, listener);
            // The listener is added before start so the initialized callback, which releases the
            // latch, cannot be missed.
            cache.listenable().addListener(cacheListener);
            // Keyed by category, then by listener; unsubscribe looks the cache up by the same
            // pair.
            caches.computeIfAbsent(category, key -> new ConcurrentHashMap<>()).put(listener, cache);
            // The result of the await below is not checked, so subscribe returns after at most
            // timeout milliseconds even if the first snapshot has not been delivered.
            cache.start();
            // 等待已有节点通知完毕
            cacheListener.initLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(StringUtils.format("订阅失败:[{}]", path), e);
        }
    }

    @Override
    public void unsubscribe(String category, NotifyListener listener) {
        // An unknown category or listener leaves nothing to close.
        Map<NotifyListener, CuratorCache> listeners = caches.get(category);
        CuratorCache cache = listeners == null ? null : listeners.remove(listener);
        if (cache != null) {
            cache.close();
        }
    }

    @Override
    public void setData(RegisterData registerData, String data) {
        String path = toPath(registerData);
        try {
            // Writes the string as it is, not as JSON. On a node that does not exist, Curator
            // throws, and the call fails with IllegalStateException.
            client.setData().forPath(path, data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(StringUtils.format("节点数据更新失败:[{}]", path), e);
        }
    }

    @Override
    public String getData(RegisterData registerData) {
        String path = toPath(registerData);
        try {
            // Gives the raw node data, such as the dataMap JSON written by register.
            return new String(client.getData().forPath(path), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(StringUtils.format("节点数据获取失败:[{}]", path), e);
        }
    }

    /**
     * 带协议(非empty/null)的UrlRegisterData为活动地址
     */
    private static boolean isLive(RegisterData registerData) {
        if (!(registerData instanceof UrlRegisterData)) {
            return false;
        }
        UrlRegisterData urlData = (UrlRegisterData) registerData;
        // A UrlRegisterData with no protocol, or with the empty or null marker protocol, maps to
        // its classifier node instead of to an address.
        return !StringUtils.isEmpty(urlData.getProtocol()) && !urlData.isEmptyProtocol() && !urlData.isNullProtocol();
    }

    private String toPath(RegisterData registerData) {
        // Example: category "cluster" and classifier "c1" give "/kjdp/cluster/c1" under the
        // default root. A live address appends one more segment, its encoded full URL.
        String path = ZKPaths.makePath(root, registerData.getCategory(), StringUtils.encode(registerData.getClassifier()));
        if (isLive(registerData)) {
            path = ZKPaths.makePath(path, StringUtils.encode(((UrlRegisterData) registerData).toUrl().toFullString()));
        }
        return path;
    }

    private static byte[] toBytes(RegisterData registerData) {
        return JsonUtils.stringify(registerData.getDataMap()).getBytes(StandardCharsets.UTF_8);
    }

    private static String parentOf(String path) {
        // For example, "/kjdp/cluster/c1" gives "/kjdp/cluster".
        return ZKPaths.getPathAndNode(path).getPath();
    }

    /**
     * 描述：把一个category下的节点变化转为NotifyListener通知
     */
    private static class CategoryListener implements CuratorCacheListener {

        private final String category;

        private final String path;

        /**
         * The cache whose events this listener receives; notifyChildren reads the current children
         * from it instead of from ZooKeeper.
         */
        private final CuratorCache cache;

        private final NotifyListener<List<RegisterData>, RegisterData> listener;

        /**
         * Released once initialized has sent the snapshot. While it is held, event ignores changes
         * and subscribe waits on it.
         */
        private final CountDownLatch initLatch = new CountDownLatch(1);

        CategoryListener(String category, String path, CuratorCache cache, NotifyListener<List<RegisterData>, RegisterData> listener) {
            this.category = category;
            this.path = path;
            this.cache = cache;
            this.listener = listener;
        }

        @Override
        public void initialized() {
            // 已有节点逐个classifier通知
            cache.stream().filter(data -> path.equals(parentOf(data.getPath()))).forEach(data -> {
                // The cache also holds the category node and the address grandchildren; the parent
                // filter keeps only classifier nodes, and each gets its address list and then its
                // dataMap.
                notifyChildren(data.getPath());
                extNotify(data);
            });
            // Released after the snapshot is sent, so later changes are delivered one by one
            // through event.
            initLatch.countDown();
        }

        @Override
        public void event(Type type, ChildData oldData, ChildData data) {
            // 首次加载期间的变化由initialized统一通知
            if (initLatch.getCount() > 0) {
                return;
            }
            // For a deleted node data is null, so the path comes from oldData.
            String nodePath = (data == null ? oldData : data).getPath();
            String parent = parentOf(nodePath);
            // A direct child of the category is a classifier. A grandchild, handled by the else
            // branch, is an address, and its change resends its classifier's list only while the
            // cache still holds that classifier.
            if (path.equals(parent)) {
                if (Type.NODE_DELETED == type) {
                    // A deleted classifier is reported as one entry with the null protocol, with
                    // no dataMap notification.
                    listener.notify(new DefaultEvent<>(category, CollectionUtils.toList(entry(nodePath, UrlRegisterData.NULL_PROTOCOL))));
                    return;
                }
                if (Type.NODE_CREATED == type) {
                    // A new classifier gets its list first, which is the empty-protocol entry if
                    // it has no address yet.
                    notifyChildren(nodePath);
                }
                // Reached for created and changed classifiers, where data is not null.
                extNotify(data);
            } else if (path.equals(parentOf(parent)) && cache.get(parent).isPresent()) {
                // 活动地址增减, classifier节点已删除时不再通知
                notifyChildren(parent);
            }
        }

        private void notifyChildren(String classifierPath) {
            // Each address is rebuilt by decoding its node name into a dubbo URL; the address
            // node's data is not read.
            List<RegisterData> dataList = cache.stream().filter(data -> classifierPath.equals(parentOf(data.getPath())))
                    .map(data -> (RegisterData) UrlRegisterData.urlBuilder()
                            .withUrl(URL.valueOf(StringUtils.decode(ZKPaths.getNodeFromPath(data.getPath()))))
                            .withCategory(category).withClassifier(classifierOf(classifierPath)).build())
                    .collect(Collectors.toList());
            if (dataList.isEmpty()) {
                // An empty list is replaced by one empty-protocol entry, so a subscriber learns
                // that the classifier has no live address.
                dataList.add(entry(classifierPath, UrlRegisterData.EMPTY_PROTOCOL));
            }
            listener.notify(new DefaultEvent<>(category, dataList));
        }

        private void extNotify(ChildData data) {
            byte[] bytes = data.getData();
            // Missing or zero-length data gives a null dataMap.
            Map<String, Object> dataMap = bytes == null || bytes.length == 0 ? null
                    : JsonUtils.parseMap(new String(bytes, StandardCharsets.UTF_8));
            listener.extNotify(new DefaultEvent<>(category, new RegisterData(category, classifierOf(data.getPath()), dataMap)));
        }

        private RegisterData entry(String classifierPath, String protocol) {
            // Carries only category, classifier and protocol, with no host or port.
            return UrlRegisterData.urlBuilder().withCategory(category).withClassifier(classifierOf(classifierPath))
                    .withProtocol(protocol).build();
        }

        private static String classifierOf(String classifierPath) {
            // Reverses the encoding that toPath applies to the last path segment.
            return StringUtils.decode(ZKPaths.getNodeFromPath(classifierPath));
        }
    }
}

// Stand-in for the maker's library com.dalvadex.common: service discovery on the ZooKeeper address
// chosen in the login window ("host:port"), through Curator's service discovery. Services are
// registered under basePath/serviceName with a ServiceDetail payload.
package com.dalvadex.common.transport.discovery;

import com.dalvadex.common.transport.discovery.ServiceProviderDetail.ServiceDetail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.x.discovery.ServiceCache;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.apache.curator.x.discovery.details.ServiceCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FServiceDiscovery {
    private static final Logger logger = LoggerFactory.getLogger(FServiceDiscovery.class);
    private static final int CONNECT_TIMEOUT_SECONDS = 5;

    private final Map<String, ServiceDiscovery<ServiceDetail>> discoveries = new ConcurrentHashMap<>();
    private final List<ServiceCache<ServiceDetail>> caches = new CopyOnWriteArrayList<>();
    private CuratorFramework client;

    public interface ServiceListener {
        void onChange(String serviceName, List<ServiceProviderDetail> serviceProviderDetails);
    }

    /**
     * True when a ZooKeeper server answers at url within the timeout.
     */
    public boolean check(String url) {
        CuratorFramework probe = newClient(url);
        try {
            probe.start();
            return probe.blockUntilConnected(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            probe.close();
        }
    }

    /**
     * Connects to url, replacing any earlier connection.
     */
    public synchronized void start(String url) throws Exception {
        close();
        client = newClient(url);
        client.start();
        if (!client.blockUntilConnected(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new IOException("ZooKeeper " + url + " not reachable");
        }
        logger.info("Service discovery connected to {}", url);
    }

    public List<ServiceProviderDetail> getService(String serviceName, String basePath) throws Exception {
        return toDetails(discovery(basePath).queryForInstances(serviceName));
    }

    /**
     * Calls the listener with every provider of the service whenever the providers change.
     */
    public void addServiceListener(String serviceName, ServiceListener listener, String basePath) throws Exception {
        ServiceCache<ServiceDetail> cache = discovery(basePath).serviceCacheBuilder().name(serviceName).build();
        cache.addListener(new ServiceCacheListener() {
            @Override
            public void cacheChanged() {
                listener.onChange(serviceName, toDetails(cache.getInstances()));
            }

            @Override
            public void stateChanged(CuratorFramework curatorFramework, ConnectionState connectionState) {
                logger.info("Service discovery {}", connectionState);
            }
        });
        cache.start();
        caches.add(cache);
    }

    /**
     * After a failed login the connection is dropped; the next login starts a new one.
     */
    public synchronized void loginFail() {
        close();
    }

    private synchronized ServiceDiscovery<ServiceDetail> discovery(String basePath) throws Exception {
        if (client == null) {
            throw new IllegalStateException("Service discovery not started");
        }
        ServiceDiscovery<ServiceDetail> discovery = discoveries.get(basePath);
        if (discovery == null) {
            discovery = ServiceDiscoveryBuilder.builder(ServiceDetail.class).client(client).basePath(basePath)
                    .serializer(new JsonInstanceSerializer<>(ServiceDetail.class)).build();
            discovery.start();
            discoveries.put(basePath, discovery);
        }
        return discovery;
    }

    private void close() {
        for (ServiceCache<ServiceDetail> cache : caches) {
            closeQuietly(cache);
        }
        caches.clear();
        for (ServiceDiscovery<ServiceDetail> discovery : discoveries.values()) {
            closeQuietly(discovery);
        }
        discoveries.clear();
        if (client != null) {
            client.close();
            client = null;
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            logger.warn("Close failed", e);
        }
    }

    private static CuratorFramework newClient(String url) {
        return CuratorFrameworkFactory.newClient(url, new ExponentialBackoffRetry(500, 3));
    }

    private static List<ServiceProviderDetail> toDetails(Collection<ServiceInstance<ServiceDetail>> instances) {
        List<ServiceProviderDetail> details = new ArrayList<>();
        for (ServiceInstance<ServiceDetail> instance : instances) {
            details.add(new ServiceProviderDetail(instance.getAddress(), instance.getPort(), instance.getPayload()));
        }
        return details;
    }
}

// Stand-in of the backend the client talks to (service discovery, REST admin daemon, gateway,
// market data, strategy engine), in one process on loopback. Settings come from
// stub-server.properties, each overridable with a -D system property of the same name; a port of 0
// picks a free port. ZooKeeper runs in-process and holds DATA_CENTER, GATEWAY, MARKET_DATA and
// STRATEGY under zk.basePath.
package com.dalvadex.stubserver;

import com.dalvadex.common.messages.ComponentID;
import com.dalvadex.common.transport.TransportServer;
import com.dalvadex.common.transport.discovery.ServiceProviderDetail.ServiceDetail;
import com.dalvadex.stubserver.rest.RestServer;
import com.dalvadex.stubserver.store.Store;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubServer {
    private static final Logger logger = LoggerFactory.getLogger(StubServer.class);
    /** The store of the last start, for a test that runs this stand-in in its own JVM. */
    public static Store store;

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-server.properties")) {
            settings.load(in);
        }
        settings.putAll(System.getProperties());
        String host = settings.getProperty("host");
        String basePath = settings.getProperty("zk.basePath");

        TestingServer zooKeeper = zooKeeper(host, port(settings, "zk.port"));
        store = Store.load();
        String idleMinutes = settings.getProperty("client.monitorUserOperationMinute");
        if (idleMinutes != null) {
            store.clientConfig().setMonitorUserOperationMinute(Integer.parseInt(idleMinutes.trim()));
        }
        OptionPricer pricer = new OptionPricer(store);
        Market market = new Market(store, pricer);
        Gateway gateway = new Gateway(store, market, pricer);
        MarketDataServer marketData = new MarketDataServer(market, pricer, store);
        TransportServer gatewayServer = new TransportServer(host, gateway);
        TransportServer marketDataServer = new TransportServer(host, marketData);
        int gatewayPort = gatewayServer.start(port(settings, "gateway.port"));
        int marketDataPort = marketDataServer.start(port(settings, "marketdata.port"));
        RestServer dataCenter = new RestServer(store, gateway);
        RestServer strategy = new RestServer(store, gateway);
        int dataCenterPort = dataCenter.start(port(settings, "datacenter.port"));
        int strategyPort = strategy.start(port(settings, "strategy.port"));
        // A TCP service taken down by the operator's switch stops listening and drops its
        // connections; brought back up, it listens on the same port again.
        BiConsumer<String, Boolean> serviceSwitch = (service, up) -> {
            TransportServer server = ComponentID.GATEWAY.name().equals(service) ? gatewayServer
                    : ComponentID.MARKET_DATA.name().equals(service) ? marketDataServer : null;
            try {
                if (server != null && up) {
                    server.start(server == gatewayServer ? gatewayPort : marketDataPort);
                } else if (server != null) {
                    server.close();
                }
            } catch (IOException e) {
                logger.warn("Switching {} failed", service, e);
            }
        };
        dataCenter.onServiceSwitch(serviceSwitch);
        strategy.onServiceSwitch(serviceSwitch);

        long interval = Long.parseLong(settings.getProperty("marketdata.interval"));
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(() -> {
            try {
                market.step();
                gateway.matchRestingOrders();
                gateway.sendPositions();
                marketData.publishAll();
            } catch (RuntimeException e) {
                logger.error("Market step failed", e);
            }
        }, interval, interval, TimeUnit.MILLISECONDS);

        CuratorFramework client = CuratorFrameworkFactory.newClient(zooKeeper.getConnectString(),
                new ExponentialBackoffRetry(500, 3));
        client.start();
        ServiceDiscovery<ServiceDetail> discovery = ServiceDiscoveryBuilder.builder(ServiceDetail.class).client(client)
                .basePath(basePath).serializer(new JsonInstanceSerializer<>(ServiceDetail.class)).build();
        discovery.start();
        register(discovery, ComponentID.DATA_CENTER, host, dataCenterPort);
        register(discovery, ComponentID.GATEWAY, host, gatewayPort);
        register(discovery, ComponentID.MARKET_DATA, host, marketDataPort);
        register(discovery, ComponentID.STRATEGY, host, strategyPort);
        store.serviceUp(ComponentID.DATA_CENTER.name(), "REST", host + ":" + dataCenterPort);
        store.serviceUp(ComponentID.GATEWAY.name(), "TCP", host + ":" + gatewayPort);
        store.serviceUp(ComponentID.MARKET_DATA.name(), "TCP", host + ":" + marketDataPort);
        store.serviceUp(ComponentID.STRATEGY.name(), "REST", host + ":" + strategyPort);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                zooKeeper.close();
            } catch (IOException e) {
                logger.warn("ZooKeeper close failed", e);
            }
        }));

        logger.info("ZooKeeper {}:{} base path {}", host, zooKeeper.getPort(), basePath);
        logger.info("DATA_CENTER {}:{}, GATEWAY {}:{}, MARKET_DATA {}:{}, STRATEGY {}:{}", host, dataCenterPort,
                host, gatewayPort, host, marketDataPort, host, strategyPort);
        logger.info("Stub server ready: in the login window add the network {}:{}", host, zooKeeper.getPort());
    }

    private static int port(Properties settings, String name) {
        return Integer.parseInt(settings.getProperty(name).trim());
    }

    /**
     * ZooKeeper on host:port only (port 0: a free port), with its data in a temporary folder.
     */
    private static TestingServer zooKeeper(String host, int port) throws Exception {
        InstanceSpec spec = new InstanceSpec(null, port == 0 ? -1 : port, -1, -1, true, -1, -1, -1,
                Collections.singletonMap("clientPortAddress", host), host);
        return new TestingServer(spec, true);
    }

    private static void register(ServiceDiscovery<ServiceDetail> discovery, ComponentID service, String host, int port)
            throws Exception {
        discovery.registerService(ServiceInstance.<ServiceDetail>builder().name(service.name()).address(host)
                .port(port).payload(new ServiceDetail(host)).build());
    }
}

/*
 * Uses service discovery to find the client's back-end services and connects to them. start must
 * succeed first; then initRestManagement, getGatewayHost, initializeTransport, initMarketDataHost
 * and initStrategyHost each look up one component under the configured base path. Gateway and
 * market-data lookups also register listeners that rebuild a comma-separated tcp address list from
 * each provider update and push it to the live transport. The gateway Transport built here is
 * shared by the listener, loginFail and send. Rest clients are handed to RestManagement: the first
 * data-center provider, and the first strategy provider, either found at once or later through a
 * listener.
 */
package com.dalvadex.client.manager;

import com.dalvadex.client.listener.GatewayListener;
import com.dalvadex.common.constants.PropertiesParamConfig;
import com.dalvadex.common.messages.ComponentID;
import com.dalvadex.common.pool.WrappedByteBuffer;
import com.dalvadex.common.rest.TradingEngineRestClient;
import com.dalvadex.common.transport.Transport;
import com.dalvadex.common.transport.TransportManager;
import com.dalvadex.common.transport.TransportManagerFactory;
import com.dalvadex.common.transport.discovery.FServiceDiscovery;
import com.dalvadex.common.transport.discovery.ServiceProviderDetail;
import com.dalvadex.common.util.AuthUtil;
import com.dalvadex.common.util.Utils;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ClientTransportManager {
    private final static Logger logger = LoggerFactory.getLogger(ClientTransportManager.class);

    @Resource
    private FServiceDiscovery serviceDiscovery;
    @Resource
    private GatewayListener gwListener;
    @Resource
    private RestManagement restManagement;
    @Resource
    private MarketDataManager marketDataManager;
    @Resource
    private PropertiesParamConfig otherConfig;

    /**
     * Null until initializeTransport succeeds; the gateway listener, loginFail and send each check
     * it before use.
     */
    private Transport gwTransport;

    /**
     * Provider list captured by getGatewayHost and read by initializeTransport to build the
     * connection address.
     */
    private List<ServiceProviderDetail> gatewayChannel;

    public ClientTransportManager(){
    }

    /**
     * Returns false, after logging, when discovery is unreachable or fails to start; no lookups
     * should be tried then.
     */
    public boolean start(String url){
        try {
            boolean sdWork = serviceDiscovery.check(url);
            if(!sdWork){
                throw new Exception("no route to serviceDiscovery");
            }
            serviceDiscovery.start(url);
            return true;
        } catch (Exception e) {
            logger.error("Exception when start process engine.",e);
            return false;
        }
    }

    /**
     * start the rest client against the first registered admin daemon
     */
    public boolean initRestManagement(){
        // Returns false when the lookup throws or finds no providers; otherwise it starts the rest
        // client and returns true.
        List<ServiceProviderDetail> adminDaemonServices;
        try {
            adminDaemonServices = serviceDiscovery.getService(ComponentID.DATA_CENTER.name(),otherConfig.getZk().getBasePath());
        } catch (Exception e) {
            logger.error("AdminDaemon service get error!",e);
            return false;
        }
        if(adminDaemonServices == null || adminDaemonServices.size() == 0){
            logger.error("AdminDaemon service not registered!");
            return false;
        }
        // Only the first registered provider is used; any others are ignored.
        ServiceProviderDetail adminDaemonService = adminDaemonServices.get(0);
        // var1 is used as the host when Utils.available returns true for it and the port;
        // otherwise the provider's registered host is used.
        if(Utils.available(adminDaemonService.getServiceDetail().getVar1(),adminDaemonService.getPort()))
            restManagement.start(adminDaemonService.getServiceDetail().getVar1(),adminDaemonService.getPort(), AuthUtil.getClientToken());
        else
            restManagement.start(adminDaemonService.getHost(),adminDaemonService.getPort(),AuthUtil.getClientToken());
        return true;
    }

    /**
     * get gateway host
     */
    public boolean getGatewayHost(){
        // Returns false only when no list was obtained; an empty list still returns true and
        // leaves gatewayChannel empty.
        List<ServiceProviderDetail> gatewayServices = null;
        try {
            gatewayServices = serviceDiscovery.getService(ComponentID.GATEWAY.name(),otherConfig.getZk().getBasePath());
            // Registered only if getService did not throw, since it sits after it in the same try
            // block.
            serviceDiscovery.addServiceListener(ComponentID.GATEWAY.name(), (serviceName, serviceProviderDetails) -> {
                // Null or empty updates are skipped, so the transport keeps its last address
                // instead of being given an empty one.
                if(serviceProviderDetails != null && serviceProviderDetails.size() > 0){
                    StringBuilder sb = new StringBuilder();
                    int i = 0;
                    for (ServiceProviderDetail serviceProviderDetail : serviceProviderDetails){
                        if(i > 0){
                            sb.append(",");
                        }
                        sb.append("tcp://").append(serviceProviderDetail.getHost()).append(":");
                        sb.append(serviceProviderDetail.getPort());
                        if(serviceProviderDetail.getServiceDetail().getVar1() != null && !serviceProviderDetail.getServiceDetail().getVar1().equalsIgnoreCase(serviceProviderDetail.getHost())){
                            sb.append(",").append("tcp://").append(serviceProviderDetail.getServiceDetail().getVar1()).append(":");
                            sb.append(serviceProviderDetail.getPort());
                        }
                        i++;
                    }
                    logger.info("Gateway service changed {}", sb.toString());
                    // Updates that arrive before initializeTransport has created the transport are
                    // only logged.
                    if(gwTransport != null){
                        gwTransport.updateAddress(sb.toString());
                    }
                }
            }, otherConfig.getZk().getBasePath());
        } catch (Exception e) {
            logger.error("Exception when get gateway service info!",e);
        }
        // Set even when the lookup failed, leaving null so the check below reports the gateway as
        // unregistered.
        gatewayChannel = gatewayServices;
        if(gatewayChannel == null){
            logger.info("gateway not registered!");
            return false;
        }
        return true;
    }

    /**
     * Needs getGatewayHost to have set gatewayChannel first; if it is null the loop throws, the
     * catch only logs, and gwTransport stays unset.
     */
    public void initializeTransport() {
        try {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            // Builds the same comma-separated address list as the gateway listener, so the first
            // connection and later updates use one format.
            for (ServiceProviderDetail gatewayService : gatewayChannel){
                if(i > 0){
                    sb.append(",");
                }
                sb.append("tcp://").append(gatewayService.getHost()).append(":").append(gatewayService.getPort());
                if(gatewayService.getServiceDetail().getVar1() != null && !gatewayService.getServiceDetail().getVar1().equalsIgnoreCase(gatewayService.getHost())){
                    sb.append(",").append("tcp://").append(gatewayService.getServiceDetail().getVar1()).append(":").append(gatewayService.getPort());
                }
                i++;
            }
            logger.info("Connecting to gateway {}",sb.toString());
            TransportManagerFactory factory = new TransportManagerFactory();
            TransportManager transportManager = factory.getTransportManager();
            this.gwTransport = transportManager.getTransportFromAddress(sb.toString(), TransportManager.CommunicationType.CLIENT);
            // The listener is registered before start so no incoming gateway message is missed.
            this.gwTransport.registerListener(gwListener);
            this.gwTransport.start();
        } catch (Exception e) {
            logger.error("Exception when initialize transport manager.",e);
        }
    }

    /**
     * get market data host
     */
    public void initMarketDataHost(){
        // The transport is set up only when providers were found; otherwise it is left to the
        // manager's updateAddress when the listener later reports providers.
        List<ServiceProviderDetail> marketDataServices = null;
        try {
            marketDataServices = serviceDiscovery.getService(ComponentID.MARKET_DATA.name(),otherConfig.getZk().getBasePath());
            serviceDiscovery.addServiceListener(ComponentID.MARKET_DATA.name(), (serviceName, serviceProviderDetails) -> {
                if(serviceProviderDetails != null && serviceProviderDetails.size() > 0){
                    StringBuilder sb = new StringBuilder();
                    int i = 0;
                    for (ServiceProviderDetail serviceProviderDetail : serviceProviderDetails){
                        if(i > 0){
                            sb.append(",");
                        }
                        sb.append("tcp://").append(serviceProviderDetail.getHost()).append(":");
                        sb.append(serviceProviderDetail.getPort());
                        if(serviceProviderDetail.getServiceDetail().getVar1() != null && !serviceProviderDetail.getServiceDetail().getVar1().equalsIgnoreCase(serviceProviderDetail.getHost())){
                            sb.append(",").append("tcp://").append(serviceProviderDetail.getServiceDetail().getVar1()).append(":");
                            sb.append(serviceProviderDetail.getPort());
                        }
                        i++;
                    }
                    logger.info("MarketData service updated:{}",sb.toString());
                    if(marketDataManager != null) {
                        marketDataManager.updateAddress(sb.toString());
                    }
                }
            }, otherConfig.getZk().getBasePath());
        } catch (Exception e) {
            logger.error("",e);
        }
        // Also covers a null list when getService threw.
        if(!CollectionUtils.isEmpty(marketDataServices)) {
            marketDataManager.initMarketDataTransport(marketDataServices);
        }
    }

    /**
     * get strategy host
     */
    public void initStrategyHost(){
        // When no strategy provider exists at startup, a listener installs the rest client later;
        // when one exists, the client is built at once and no listener is registered.
        List<ServiceProviderDetail> strategyServices = null;
        try {
            strategyServices = serviceDiscovery.getService(ComponentID.STRATEGY.name(),otherConfig.getZk().getBasePath());
        } catch (Exception e) {
            logger.error("Strategy service get error!",e);
        }
        if(strategyServices == null || strategyServices.size() == 0){
            logger.error("Strategy service not registered,add Listener!");
            try {
                serviceDiscovery.addServiceListener(ComponentID.STRATEGY.name(), (serviceName, serviceProviderDetails) -> {
                    logger.info("Strategy service:{}", Arrays.toString(serviceProviderDetails.toArray()));
                    // A non-empty update builds a client from the first provider; an empty one
                    // clears it to null in RestManagement.
                    if(serviceProviderDetails.size() > 0) {
                        ServiceProviderDetail strategyService = serviceProviderDetails.get(0);
                        TradingEngineRestClient strategyRestClient;
                        if (Utils.available(strategyService.getServiceDetail().getVar1(), strategyService.getPort())){
                            strategyRestClient = new TradingEngineRestClient(strategyService.getServiceDetail().getVar1(), strategyService.getPort(), AuthUtil.getClientToken());
                        }
                        else {
                            strategyRestClient = new TradingEngineRestClient(strategyService.getHost(), strategyService.getPort(), AuthUtil.getClientToken());
                        }
                        restManagement.setStrategyRestClient(strategyRestClient);
                    } else {
                        restManagement.setStrategyRestClient(null);
                    }
                }, otherConfig.getZk().getBasePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            // As in initRestManagement, only the first provider is used, with var1 preferred when
            // Utils.available accepts it.
            ServiceProviderDetail strategyService = strategyServices.get(0);
            TradingEngineRestClient strategyRestClient;
            if (Utils.available(strategyService.getServiceDetail().getVar1(), strategyService.getPort()) ){
                strategyRestClient = new TradingEngineRestClient(strategyService.getServiceDetail().getVar1(), strategyService.getPort(), AuthUtil.getClientToken());
            }
            else {
                strategyRestClient = new TradingEngineRestClient(strategyService.getHost(), strategyService.getPort(), AuthUtil.getClientToken());
            }
            restManagement.setStrategyRestClient(strategyRestClient);
        }
    }

    /**
     * Closes the gateway connection after a failed login; it does nothing if the transport was
     * never created.
     */
    public void loginFail(){
        if(gwTransport != null){
            gwTransport.close();
        }
    }

    /**
     * A buffer is either handed to the transport or released here, so callers never keep hold of
     * it after calling send.
     */
    public void send(WrappedByteBuffer wrappedByteBuffer){
        if(gwTransport == null){
            wrappedByteBuffer.release();
            return;
        }
        gwTransport.send(wrappedByteBuffer);
    }



}

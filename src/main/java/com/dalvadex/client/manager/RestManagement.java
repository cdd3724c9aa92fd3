/*
 * Holds one client object per backend REST area, all pointed at the same service host, port and
 * token. `start` builds nine of them once, guarded by an atomic flag, and `loginFail` clears that
 * flag so a later `start` rebuilds them with new connection details. The trading-engine client is
 * the exception: `start` does not create it, and it is only assigned through
 * `setStrategyRestClient`. Every getter returns null until the matching client has been assigned.
 */
package com.dalvadex.client.manager;

import com.dalvadex.common.rest.ConfigurationRestClient;
import com.dalvadex.common.rest.EodRestClient;
import com.dalvadex.common.rest.MonitorRestClient;
import com.dalvadex.common.rest.PricingRestClient;
import com.dalvadex.common.rest.SystemRestClient;
import com.dalvadex.common.rest.TradingEngineRestClient;
import com.dalvadex.common.rest.TransactionRestClient;
import com.dalvadex.common.rest.UserGroupRestClient;
import com.dalvadex.common.rest.VolatilityRestClient;
import com.dalvadex.common.service.product.InstrumentHttpClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RestManagement {
    private static final Logger logger = LoggerFactory.getLogger(RestManagement.class);

    private UserGroupRestClient                  userGroupRestClient;
    private TransactionRestClient                transactionRestClient;
    private ConfigurationRestClient              configurationRestClient;
    private VolatilityRestClient                 volatilityRestClient;
    private PricingRestClient                    pricingRestClient;
    /**
     * `start` never assigns this field, so `getStrategyRestClient` returns null until
     * `setStrategyRestClient` supplies a client.
     */
    private TradingEngineRestClient              strategyRestClient;
    private InstrumentHttpClient                 instrumentRestClient;
    private EodRestClient                        eodRestClient;
    private MonitorRestClient                    monitorRestClient;
    private SystemRestClient                     systemRestClient;

    /**
     * Guards `start` so the clients are built once per successful login cycle; `loginFail` resets
     * it.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    public void start(String serviceHost, int servicePort, String token){
        // Because of the compare-and-set, only the first of several `start` calls builds clients;
        // any later call, even with a different host or token, is ignored until `loginFail` sets
        // the flag back to false.
        if(started.compareAndSet(false, true)) {
            userGroupRestClient = new UserGroupRestClient(serviceHost, servicePort, token);
            transactionRestClient = new TransactionRestClient(serviceHost, servicePort, token);
            configurationRestClient = new ConfigurationRestClient(serviceHost, servicePort, token);
            volatilityRestClient = new VolatilityRestClient(serviceHost, servicePort, token);
            pricingRestClient = new PricingRestClient(serviceHost, servicePort, token);
            instrumentRestClient = new InstrumentHttpClient(serviceHost, servicePort, token);
            eodRestClient = new EodRestClient(serviceHost, servicePort, token);
            monitorRestClient = new MonitorRestClient(serviceHost, servicePort, token);
            systemRestClient = new SystemRestClient(serviceHost, servicePort, token);
        }
    }

    public void loginFail(){
        // Only resets the flag; the existing client objects stay referenced until the next `start`
        // replaces them.
        started.compareAndSet(true, false);
    }

    public UserGroupRestClient getUserGroupRestClient() {
        return userGroupRestClient;
    }

    public ConfigurationRestClient getConfigurationRestClient() {
        return configurationRestClient;
    }

    public VolatilityRestClient getVolatilityRestClient() {
        return volatilityRestClient;
    }

    public PricingRestClient getPricingRestClient() {
        return pricingRestClient;
    }

    public TradingEngineRestClient getStrategyRestClient() {
        return strategyRestClient;
    }

    public TransactionRestClient getTransactionRestClient() {
        return transactionRestClient;
    }

    public void setStrategyRestClient(TradingEngineRestClient strategyRestClient) {
        this.strategyRestClient = strategyRestClient;
    }

    public InstrumentHttpClient getInstrumentRestClient() {
        return instrumentRestClient;
    }

    public EodRestClient getEodRestClient() {
        return eodRestClient;
    }

    public MonitorRestClient getMonitorRestClient() {
        return monitorRestClient;
    }

    public SystemRestClient getSystemRestClient() {
        return systemRestClient;
    }
}

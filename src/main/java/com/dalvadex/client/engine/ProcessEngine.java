/*
 * Drives client login and the loading of startup data. userLogin encodes an SBE login request into
 * a pooled buffer, sends it over the client transport, and then waits on a two-party
 * CyclicBarrier. onLoginResponse, which must run on another thread, stores the result and joins
 * the barrier, and this releases the waiting caller. After a login, initSystemData loads the
 * record date and replay flag and initialises the managers, and getStaticData fills the instrument
 * cache once. The saved user and password let onUserLoginRetry resend the login after one has
 * succeeded.
 */
package com.dalvadex.client.engine;

import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.ClientTransportManager;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.MonitorManager;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.manager.RestManagement;
import com.dalvadex.client.manager.TimeSettingManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.util.SysUtil;
import com.dalvadex.client.util.VerboseRunnable;
import com.dalvadex.common.constants.GlobalConfig;
import com.dalvadex.common.messages.LoginRequestEncoder;
import com.dalvadex.common.messages.MessageHeaderEncoder;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.pool.BufferPoolManager;
import com.dalvadex.common.pool.WrappedByteBuffer;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.transport.discovery.FServiceDiscovery;
import com.dalvadex.common.util.AuthUtil;
import com.dalvadex.common.util.Encryptor;
import com.dalvadex.common.util.SystemVersionUtil;
import com.dalvadex.common.util.Utils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;

import javax.annotation.Resource;

import org.agrona.concurrent.UnsafeBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ProcessEngine {

	private static final Logger logger = LoggerFactory.getLogger(ProcessEngine.class);
	@Resource
	private ConfigManager baseManager;
	@Resource
	private UserDataManager userDataManager;
	@Resource
	private OrderManager orderManager;
	@Resource
	private PositionManager positionManager;
	@Resource
	private PricingManager pricingManager;
	@Resource
	private ScheduledExecutorService executorService;
	@Resource
	private ControllerDispatcher controllerDispatcher;
	@Resource
	private FServiceDiscovery serviceDiscovery;
	@Resource
	private BufferPoolManager buffePoolManager;
	@Resource
	private RestManagement restManagement;
	@Resource
	private ClientTransportManager clientTransportManager;
    @Resource
    private MonitorManager monitorManager;
	@Resource
	private TimeSettingManager timeSettingManager;
	@Resource
	private WarnMessageManager warnMessageManager;
    /**
     * The two parties are the thread waiting in userLogin and the thread delivering
     * onLoginResponse; the barrier trips only when both arrive.
     */
    private final CyclicBarrier cyclicBarrier = new CyclicBarrier(2);
	/**
	 * Written by the response thread or by a failure path in userLogin, and returned to the
	 * userLogin caller.
	 */
	private volatile RestResponse loginResult;
	private int userId;
	private String password;
	private String user;
	/**
	 * Set only on a successful response. It gates onUserLoginRetry, so a retry never runs before a
	 * first success.
	 */
	private volatile boolean logged = false;
	/**
	 * Lets getStaticData skip the REST query after a load has succeeded.
	 */
	private boolean staticDataInited = false;


	public void loginFail() {
        serviceDiscovery.loginFail();
        restManagement.loginFail();
    }

	public <V> void runAsyncOnBackground(Task<V> task) {
		executorService.submit(new VerboseRunnable(task, true, false));
	}

    /**
     * Resends with the saved credentials and passes false, so the existing transport is reused
     * rather than re-initialised.
     */
    public void onUserLoginRetry() {
        if (logged) {
            logger.info("User login retry {}", user);
            userLogin(user, password, false);
        }
    }

	public RestResponse userLogin(String user, String password, boolean createTransport) {
	    try {
            // The part before the first '@' becomes both the component name and the login
            // username; for example, "trader@desk" gives "trader". A user with no '@' is used
            // whole. A null user throws here, the outer catch handles it, and the method returns a
            // failure response.
            final String[] username = user.split("@");
            System.setProperty("ComponentName", username[0]);
            this.user = user;
            this.password = password;
            // Only the first login needs the transport built; retries pass false.
            if (createTransport) {
                clientTransportManager.initializeTransport();
            }
            WrappedByteBuffer wrappedByteBuffer = buffePoolManager.allocate(7671);
            UnsafeBuffer encodeBuffer = new UnsafeBuffer(wrappedByteBuffer.getByteBuffer());
            MessageHeaderEncoder messageHeaderEncoder = new MessageHeaderEncoder();
            LoginRequestEncoder loginRequestEncoder = new LoginRequestEncoder();

            // The header goes at offset 0, and the login body follows at the header's encoded
            // length.
            messageHeaderEncoder.wrap(encodeBuffer, 0)
                    .blockLength(loginRequestEncoder.sbeBlockLength())
                    .templateId(loginRequestEncoder.sbeTemplateId())
                    .schemaId(loginRequestEncoder.sbeSchemaId())
                    .version(loginRequestEncoder.sbeSchemaId());

            loginRequestEncoder.wrap(encodeBuffer, messageHeaderEncoder.encodedLength())
                    .username(username[0])
                    .password(Encryptor.encrypt(password))
                    .ip(Utils.getLocalHostIP());
            final List<String> macs = Utils.getMacAddrs();
            // Sends only the first MAC address found, or an empty string when none is available.
            if (macs != null && macs.size() > 0) {
                loginRequestEncoder.mac(macs.get(0));
            } else {
                logger.warn("Cannot get local mac.");
                loginRequestEncoder.mac("");
            }

            String language;
            // Any bundle language other than English is sent as Chinese.
            if (FxmlBeanConfiguration.resourceBundle.getLocale().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                language = Locale.ENGLISH.getLanguage();
            } else {
                language = Locale.CHINESE.getLanguage();
            }
            loginRequestEncoder.language(language);
            String version = SystemVersionUtil.getJarVersion(SysUtil.class);
            loginRequestEncoder.version(version);
            // Limiting the buffer to header plus body length means send transmits only the encoded
            // bytes.
            int length = messageHeaderEncoder.encodedLength() + loginRequestEncoder.encodedLength();
            encodeBuffer.byteBuffer().limit(length);
            // the encoder's text form carries the password, so only the user name is logged
            logger.info("Send login request {}", username[0]);
            // Resetting before sending makes a barrier broken by an earlier timeout usable again,
            // and it is ready before any reply can arrive.
            cyclicBarrier.reset();
            clientTransportManager.send(wrappedByteBuffer);

            try {
                // Waits at most 10 seconds. On a timeout or interrupt the result becomes a
                // failure. A timeout breaks the barrier, so a late onLoginResponse still stores
                // its result, but its own await then fails at once with BrokenBarrierException.
                cyclicBarrier.await(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("error:",e);
                loginResult = new RestResponse(false, "");
            }
            logger.info("Send login request done.");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("error:", e);
            loginResult = new RestResponse(false, "");
        }
        // Holds either what onLoginResponse stored before the barrier tripped or the failure
        // response set by this method.
        return loginResult;
	}

	/**
	 * On success this stores the user id and token, schedules the dispatcher notification on the
	 * JavaFX thread, and marks the session as logged in. On failure it tells the transport
	 * instead.
	 */
	public void onLoginResponse(RestResponse loginResult, String user, int userId, String token) {
	    if (loginResult.isSuccess()) {
            this.userId = userId;
            AuthUtil.setClientToken(token);
            Platform.runLater(() -> controllerDispatcher.onLoginResponse(user, userId));
            logged = true;
        } else {
            clientTransportManager.loginFail();
        }
        // Assigned before await, so the login thread reads this value once the barrier releases
        // it.
        this.loginResult = loginResult;
	    try {
            cyclicBarrier.await();
        } catch (InterruptedException |BrokenBarrierException e) {
            e.printStackTrace();
            logger.error("error:",e);
        }
	}

    /**
     * Runs the REST lookups and then the manager initialisations in this fixed sequence. The
     * record date goes through Integer.parseInt, so a non-numeric reply throws
     * NumberFormatException out of this method before any manager starts.
     */
    public void initSystemData()
    {
  	    GlobalConfig.setRecordDate(Integer.parseInt(restManagement.getInstrumentRestClient().queryRecordDate()));
  	    GlobalConfig.setIsReplay(restManagement.getConfigurationRestClient().marketDataIsReplay());
  	    warnMessageManager.recovery();
  	    baseManager.init();
  	    userDataManager.start();
        pricingManager.init();
        positionManager.init();
        orderManager.init();
        monitorManager.init();
  	    clientTransportManager.initMarketDataHost();
  	    clientTransportManager.initStrategyHost();
	    timeSettingManager.init();
    }

    public String getUser() {
        return user;
    }

    public int getUserId() {
        return userId;
    }

    public void logout() {

    }

    /**
     * A successful load is cached. A failure leaves the flag false, so the next call queries
     * again.
     */
    public boolean getStaticData() {
	    if (staticDataInited) {
            return true;
        }
	    try {
	        InstrumentManager.initLocalCache(restManagement.getInstrumentRestClient().queryProductData(userId), null);
            staticDataInited = true;
        } catch (Exception e) {
            logger.error("Exception when format instrument {}", e);
            staticDataInited = false;
        }

        return staticDataInited;
    }


    /**
     * Queries product data afresh on every call and is not gated by staticDataInited.
     */
    public void updateInstrumentSettle() {
      InstrumentManager.updateSettleData(restManagement.getInstrumentRestClient().queryProductData(userId));
	}
}

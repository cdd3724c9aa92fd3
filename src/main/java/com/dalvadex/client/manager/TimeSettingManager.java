/*
 * Loads the user's and the shared time settings from the backend and keeps each list of "HH:mm:ss"
 * times in a map under a composite key. Stop-order and auto-fitting times are also turned into
 * `Item` entries in a `DelayQueue`. A single worker thread started by `init` takes each entry when
 * its next daily occurrence is due. A stop-order entry makes the UI stop the matching strategies
 * and turns off matching auto-fitting entries. An auto-fitting entry triggers a timed auto-fit in
 * the UI. `saveTimesAndRefresh` saves a changed list and then adds or removes queue entries so the
 * queue matches that list.
 */
package com.dalvadex.client.manager;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.model.view.VolatilityAutoFittingProperty;
import com.dalvadex.common.model.constant.TimeSettingType;
import com.dalvadex.common.model.dto.TimeSettingDto;
import com.dalvadex.common.util.concurrent.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;

import javax.annotation.Resource;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Component
public class TimeSettingManager {

    private static final Logger logger = LoggerFactory.getLogger(TimeSettingManager.class);

    @Resource
    private RestManagement restManagement;
    @Resource
    private UserDataManager userDataManager;
    @Resource
    private ControllerDispatcher controllerDispatcher;
    @Resource
    private PricingManager pricingManager;

    /**
     * Maps keys from `genKey` to lists of time strings. The lists handed out by `getTimes` are the
     * stored lists themselves.
     */
    private Map<String, List<String>> timeSettingMap = new HashMap<>();
    private final static DateTimeFormatter FMT1       = DateTimeFormat.forPattern("HH:mm:ss");

    private final DelayQueue<Item>     queue          = new DelayQueue<>();
    private AtomicBoolean              isInit         = new AtomicBoolean();
    private final ExecutorService executorService = Executors.newSingleThreadExecutor(new NamedThreadFactory("Time Setting",true));

    /**
     * `created` records keys that already have a setting, so `checkAndCreateDefault` creates
     * defaults only once per key. `defaultTimes` holds the configured default stop-order times.
     */
    private Set<String>                created        = new HashSet<>();
    private Set<String>                defaultTimes   = new HashSet<>();

    public void init(){
        // Runs the load once; later calls do nothing, so only one checker thread is submitted.
        if(isInit.compareAndSet(false, true)) {
            String defaultStopOrderTime = restManagement.getConfigurationRestClient().getDefaultStopOrderTime();


            if (!StringUtils.isEmpty(defaultStopOrderTime)) {
                // The configured value is a comma-separated list. For example "14:55:00,15:10:00"
                // gives two default times.
                defaultTimes.addAll(Splitter.on(",").splitToList(defaultStopOrderTime));
            }
            List<TimeSettingDto> res = restManagement.getUserGroupRestClient().getTimeSettings(userDataManager.getUserId());

            // Settings stored under user id 0 are shared ones and are merged with the user's own.
            // The user's list must be non-null because it is added to.
            List<TimeSettingDto> common = restManagement.getUserGroupRestClient().getTimeSettings(0);
            if(common != null){
                res.addAll(common);
            }

            for(TimeSettingDto ts : res){
                String key = genKey(ts);
                created.add(key);
                String content = ts.getContent();
                if(StringUtils.isNotEmpty(content)){
                    List<String> times = Splitter.on(",").splitToList(content);
                    for(String time : times){
                        timeSettingMap.computeIfAbsent(key, k -> new ArrayList<>()).add(time);
                        Item item = new Item(time, ts.getType(), ts.getExchange(), ts.getUnderlying(), ts.getContract(), ts.getExpiration());
                        // Other setting types are kept only in the map for lookups; only these two
                        // types are scheduled.
                        if(ts.getType() == TimeSettingType.STOP_ORDER || ts.getType() == TimeSettingType.AUTO_FITTING) {
                            queue.put(item);
                        }
                    }
                }
            }

            // `check` loops for the life of the executor, blocking on the queue.
            executorService.submit(this::check);
        }
    }

    public void checkAndCreateDefault(TimeSettingType type, String exchange, String underlying, String contract, Integer expiration){
        // Creates a setting only for a key not seen at load or save time. It uses the configured
        // defaults, which `saveTimes` sorts before saving.
        if(!isCreated(type, exchange, underlying, contract, expiration)) {
            TimeSettingDto settingDto = new TimeSettingDto();
            settingDto.setUserId(userDataManager.getUserId());
            settingDto.setType(type);
            settingDto.setExchange(exchange);
            settingDto.setUnderlying(underlying);
            settingDto.setContract(contract);
            settingDto.setExpiration(expiration);

            List<String> times = new ArrayList<>();
            // Copies the default set so that the sort inside `saveTimes` works on a separate list.
            for(String time : defaultTimes){
                times.add(time);
            }
            settingDto.setTimes(times);

            saveTimesAndRefresh(settingDto);
        }
    }

    private void check(){
        while(true){
            try {
                // Blocks until the earliest entry's delay has passed. A taken entry is not put
                // back, so each queued time fires once unless `refreshDelay` queues it again. An
                // interrupt is printed and the loop keeps waiting.
                Item item = queue.take();
                if(item != null){
                    if(item.getType() == TimeSettingType.STOP_ORDER){
                        logger.info("stop order at time:{}", item.getTime());
                        stopOrder(item.getExchange(), item.getUnderlying(), item.getContract(), item.getExpiration());
                        // A stop-order time both stops the matching strategies through the UI and
                        // disables matching auto-fitting entries directly on this worker thread.
                        stopAutoFitting(item.getExchange(), item.getUnderlying(), item.getContract(), item.getExpiration());
                    } else if(item.getType() == TimeSettingType.AUTO_FITTING){
                        logger.info("auto fitting at time:{}", item.getTime());
                        autoFitting(true);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopAutoFitting(String exchange, String underlying, String contract, Integer expiration) {
        List<VolatilityAutoFittingProperty> fittingList = pricingManager.getAutoFittingList();
        for(VolatilityAutoFittingProperty property : fittingList){
            // Matches on exchange, underlying and contract but not expiration, so every expiration
            // of that contract loses auto-fitting. The property fields must be non-null.
            if(property.getExchange().equals(exchange)
                    && property.getUnderlying().equals(underlying)
                    && property.getContract().equals(contract)){
                if(property.isIsAuto()) {
                    property.setIsAuto(false);
                }
            }
        }
    }

    public void autoFitting(boolean timeCheck) {
        logger.info("autoFitting");
        Platform.runLater(() -> controllerDispatcher.autoFitting(timeCheck));
    }

    private void stopOrder(String exchange, String underlying, String contract, Integer expiration){
        logger.info("stopOrder,exchange:{},underlying:{},contract:{},expiration:{}", exchange, underlying, contract, expiration);
        Platform.runLater(()->{
            controllerDispatcher.stopStrategy(exchange, underlying, contract, expiration);
        });
    }

    public void saveTimesAndRefresh(TimeSettingDto settingDto){
        saveTimes(settingDto);
        refreshDelay(settingDto);
    }

    public void saveTimes(TimeSettingDto settingDto){
        // Sorts the caller's list in place, so it must be non-null. For example,
        // ["10:00:00","09:00:00"] becomes "09:00:00,10:00:00", which is compared with the stored
        // list after it is sorted the same way.
        Collections.sort(settingDto.getTimes());
        String newStr = String.join(",", settingDto.getTimes());
        String oldStr = null;

        String key = genKey(settingDto);

        List<String> old = timeSettingMap.get(key);
        if(!CollectionUtils.isEmpty(old)){
            Collections.sort(old);
            oldStr = String.join(",", old);
        }
        // An unchanged list skips the REST save. An empty stored list gives a null `oldStr`, so
        // even an empty new list is saved.
        if(newStr.equals(oldStr)){
            return;
        }

        settingDto.setContent(Joiner.on(",").join(settingDto.getTimes()));
        restManagement.getUserGroupRestClient().saveTimeSetting(settingDto);
        timeSettingMap.put(key, settingDto.getTimes());
        created.add(key);
    }

    public void refreshDelay(TimeSettingDto settingDto){
        // Gathers the queued entries for the same type and instrument. `Item` equality ignores
        // fire time, so these can be matched against freshly built entries.
        Set<Item> existsTaskTimes = queue.stream()
                .filter(k -> k.getType() == settingDto.getType()
                        && ObjectUtils.nullSafeEquals(k.getExchange(), settingDto.getExchange())
                        && ObjectUtils.nullSafeEquals(k.getUnderlying(), settingDto.getUnderlying())
                        && ObjectUtils.nullSafeEquals(k.getContract(), settingDto.getContract())
                        && ObjectUtils.nullSafeEquals(k.getExpiration(), settingDto.getExpiration()))
                .collect(Collectors.toSet());

        if(!CollectionUtils.isEmpty(settingDto.getTimes())) {
            for (String time : settingDto.getTimes()) {
                Item item = new Item(time, settingDto.getType(), settingDto.getExchange(), settingDto.getUnderlying(), settingDto.getContract(), settingDto.getExpiration());
                // Example: queued {09:00:00, 14:00:00} and new times [09:00:00, 15:00:00]. Here
                // 15:00:00 is added, 09:00:00 keeps its existing entry and fire time, and 14:00:00
                // is left in the set to be removed.
                if (!existsTaskTimes.contains(item)) {
                    queue.put(item);
                }
                existsTaskTimes.remove(item);
            }
        }

        // Whatever is left in the set is no longer in the setting, so its queued entry is dropped.
        for(Item item : existsTaskTimes){
            queue.remove(item);
        }
        logger.info("current task size:{}", queue.size());
    }

    private boolean isCreated(TimeSettingType type, String exchange, String underlying, String contract, Integer expiration) {
        String key = genKey(type, exchange, underlying, contract, expiration);
        return created.contains(key);
    }

    public List<String> getTimes(TimeSettingType type) {
        return getTimes(type, null, null, null, null);
    }

    public List<String> getTimes(TimeSettingType type, String exchange, String underlying, String contract, Integer expiration){
        String key = genKey(type, exchange, underlying, contract, expiration);
        // Creates and stores an empty list for an unknown key, so callers always get a list they
        // can change.
        return timeSettingMap.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private String genKey(TimeSettingDto timeSetting) {
        return genKey(timeSetting.getType(), timeSetting.getExchange(), timeSetting.getUnderlying(), timeSetting.getContract(), timeSetting.getExpiration());
    }

    private String genKey(TimeSettingType type, String exchange, String underlying, String contract, Integer expiration){
        // Null parts appear as "null". For example, `getTimes(STOP_ORDER)` looks up
        // "STOP_ORDER_null_null_null_null".
        return type.name() + "_" + exchange + "_" + underlying + "_" + contract + "_" + expiration;
    }

    @Data
    static class Item implements Delayed {
        private String time;
        private TimeSettingType type;
        private String  exchange;
        private String  underlying;
        private String  contract;
        private Integer expiration;

        /**
         * The absolute `System.nanoTime` value at which this entry becomes due. It is set once, in
         * the constructor.
         */
        private long removeTime;

        Item(String time, TimeSettingType type, String exchange, String underlying, String contract, Integer expiration) {
            this.time = time;
            this.type = type;
            this.exchange = exchange;
            this.underlying = underlying;
            this.contract = contract;
            this.expiration = expiration;

            // The time must parse as "HH:mm:ss", or the constructor throws.
            LocalTime lt = FMT1.parseLocalTime(time);

            // next occurrence of the time of day: today, or tomorrow if already passed
            DateTime dt = lt.toDateTimeToday();
            // Example: for "09:30:00" built at 10:00, the entry is due at 09:30 tomorrow, about
            // 23.5 hours away. Built at 09:00, it is due in 30 minutes.
            if(lt.isBefore(LocalTime.now())){
                dt = dt.plusDays(1);
            }

            long interval = dt.getMillis() - System.currentTimeMillis();
            removeTime = TimeUnit.NANOSECONDS.convert(interval,
                    TimeUnit.MILLISECONDS) + System.nanoTime();
        }

        public int compareTo(Delayed o) {
            if(o == null) {
                return 1;
            }
            if(o == this) {
                return 0;
            }
            if(o instanceof Item) {
                Item tmpDelayedItem = (Item) o;
                // Two items are ordered by their absolute due time. Any other `Delayed` is ordered
                // by remaining delay.
                return Long.compare(removeTime, tmpDelayedItem.removeTime);
            }
            long diff = getDelay(TimeUnit.NANOSECONDS) - o.getDelay(TimeUnit.NANOSECONDS);
            return ((diff > 0) ? 1 : ((diff == 0) ? 0 : -1));
        }

        public long getDelay(TimeUnit unit) {
            return unit.convert(removeTime - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || getClass() != o.getClass()) {
                return false;
            }
            final Item item = (Item) o;
            // Equality and hash leave out the due time, so two entries for the same time and
            // instrument built at different moments count as equal for `contains` and `remove`.
            return Objects.equals(time, item.time)
                    && type == item.type
                    && Objects.equals(exchange, item.exchange)
                    && Objects.equals(underlying, item.underlying)
                    && Objects.equals(contract, item.contract)
                    && Objects.equals(expiration, item.expiration);
        }

        public int hashCode() {
            return Objects.hash(time, type, exchange, underlying, contract, expiration);
        }
    }
}

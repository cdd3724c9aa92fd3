/*
 * Keeps the in-memory alarm list that the UI shows, newest first, and saves or restores it as JSON
 * for the current record date. onAlarm stamps each message and pushes it to the front, and can
 * also open the warning window through the controller. recovery builds the per-user notification
 * reader/writer in the static PersonalityConfig field and reloads that day's alarms. persist
 * writes through that same static field, so it relies on recovery or other code having assigned it
 * first.
 */
package com.dalvadex.client.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.manager.WarnMessageManagerController;
import com.dalvadex.client.model.view.AlarmProperty;
import com.dalvadex.client.util.TgraphReadWriter;
import com.dalvadex.common.constants.GlobalConfig;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WarnMessageManager {

    private static final Logger logger = LoggerFactory.getLogger(WarnMessageManager.class);

    @Resource
    private WarnMessageManagerController warnMessageManagerController;

    @Resource
    private UserDataManager userDataManager;

    public WarnMessageManager() {
        // Stored entries with properties AlarmProperty lacks are skipped instead of failing the
        // whole load.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * It is backed by a LinkedList, so the constant inserts at index 0 stay cheap, and it is
     * observable, so bound views refresh on every change.
     */
    private final ObservableList<AlarmProperty> alarms = FXCollections.observableList(new LinkedList<>());

    private final ObjectMapper mapper = new ObjectMapper();

    public ObservableList<AlarmProperty> getAlarms() {
        return alarms;
    }

    /**
     * 每次有报警时,放到队首,不整理合并
     */
    public void onAlarm(String alarm,
                        boolean showWindow) {
        // Uses the current epoch milliseconds as the alarm time.
        onAlarm(System.currentTimeMillis(), alarm,
                showWindow);
    }

    public void onAlarm(long time,
                        String alarm,
                        boolean showWindow) {
        logger.info("alarm:{}", alarm);
        AlarmProperty alarmProperty = new AlarmProperty();
        alarmProperty.setTime(time);
        alarmProperty.setAlarm(alarm);
        // Index 0 keeps the newest alarm on top, and repeated messages are added again without
        // merging.
        alarms.add(0, alarmProperty);

        if (showWindow) {
            warnMessageManagerController.showWarning();
        }
    }

    /**
     * 将当天报警恢复到界面上
     */
    public void recovery() {
        // Resolves to preference/<username>/notification.txt, and a null username becomes the
        // folder "null" via String.valueOf.
        PersonalityConfig.notificationReadWriter = new TgraphReadWriter(Paths.get("preference",
                String.valueOf(userDataManager.getUsername()),
                "notification.txt"));
        String[] notifications = PersonalityConfig.notificationReadWriter.readData();
        if (notifications.length > 0) {
            // Only the first stored line is read, since it holds the whole date-keyed JSON map.
            String data = notifications[0];
            Map<Integer, List<AlarmProperty>> map = null;
            try {
                map = mapper.readValue(data,
                        new TypeReference<Map<Integer, List<AlarmProperty>>>() {
                        });
            } catch (JsonProcessingException e) {
                // A parse error only prints the trace and leaves map null, so nothing is restored.
                e.printStackTrace();
            }
            if (map != null) {
                // Only the entry for today's record date is taken, and Jackson turns the JSON
                // string keys back into Integer keys.
                List<AlarmProperty> list = map.get(GlobalConfig.getRecordDate());
                if (list != null) {
                    // The restored alarms are appended after any alarms already raised this
                    // session.
                    alarms.addAll(list);
                }
            }
        }
    }

    /**
     * 将当天报警信息存储
     */
    public void persist() {
        int recordDate = GlobalConfig.getRecordDate();
        Map<Integer, List<AlarmProperty>> map = new HashMap<>();
        // The live alarm list is stored under today's date alone, e.g. {"<date>":[...]}, so no
        // other day's entry is written.
        map.put(recordDate, alarms);
        String res = null;
        try {
            res = mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // The result is copied to an effectively final local so the anonymous class below can
        // capture it, and it is null if serialization failed.
        String finalRes = res;
        // Double-brace initialization builds a one-element ArrayList holding the JSON line.
        PersonalityConfig.notificationReadWriter.putData(new ArrayList<String>() {
            {
                add(finalRes);
            }
        });
    }
}

/*
 * Polls the monitor REST client every ten seconds on one background thread, mirrors each reported
 * service status into an observable list for the JavaFX UI, and raises alarm messages through the
 * warning manager. Calling init starts the loop after a position-diff query; each call schedules
 * another loop on the shared executor. The polling thread decides on alerts and keeps the last
 * alert text, while list changes and alarm calls are passed to the FX thread with
 * Platform.runLater.
 */
package com.dalvadex.client.manager;

import com.google.common.base.Joiner;
import com.dalvadex.client.model.view.MonitorProperty;
import com.dalvadex.common.model.dto.ServiceStatusDto;
import com.dalvadex.common.util.concurrent.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MonitorManager {
    private static final Logger logger = LoggerFactory.getLogger(MonitorManager.class);

    @Resource
    private WarnMessageManager warnMessageManager;

    @Resource
    private RestManagement restManagement;

    /**
     * Last alert raised, written only on the polling thread; comparing against it means a given
     * text raises an alarm once until the text changes.
     */
    private String alertMessage;

    private ObservableList<MonitorProperty> monitorList = FXCollections.observableArrayList();

    /**
     * Static, so every instance shares one thread; ticks never overlap, and a slow query pushes
     * the next tick back.
     */
    private static final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Monitor-ScheduledExecutor"));


    public void init(){
        restManagement.getMonitorRestClient().queryPositionDiff();
        // First run starts at once, then ten seconds after each run finishes.
        executorService.scheduleWithFixedDelay(() -> {
            try {
                Collection<ServiceStatusDto> statusReport;
                String newAlertMessage = null;
                try {
                    statusReport = restManagement.getMonitorRestClient().queryAllStatus();
                } catch (Exception e) {
                    // A failed query marks every row down (status 0) and returns early, which also
                    // skips the all-up check below.
                    Platform.runLater(() -> monitorList.forEach(o -> o.setStatus(0)));
                    newAlertMessage = "Service status failed.";
                    if (!newAlertMessage.equals(alertMessage)) {
                        alertMessage = newAlertMessage;

                        Platform.runLater(() -> {
                            warnMessageManager.onAlarm(alertMessage, true);
                        });
                    }
                    return;
                }
                // Down services are gathered here on the polling thread, so alert text does not
                // depend on the queued UI update.
                List<String> unWorkServices = new ArrayList<>();
                for (ServiceStatusDto s : statusReport) {
                    if (s.getStatus() == 0) {
                        unWorkServices.add(s.getService());
                    }
                }
                Platform.runLater(() -> {
                // Rows are matched by service name; a known row gets the new status but only takes
                // the latest time when status is 1, so a down service keeps its last up time; an
                // unknown name adds a row, and rows missing from the report stay unchanged.
                for (ServiceStatusDto s : statusReport) {
                    boolean flag = false;
                    for (MonitorProperty o : monitorList) {
                        if (o.getService().equals(s.getService())) {
                            o.setStatus(s.getStatus());
                            if (o.getStatus() == 1) {
                                o.setLatestTime(s.getLatestTime());
                            }

                            flag = true;
                            break;
                        }
                    }

                    if (!flag) {
                        final MonitorProperty monitorProperty = new MonitorProperty();
                        monitorProperty.setService(s.getService());
                        monitorProperty.setStatus(s.getStatus());
                        monitorProperty.setServiceType(s.getServiceType());
                        monitorProperty.setServerAddress(s.getAddress());
                        monitorProperty.setLatestTime(s.getLatestTime());
                        monitorList.add(monitorProperty);
                    }
                }
                });

                if (!unWorkServices.isEmpty()) {
                    // For down services a and b this gives "Service: [a,b] is down."
                    newAlertMessage = "Service: [" + Joiner.on(",").join(unWorkServices) + "] is down.";
                    if (!newAlertMessage.equals(alertMessage)) {
                        alertMessage = newAlertMessage;

                        Platform.runLater(() -> {
                            warnMessageManager.onAlarm(alertMessage, true);
                        });
                    }
                }

                // newAlertMessage stays null only when the query worked and nothing is down, so an
                // earlier alert is cleared and "all up" is announced once.
                if (newAlertMessage == null && this.alertMessage != null) {
                    alertMessage = null;
                    Platform.runLater(() -> {
                        warnMessageManager.onAlarm("Service all up.", true);
                    });
                }
            } catch (Exception e) {
                // Catching here keeps the task scheduled, because an exception escaping a
                // fixed-delay task stops its later runs.
                logger.error("Monitor task failed:", e);
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Live list, changed on the FX thread by the polling task.
     */
    public ObservableList<MonitorProperty> getMonitorList(){
        return monitorList;
    }
}

/*
 * Logs in as risk1, opens the time settings window, adds a second position snapshot time through
 * the time input prompt, applies it, and reads the stored setting back from the backend. The table
 * is expected to start with exactly one time, so the test depends on the backend's initial data.
 * The prompt's yes must come before the apply button, since it adds the row that apply sends.
 */
package com.dalvadex.client;

import com.dalvadex.client.controller.AdminTimeSettingController;
import com.dalvadex.client.controller.alert.AlertTimeInputController;
import com.dalvadex.client.manager.RestManagement;
import com.dalvadex.client.model.user.TimeSettingProperty;
import com.dalvadex.common.model.constant.TimeSettingType;
import com.dalvadex.common.model.dto.TimeSettingDto;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dalvadex.client.ClientHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/** For the risk user: the position snapshot times, shared by all users (user id 0). */
class PositionSnapshotTest {
    @BeforeAll
    static void startClient() throws Exception {
        start(false);
    }

    @Test
    void riskUserAddsAPositionSnapshotTimeAndAppliesIt() {
        loginAndWait("risk1", "risk1");
        menu("TimeSettings");
        AdminTimeSettingController admin = (AdminTimeSettingController) await("AdminTimeSettingController").getController();
        // Each row is cast to TimeSettingProperty because the table's item type is not fixed to it
        // here.
        assertEquals(List.of("15:05:00"), fx(() -> admin.positionTimeTV.getItems().stream()
                .map(row -> ((TimeSettingProperty) row).getTime()).collect(Collectors.toList())));

        fx(() -> admin.tabPane.getSelectionModel().select(admin.positionTab));
        // A primary single click built field by field and queued with later instead of fx; the
        // prompt it opens is then picked up by await.
        later(() -> admin.positionTimeAddBtn.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
        AlertTimeInputController input = (AlertTimeInputController) await("AlertTimeInputController").getController();
        fx(() -> {
            input.inputTime.getEditor().setText("15:10:00");
            input.yes();
        });
        click(admin.positionTimeApplyBtn);

        assertEquals(com.dalvadex.client.fxml.FxmlBeanConfiguration.resourceBundle.getString("success"), fx(() -> admin.message2.getText()));
        // Read straight from the REST client for user id 0, not from the table, so this checks
        // what the backend stored.
        TimeSettingDto saved = bean(RestManagement.class).getUserGroupRestClient().getTimeSettings(0).stream()
                .filter(setting -> setting.getType() == TimeSettingType.POSITION_SNAPSHOT).findFirst().orElseThrow();
        // The stored content joins the times with commas, the old one first: 15:05:00 and the
        // added 15:10:00 give the string below.
        assertEquals("15:05:00,15:10:00", saved.getContent());
    }
}

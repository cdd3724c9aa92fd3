/*
 * Provides the tabbed multi-window container for WarnMessageController windows, using the plain
 * WindowParam type for each tab. It supplies the StageWindow name, the localized "earlyWarning"
 * title and the alarm dialog factory for new tabs, and it reads a saved JSON array back into
 * WindowParam objects.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.controller.WarnMessageController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.window.WindowParam;

import java.util.List;

import javafx.scene.input.KeyEvent;

/**
 * WarnMessage 多屏 tab window 管理类
 * */
public class WarnMessageManagerController extends ManagerController<WarnMessageController, WindowParam> {
    @Override
    public String name() {
        return StageWindow.WARN_MESSAGE_MANAGER.name();
    }

    @Override
    public String tabTitle() {
        return resourceBundle.getString("earlyWarning");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.alarmDialog();
    }

    @Override
    public List<WindowParam> paramRead(String params) throws JsonProcessingException {
        // The TypeReference carries the List<WindowParam> element type to Jackson, and bad input
        // throws JsonProcessingException.
        return mapper.readValue(params, new TypeReference<List<WindowParam>>() {
        });
    }

    @Override
    public void additionShortcutKeys(KeyEvent e) {
        //no shortcut key
    }

}

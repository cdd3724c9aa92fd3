/*
 * Holds client-wide user interface settings as static fields that any class reads and replaces
 * directly: the skin stylesheet, open dialogs, window and workspace preferences, column layouts,
 * contract parameters and the user config. The reader/writer fields start null and must be
 * assigned before use, while the final maps and lists keep one instance whose contents change.
 */
package com.dalvadex.client.config;

import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.TgraphColumnTemplate;
import com.dalvadex.client.core.WindowPreference;
import com.dalvadex.client.core.WindowWorkspace;
import com.dalvadex.client.model.UserConfig;
import com.dalvadex.client.util.PreferenceReaderWriter;
import com.dalvadex.client.util.TgraphReadWriter;
import com.dalvadex.client.util.WorkspaceReaderWriter;
import com.dalvadex.common.util.ConcurrentSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersonalityConfig {

    // CSS url
    public static String currentSkinUrl = PersonalityConfig.class.getResource("/skin.bss").toExternalForm();

    // PopWindow is open
    public static Set<FXMLDialog> openFxmlDialogs = new ConcurrentSet<>();

    public static List<WindowPreference> positionPreference = new ArrayList<>();

    public static PreferenceReaderWriter positionReaderWrite;

    public static WorkspaceReaderWriter workspaceReadWriter;
    /**
     * Each thread sees only the WindowPreference it set itself, and null until it sets one.
     */
    public static final ThreadLocal<WindowPreference> NOW_WP_THREAD_LOCAL = new ThreadLocal<>();

    public static TgraphReadWriter tgraphReadWriter;
    public static TgraphReadWriter tgraphTempReadWriter;
    public static TgraphReadWriter tgraphContractParamReadWriter;
    public static TgraphReadWriter componentColumnReadWriter;
    public static TgraphReadWriter notificationReadWriter;
    public static TgraphReadWriter userConfigReadWriter;

    public static final Map<String, String> TGRAPH_COLUMNS = new HashMap<>();
    public static final List<TgraphColumnTemplate> TGRAPH_COLUMN_TEMPLATES = new ArrayList<>();
    /**
     * Keyed by string, each entry holding its own map of named parameter values.
     */
    public static final Map<String, Map<String, Object>> TGRAPH_CONTRACT_PARAMS = new HashMap<>();
    public static final Map<String, String> COMPONENT_COLUMNS = new HashMap<>();
    public static final List<WindowWorkspace> WORKSPACES = new ArrayList<>();

    public static UserConfig userConfig = new UserConfig();

    /**
     * Starts false; nothing here changes it.
     */
    public static boolean isStart = false;
}

package com.dalvadex.client.constant;

/**
 * GUI Constants Class
 */
public interface Constants {

    //Main Window Height
    int MAIN_WINDOW_HEIGHT = 65;
    // ChildWidow Position Y
    int CHILD_WINDOW_POS_Y = 55;

    /**
     * Relative directory name, resolved against the working directory. ClientApplication creates
     * it at startup if it is missing.
     */
    String DIR_PREFERENCE = "preference";

    // window position filename
    String GUI_PREFERENCE_FILENAME = "GuiPreference.txt";
    String DEFAULT_TEMPLATE = "template";

    // tgraph filename
    String TGRAPH_COLUMN_FILENAME = "tgraphColumn.txt";
    String TGRAPH_COLUMN_TEMPLATE_FILENAME = "tgraphColumnTemplate.txt";
    String TGRAPH_CONTRACT_PARAM_FILENAME = "tgraphContractParam.txt";

    // workspace filename
    String WORKSPACE_FILENAME = "workspace.txt";

    /**
     * These prefixes end in an underscore. Whatever is appended to them stays separated from the
     * prefix.
     */
    String COMPONENT_POSITION = "position_";
    String COMPONENT_ORDER = "order_";
    String COMPONENT_TRADE = "trade_";
    String COMPONENT_MARKETDATA = "marketData_";

    String COMPONENT_COLUMN_FILENAME = "componentColumn.txt";

    String NOTIFICATION_FILENAME = "notification.txt";

    /**
     * This is the only per-user file here named as JSON; the others use .txt.
     */
    String USER_CONFIG_FILENAME = "config.json";
    String ALL = "ALL";

    /**
     * Product Data filename
     */
    String PRODUCT_DATA_FILENAME = "ProductData.csv";
    String PRODUCT_DATA_UPDATE_FILENAME = "ProductDataUpdate.txt";

    /**
     * IP data filename
     */
    String NETWORK_DATA_FILENAME = "netWorkData.txt";
    String NETWORK_CUSTOM_DATA_FILENAME = "netWorkCustomData.txt";

    /**
     * User data filename
     */
    String USER_LOGIN_DATA_FILENAME = "userLoginData.txt";
    String USER_LOGIN_CUSTOM_DATA_FILENAME = "userLoginCustomData.txt";

    /**
     * Last Login user filename
     */
    String LAST_LOGIN_USER = "lastLoginUser.txt";

    /**
     * My config filename
     */
    String MY_CONFIG_FILENAME = "myConfig.txt";
}

/*
 * Lombok @Data bean that pairs a template name with int arrays keyed first by TStructureColumn and
 * then by PutOrCall.
 */
package com.dalvadex.client.core;

import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.common.messages.PutOrCall;

import java.util.Map;

import lombok.Data;

/**
 * T型报价列配置模板
 *
 */
@Data
public class TgraphColumnTemplate {

    private String name;

    private Map<TStructureColumn, Map<PutOrCall, int[]>> columnOrderConfig;

}

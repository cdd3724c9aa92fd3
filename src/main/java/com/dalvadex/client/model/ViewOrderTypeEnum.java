/*
 * Four order-type constants, with NULL_VAL holding ordinal zero.
 */
package com.dalvadex.client.model;

public enum  ViewOrderTypeEnum {
    NULL_VAL, IOC, FOK ,GFD
}

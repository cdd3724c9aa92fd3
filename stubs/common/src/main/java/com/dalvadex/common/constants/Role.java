// Stand-in for the maker's library com.dalvadex.common: user roles. A user's root is the product
// of the values of its roles, so a role is held when root is divisible by its value.
package com.dalvadex.common.constants;

public enum Role {

    TRADER(2),
    RISK(3);

    private final int value;

    Role(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}

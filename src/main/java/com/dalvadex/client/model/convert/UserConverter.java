/*
 * Shows a UserDto by its user name for display, and fromString always returns null.
 */
package com.dalvadex.client.model.convert;

import com.dalvadex.common.model.dto.UserDto;

public class UserConverter extends javafx.util.StringConverter<UserDto> {

	@Override
	public String toString(UserDto object) {
		return object.getUserName();
	}

	@Override
	public UserDto fromString(String string) {
		return null;
	}

}

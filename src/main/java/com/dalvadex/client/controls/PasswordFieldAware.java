/*
 * Lets a component expose a password string through a single getter.
 */
package com.dalvadex.client.controls;

public interface PasswordFieldAware {

	public String getPassword();
}

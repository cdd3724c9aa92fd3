/*
 * Methods CoreDispatchController calls on each dialog's controller to name, open, reinitialise and
 * close it.
 */
package com.dalvadex.client.core;

public interface DialogController {
	public void setDialog(FXMLDialog dialog);
	public void reopenInit();
	public void start();
	public String name();
	public <T> void open(StringBuilder columns, T... param);
	public void closeWindow();
}

/*
 * Listener base: a Runnable whose untyped parameter map is set by the caller right before run.
 */
package cc.dormerex.lib_app.sqlite;

import java.util.Map;

public abstract class DataRunnable implements Runnable {
	private Map params;

	public Map getParams() {
		return params;
	}

	public void setParams(Map params) {
		this.params = params;
	}

	@Override
	public abstract void run();
}

/*
 * Passes the outcome of an xUtils request to a RequestCallback as an integer code. A successful,
 * non-null Response passes its own code, while an error or a null response passes 1.
 */
package com.cyrevo.android.vsp.launcher.vspapp;

import com.cyrevo.android.vsp.launcher.response.Response;

import org.xutils.common.Callback;

public final class VspAppManager$1 implements Callback.CommonCallback {
	final VspAppManager manager;
	final VspAppManager.RequestCallback callback;
	
	public VspAppManager$1(VspAppManager manager, VspAppManager.RequestCallback callback) {
		this.manager = manager;
		this.callback = callback;
	}

	/**
	 * Cancellation passes nothing to the callback.
	 */
	@Override
	public final void onCancelled(Callback.CancelledException cex) {

	}

	@Override
	public final void onError(Throwable ex, boolean isOnCallback) {
		// The throwable is dropped, so the callback cannot tell an error from a null response.
		if (callback != null) {
			callback.onRequestResult(1);
		}
	}

	@Override
	public final void onFinished() {

	}

	@Override
	public final void onSuccess(Object result) {
		Response response = (Response) result;
		if (callback != null) {
			if (response != null) {
				callback.onRequestResult(response.code);
			} else {
				callback.onRequestResult(1);
			}
		}
	}
}

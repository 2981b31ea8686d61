/*
 * Handles an xUtils response by casting its data to a MediaAppItem array and passing that array to
 * VspAppManager.updateMediaApps, while errors and cancellation are ignored.
 */
package com.cyrevo.android.vsp.launcher.vspapp;

import com.cyrevo.android.vsp.launcher.response.Response;

import org.xutils.common.Callback;

public final class VspAppManager$2 implements Callback.CommonCallback {
	final VspAppManager manager;
	
	public VspAppManager$2(VspAppManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onCancelled(Callback.CancelledException cex) {

	}

	@Override
	public final void onError(Throwable ex, boolean isOnCallback) {

	}

	@Override
	public final void onFinished() {

	}

	@Override
	public final void onSuccess(Object result) {
		Response response = (Response) result;
		// Only a non-empty array is passed on, so a null response, null data or an empty array
		// never calls updateMediaApps.
		if (response != null && response.data != null && ((MediaAppItem[]) response.data).length > 0) {
			VspAppManager.updateMediaApps(manager, (MediaAppItem[]) response.data);
		}
	}
}

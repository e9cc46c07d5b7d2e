/*
 * Callback pair reporting either a resolved MLocation or a failure message.
 */
package com.quabelor.mindate.interfaces;

import com.quabelor.mindate.model.MLocation;

public interface HLocationListener {

	abstract void onSuccess(MLocation location);
	
	abstract void onFail(String msg);
}

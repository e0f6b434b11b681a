package com.gartenix.slickjob.core.Interaction;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.domain.HandleCallbackParam;
import com.gartenix.slickjob.core.domain.RegistryParam;

import java.util.List;

/**
 * Calls an executor makes toward the admin: reporting job callbacks and adding or removing its
 * registry entry.
 */
public interface AdminInteraction {

	/**
	 * callback
	 *
	 * @param callbackParamList
	 * @return
	 */
	public ReturnT<String> callback(List<HandleCallbackParam> callbackParamList);

	/**
	 * registry
	 *
	 * @param registryParam
	 * @return
	 */
	public ReturnT<String> registry(RegistryParam registryParam);

	/**
	 * registry remove
	 *
	 * @param registryParam
	 * @return
	 */
	public ReturnT<String> registryRemove(RegistryParam registryParam);


}

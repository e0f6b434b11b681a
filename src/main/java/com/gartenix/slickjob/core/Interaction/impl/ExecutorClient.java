/*
 * Sends job commands to one executor as HTTP POST bodies through JobRemotingUtil, with one
 * endpoint per operation appended to the base address. Each request carries the access token and
 * timeout, and the reply is decoded as String or LogResult.
 */
package com.gartenix.slickjob.core.Interaction.impl;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.Interaction.ExecutorInteraction;
import com.gartenix.slickjob.core.domain.IdleBeatParam;
import com.gartenix.slickjob.core.domain.KillParam;
import com.gartenix.slickjob.core.domain.LogParam;
import com.gartenix.slickjob.core.domain.LogResult;
import com.gartenix.slickjob.core.domain.TriggerParam;
import com.gartenix.slickjob.util.JobRemotingUtil;

public class ExecutorClient implements ExecutorInteraction {

	private String addressUrl;
	
	private String accessToken;
	
	public ExecutorClient() {}

	public ExecutorClient(String addressUrl) {
		this.addressUrl = addressUrl;
		if (!this.addressUrl.endsWith("/")) {
			this.addressUrl = this.addressUrl + "/";
		}
	}

	public ExecutorClient(String addressUrl, String accessToken) {
		this.addressUrl = addressUrl;
		this.accessToken = accessToken;

		if (!this.addressUrl.endsWith("/")) {
			this.addressUrl = this.addressUrl + "/";
		}
	}
	
	
	/**
	 * Passed unchanged as the timeout argument of every request.
	 */
	private int timeout = 3;	//客户端获取数据的超时时间
	
	
	@Override
	public ReturnT<String> beat() {
		// The beat carries an empty string as its body.
		return JobRemotingUtil
				.postBody(addressUrl + "beat", accessToken, timeout,"",String.class);
	}

	@Override
	public ReturnT<String> idleBeat(IdleBeatParam idleBeatParam) {
		return JobRemotingUtil
				.postBody(addressUrl + "idleBeat", accessToken, timeout, idleBeatParam, String.class);
	}

	/**
	 * Same as run, but posts to an endpoint the caller chooses, relative to the base address,
	 * instead of "run".
	 */
	public ReturnT<String> run(TriggerParam triggerParam,String path){
		return JobRemotingUtil
				.postBody(addressUrl + path, accessToken, timeout, triggerParam, String.class);
	}
	
	@Override
	public ReturnT<String> run(TriggerParam triggerParam) {
		return JobRemotingUtil
				.postBody(addressUrl + "run", accessToken, timeout, triggerParam, String.class);
	}

	@Override
	public ReturnT<String> kill(KillParam killParam) {
		return JobRemotingUtil
				.postBody(addressUrl + "kill", accessToken, timeout, killParam, String.class);
	}
	
	@Override
	public ReturnT<LogResult> log(LogParam logParam) {
		return JobRemotingUtil
				.postBody(addressUrl + "log", accessToken, timeout, logParam, LogResult.class);
	}
	
}

package com.gartenix.slickjob.core.Interaction;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.domain.IdleBeatParam;
import com.gartenix.slickjob.core.domain.KillParam;
import com.gartenix.slickjob.core.domain.LogParam;
import com.gartenix.slickjob.core.domain.LogResult;
import com.gartenix.slickjob.core.domain.TriggerParam;

/**
 * Operations invoked on one executor: liveness and idle checks, trigger, kill and log fetch. Each
 * answer is wrapped in ReturnT.
 */
public interface ExecutorInteraction {

	/**
	 * beat
	 * @return
	 */
	public ReturnT<String> beat();
	
	/**
	 * idle beat
	 * 
	 * @param idleBeatParam
	 * @return
	 */
	public ReturnT<String> idleBeat(IdleBeatParam idleBeatParam);
	
	
	/**
	 * run
	 * @param triggerParam
	 * @return
	 */
	public ReturnT<String> run(TriggerParam triggerParam);

	/**
	 * kill
	 * @param killParam
	 * @return
	 */
	public ReturnT<String> kill(KillParam killParam);

	/**
	 * log
	 * @param logParam
	 * @return
	 */
	public ReturnT<LogResult> log(LogParam logParam);
	
}

/*
 * Base for strategies that choose one executor address from a candidate list for a trigger.
 */
package com.gartenix.slickjob.core.schedule.trigger.route;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.domain.TriggerParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExecutorRouter {
    /**
     * Static and named after the base class, so every subclass logs under ExecutorRouter.
     */
    protected static Logger logger = LoggerFactory.getLogger(ExecutorRouter.class);

    /**
     * route address
     *
     * @param triggerParam
     * @param addressList
     * @return  ReturnT.content=address
     */
    public abstract ReturnT<String> route(TriggerParam triggerParam,List<String> addressList);
}

package com.gartenix.slickjob.core.schedule.trigger.route;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.ScheduleJob;
import com.gartenix.slickjob.core.domain.IdleBeatParam;
import com.gartenix.slickjob.core.domain.TriggerParam;
import com.gartenix.slickjob.core.schedule.trigger.TaskGroup;
import com.gartenix.slickjob.pojo.AppInfo;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 执行器路由策略
 */
public enum ExecutorRouteStrategyEnum {

    FIRST("第一个", new ExecutorRouter() {
        @Override
        public ReturnT<String> route(TriggerParam triggerParam, List<String> addressList) {
            return new ReturnT<String>(addressList.get(0));
        }
    }),
    LAST("最后一个", new ExecutorRouter() {
        @Override
        public ReturnT<String> route(TriggerParam triggerParam, List<String> addressList) {
            return new ReturnT<String>(addressList.get(addressList.size() - 1));
        }
    }),
    ROUND("轮询", new ExecutorRouter() {
        // 每个任务各自轮转
        private final ConcurrentHashMap<Integer, AtomicInteger> routeCountEachJob = new ConcurrentHashMap<>();

        @Override
        public ReturnT<String> route(TriggerParam triggerParam, List<String> addressList) {
            int count = routeCountEachJob.computeIfAbsent(triggerParam.getJobId(), k -> new AtomicInteger()).getAndIncrement();
            return new ReturnT<String>(addressList.get(Math.floorMod(count, addressList.size())));
        }
    }),
    RANDOM("随机", new ExecutorRouter() {
        @Override
        public ReturnT<String> route(TriggerParam triggerParam, List<String> addressList) {
            return new ReturnT<String>(addressList.get(ThreadLocalRandom.current().nextInt(addressList.size())));
        }
    }),
    FAILOVER("故障转移", new ExecutorRouter() {
        @Override
        public ReturnT<String> route(TriggerParam triggerParam, List<String> addressList) {
            StringBuilder msg = new StringBuilder();
            for (String address : addressList) {
                ReturnT<String> beatResult;
                try {
                    beatResult = ScheduleJob.getExecutorBiz("http://" + address, accessToken(triggerParam)).beat();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    beatResult = new ReturnT<String>(ReturnT.FAIL_CODE, e.getMessage());
                }
                msg.append("心跳检测：").append(address).append(", ").append(beatResult.getCode()).append(", ").append(beatResult.getMsg()).append(";");
                if (beatResult.getCode() == ReturnT.SUCCESS_CODE) {
                    return new ReturnT<String>(address);
                }
            }
            return new ReturnT<String>(ReturnT.FAIL_CODE, msg.toString());
        }
    }),
    BUSYOVER("忙碌转移", new ExecutorRouter() {
        @Override
        public ReturnT<String> route(TriggerParam triggerParam, List<String> addressList) {
            StringBuilder msg = new StringBuilder();
            for (String address : addressList) {
                ReturnT<String> idleBeatResult;
                try {
                    idleBeatResult = ScheduleJob.getExecutorBiz("http://" + address, accessToken(triggerParam))
                            .idleBeat(new IdleBeatParam(triggerParam.getJobId()));
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    idleBeatResult = new ReturnT<String>(ReturnT.FAIL_CODE, e.getMessage());
                }
                msg.append("空闲检测：").append(address).append(", ").append(idleBeatResult.getCode()).append(", ").append(idleBeatResult.getMsg()).append(";");
                if (idleBeatResult.getCode() == ReturnT.SUCCESS_CODE) {
                    return new ReturnT<String>(address);
                }
            }
            return new ReturnT<String>(ReturnT.FAIL_CODE, msg.toString());
        }
    });

    private final String title;
    private final ExecutorRouter router;

    ExecutorRouteStrategyEnum(String title, ExecutorRouter router) {
        this.title = title;
        this.router = router;
    }

    public String getTitle() {
        return title;
    }

    public ExecutorRouter getRouter() {
        return router;
    }

    /**
     * 触发前刚经 TaskGroup 加载的应用，其 appSecret 即执行器的访问令牌
     */
    private static String accessToken(TriggerParam triggerParam) {
        AppInfo appInfo = TaskGroup.getTaskGroup1(triggerParam.getAppId());
        return appInfo == null ? null : appInfo.getAppSecret();
    }

    public static ExecutorRouteStrategyEnum match(String name, ExecutorRouteStrategyEnum defaultItem) {
        if (name != null) {
            for (ExecutorRouteStrategyEnum item : ExecutorRouteStrategyEnum.values()) {
                if (item.name().equals(name)) {
                    return item;
                }
            }
        }
        return defaultItem;
    }
}

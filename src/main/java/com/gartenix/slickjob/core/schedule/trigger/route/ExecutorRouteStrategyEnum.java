/*
 * Each constant pairs a display title with an ExecutorRouter that picks one address from a
 * non-empty list. TriggerTask finds the constant by name through match, with a fallback. FIRST,
 * LAST, ROUND and RANDOM choose by position without contacting executors. FAILOVER and BUSYOVER
 * call each executor in list order and take the first check that returns the success code; when
 * none does, every check outcome is gathered into the failure message. Each router instance is
 * shared by all triggers, so ROUND's per-job counters last as long as the enum.
 */
package com.gartenix.slickjob.core.schedule.trigger.route;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.Interaction.ExecutorInteraction;
import com.gartenix.slickjob.core.ScheduleJob;
import com.gartenix.slickjob.core.domain.IdleBeatParam;
import com.gartenix.slickjob.core.domain.TriggerParam;
import com.gartenix.slickjob.core.schedule.trigger.TaskGroup;
import com.gartenix.slickjob.pojo.AppInfo;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * 执行器路由策略
 */
public enum ExecutorRouteStrategyEnum {

    FIRST("第一个", new ExecutorRouter() {
        @Override
        public ReturnT<String> route(TriggerParam triggerParam, List<String> addressList) {
            // The list must not be empty, or get throws. TriggerTask only routes after checking
            // that the list is not empty.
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

        // ROUND keeps one counter per job id, so two jobs on the same list rotate independently;
        // counters are never removed.
        @Override
        public ReturnT<String> route(TriggerParam triggerParam, List<String> addressList) {
            int count = routeCountEachJob.computeIfAbsent(triggerParam.getJobId(), k -> new AtomicInteger()).getAndIncrement();
            // floorMod keeps the index non-negative after the counter wraps past
            // Integer.MAX_VALUE. For example, count 4 with 3 addresses gives index 1, and count -1
            // gives index 2.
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
            // The first executor that answers its beat check is chosen.
            return firstAnswering(triggerParam, addressList, "心跳检测", ExecutorInteraction::beat);
        }
    }),
    BUSYOVER("忙碌转移", new ExecutorRouter() {
        @Override
        public ReturnT<String> route(TriggerParam triggerParam, List<String> addressList) {
            // Each executor is asked whether it is idle for this job id, and the first idle one is
            // chosen.
            return firstAnswering(triggerParam, addressList, "空闲检测",
                    executor -> executor.idleBeat(new IdleBeatParam(triggerParam.getJobId())));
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
     * 第一个检测结果为 200 的地址
     */
    private static ReturnT<String> firstAnswering(TriggerParam triggerParam, List<String> addressList, String checkTitle,
                                                  Function<ExecutorInteraction, ReturnT<String>> check) {
        StringBuilder msg = new StringBuilder();
        for (String address : addressList) {
            ReturnT<String> checkResult;
            try {
                // A check that throws counts as a failure, so the loop moves on to the next
                // address.
                checkResult = check.apply(ScheduleJob.getExecutorInteraction("http://" + address, accessToken(triggerParam)));
            } catch (Exception e) {
                ExecutorRouter.logger.error(e.getMessage(), e);
                checkResult = new ReturnT<String>(ReturnT.FAIL_CODE, e.getMessage());
            }
            // Every check, including a successful one, is appended, but the message is returned
            // only when no address passed.
            msg.append(checkTitle).append("：").append(address).append(", ").append(checkResult.getCode()).append(", ").append(checkResult.getMsg()).append(";");
            if (checkResult.getCode() == ReturnT.SUCCESS_CODE) {
                return new ReturnT<String>(address);
            }
        }
        return new ReturnT<String>(ReturnT.FAIL_CODE, msg.toString());
    }

    /**
     * 触发前刚经 TaskGroup 加载的应用，其 appSecret 即执行器的访问令牌
     */
    private static String accessToken(TriggerParam triggerParam) {
        // Reads the app from TaskGroup's cache by the trigger's app id; a missing app gives a null
        // token.
        AppInfo appInfo = TaskGroup.getCachedTaskGroup(triggerParam.getAppId());
        return appInfo == null ? null : appInfo.getAppSecret();
    }

    public static ExecutorRouteStrategyEnum match(String name, ExecutorRouteStrategyEnum defaultItem) {
        if (name != null) {
            for (ExecutorRouteStrategyEnum item : ExecutorRouteStrategyEnum.values()) {
                // The match is exact and case-sensitive on the constant name, not the title, so
                // "ROUND" matches while "round" or the title returns the default.
                if (item.name().equals(name)) {
                    return item;
                }
            }
        }
        return defaultItem;
    }
}

/*
 * Names the five sources that can start a job run, each with a human-readable title.
 */
package com.gartenix.slickjob.core.schedule.trigger;

public enum TriggerTypeEnum {

    MANUAL("手动触发"),
    CRON("Cron触发"),
    RETRY("失败重试触发"),
    API("API触发"),
    PARENT("父任务触发"),;

    private String title;

    TriggerTypeEnum(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}

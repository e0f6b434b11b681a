/*
 * Lists how executor addresses get registered: automatically through ZooKeeper, or entered by
 * hand.
 */
package com.gartenix.slickjob.core.schedule.trigger;

public enum RegisterTypeEnum {
    ZK_AUTO("zk_auto"),
    MANUAL("manual"),;

    RegisterTypeEnum(String scheduleType) {
        this.scheduleType = scheduleType;
    }
    private String scheduleType;

    public String getScheduleType() {
        return scheduleType;
    }

    /**
     * Compares with the constant name, not the stored string, so "ZK_AUTO" matches, while
     * "zk_auto" or null returns defaultItem.
     */
    public static RegisterTypeEnum match(String name, RegisterTypeEnum defaultItem) {
        if (name != null) {
            for (RegisterTypeEnum item : RegisterTypeEnum.values()) {
                if (item.name().equals(name)) {
                    return item;
                }
            }
        }
        return defaultItem;
    }
}

/*
 * Lombok @Data generates the accessors; validPermission decides app access from role and the
 * permission list.
 */
package com.gartenix.slickjob.pojo;

import java.util.Date;

import lombok.Data;

/**
 * 用户
 */
@Data
public class ScheduleJobUser {

    private int id;
    private String username;
    private String password;
    // 1 管理员，0 普通用户
    private int role;
    // 有权限的应用 id，逗号分隔
    private String permission;
    private Date createTime;
    private Date updateTime;

    /**
     * Role 1 grants every app. Otherwise the comma-separated items are trimmed and compared
     * exactly with the app id: "3, 12" allows app 12 but not app 1. A null or blank list allows
     * nothing.
     */
    public boolean validPermission(int appId) {
        if (this.role == 1) {
            return true;
        }
        if (this.permission != null && this.permission.trim().length() > 0) {
            for (String permissionItem : this.permission.split(",")) {
                if (String.valueOf(appId).equals(permissionItem.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

}

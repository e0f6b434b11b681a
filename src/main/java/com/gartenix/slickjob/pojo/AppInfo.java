/*
 * Lombok @Data generates the accessors. TriggerTask sends appSecret to executors as their access
 * token.
 */
package com.gartenix.slickjob.pojo;

import java.util.Date;

import lombok.Data;

/**
 * 应用（执行器分组）
 */
@Data
public class AppInfo {

    private Integer id;
    private String appName;
    // 执行器的访问令牌
    private String appSecret;
    private String author;
    private String remark;
    // 0 启用
    private Integer status;
    private Date createTime;
    private Date updateTime;

}

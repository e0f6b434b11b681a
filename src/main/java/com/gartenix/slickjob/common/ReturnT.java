/*
 * Carries a status code, a message and a payload as the JSON reply, and page number, page size and
 * total only when the paging constructor is used. NON_NULL inclusion leaves any null field out of
 * the JSON, which is why the page fields are boxed Integers: a never-set page field does not
 * appear at all.
 */
package com.gartenix.slickjob.common;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Data;

/**
 * 统一返回结果，分页查询时另带页码、每页条数与总数
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReturnT<T> implements Serializable {
    public static final long serialVersionUID = 42L;

    public static final int SUCCESS_CODE = 200;
    public static final int FAIL_CODE = 500;

    public static final ReturnT<String> SUCCESS = new ReturnT<String>(SUCCESS_CODE, null);
    public static final ReturnT<String> FAIL = new ReturnT<String>(FAIL_CODE, null);
    public static final ReturnT<String> NO_AUTH = new ReturnT<String>(403, ReturnCommon.SYSTEM_PERMISSION_LIMIT);

    private int code;
    private String msg;
    private T content;

    private Integer pageNo;
    private Integer pageSize;
    private Integer total;

    public ReturnT() {
    }

    public ReturnT(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @SuppressWarnings("unchecked")
    public ReturnT(Object content) {
        this.code = SUCCESS_CODE;
        this.content = (T) content;
    }

    /**
     * Delegates to the content constructor so the code becomes 200, then fills the page fields;
     * e.g. (2, 10, 35, list) serializes pageNo 2, pageSize 10 and total 35 beside the list.
     */
    public ReturnT(int pageNo, int pageSize, int total, T content) {
        this(content);
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.total = total;
    }

}

/*
 * Numeric status codes for success, wrong password and unchecked password results.
 */
package com.weldator.lockcore.utils;

public class ResultCode {
    public static final int ERROR_PASSWORD = 0x03; //密码错误
    public static final int WITHOUT_CHECK_PASSWORD = 0x04; //未验证密码
    public static final int SUCCESS = 0x00; //操作成功
}

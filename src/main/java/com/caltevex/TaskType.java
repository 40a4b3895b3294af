package com.caltevex;

/**
 * Each constant is paired with a method path in ParamsManager.
 */
public enum TaskType {

    TaskOrMethod_Version, // 检测客户端版本号

    TaskOrMethod_Home, // 检测首页信息
    TaskOrMethod_BookDetails // 获取图书详情
}

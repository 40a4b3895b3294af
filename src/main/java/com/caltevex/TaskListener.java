package com.caltevex;

/**
 * 此接口用于通知UI层与数据层的交互距离
 **/
public interface TaskListener {

    /**
     * 数据层任务开始，或请求已经发送机会服务器，请求业务层展示加载的UI
     * 
     * @param taskType
     *            任务类型
     */
    void taskStarted(TaskType taskType);

    /**
     * 数据层任务结束，或请求已经发送机会服务器，请求业务层隐藏加载的UI
     * 
     * @param taskType
     *            任务类型
     * @param result
     *            请求结果
     * @param isError
     *            是否是错误信息
     */
    void taskFinished(TaskType taskType, Object result, boolean isError);

    /**
     * 数据层任务已经取消，请求业务层隐藏加载的UI
     * 
     * @param taskType
     *            任务类型
     */
    void taskIsCanceled(TaskType taskType);
}

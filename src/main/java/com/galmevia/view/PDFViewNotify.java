package com.galmevia.view;

/**
 * Event type codes passed to notifyAllViews and onNotify. The codes must stay distinct because
 * listeners switch on them.
 */
public class PDFViewNotify {
	/** 保存所有的变更,该方法只传递该过程，执行不用阻塞 */
	public static final int saveAsync = 0x0001;
	/** 同步保存，会阻塞该过程 */
	public static final int saveSync = 0x0009;
	
	/** 刷新页面 */
	public static final int refresh = 0x0002;
	
	/** 页面跳转，第一个参数为页码 */
	public static final int showPage = 0x0003;
	
	/** 回收 */
	public static final int recycle = 0x0000;
	
	/** 清除所有绘图 */
	public static final int cleanPaint = 0x0007;
	
	/** 取消按住效果 */
	public static final int removePress = 0x0005;
	
	/** 暂停 */
	public static final int pause = 0x000C;
	
	/** 白板清除 */
	public static final int allWhite = 0x000A;
	
	public static final int startVideo = 14;
	
	/** 停止视频 */
	public static final int stopVideo = 13;
	
	/** 重置页面 */
	public static final int resetPage = 0x000B;
	
	public static final int all = 8;
	
	public static final int showHintsType = 6;
	
	/**双页效果**/
	public static final int doublePage = 15;

	/**
	 * Implemented by containers that fan one event out to their children.
	 */
	public interface NotifyExecutor{
		
		/**
		 * 通知所有的视图进行相应的操作
		 * @param type 事件类型
		 * @param obj 可无
		 */
		public void notifyAllViews(int type, Object...obj);
	}
	
	/**
	 * Returning false lets the sender know the type was ignored.
	 */
	public interface OnNotifyListener{
		/**
		 * 接收传过来的事件，根据事件判断
		 * @param type 事件类型
		 * @param obj 其他参数
		 * @return true 表示已处理该事件
		 */
		public boolean onNotify(int type, Object...obj);
	}
}

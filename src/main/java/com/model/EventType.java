/*
 * Kinds of event an EventEntity can carry.
 */
package com.model;

public enum EventType {
	EventType_ChangePage,
	EventType_PackupBar,
	EventType_BookMarkDelete,
	EventType_BookList,
	EventType_DownLoadFinish,
	EventType_BookDelete
}

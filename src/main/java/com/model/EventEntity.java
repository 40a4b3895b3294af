/*
 * Pairs an EventType with an untyped payload, which getMsg returns for the caller to cast.
 */
package com.model;

public class EventEntity {
	public EventType type;
	public Object obj;
	
	public EventEntity(EventType type , Object obj){
		this.type = type;
		this.obj = obj;
	}

	public EventType getType() {
		return type;
	}

	public Object getMsg() {
		return obj;
	}
	
	
}

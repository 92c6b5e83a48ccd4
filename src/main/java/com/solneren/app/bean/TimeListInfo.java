/*
 * Wraps a single int effective_time, with a getter, a setter and a toString that prints the value
 * inside single quotes.
 */
package com.solneren.app.bean;

public class TimeListInfo {
	private int effective_time;

	public int getEffective_time() {
		return effective_time;
	}

	public void setEffective_time(int effective_time) {
		this.effective_time = effective_time;
	}

	@Override
	public String toString() {
		return "TimeListInfo{" +
				"effective_time='" + effective_time + '\'' +
				'}';
	}
}

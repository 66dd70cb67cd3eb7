/*
 * Keeps the outcome of the current check or capture in one process-wide instance that screens fill
 * and read.
 */
package com.fenbetor.mobile.bios.face.processor;

import java.util.List;
import java.util.Map;

/**
 * 当前一次认证或采集的结果
 */
public class ResultManager {

	private static ResultManager instance = new ResultManager();

	private Map result;
	private String message;
	/**
	 * FaceGetCommitActivity writes 1 for success and 2 for failure; a fresh instance holds 0.
	 */
	private int type;
	private String cardno;
	private List<byte[]> getphotos;

	public static ResultManager getInstance() {
		return instance;
	}

	/**
	 * Replaces the instance instead of resetting its fields, so a reference taken earlier keeps
	 * the old values.
	 */
	public static void clear() {
		instance = new ResultManager();
	}

	public Map getResult() {
		return result;
	}

	public void setResult(Map result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCardno() {
		return cardno;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}

	public List<byte[]> getGetphotos() {
		return getphotos;
	}

	/**
	 * Stores the list itself, not a copy; FaceGetCommitActivity later reads it and needs at least
	 * one photo.
	 */
	public void setGetphotos(List<byte[]> getphotos) {
		this.getphotos = getphotos;
	}
}

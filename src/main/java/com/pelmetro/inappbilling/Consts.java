package com.pelmetro.inappbilling;

/**
 * Billing states and answers.
 */
public class Consts {
	public enum PurchaseState {
		PURCHASED, CANCELED
	}

	public enum ResponseCode {
		RESULT_USER_CANCELED
	}
}

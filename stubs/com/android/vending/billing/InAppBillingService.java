/*
 * Stand-in for the Play Store's side of in-app billing: the binder an app reaches when it binds
 * "com.android.vending.billing.InAppBillingService.BIND". There is no purchase screen and no
 * payment here: every purchase answers BILLING_RESPONSE_RESULT_USER_CANCELED (unpaid) unless a
 * caller (a test) has set this service paid; a paid purchase is owned until it is consumed.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private boolean paid;
	/** Owned purchases: purchase token to its product id and type. */
	private final Map<String, String[]> owned = new HashMap<String, String[]>();

	/** Whether the next purchases are paid; false until a caller says otherwise. */
	public synchronized void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		for (String[] purchase : owned.values()) {
			if (purchase[0].equals(sku)) {
				answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
				return answer;
			}
		}
		if (!paid) {
			answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
			return answer;
		}
		String token = UUID.randomUUID().toString();
		JSONObject purchase = new JSONObject();
		try {
			purchase.put("orderId", "GPA." + token);
			purchase.put("packageName", packageName);
			purchase.put("productId", sku);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", developerPayload);
			purchase.put("purchaseToken", token);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		owned.put(token, new String[] {sku, type});
		answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		answer.putString("INAPP_PURCHASE_DATA", purchase.toString());
		answer.putString("INAPP_DATA_SIGNATURE", "");
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		String[] purchase = owned.get(purchaseToken);
		if (purchase == null) {
			return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
		}
		if (!"inapp".equals(purchase[1])) {
			return BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
		}
		owned.remove(purchaseToken);
		return BILLING_RESPONSE_RESULT_OK;
	}
}

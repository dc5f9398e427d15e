/*
 * Stand-in for the Play Store's side of in-app billing: the binder an app reaches when it binds
 * "com.android.vending.billing.InAppBillingService.BIND". getBuyIntent answers BUY_INTENT, the
 * Play Store's purchase screen; that screen is the host's part, so there is none here and no
 * payment: purchaseScreen makes the answer it would give the app's onActivityResult, which the
 * run hands back to the activity. Every purchase answers RESULT_CANCELED with
 * BILLING_RESPONSE_RESULT_USER_CANCELED (unpaid) unless a caller (a test) has set this service
 * paid; a paid purchase is owned until it is consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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

	private final Context context;
	private boolean paid;
	/** Owned purchases: purchase token to its product id and type. */
	private final Map<String, String[]> owned = new HashMap<String, String[]>();
	/** The purchase the purchase screen shows (package, sku, type, developer payload), once asked. */
	private String[] asked;

	public InAppBillingService(Context context) {
		this.context = context;
	}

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
		asked = new String[] {packageName, sku, type, developerPayload};
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * The purchase screen's answer to the purchase asked last: paid, RESULT_OK with
	 * INAPP_PURCHASE_DATA (JSON: productId, purchaseToken, purchaseState...) and
	 * INAPP_DATA_SIGNATURE; unpaid, RESULT_CANCELED with BILLING_RESPONSE_RESULT_USER_CANCELED.
	 */
	public synchronized Instrumentation.ActivityResult purchaseScreen() {
		Intent data = new Intent();
		if (!paid || asked == null) {
			data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String token = UUID.randomUUID().toString();
		JSONObject purchase = new JSONObject();
		try {
			purchase.put("orderId", "GPA." + token);
			purchase.put("packageName", asked[0]);
			purchase.put("productId", asked[1]);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", asked[3]);
			purchase.put("purchaseToken", token);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		owned.put(token, new String[] {asked[1], asked[2]});
		asked = null;
		data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
		data.putExtra("INAPP_DATA_SIGNATURE", "");
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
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

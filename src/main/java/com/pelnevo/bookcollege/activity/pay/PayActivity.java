/*
 * Shows an order's subject, body and price from the intent extras and lets the user pick one of
 * two payment ways. The pay button passes the chosen way, the pay number, the price and a notify
 * address built from ServerAction.host to Billing.pay. When that returns true, the activity sets
 * result 1 and finishes; when it returns false, it stays open with a warning.
 */
package com.pelnevo.bookcollege.activity.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import billing.Billing;

import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.ui.NewToast;

/**
 * 订单支付: shows subject, body and price and pays through the billing stand-in, whose provider
 * notifies the bookstore server of the payment. Result 1 only when paid.
 */
public class PayActivity extends Activity implements View.OnClickListener {

	private Context context = this;
	private CheckBox pay_checkbox2, pay_checkbox3;
	private String payNo;
	private double price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		// A missing extra gives a price of 0.
		price = getIntent().getDoubleExtra("price", 0);
		// UserOrderActivity sends no PayNo; the order id stands for it then.
		payNo = getIntent().getStringExtra("PayNo");
		if (payNo == null) {
			payNo = getIntent().getStringExtra("orderID");
		}
		((TextView) findViewById(R.id.subject)).setText(getIntent().getStringExtra("subject"));
		((TextView) findViewById(R.id.body)).setText(getIntent().getStringExtra("body"));
		((TextView) findViewById(R.id.price)).setText("￥" + price);
		pay_checkbox2 = (CheckBox) findViewById(R.id.pay_checkbox2);
		pay_checkbox3 = (CheckBox) findViewById(R.id.pay_checkbox3);
		findViewById(R.id.pay_ly2).setOnClickListener(this);
		findViewById(R.id.pay_ly3).setOnClickListener(this);
		findViewById(R.id.btn_pay).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The two rows act as a radio pair: tapping one checks its box and clears the other.
		case R.id.pay_ly2:
			pay_checkbox2.setChecked(true);
			pay_checkbox3.setChecked(false);
			break;
		case R.id.pay_ly3:
			pay_checkbox2.setChecked(false);
			pay_checkbox3.setChecked(true);
			break;
		case R.id.btn_pay:
			// Only pay_checkbox2 is tested, so any state where it is unchecked, including neither
			// box checked, selects WXPAY.
			String way = pay_checkbox2.isChecked() ? Billing.ALIPAY : Billing.WXPAY;
			if (Billing.pay(way, payNo, price, ServerAction.host + "/PayNotify")) {
				NewToast.makeText(context, R.drawable.ok, "支付成功", Toast.LENGTH_SHORT).show();
				// When payment does not complete, no result is set, so the caller gets the default
				// result.
				setResult(1);
				finish();
			} else {
				NewToast.makeText(context, R.drawable.warning, "支付未完成", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
}

/*
 * Drives PayActivity as the orders screen starts it, with no PayNo extra. Billing's static paid
 * flag stands for the payment provider's answer, and the order's Status is read back from
 * TestServer to see what the server was told. The flag is reset after each test so a paid answer
 * cannot leak into other tests.
 */
package com.pelnevo.bookcollege.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;
import billing.Billing;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.activity.pay.PayActivity;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	@After
	public void reset() {
		Billing.setPaid(false);
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString();
	}

	private static int status(String uid) throws Exception {
		// Status of the user's first order, which reads 0 before payment and 1 after, as asserted
		// below.
		return TestServer.post("GetUserOrderList", "uid", uid).getJSONArray("dataList").getJSONObject(0).getInt("Status");
	}

	@Test
	public void paysOnlyWhenTheProviderSaysPaid() throws Exception {
		String uid = TestServer.newUser("pay_order");
		String order = TestServer.order(uid, 101);
		// as the orders screen starts it: no PayNo
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class).putExtra("subject", "《西游记》")
				.putExtra("body", "").putExtra("price", 30.0).putExtra("orderID", order);
		PayActivity a = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
		assertEquals("《西游记》", ((TextView) a.findViewById(R.id.subject)).getText().toString());
		assertEquals("￥30.0", ((TextView) a.findViewById(R.id.price)).getText().toString());
		// Alipay is checked by default. Clicking the pay_ly3 row checks wx and unchecks alipay, so
		// only one method is chosen at a time.
		CheckBox alipay = (CheckBox) a.findViewById(R.id.pay_checkbox2), wx = (CheckBox) a.findViewById(R.id.pay_checkbox3);
		assertTrue(alipay.isChecked());
		a.findViewById(R.id.pay_ly3).performClick();
		assertTrue(wx.isChecked());
		assertFalse(alipay.isChecked());

		// With the flag false: a toast, the activity stays open, the result is canceled and the
		// order remains 0.
		a.findViewById(R.id.btn_pay).performClick();
		assertEquals("支付未完成", toast());
		assertFalse(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertEquals(0, status(uid));

		Billing.setPaid(true);
		// Selects the alipay row again before the paid attempt.
		a.findViewById(R.id.pay_ly2).performClick();
		a.findViewById(R.id.btn_pay).performClick();
		assertEquals("支付成功", toast());
		assertTrue(a.isFinishing());
		// The result code is 1, which differs from Activity.RESULT_OK.
		assertEquals(1, shadowOf(a).getResultCode());
		// the provider told the server
		assertEquals(1, status(uid));
	}
}

// Plain stand-in for the payment providers (Alipay, WeChat Pay), which can't be had: no money moves.
// Every payment answers unpaid, unless a test's own call to setPaid(true) said otherwise. A payment made
// sends the provider's payment notice to the merchant's server, as the provider would.
package billing;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Billing {

	public static final String ALIPAY = "alipay";
	public static final String WXPAY = "wxpay";

	private static boolean paid = false;

	/** For tests only: what pay() answers from now on. */
	public static void setPaid(boolean paid) {
		Billing.paid = paid;
	}

	/**
	 * Pays payNo (price yuan) through way (ALIPAY or WXPAY); true when paid. A payment made is first
	 * notified by POST to notifyUrl (out_trade_no, total_fee, trade_status TRADE_SUCCESS, pay_way).
	 */
	public static boolean pay(String way, String payNo, double price, String notifyUrl) {
		if (paid) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(notifyUrl).openConnection();
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(("out_trade_no=" + URLEncoder.encode(payNo, "UTF-8") + "&total_fee=" + price
							+ "&trade_status=TRADE_SUCCESS&pay_way=" + way).getBytes("UTF-8"));
				}
				c.getResponseCode();
				c.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return paid;
	}
}

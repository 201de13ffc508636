// Plain stand-in for the payment providers (Alipay, WeChat Pay), which can't be had: no money moves.
// Every payment answers unpaid, unless a test's own call to setPaid(true) said otherwise.
package billing;

public class Billing {

	public static final String ALIPAY = "alipay";
	public static final String WXPAY = "wxpay";

	private static boolean paid = false;

	/** For tests only: what pay() answers from now on. */
	public static void setPaid(boolean paid) {
		Billing.paid = paid;
	}

	/** Pays payNo (price yuan) through way (ALIPAY or WXPAY); true when paid. */
	public static boolean pay(String way, String payNo, double price) {
		return paid;
	}
}

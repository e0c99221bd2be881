package nz.co.selvifen.deal;

/**
 * Names in the voucher store (VoucherDataBase)
 */
public class VoucherDBConstants {

	public static String voucher_table_name = "voucher";

	public static String message_table_name = "message";

	/**
	 * Column of the message table holding the server's message
	 */
	public static String messageContent = "messageContent";
}

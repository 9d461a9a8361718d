package kd.tmc.cdm.report.helper;

/**
 * 票据交易明细表常量
 */
public class BillTradeConstant {
    /**
     * 数据分类为应收(A)时显示的列组：期初、收票、背书、贴现、托收、质押、解除质押、入池、出池、期末
     */
    public static final String[] fieldArr_rec_key = {"opening", "recbill", "endorse", "discount", "collect",
            "pledge", "rlspledge", "enterpool", "outpool", "closing"};

    /**
     * 其他数据分类(应付)显示的列组：期初、开票、结清、期末
     */
    public static final String[] fieldArr_pay_key = {"opening", "billing", "payoff", "closing"};
}

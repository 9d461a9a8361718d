package kd.tmc.cdm.report.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 票据动态查询明细常量
 */
public class BillDynamicQueryDetailProp {
    /**
     * 应收票据统计的票据状态：已登记、已背书、已贴现、已托收、已质押、已拆分
     */
    public static final List<String> RECEIVE_BILL_STAT_STATUS = Collections.unmodifiableList(
            Arrays.asList("registered", "endorsed", "discounted", "collected", "pledged", "splited"));

    /**
     * 应付票据统计的票据状态：已登记、已结清
     */
    public static final List<String> PAY_BILL_STAT_STATUS = Collections.unmodifiableList(
            Arrays.asList("registered", "payoffed"));

    /**
     * 应付票据的交易类型：结清
     */
    public static final List<String> PAY_BILL_TRADE_TYPE = Collections.singletonList("payoff");
}

/*
 * Carries the filters of the draft dynamic query as a mutable bean, with one getter and one setter
 * per field and no validation. Every field has a boxed type, so a filter that was never set stays
 * null. Callers must tell null apart from a real value, for example a null orgId from 0 or a null
 * statPledge from false.
 */
package kd.tmc.cdm.report.constant;

import java.util.Date;

/**
 * 票据动态查询参数
 */
public class DraftDynamicQueryParam {
    private Date queryEndDate;
    /**
     * The helper test passes "receivebill" under a key of this name, and the form tests also use
     * "paybill".
     */
    private String rpType;
    private Long orgId;
    private Date bizStartDate;
    private Date bizEndDate;
    private Long bankAccountId;
    private Long currencyId;
    /**
     * This is a Boolean rather than a boolean, so "not set" stays distinct from false.
     */
    private Boolean statPledge;

    public Date getQueryEndDate() {
        return queryEndDate;
    }

    public void setQueryEndDate(Date queryEndDate) {
        this.queryEndDate = queryEndDate;
    }

    public String getRpType() {
        return rpType;
    }

    public void setRpType(String rpType) {
        this.rpType = rpType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getBizStartDate() {
        return bizStartDate;
    }

    public void setBizStartDate(Date bizStartDate) {
        this.bizStartDate = bizStartDate;
    }

    public Date getBizEndDate() {
        return bizEndDate;
    }

    public void setBizEndDate(Date bizEndDate) {
        this.bizEndDate = bizEndDate;
    }

    public Long getBankAccountId() {
        return bankAccountId;
    }

    public void setBankAccountId(Long bankAccountId) {
        this.bankAccountId = bankAccountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Boolean getStatPledge() {
        return statPledge;
    }

    public void setStatPledge(Boolean statPledge) {
        this.statPledge = statPledge;
    }
}

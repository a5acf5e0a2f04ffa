/*
 * Groups the journal lines of one bill under one scheme, with the bill's entity key and bill
 * number that saved rows and check results take from the group rather than from each line.
 */
package kd.scmc.ccm.business.pojo.journal;

import java.util.List;

import kd.scmc.ccm.business.pojo.CreditScheme;

/**
 * 一张单据在某方案下的信用流水
 */
public class JournalGroup {

    private final CreditScheme scheme;
    private final String mainEntityKey;
    private final String billNo;
    private final List<JournalDetail> journals;

    public JournalGroup(CreditScheme scheme, String mainEntityKey, String billNo, List<JournalDetail> journals) {
        this.scheme = scheme;
        this.mainEntityKey = mainEntityKey;
        this.billNo = billNo;
        // Stores the list it is given, so later changes by the caller show through getJournals.
        this.journals = journals;
    }

    public CreditScheme getScheme() {
        return scheme;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public List<JournalDetail> getJournals() {
        return journals;
    }
}

/*
 * Holds the resultStatus, result and memo entries of a payment result map, read once at
 * construction.
 */
package app.helpers;

import java.util.Map;

/**
 * Wraps the map that Alipay's PayTask.payV2 returns. A resultStatus of "9000" means paid.
 */
public class PayResult {
    private Map<String, String> rawResult;
    private String resultStatus;
    private String result;
    private String memo;

    /**
     * The map is read at once; later changes to it show only after another parse().
     */
    public PayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
        parse();
    }

    public void parse() {
        // A null map leaves all three fields null, so getResultStatus() then returns null.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}

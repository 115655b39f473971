/*
 * Two calls to the report server: a blocking data report that returns its result, and a log upload
 * that reports success as a boolean.
 */
package app.report;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;

/**
 * Sends data reports and log uploads to the report server.
 */
public interface ReportService {
    /**
     * Blocks until the server answers; an interrupt ends the wait with InterruptedException.
     */
    DataReportResult reportData(DataReportRequest request) throws InterruptedException;

    /**
     * The log text is handled as JSON, and a JSON error is thrown to the caller.
     */
    boolean uploadLog(String logText) throws JSONException;
}

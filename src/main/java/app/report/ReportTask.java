package app.report;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import com.alipay.sdk.m.d0.a; // the Alipay SDK's string utilities

/**
 * Runs one report call and puts its outcome in the static ReportClient.lastResult, which the
 * caller polls.
 */
class ReportTask implements Runnable {
    final DataReportRequest request;
    final ReportClient owner;

    ReportTask(ReportClient client, DataReportRequest req) {
        owner = client;
        request = req;
    }

    @Override
    public void run() {
        try {
            ReportClient.lastResult = owner.dataReportService.reportData(request);
        } catch (Throwable t) {
            ReportClient.lastResult = new DataReportResult();
            ReportClient.lastResult.success = false;
            ReportClient.lastResult.resultCode = "static data rpc upload error, " + a.a(t);
            a.a(t);
        }
    }
}

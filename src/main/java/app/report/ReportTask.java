package app.report;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import com.alipay.sdk.m.d0.a; // the Alipay SDK's string utilities

/**
 * Runs one report call and puts its outcome in result, which the caller polls.
 */
class ReportTask implements Runnable {
    final DataReportRequest request;
    final ReportClient owner;
    volatile DataReportResult result;

    ReportTask(ReportClient client, DataReportRequest req) {
        owner = client;
        request = req;
    }

    @Override
    public void run() {
        try {
            result = owner.dataReportService.reportData(request);
        } catch (Throwable t) {
            DataReportResult failed = new DataReportResult();
            failed.success = false;
            failed.resultCode = "static data rpc upload error, " + a.a(t);
            result = failed;
            a.a(t);
        }
    }
}

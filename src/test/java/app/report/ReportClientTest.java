/*
 * Checks that ReportFactory's client reports failure through its result rather than by throwing.
 * The client is pointed at a local gateway port where the first test expects the call to fail; the
 * result then has success false and a resultCode beginning "static data rpc upload error, ". Two
 * reports made at once from separate threads must each get their own non-null result object.
 */
package app.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportClientTest {

    @Test
    public void aFailedReportCallGivesAnUnsuccessfulResult() throws Exception {
        ReportService client = ReportFactory.createClient(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/gateway");
        DataReportResult result = client.reportData(new DataReportRequest());
        assertFalse(result.success);
        assertTrue(result.resultCode, result.resultCode.startsWith("static data rpc upload error, "));
    }

    @Test
    public void twoReportsAtOnceEachGetTheirOwnResult() throws Exception {
        ReportService client = ReportFactory.createClient(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/gateway");
        DataReportResult[] other = new DataReportResult[1];
        // reportData can throw InterruptedException, which a Runnable cannot declare, so it is
        // rethrown unchecked.
        Thread second = new Thread(() -> {
            try {
                other[0] = client.reportData(new DataReportRequest());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        second.start();
        DataReportResult result = client.reportData(new DataReportRequest());
        // join comes before the checks, so the other thread's write to other[0] is complete and
        // visible when it is read.
        second.join();
        assertNotNull(result);
        assertNotNull(other[0]);
        assertNotSame(result, other[0]);
    }
}

/*
 * Checks ResultParser.parseResult both ways. A string of key={value} fields separated by
 * semicolons becomes a map with the braces stripped, and empty braces give an empty string. Text
 * without those fields yields the fallback status 6001, memo 用户取消 and an empty result.
 */
package pay.result;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultParserTest {

    @Test
    public void parsesAnAlipayResultAndFallsBackToCanceled() {
        Map<String, String> paid = ResultParser.parseResult("resultStatus={9000};memo={};result={out_trade_no=\"6300042\"&success=\"true\"}");
        assertEquals("9000", paid.get("resultStatus"));
        assertEquals("", paid.get("memo"));
        assertEquals("out_trade_no=\"6300042\"&success=\"true\"", paid.get("result"));

        Map<String, String> canceled = ResultParser.parseResult("no result");
        assertEquals("6001", canceled.get("resultStatus"));
        assertEquals("用户取消", canceled.get("memo"));
        assertEquals("", canceled.get("result"));
    }
}

/*
 * Turns a result string of the form key={value};key={value} into a map, falling back to a fixed
 * default map when parsing throws.
 */
package pay.result;

import java.util.HashMap;
import java.util.Map;

import com.alipay.sdk.m.l.c; // the Alipay SDK's result-status enum
import com.alipay.sdk.m.y.g; // the Alipay SDK's logger

/**
 * 结果解析工具类
 */
public class ResultParser {

	private static Map<String, String> canceledResult(){
		// Builds the fallback map: a status code as a string, a memo text and an empty result.
		c resultStatus = c.a(c.e.c());
		Map<String, String> map = new HashMap<String, String>();
		map.put("resultStatus", Integer.toString(resultStatus.c()));
		map.put("memo", resultStatus.b());
		map.put("result", "");
		return map;
	}

	public static Map<String, String> parseResult(String result) {
		// The fallback is prepared first, so any throw inside parseKeyValues leaves it as the
		// answer; the throwable is logged, not rethrown.
		Map<String, String> map =  canceledResult();
		try {
			map = parseKeyValues(result);
		} catch (Throwable throwable) {
			g.a("biz", "FormatResultEx", throwable);
		}

		return map;
	}

	public static Map<String, String> parseKeyValues(String text) {
		// Example: "a={1};b={x}" splits into "a={1}" and "b={x}", giving {a=1, b=x}. A piece
		// without "={" makes indexOf return -1, so substring throws, and a repeated key keeps its
		// last value.
		String pairs[] = text.split(";");
		String key;
		Map<String, String> result = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i];
			key = pair.substring(0, pair.indexOf("={"));
			result.put(key, extractValue(pair, key));
		}
		return result;
	}


	private static String extractValue(String pair, String key) {
		String pre = key + "={";
		// The value runs from just after the first "key={" to the last "}" in the pair.
		return pair.substring(pair.indexOf(pre) + pre.length(), pair.lastIndexOf("}"));
	}
}

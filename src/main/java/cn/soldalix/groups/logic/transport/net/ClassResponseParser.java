/*
 * Turns a finished HTTP result into a typed value. onResult checks the status, reads the body as
 * UTF-8 text and parses it with the shared Gson into the class given at construction. The outcome
 * is recorded in the result's value and code.
 */
package cn.soldalix.groups.logic.transport.net;

import cn.rallatra.android.framework.http.HttpResult;
import cn.rallatra.android.framework.http.ResultCallback;
import cn.soldalix.groups.util.GsonProvider;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * 把应答的 JSON 解析成指定的类，放进结果里。结果码: 2 成功，-6 解析失败，-5 读取失败。
 */
public final class ClassResponseParser implements ResultCallback {

    /** ClassRespEvent */
    private static final String tag = "ClassRespEvent";

    /** 应答解析成的类 */
    private final Class<?> resultType;

    public ClassResponseParser(Class<?> resultType) {
        this.resultType = resultType;
    }

    @Override
    public void onResult(HttpResult result) {
        int status = result.getStatusCode();
        // Any status outside 200–299 is only logged, and so is 204, which has no body to parse;
        // value and code stay as they were.
        if (status < 200 || status > 299 || status == HttpStatus.SC_NO_CONTENT) {
            ResultLogger.logResult(tag, result);
            return;
        }

        try {
            HttpEntity entity = result.getResponse().getEntity();
            String json = EntityUtils.toString(entity, "UTF-8");
            result.setValue(GsonProvider.getGson().fromJson(json, resultType));
            // The code is set after setValue, so a read or parse failure never leaves code 2
            // behind. Gson syntax errors are runtime exceptions and land in the -6 branch.
            result.setCode(2);
        } catch (IOException e) {
            ResultLogger.logError(tag, e, result);
            result.setCode(-5);
        } catch (RuntimeException e) {
            ResultLogger.logError(tag, e, result);
            result.setCode(-6);
        }
    }
}

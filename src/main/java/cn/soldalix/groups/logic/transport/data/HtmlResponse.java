/*
 * Response whose html member stays a raw JsonObject, so callers read its members themselves.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonObject;

/**
 * 获取 HTML 地址返回的响应数据
 *
 */
public class HtmlResponse extends BaseResponse {

    private JsonObject html;

    public final JsonObject getHtml() {
        return html;
    }
}

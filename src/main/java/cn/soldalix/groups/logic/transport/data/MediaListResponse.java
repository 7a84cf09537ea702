/*
 * Response holding a list of MessageMedia, returned without copying.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 多媒体信息响应数据
 *
 */
public class MediaListResponse extends BaseResponse {
    private List<MessageMedia> medias;

    public final List<MessageMedia> getMedias() {
        return this.medias;
    }
}

/*
 * Lists covers sent by the server, each with a file id, a URL, and begin and end times kept as raw
 * strings.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 封面列表响应对象
 */
@SuppressWarnings("unused")
public class CoverResponse extends BaseResponse {

    public final List<CoverInfo> getCovers() {
        return covers;
    }

    /**
     * Non-static inner class, so creating one with new needs an enclosing instance, as in
     * response.new CoverInfo().
     */
    public final class CoverInfo {

        public final Long getId() {
            return id;
        }

        private Long id;


        public final String getFileId() {
            return fileId;
        }

        private String fileId;


        public final String getBeginTime() {
            return beginTime;
        }

        private String beginTime;


        public final String getEndTime() {
            return endTime;
        }

        private String endTime;


        public final String getUrl() {
            return url;
        }

        private String url;
    }


    private List<CoverInfo> covers;
}

/*
 * Returns one page of subjects and resources from the server; the page number is an Integer that
 * is null when absent. SubjectQuery is the request side: callers set the page, subject id and
 * extension type, which Gson then writes out, and it has no getters.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

@SuppressWarnings("unused")
public class SubjectPageResponse extends BaseResponse {
    public final List<SubjectInfo> getSubjects() {
        return subjects;
    }

    private List<SubjectInfo> subjects;

    public final static class SubjectQuery {
        public final void setPage(int page) {
            this.page = page;
        }

        public final void setSubjectId(String subjectId) {
            this.subjectId = subjectId;
        }

        /**
         * An int, so a page never set serializes as 0, not as a missing key.
         */
        private int page;

        private String subjectId;

        public final void setExtensionType(String extensionType) {
            this.extensionType = extensionType;
        }

        private String extensionType;
    }

    public final Long getTs() {
        return ts;
    }

    private Long ts;

    public final List<ResourceResult> getResources() {
        return resources;
    }

    private List<ResourceResult> resources;

    public final Integer getPage() {
        return page;
    }

    private Integer page;
}

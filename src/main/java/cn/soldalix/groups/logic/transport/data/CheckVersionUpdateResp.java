/*
 * Lists the available app versions. Each VersionInfo holds a build count, a version string, a
 * download URL, a file size, a status and a description, all filled from JSON. VersionInfo is
 * Serializable, so it can also travel through Java serialization.
 */
package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

/**
 * 获取最新版本响应实体
 */
public class CheckVersionUpdateResp extends BaseResponse {

    private List<VersionInfo> versions;

    /**
     * @return the versions
     */
    public final List<VersionInfo> getVersions() {
        return versions;
    }

    public static class VersionInfo implements Serializable {
        /** 已编译次数,用来比较版本号 */
        private int buildCount;
        /** 最新版本号 */
        private String currentVersion;
        /** 更新文件的下载url */
        private String downLoadUrl;
        /** 更新文件的大小 */
        private long fileSize;
        /** 版本状态 */
        private int status;
        /** 版本描述 */
        private String versionDesc;

        /**
         * buildCount is an int, so a missing key reads as 0 rather than null, and an absent count
         * cannot be told from a real zero.
         */
        public int getBuildCount() {
            return buildCount;
        }

        public String getCurrentVersion() {
            return currentVersion;
        }

        /**
         * The accessor says Uri but reads the field downLoadUrl. A reflective JSON mapper binds
         * that field, not this method, so renaming the field changes which key is read, while
         * renaming the accessor does not.
         */
        public String getDownloadUri() {
            return downLoadUrl;
        }

        public long getFileSize() {
            return fileSize;
        }

        public int getStatus() {
            return status;
        }

        public String getVersionDesc() {
            return versionDesc;
        }

        public void setBuildCount(int buildCount) {
            this.buildCount = buildCount;
        }

        public void setCurrentVersion(String currentVersion) {
            this.currentVersion = currentVersion;
        }

        public void setDownloadUri(String downloadUri) {
            this.downLoadUrl = downloadUri;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setVersionDesc(String versionDesc) {
            this.versionDesc = versionDesc;
        }
    }
}

/*
 * Models one media attachment of a message: file id, name, size, type, extension, duration,
 * watched time, remark and timestamps, all mapped to and from JSON. It also holds a transient
 * localPath.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 消息媒体信息
 */
public final class MessageMedia extends StatusBean {

    private Long id;

    /** 消息id */
    private Long msgId;

    /** 媒体类型 */
    private String type;

    /** 文件id */
    private String fileId;

    /** 文件名称 */
    private String fileName;

    /** 文件大小 */
    private String size;

    /** 备注 */
    private String remark;

    /** 创建时间 */
    private String createTime;

    /** 修改时间 */
    private String modifyTime;

    /** 文件扩展名 */
    private String extension;

    /** 时长 */
    private Long duration;

    /** 已播放时长 */
    private Long watchTime;

    public final Long getId() {
        return id;
    }
    public final void setDuration(Long duration) {
        this.duration = duration;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }
    public final String getFileId() {
        return fileId;
    }

    public final void setFileId(String fileId) {
        this.fileId = fileId;
    }
    public final String getFileName() {
        return fileName;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }
    /**
     * size is kept as a String, not a number, so any arithmetic or formatting needs parsing first,
     * which fails on non-numeric text.
     */
    public final String getSize() {
        return size;
    }

    public final void setSize(String size) {
        this.size = size;
    }

    public final String getCreateTime() {
        return createTime;
    }
    public final void setRemark(String remark) {
        this.remark = remark;
    }

    public final String getModifyTime() {
        return modifyTime;
    }
    public final void setExtension(String extension) {
        this.extension = extension;
    }

    public final Long getMsgId() {
        return msgId;
    }
    public final String getRemark() {
        return remark;
    }

    public final String getExtension() {
        return extension;
    }
    /**
     * duration and watchTime are Longs that are null when absent. For example, a progress ratio
     * watchTime / duration must check both for null and duration for zero before dividing.
     */
    public final Long getDuration() {
        return duration;
    }

    public final Long getWatchTime() {
        return watchTime;
    }

    public final void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public final void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    /** 本地文件路径（待上传或已下载），不发给服务器 */
    private transient String localPath;

    /**
     * localPath is transient, so Gson under its default settings neither writes nor reads it. No
     * setter appears in this class, so the field stays null unless something sets it by
     * reflection.
     */
    public final String getLocalPath() {
        return localPath;
    }
}

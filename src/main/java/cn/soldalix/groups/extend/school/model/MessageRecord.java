/*
 * Mutable holder for one message record, with ids as Long and every other field as String. Each
 * field is set and read through plain accessors that do no validation and supply no defaults, so a
 * getter returns null until its setter has run.
 */
package cn.soldalix.groups.extend.school.model;

/**
 * Plain record holder. createTime, modifyTime and msgId have no accessors in this class.
 */
public final class MessageRecord {
  /**
   * createTime and modifyTime are kept as raw strings; nothing here parses them or checks their
   * format.
   */
  private String createTime;
  private Long id;
  private String modifyTime;
  private Long msgId;
  private String name;
  private String data;
  private String type;
  private String status;
  private Long userId;
  private String extension;

  public final Long getUserId() {
    return userId;
  }

  public final void setUserId(Long userId) {
    this.userId = userId;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getName() {
    return name;
  }

  public final void setData(String data) {
    this.data = data;
  }

  public final String getData() {
    return data;
  }

  public final void setType(String type) {
    this.type = type;
  }

  public final String getType() {
    return type;
  }

  public final void setExtension(String extension) {
    this.extension = extension;
  }

  public final String getExtension() {
    return extension;
  }

  /** 状态名称 */
  private String statusName;

  /** 备注 */
  private String remark;

  public final Long getId() {
    return id;
  }

  public final void setId(Long id) {
    this.id = id;
  }

  /**
   * status and statusName are stored independently: setting one never updates the other, so
   * callers must keep the pair consistent themselves.
   */
  public final String getStatus() {
    return status;
  }

  public final void setStatus(String status) {
    this.status = status;
  }

  public final String getStatusName() {
    return statusName;
  }

  public final void setStatusName(String statusName) {
    this.statusName = statusName;
  }

  public final String getRemark() {
    return remark;
  }

  public final void setRemark(String remark) {
    this.remark = remark;
  }
}

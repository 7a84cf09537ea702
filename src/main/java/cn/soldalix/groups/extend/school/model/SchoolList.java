/*
 * Response model holding both a list of schools and a single school, plus a Long ts, and able to
 * write itself to JSON through the Gson instance from GsonProvider. School can also be parsed from
 * JSON and written back on its own, which lets AddClassInSchool pass one as a string Intent extra.
 * ClassMember is a separate holder of three String fields with plain accessors.
 */
package cn.soldalix.groups.extend.school.model;

import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.util.GsonProvider;

import java.util.ArrayList;

public class SchoolList extends BaseResponse {

  private Long ts;

  private ArrayList<School> schools;

  private School school;

  public final Long getTs() {
    return ts;
  }


  public final void setSchool(School s) {
    school = s;
  }

  public final ArrayList<School> getSchools() {
    return schools;
  }
  
  public final School getSchool() {
    return school;
  }

  /**
   * Returns null instead of throwing when serialization fails; the stack trace is printed.
   */
  public final String toJson() {
    try {
      return GsonProvider.getGson().toJson(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  public static class School {
    private String openType;
    private Long id;
    private String name;
    private String status;
    private String schoolType;
    private String type;
    private Long areaId;
    private String areaName;

    /**
     * Returns null when the text cannot be parsed into a School; the exception is printed, not
     * rethrown.
     */
    public static School parse(String text) {
      School s = null;
      try {
        s = GsonProvider.getGson().fromJson(text, School.class);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return s;
    }

    public final String toJson() {
      try {
        return GsonProvider.getGson().toJson(this);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }

    /**
     * areaName has a getter but no setter, and areaId has a setter but no getter, so the two are
     * not kept in step here.
     */
    public final String getAreaName() {
      return areaName;
    }

    public final void setAreaId(Long l) {
      areaId = l;
    }

    public final void setSchoolType(String s) {
      schoolType = s;
    }

    public final String getSchoolType() {
      return schoolType;
    }

    public final void setOpenType(String s) {
      openType = s;
    }

    public final Long getId() {
      return id;
    }

    public final void setName(String s) {
      name = s;
    }

    public final String getName() {
      return name;
    }

  }

  public static final class ClassMember {
    private String userId;
    private String type;
    private String classId;

    public final String getClassId() {
      return classId;
    }

    public final void setClassId(String s) {
      classId = s;
    }

    public final String getType() {
      return type;
    }

    public final void setType(String s) {
      type = s;
    }

    public final String getUserId() {
      return userId;
    }

    public final void setUserId(String s) {
      userId = s;
    }
  }
}

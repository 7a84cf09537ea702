/*
 * Groups static nested models for a school, a school area and user relations; the outer class has
 * no fields or methods of its own. RelationList wraps a list of UserInfo2. Each UserInfo2 holds a
 * SchoolGroup plus lists of UserRelation and MetaData. All three of those types are nested inside
 * UserInfo2, so outside code names them as SchoolClassInfo.UserInfo2.MetaData and so on.
 */
package cn.soldalix.groups.extend.school.model;

import java.util.ArrayList;

public final class SchoolClassInfo {

  /**
   * Only four of its six fields have setters, and none has a getter, so type and name cannot be
   * reached from outside at all.
   */
  public static final class SchoolInfo {
    private String schoolId;
    private String type;
    private String name;
    private String campusId;
    private String year;
    private String schoolType;


    public final void setSchoolId(String s) {
      schoolId = s;
    }

    public final void setCampusId(String s) {
      campusId = s;
    }

    public final void setSchoolType(String s) {
      schoolType = s;
    }

    public final void setYear(String s) {
      year = s;
    }
  }

  /**
   * Pairs an area id with a school name; both are set only, and nothing here reads them back.
   */
  public static final class SchoolArea {
    private Long areaId;
    private String schoolName;


    public final void setAreaId(Long l) {
      areaId = l;
    }

    public final void setSchoolName(String s) {
      schoolName = s;
    }
  }

   /**
    * Stores the list reference it is given rather than a copy, so later changes to that list show
    * through here.
    */
   public static final class RelationList {
     private ArrayList<UserInfo2> relations;

     public final void setRelations(ArrayList<UserInfo2> r) {
       relations = r;
     }
   }

    /**
     * Every field is a String except group and the two lists. Getters exist only for name,
     * birthDay, metaDatas and userRelations. So id, userId, groupId, userType, mobile, extension
     * and group are set but never read here, and realName has neither a setter nor a getter.
     */
    public static final class UserInfo2 {
    private String id;
    private String userId;
    private SchoolGroup group;
    private String groupId;
    private String userType;
    private String mobile;
    private String realName;
    private String name;
    private String birthDay;
    private String extension;
    /**
     * The list getters below return these same references, so a caller that edits a returned list
     * changes this object.
     */
    private ArrayList<MetaData> metaDatas;
    private ArrayList<UserRelation> userRelations;

    /**
     * Keeps schoolId and groupId as Long, while SchoolInfo and UserInfo2 keep their ids as String,
     * so values moved between them need converting. All eight fields have setters and none has a
     * getter.
     */
    public static final class SchoolGroup {
      private String logo;
      private Long schoolId;
      private String campusId;
      private String schoolType;
      private String name;
      private Long groupId;
      private String year;
      private String type;

      public final void setGroupId(Long id) {
        groupId = id;
      }

      public final void setLogo(String s) {
        logo = s;
      }

      public final void setSchoolId(Long l) {
        schoolId = l;
      }

      public final void setCampusId(String s) {
        campusId = s;
      }

      public final void setSchoolType(String s) {
        schoolType = s;
      }

      public final void setYear(String s) {
        year = s;
      }

      public final void setName(String s) {
        name = s;
      }

      public final void setType(String s) {
        type = s;
      }
    }

     public final String getName() {
       return name;
     }

     public final void setGroup(SchoolGroup g) {
       group = g;
     }

     public final void setId(String s) {
        id = s;
      }

      public final void setMetaDatas(ArrayList<MetaData> l) {
        metaDatas = l;
      }

      public final String getBirthDay() {
        return birthDay;
      }

      public final void setUserType(String s) {
        userType = s;
      }

      public final void setUserRelations(ArrayList<UserRelation> l) {
        userRelations = l;
      }

      public final ArrayList<MetaData> getMetaDatas() {
        return metaDatas;
      }

      public final void setName(String s) {
       name = s;
      }

      public final ArrayList<UserRelation> getUserRelations() {
        return userRelations;
      }

      public final void setUserId(String s) {
        userId = s;
      }

      public final void setGroupId(String s) {
        groupId = s;
      }

      public final void setBirthDay(String s) {
        birthDay = s;
      }

      public final void setMobile(String s) {
        mobile = s;
      }

      public final void setExtension(String s) {
        extension = s;
      }

    /**
     * One related person with id, name, birthDay and status; every field has both a getter and a
     * setter.
     */
    public static final class UserRelation {
      private String id;
      private String name;
      private String birthDay;
      private String status;

      public final String getId() {
        return id;
      }

      public final void setStatus(String s) {
        status = s;
      }

      public final String getName() {
        return name;
      }

      public final void setId(String s) {
        id = s;
      }

      public final String getBirthDay() {
        return birthDay;
      }

      public final void setName(String s) {
        name = s;
      }

      public final void setBirthDay(String s) {
        birthDay = s;
      }

        public final String getStatus() {
            return status;
        }
    }

    /**
     * One metadata item for a user; getKey and getObj are its only getters.
     */
    public static final class MetaData {
      private String id;
      private String userId;
      private String key;
      private String obj;
      private String status;
      private String metaType;
      private String extension;

      public final String getKey() {
        return key;
      }

      public final void setId(String s) {
        id = s;
      }

      public final void setUserId(String s) {
        userId = s;
      }

      public final void setKey(String s) {
        key = s;
      }

      public final void setObj(String s) {
        obj = s;
      }

      public final void setMetaType(String s) {
        metaType = s;
      }

      public final void setStatus(String s) {
        status = s;
      }

      public final void setExtension(String s) {
        extension = s;
      }


        public final String getObj() {
            return obj;
        }
    }
    }
}

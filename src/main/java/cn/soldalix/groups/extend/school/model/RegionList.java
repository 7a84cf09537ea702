/*
 * Response model for region data: provinces, cities and areas lists plus a Long ts. These fields
 * have getters but no setters in this class. Area alone can be turned into JSON and read back from
 * it on its own, through the Gson instance that GsonProvider returns. That is how AddSchool
 * carries an area as a string Intent extra.
 */
package cn.soldalix.groups.extend.school.model;

import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.util.GsonProvider;

import java.util.ArrayList;

public class RegionList extends BaseResponse {

  private ArrayList<City> citys;
  private ArrayList<Province> provinces;
  private Long ts;
  private ArrayList<Area> areas;

  public final Long getTs() {
    return ts;
  }
  
  public final ArrayList<Area> getAreas() {
    return areas;
  }

  public final ArrayList<Province> getProvinces() {
    return provinces;
  }

  public final ArrayList<City> getCitys() {
    return citys;
  }

  /**
   * Static nested, unlike City and Province, so parseArea can build one without an enclosing
   * RegionList instance.
   */
  public static class Area {
    private Long areaId;
    private String area;
    private Long parentId;

    /**
     * Returns null when Gson throws on the text, after printing the stack trace, so callers must
     * check for null.
     */
    public static Area parseArea(String text) {
      Area area = null;
      try {
        area = GsonProvider.getGson().fromJson(text, Area.class);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return area;
    }

    public final String toJson() {
      return GsonProvider.getGson().toJson(this);
    }

    public final Long getAreaId() {
      return areaId;
    }

    public final void setArea(String area) {
      this.area = area;
    }

    public final String getArea() {
      return area;
    }
  }

  public final class City {
    private Long cityId;
    private String city;
    private Long parentId;

    public final Long getCityId() {
      return cityId;
    }

    public final String getCity() {
      return city;
    }
  }

  public final class Province {
    private Long provinceId;
    private String province;

    public final Long getProvinceId() {
      return provinceId;
    }

    public final String getProvince() {
      return province;
    }
  }
}

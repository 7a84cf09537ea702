/*
 * Holds one balance entry with a name, an Integer amount and a time string, and converts to and
 * from JSON through the shared Gson.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.util.GsonProvider;

/**
 * 余额明细请求对象
 */
@SuppressWarnings("unused")
public class MoneyRecord {

    /**
     * Prints the stack trace and returns null for malformed input; a null or empty string also
     * gives null.
     */
    public static MoneyRecord fromJson(String json) {
        MoneyRecord obj = null;
        try {
            obj = GsonProvider.getGson().fromJson(json, MoneyRecord.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public final String getName() {
        return name;
    }

    public final void setMoney(Integer money) {
        this.money = money;
    }

    public final void setName(String name) {
        this.name = name;
    }

    private String name;

    /**
     * Returns null when the JSON lacks money, so unboxing it to int throws.
     */
    public final Integer getMoney() {
        return money;
    }

    private Integer money;

    public final void setTime(String time) {
        this.time = time;
    }

    public final String getTime() {
        return time;
    }

    private String time;

    public final String toJson() {
        String json = null;
        try {
            // Because MoneyRecord.class is passed as the type, Gson writes only this class's
            // fields, even for a subclass instance. On failure the method prints the stack trace
            // and returns null.
            json = GsonProvider.getGson().toJson(this, MoneyRecord.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}

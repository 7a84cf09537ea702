/*
 * Models the response to an address query: a list of AddressDate entries and a list of GroupRoom
 * records. AddressRequest is the matching request body and pairs a group id with one AddressDate.
 * GroupRoom and AddressRequest go to and from JSON through the shared Gson instance from
 * GsonProvider, and they return null instead of throwing when that fails.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class AddressResp extends BaseResponse {
    /**
     * This list is public and also has a getter, so code can replace it directly; it stays null
     * when the JSON has no such key.
     */
    public List<AddressDate> addressDates;
    private List<GroupRoom> rooms;

    public final List<GroupRoom> getRooms() {
        return rooms;
    }

    public final List<AddressDate> getAddressDates() {
        return addressDates;
    }

    public static class GroupRoom {
        private Long id;
        private String name;
        private String status;


        /**
         * Any exception from Gson is printed and swallowed, so a null result means the JSON could
         * not be read, and callers must null-check it.
         */
        public static GroupRoom parse(String json) {
            GroupRoom info = null;
            try {
                info = cn.soldalix.groups.util.GsonProvider.getGson().fromJson(json, GroupRoom.class);
            } catch (Exception e) {
                info = null;
                e.printStackTrace();
            }
            return info;
        }

        public final Long getId() {
            return id;
        }

        public final String getName() {
            return name;
        }

        public final String getStatus() {
            return status;
        }

        public final String toJson() {
            String jsonStr = null;
            try {
                jsonStr = cn.soldalix.groups.util.GsonProvider.getGson().toJson(this);
            } catch (Exception e) {
                jsonStr = null;
                e.printStackTrace();
            }
            return jsonStr;
        }
    }

    public static final class AddressRequest {
        private String groupId;

        private AddressDate addressDate;

        /**
         * @return the json
         */
        public final String toJson() {
            // A null return means serialization failed and its stack trace has already been
            // printed to standard error.
            String jsonStr = null;
            try {
                jsonStr = cn.soldalix.groups.util.GsonProvider.getGson().toJson(this);
            } catch (Exception e) {
                jsonStr = null;
                e.printStackTrace();
            }
            return jsonStr;
        }

        public final void setAddressDate(AddressDate addressDate) {
            this.addressDate = addressDate;
        }

        public final void setGroupId(String groupId) {
            this.groupId = groupId;
        }
    }

}

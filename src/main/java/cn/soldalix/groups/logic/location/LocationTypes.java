/*
 * Groups the value holders and the callback interfaces that LocationClientWrapper uses to hand out
 * fixes.
 */
package cn.soldalix.groups.logic.location;

public final class LocationTypes {

    /**
     * Mutable fix filled in place by the wrapper. locType holds 1 or 0 as mapped there. toString
     * prints longitude first, e.g. longitude 116.4 and latitude 39.9 give {116.4,39.9}.
     */
    public static final class LocationInfo {
        private double longitude;
        private double latitude;
        private String addrStr;
        private int locType;

        public final double getLongitude() {
            return longitude;
        }

        public final void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public final double getLatitude() {
            return latitude;
        }

        public final void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public final String getAddrStr() {
            return addrStr;
        }

        public final void setLocType(int locType) {
            this.locType = locType;
        }

        public final void setAddrStr(String addrStr) {
            this.addrStr = addrStr;
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{").append(longitude).append(",").append(latitude).append("}");
            return sb.toString();
        }
    }

    public interface LocationCallback {

        /**
         * type is 1 with a filled LocationInfo for a fix, or -1 with null when the wrapper times
         * out.
         */
        void onResult(int type, LocationInfo value);
    }

    public static final class AddressHolder {

        private String address;

        public final void setAddress(String address) {
            this.address = address;
        }
    }

    public interface AddressListener {
    }
}

/*
 * Response carrying one FileInfo (media id and remark). FileInfo.Thumbnails separately turns a
 * JSON string into thumb and original Dimensions through the shared GsonProvider.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.util.GsonProvider;

/**
 * 文件响应数据
 *
 */
public class FileResponse extends BaseResponse {

    /**
     * Null when the response has no file. getFile returns it without any check.
     */
    private FileInfo file;

    public final FileInfo getFile() {
        return file;
    }

    /**
     * 媒体文件信息
     */
    public static final class FileInfo {
        /** 媒体文件Id */
        private String id;

        private String remark;

        public final String getId() {
            return id;
        }

        public final String getRemark() {
            return remark;
        }

        /**
         * Not a field of FileInfo. It is a standalone nested type, filled only through parse.
         */
        public static class Thumbnails {

            private Thumbnails.Dimensions thumb;
            private Thumbnails.Dimensions original;

            /**
             * Any exception thrown while parsing is caught and becomes null, with nothing logged.
             * A null result therefore cannot be told apart from input that parsed to nothing, and
             * every caller must null-check.
             */
            public static Thumbnails parse(String json) {
                try {
                    return GsonProvider.getGson().fromJson(json, Thumbnails.class);
                } catch (Exception e) {
                    return null;
                }
            }

            public final Thumbnails.Dimensions getOriginal() {
                return this.original;
            }

            public final Thumbnails.Dimensions getThumb() {
                return this.thumb;
            }

            public static final class Dimensions {
                /**
                 * Primitive ints, so a missing width or height reads as 0 and not null.
                 */
                private int width;
                private int height;

                public final int getWidth() {
                    return this.width;
                }

                public final int getHeight() {
                    return this.height;
                }
            }
        }
    }

}

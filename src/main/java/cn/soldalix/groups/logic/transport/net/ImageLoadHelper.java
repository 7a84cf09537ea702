/*
 * Adapts app image URLs to the Universal Image Loader. Relative paths are expanded through
 * ServerUrls before display or load, and cache file names for the app's own file server depend
 * only on the last path segment. The downloader adds the user's ClientId and tokenId headers when
 * fetching from that server.
 */
package cn.soldalix.groups.logic.transport.net;

import android.widget.ImageView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.ServerUrls;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.core.d_2;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 图片加载帮助类
 * 
 */
public final class ImageLoadHelper {

    private static String resolveUrl(String url, int flag) {
        if(StringUtils.isBlank(url)) {
            url = "";
        } else {
            // Flag 1 selects the thumbnail form, so "abc.jpg" gets "?thumb" after the file
            // address. Every other flag gives the full file URL, and a blank input becomes an
            // empty string.
            switch (flag) {
                case 1:
                    url = ServerUrls.getThumbUrl(url);
                    break;
                default:
                    url = ServerUrls.getFullUrl(url);
                    break;
            }
        }
        return url;
    }
    public static void displayImage(d_2 imageLoader
            , String imageUrl, ImageView imageView, DisplayImageOptions options, int flag, ImageLoadingListener listener) {
        imageUrl = resolveUrl(imageUrl, flag);
        imageLoader.displayImage(imageUrl, imageView, options, listener);
    }

    public static void loadImage(d_2 imageLoader
            , String imageUrl, DisplayImageOptions options, ImageLoadingListener listener) {
        // Loading always uses the full-size URL form.
        imageUrl = resolveUrl(imageUrl, 0);
        imageLoader.loadImage(imageUrl, options, listener);
    }


    public static final class ImageNameGenerator extends Md5FileNameGenerator {

        @Override
        public String generate(String imageUri) {
            if(ServerUrls.isOwnServerUrl(imageUri)) {
                // Keeping only the text after the last slash makes the cache name independent of
                // the host. For example, ".../abc.jpg?thumb" hashes "abc.jpg?thumb", so the
                // thumbnail and the full image are cached apart.
                imageUri = imageUri.substring(imageUri.lastIndexOf('/') + 1);
            }
            return super.generate(imageUri);
        }
    }

    /**
     * Image downloader, adds auth headers for own server URLs
     * 
     */
    public final static class ImageCacheEntry implements ImageDownloader {

        /** Connection Timeout */
        private int connectTimeout;

        /** Read Timeout */
        private int readTimeout;

        /** User Agent */
        private String userAgent;

        /**
         * Constructor
         * 
         * @param userAgent User agent
         * @param connectTimeout  Connection Timeout
         * @param readTimeout Read Timeout
         */
        public ImageCacheEntry(String userAgent, int connectTimeout, int readTimeout) {
            super();
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.userAgent = userAgent;
        }

        @Override
        public InputStream getStream(String url, Object extra) throws IOException {
            URL urlObj = new URL(url);
            URLConnection conn = urlObj.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // Only the stored file server gets the session headers, using the same ClientId and
            // tokenId names that RequestSender sends.
            if(ServerUrls.isOwnServerUrl(url)) {
                String clientId = UserInfo.getInstance().getUserAgent();
                if(clientId != null) {
                    conn.addRequestProperty("ClientId", clientId);
                }
                String tokenId = UserInfo.getInstance().getToken();
                if (tokenId != null) {
                    conn.addRequestProperty("tokenId", tokenId);
                }
            }
            if (userAgent != null) {
                conn.addRequestProperty("User-Agent", userAgent);
            }
            InputStream in = conn.getInputStream();
            // The raw stream is buffered and wrapped in the loader's FlushedInputStream before
            // being handed back.
            if (in != null) {
                in = new FlushedInputStream(new BufferedInputStream(in));
            }
            return in;
        }
    }

}

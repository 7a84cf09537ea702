/*
 * Shows the first attachment of a list as a single image whose height is 0.515625 times its width.
 * A local file is used when its path exists. Otherwise the thumbnail URL of the remote URI is
 * loaded, unless that URL is in the list of failed downloads, in which case any pending load is
 * cancelled and a failure drawable is shown. An empty list or a null first item hides the view.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.util.ImageDisplay;
import cn.jalrovo.gz.yuyan.R;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

public class SingleImageView extends ScaleFixedImageView {

	public SingleImageView(Context context) {
		super(context);
		// Example: a width of 640 gives a height of 330 before the max-height cap.
		float scale = 0.515625f;
		setScale(scale);
	}

	public SingleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float scale = 0.515625f;
		setScale(scale);
	}

	public SingleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float scale = 0.515625f;
		setScale(scale);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SingleImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		float scale = 0.515625f;
		setScale(scale);
	}

	public final void showImages(final ArrayList<DataHelper.Attachment> List,final ImageLoadingListener options, ArrayList<String> downFailImages) {
		if (List == null || List.isEmpty()) {
			setVisibility(View.GONE);
			return;
		}
		DataHelper.Attachment image = List.get(0);
		if (image == null) {
			setVisibility(View.GONE);
			return;
		}
		setVisibility(View.VISIBLE);
		String path = image.getLUri();
		String remote = image.getRUri();

		// When neither a local file nor a remote URI is usable, the empty string is passed on to
		// the image loader.
		String uri = "";
		if (StringUtils.isBlank(path) || !new File(path).exists()) {
			if (!StringUtils.isBlank(remote)) {
				uri = ServerUrls.getThumbUrl(remote);
				if (downFailImages != null && downFailImages.contains(uri)) {
					ImageDisplay.cancelDisplay(this);
					setImageResource(R.drawable.ic_image_down_fail);
					return;
				}
			}
		} else {
			uri = path;
		}
		ImageDisplay.displayImageSimple(this, uri, options);
	}
}

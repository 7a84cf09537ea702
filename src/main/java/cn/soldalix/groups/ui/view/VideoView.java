/*
 * Lists the video attachments of a message as rows showing a thumbnail, a play button and how much
 * of the video has been watched. bind stores the extra value and the click listener, hides the
 * view when there are no attachments, and otherwise rebuilds every row, skipping attachments whose
 * type is not video. A tap on the thumbnail or the play icon passes the attachment and the stored
 * extra to the listener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.logic.provider.DataHelper.Attachment;
import cn.soldalix.groups.util.ImageDisplay;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

public class VideoView extends LinearLayout implements View.OnClickListener {

    private Context context;
    private String extra;
    private OnVideoClickListener listener;

    public VideoView(Context context) {
        super(context);
        this.context = context;
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * A list holding only non-video attachments leaves the view visible but with no rows.
     */
    public final void bind(List<Attachment> attachments, OnVideoClickListener uri, String extra) {
        this.extra = extra;
        this.listener = uri;
        if (attachments == null || attachments.isEmpty()) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        setOrientation(LinearLayout.VERTICAL);
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this.context);
        for (Attachment e : attachments) {
            String type = e.getType();
            if ("video".equals(type)) {
                View view = inflater.inflate(R.layout.attachment_video_item, this, false);
                ScaleFixedImageView videoView = (ScaleFixedImageView) view.findViewById(R.id.video_item);
                ImageView play = (ImageView) view.findViewById(R.id.play);
                play.setTag(e);
                play.setOnClickListener(this);
                videoView.setTag(e);
                videoView.setOnClickListener(this);
                videoView.setScale(0.515625f);
                ImageDisplay.showVideoItem(videoView);
                ((TextView) view.findViewById(R.id.name)).setVisibility(GONE);
                TextView watcherTime = ((TextView) view.findViewById(R.id.watcher_time));
                long duration = e.getDr();
                long time = e.getWTime();
                // A watch time of zero or less shows the unwatched text instead of progress.
                if (time <= 0) {
                    watcherTime.setText(context.getString(R.string.un_look_video_fmt));
                } else {
                    // Watch time is capped at the duration, and the percent at 100; a zero
                    // duration leaves the percent at 0. For example, 90000 of 120000 ms gives 75%.
                    if (time > duration) {
                        time = duration;
                    }
                    int percent = 0;
                    if (duration > 0) {
                        percent = (int) ((100L * time) / duration);
                    }
                    if (percent > 100) {
                        percent = 100;
                    }
                    // Watched time is rounded up to whole seconds, then split into hours, minutes
                    // and seconds. For example, 3725400 ms gives 3726 s, which reads 1:02:06.
                    int totalSeconds = (int) Math.ceil(time / 1000f);
                    int h = totalSeconds / 60 / 60;
                    totalSeconds = totalSeconds - h * 60 * 60;
                    int m = totalSeconds / 60;
                    totalSeconds = totalSeconds - m * 60;
                    int s = totalSeconds;
                    // This only happens when the duration cap brought the time to 0 or below, and
                    // the text then shows 00:01 rather than 00:00.
                    if (h == 0 && m == 0 && s == 0) {
                        s = 1;
                    }
                    String str;
                    // Hours appear only when non-zero; for example, 125 s reads 02:05.
                    if (h > 0) {
                        str = String.format("%d:%02d:%02d", h, m, s);
                    } else {
                        str = String.format("%02d:%02d", m, s);
                    }
                    watcherTime.setText(context.getString(R.string.video_percent_fmt, str, percent + "%"));
                }
                addView(view);
            }
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.play :
            case R.id.video_item: {
                Attachment attachment = (Attachment) v.getTag();
                // Ignored when no listener was given or the view carries no attachment tag.
                if (attachment != null && listener != null) {
                    listener.onVideoClick(attachment, extra);
                }
            }
            break;
		}
	}

    /**
     * 视频点击事件监听器
     */
    public interface OnVideoClickListener {
        void onVideoClick(Attachment attachment, String extra);
    }
}

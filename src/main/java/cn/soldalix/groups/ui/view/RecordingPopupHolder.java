/*
 * Wraps a recording popup layout and switches it between a recording state with a volume bar and
 * an alert state with a message. Volume changes from the recorder are shown on a bar scaled from 1
 * to 8. reset returns the popup to the recording state with the lowest volume and the
 * move-up-to-cancel tip.
 */
package cn.soldalix.groups.ui.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.util.VoiceRecorder;
import cn.jalrovo.gz.yuyan.R;

public final class RecordingPopupHolder implements VoiceRecorder.OnVolumeChangedListener {

	private View rootView;
	private View recordingView;
	private View alertView;
	private TextView tipText;
	private ProgressBar volumeBar;

	private RecordingPopupHolder(View popupLayout) {
		rootView = popupLayout;
		recordingView = rootView.findViewById(R.id.recording);
		alertView = rootView.findViewById(R.id.alert);
		volumeBar = (ProgressBar) rootView.findViewById(R.id.volume);
		volumeBar.setMax(8);
		tipText = (TextView) rootView.findViewById(R.id.tip);
	}

	public static RecordingPopupHolder create(View popupLayout) {
		return new RecordingPopupHolder(popupLayout);
	}

	public final void showMoveUpToCancel() {
		tipText.setText(R.string.volumn_win_move_up_to_cancel);
		tipText.setBackgroundDrawable(null);
	}

	@Override
	public final void onVolumeChanged(int curAmp) {
		// Clamps the level into 1..8, so the bar never looks empty while recording: for example,
		// 12 becomes 8, and 0 or -3 becomes 1.
		if (curAmp > 8) {
			curAmp = 8;
		} else if (curAmp <= 0) {
			curAmp = 1;
		}
		volumeBar.setProgress(curAmp);
	}

	public final void showAlert(String alertMsg) {
		alertView.setVisibility(View.VISIBLE);
		recordingView.setVisibility(View.GONE);
		tipText.setText(alertMsg);
		tipText.setBackgroundDrawable(null);
	}

	public final void showReleaseToCancel() {
		tipText.setText(R.string.volumn_win_release_to_cancel);
		tipText.setBackgroundResource(R.drawable.bg_volume_win_cancel);
	}

	public final void reset() {
		alertView.setVisibility(View.GONE);
		recordingView.setVisibility(View.VISIBLE);
		volumeBar.setProgress(1);
		showMoveUpToCancel();
	}
}

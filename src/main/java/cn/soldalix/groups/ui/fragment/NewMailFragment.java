/*
 * Mail-composing screen that reuses the publish-message form under its own title. After the parent
 * builds the view, it makes the face, at, tag and apps views invisible.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.View;

import cn.jalrovo.gz.yuyan.R;

/**
 *
 * 新邮件
 */
public final class NewMailFragment extends PublishMessageFragment {

    public static NewMailFragment newInstance(Bundle args) {
        NewMailFragment f = new NewMailFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTitleText() {
        return getString(R.string.new_mail_box_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // INVISIBLE, unlike GONE, keeps these views' space, so the remaining toolbar layout does
        // not shift.
        view.findViewById(R.id.face).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.at).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.tag).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.apps).setVisibility(View.INVISIBLE);
    }

}

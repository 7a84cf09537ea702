/*
 * Builds a sign-in message that needs a sign type and a place as well as content. The sign type is
 * preset from the latest matching message this user sent in the group. Both fields can be changed
 * through SelectSignType and BaseLocation, whose results fill signTypeId, signTypeName and
 * location. send checks those fields, builds the message and saves it locally. It then either
 * publishes at once or, when there is media, hands the message to MessageSyncManager, and closes
 * the screen after a successful save.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageSyncManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper.ChatMessage;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessagePosition;
import cn.soldalix.groups.ui.BaseLocation;
import cn.soldalix.groups.ui.SelectSignType;
import cn.soldalix.groups.util.Utility;
import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

public final class SignFragment extends PublishMessageFragment {

    public static SignFragment newInstance(Bundle bundle) {
        SignFragment fragment = new SignFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /** 签到地点信息 */
    private MessagePosition location;

    /** 签到类型 ID */
    private String signTypeId;

    /** 签到类型名称 */
    private String signTypeName;

    /** 签到类型 */
    private TextView signTypeView;

    /** 签到地址 */
    private TextView addressView;

    @Override
    protected final int getLayoutId() {
        return R.layout.publish_sign_message;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.new_sign_message_title);
    }

    @Override
    protected final int getHintRes() {
        return R.string.sign_content_title;
    }

    @Override
    protected final int getEmptyContentErr() {
        return R.string.please_input_sign_content;
    }

    @Override
    protected final void send() {
        // Sign type and place are checked before buildMessage, so their toasts appear before any
        // content error.
        if (StringUtils.isBlank(signTypeId)) {
            showShortToast(R.string.please_select_sign_type);
            return;
        }

        if (location == null) {
            showShortToast(R.string.please_select_sign_address);
            return;
        }

        MessageInfo messageInfo = buildMessage(true);
        if (messageInfo == null) {
            return;
        }

        // The sign type name serves as both the title and the category name.
        messageInfo.setTitle(signTypeName);
        // Long.parseLong needs signTypeId to be a decimal number; the blank check above rules out
        // only empty or whitespace ids.
        messageInfo.setCategoryId(Long.parseLong(signTypeId));
        messageInfo.setCategoryName(signTypeName);
        messageInfo.setPosition(location);

        messageInfo.setGroupId(getGroupNumber());

        Utility.fillSenderInfo(messageInfo);
        fillSenderInfo(messageInfo);

        Context context = getActivity().getApplicationContext();
        MessageManager manager = MessageManager.getInstance(context);

        String userId = UserInfo.getInstance().getUserId();
        ChatMessage message = manager.saveLocalMessage(messageInfo, userId);
        // A null save result leaves the screen open and sends nothing.
        if (message != null) {
            // Without media, the message is published directly. With media, sending is handed to
            // MessageSyncManager by local id and group number. The screen closes in both cases.
            if (messageInfo.getMedias() == null || messageInfo.getMedias().isEmpty()) {
                sendPublish(manager, messageInfo, userId);
            } else {
                MessageSyncManager.getInstance(getActivity()).sendAsync(message.getMsgId(), message.getGroupNumber(), userId);
            }
            finishWithResult(null);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the views exist, so signTypeView can show the restored type. When no earlier
        // message is found, the type stays unset and send asks for one.
        ChatMessage message = ChatMessage.queryLatestByType(getActivity(), MessageManager.buildMessageUri(getGroupNumber()),
                "1033", UserInfo.getInstance().getUserId());
        if (message != null) {
            signTypeId = message.getCategoryId();
            signTypeName = message.getCategoryTitle();
            signTypeView.setText(StringUtils.nullToEmpty(signTypeName));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // 32768 and 32769 are the request codes onClick uses for the sign type and place
                // pickers.
                case 32768: {
                    signTypeId = data.getStringExtra("category_id");
                    signTypeName = data.getStringExtra("category_name");
                    signTypeView.setText(StringUtils.nullToEmpty(signTypeName));
                    break;
                }
                case 32769: {
                    // Missing coordinates default to 0.0.
                    double longitude = data.getDoubleExtra("longitude", 0.0);
                    double latitude = data.getDoubleExtra("latitude", 0.0);
                    String address = data.getStringExtra("address");

                    addressView.setText(StringUtils.nullToEmpty(address));

                    // The same MessagePosition is reused on later picks, so each result overwrites
                    // its coordinates and name.
                    if (location == null) {
                        location = new MessagePosition();
                    }

                    // Coordinates are kept as strings, e.g. 113.25 becomes "113.25", and onClick
                    // parses them back with Double.parseDouble.
                    location.setLongitude(String.valueOf(longitude));
                    location.setLatitude(String.valueOf(latitude));

                    location.setName(address);
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sign_type_item) {
            startActivityForResult(SelectSignType.createIntent(getActivity(), getGroupNumber(), signTypeId, signTypeName),
                    32768);
        } else if (id == R.id.sign_address_item) {
            // Before any place is chosen, the picker opens with only a title. After that it opens
            // at the saved coordinates and name.
            if (location == null) {
                Intent intent = BaseLocation.newIntent(getActivity());
                intent.putExtra("title", getString(R.string.sign_address_title));
                startActivityForResult(intent, 32769);
            } else {
                //设置了实际地点，则查询所在地址。
                Intent intent = BaseLocation.newIntent(getActivity(), Double.parseDouble(location.getLongitude()),
                        Double.parseDouble(location.getLatitude()), location.getName());
                startActivityForResult(intent, 32769);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.sign_type_item).setOnClickListener(this);
        view.findViewById(R.id.sign_address_item).setOnClickListener(this);
        signTypeView = (TextView) view.findViewById(R.id.sign_type_value);
        addressView = (TextView) view.findViewById(R.id.address_value);
    }
}

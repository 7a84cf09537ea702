/*
 * Lets a user mark each member of a group with an attendance status and publish the whole list as
 * one message. On start it fills the list from cached category and member responses, then asks the
 * server for both, sending the cached timestamps as versions. onMessageReceived merges the replies
 * into the same attendees list and status map. Tapping a row opens an options dialog built from
 * attendanceMap: most choices update the row at once, while status types "5" and "2" first open a
 * remark or symptom screen whose result returns through onActivityResult. selectedAttendee and
 * selectedItem carry the tapped row and chosen option between these steps, and the submit button
 * serializes every attendee into a table message.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.ui.adapter.holder.ViewHolder;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.MessageRecord;
import cn.soldalix.groups.extend.school.ui.AttendanceRemark;
import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper.GroupStudent;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResponse.CategoryInfo;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.AddMembersEntry;
import cn.soldalix.groups.ui.SelectSymptom;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 考勤发布页面
 */
public final class AttendancePublishFragment extends BaseFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener, OptionsDialog.OnItemSelectedListener {

	/**
	 * Filled from the fragment arguments in onCreate. groupNumber keys the member cache, both
	 * server queries, the symptom screen and the published message. groupName sets the subtitle,
	 * and groupId and groupType only feed the add-members screen.
	 */
	private String groupId;
	private String groupName;
	private String groupNumber;
	private String groupType;

	/**
	 * Holds one record per group member, in the order of the latest member list. Each record's
	 * status, status name and remark are what gets published. The list stays null until the cache
	 * or the server supplies a non-empty member list.
	 */
	private ArrayList<MessageRecord> attendees;
	/**
	 * Copied unchanged into the type of the published message.
	 */
	private String messageType;
	/**
	 * Status categories keyed by their type string and rebuilt from attendanceList by
	 * rebuildAttendanceMap. Insertion order follows the category list and is the order of options
	 * in the dialog. Key "1" supplies the status name given to new records.
	 */
	private LinkedHashMap<String, CategoryInfo> attendanceMap;
	/**
	 * Latest category list from the cache or the server; a server reply replaces it only when it
	 * is non-empty.
	 */
	private ArrayList<CategoryInfo> attendanceList;
	/**
	 * Both fields are set before a remark or symptom screen opens and are read again when its
	 * result returns. The result is applied to the attendee whose id equals selectedAttendee's id.
	 */
	private CategoryInfo selectedItem; // 当前选择的考勤
	private MessageRecord selectedAttendee; // 当前选择的考勤学生

	private AttendanceAdapter adapter;
	private ListView listView;

	/**
	 * Hidden until refreshAdapter sees at least one attendee.
	 */
	private ImageButton submitButton;

	/**
	 * 考勤状态选择列表
	 */
	private OptionsDialog actionPopup;

	/**
	 * Symptoms last chosen for each attendee, keyed by the attendee id as a string. A value is
	 * null when the returned text was blank or failed to parse. The stored list preselects symptom
	 * ids and the temperature when the symptom screen is opened again.
	 */
	private HashMap<String, ArrayList<CategoryInfo>> symptomMap;

	/**
	 * 创建一个<code>Fragment</code>时, 请使用此函数构造。
	 *
	 * @param args 相关参数
	 *             group_number: String -- 群号 <br>
	 *             group_name: String -- 群名称
	 * @return <code>Fragment</code>对象
	 */
	public static AttendancePublishFragment newInstance(Bundle args) {
		AttendancePublishFragment f = new AttendancePublishFragment();
		f.setArguments(args);
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Besides the two keys documented on newInstance, group_id, group_type and message_type
		// are also read. With no arguments every one of these fields stays null.
		Bundle args = getArguments();
		if (null != args) {
			groupNumber = args.getString("group_number");
			groupName = args.getString("group_name");
			groupId = args.getString("group_id");
			groupType = args.getString("group_type");
			messageType = args.getString("message_type");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.publish_attendance_list, container, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropped with the view; onItemClick creates a new dialog whenever this field is null.
		if (actionPopup != null) {
			actionPopup.clear();
			actionPopup = null;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewUtil.setTitle(this, R.string.publish_attendance_title);
		ViewUtil.showLeftBackButton(view, this);
		submitButton = ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
		// refreshAdapter shows it again only when there are attendees to submit.
		submitButton.setVisibility(View.GONE);

		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (groupName != null) {
			ViewUtil.setSubTitle(this, groupName);
		}

		// The adapter must exist before refreshAdapter runs below, and refreshAdapter also needs
		// the submitButton set in onViewCreated.
		adapter = new AttendanceAdapter(getActivity());
		listView.setAdapter(adapter);

		// This fragment is passed as the listener, and onClick handles R.id.empty_text by opening
		// the add-members screen.
		ViewUtil.setEmptyViewWithText(listView, getActivity(), R.string.attendance_empty_value, this);

		// 考勤选项
		String categoryKey = CategoryRequests.buildCategoryKey(UserInfo.getInstance().getUserId(), "2");
		// Categories are read from the cache first, so attendanceMap can give the default status
		// name before the member records below are built.
		CategoryResponse categoryResponse = Utility.readCacheJson(getActivity(), UserInfo.getInstance().getUserId(), categoryKey, CategoryResponse.class);
		// Stays 0 when there is no cache or no timestamp, and is sent as the version of the
		// category query below.
		long categoryVersion = 0;
		if (categoryResponse != null) {
			categoryVersion = categoryResponse.getTs() != null ? categoryResponse.getTs() : 0L;
			attendanceList = categoryResponse.getCategorys();
			rebuildAttendanceMap();
		}

		// Member list cache; its timestamp likewise becomes the version sent with the student
		// query.
		String key = SchoolGroupTransport.joinWithDash(UserInfo.getInstance().getUserId(), groupNumber, "4");
		GroupListResp groupListResp = Utility.readCacheJson(getActivity(), UserInfo.getInstance().getUserId(), key, GroupListResp.class);
		long snapshotVersion = 0;
		if (groupListResp != null) {
			snapshotVersion = groupListResp.getTs() == null ? 0 : groupListResp.getTs();
			List<GroupMember> members = groupListResp.getRelations();
			String defaultValue = "";
			// If no category of type "1" is cached, new records get an empty status name until a
			// category reply renames them.
			if (attendanceMap != null && attendanceMap.containsKey("1")) {
				CategoryInfo categoryInfo = attendanceMap.get("1");
				defaultValue = categoryInfo.getName();
			}
			// A missing or empty cached list leaves attendees null, so the first student-list
			// reply builds the rows from scratch.
			if (members != null && !members.isEmpty()) {
				attendees = new ArrayList<>();
				MessageRecord messageRecord;
				int size = members.size();
				for (int i = 0; i < size; i++) {
					messageRecord = new MessageRecord();
					attendees.add(messageRecord);
					messageRecord.setStatus("1"); // 默认在场
					messageRecord.setStatusName(defaultValue);
					GroupMember groupMember = members.get(i);
					messageRecord.setName(groupMember.getName()); // 姓名
					// Record ids are compared with equals on Long everywhere below.
					messageRecord.setId(groupMember.getId());
				}
			}
		}
		// Shows the cached rows right away. With nothing cached it shows the empty view and hides
		// the submit button.
		refreshAdapter();

		initHandler();

		// The category and student-list replies handled in onMessageReceived update the rows
		// already shown from cache.
		new CategoryRequests(getActivity().getApplicationContext())
				.queryCategories(UserInfo.getInstance().getUserId(), categoryVersion, "2", new ResponseCallback(this));

		// 获取学生列表数据
		new SchoolGroupTransport(getActivity().getApplicationContext())
				.queryStudent(groupNumber, "4", snapshotVersion, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or empty results change nothing, so an attendee keeps the old status when the
		// remark or symptom screen is left without confirming.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
				// Result of the remark screen opened from onItemSelected for status "5". The
				// tapped attendee gets the chosen status, and the returned text becomes the remark
				// that bindView shows instead of the status name.
				case 12289:
                    String remark = data.getStringExtra("text");
                    Long attendanceId = selectedAttendee.getId();
                    for (MessageRecord messageRecord : attendees) {
                        if (messageRecord.getId().equals(attendanceId)) {
                            messageRecord.setStatus(selectedItem.getType());
                            messageRecord.setStatusName(selectedItem.getName());
                            messageRecord.setRemark(remark);
                            adapter.setItems(attendees);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
				// Result of the symptom screen opened for status "2"; the returned text is parsed
				// as a JSON array of symptom categories.
				case 12290:
                    if (selectedItem != null) {
                        String symptomStr = data.getStringExtra("text");
                        ArrayList<CategoryInfo> symptomList = null;
                        if (!StringUtils.isBlank(symptomStr)) {
                            try {
                                // On a parse failure symptomList stays null, and the row shows
                                // only the status name.
                                symptomList = GsonProvider.getGson().fromJson(symptomStr, new SymptomListTypeToken(this).getType());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Builds the row text as the status name, a full-width colon, then each
                        // symptom followed by "、", and deleteCharAt removes the last "、". For
                        // example, status "S" with symptoms A of type "2" and B gives "S：", then
                        // the temperature_name_fmt text for A, then "、B".
                        StringBuilder sb = new StringBuilder();
                        sb.append(selectedItem.getName());
                        if (symptomList != null && !symptomList.isEmpty()) {
                            sb.append("：");
                            for (CategoryInfo ci : symptomList) {
                                if ("2".equals(ci.getType())) {
                                    sb.append(getString(R.string.temperature_name_fmt, ci.getName(), ci.getExtension()));
                                } else {
                                    sb.append(StringUtils.nullToEmpty(ci.getName()));
                                }
                                sb.append("、");
                            }
                            sb.deleteCharAt(sb.length() - 1);
                        }
                        // The list is stored even when it is null, so the next symptom screen for
                        // this attendee starts with no preselection.
                        if (symptomMap == null) {
                            symptomMap = new HashMap<>();
                        }
                        Long attendeeId = selectedAttendee.getId();
                        symptomMap.put(String.valueOf(attendeeId), symptomList);
                        for (MessageRecord messageRecord : attendees) {
                            if (messageRecord.getId().equals(attendeeId)) {
                                messageRecord.setStatus(selectedItem.getType());
                                messageRecord.setStatusName(sb.toString());
                                // A symptom choice clears any earlier remark.
                                messageRecord.setRemark("");
                                adapter.setItems(attendees);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        break;
                    }
                    // Without a selected option the symptom result is dropped.
                    return;
				default:
                    break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left_img_btn) {
			getActivity().onBackPressed();
		} else if (id == R.id.title_right_img_btn) {
			// messageInfo stays null when there are no attendees, and the click then only shows a
			// toast.
			MessageInfo messageInfo = null;
			if (attendees != null && !attendees.isEmpty()) {
				messageInfo = new MessageInfo();
				messageInfo.setType(messageType);
				Utility.fillSenderInfo(messageInfo);

				// Each attendee becomes one Gson JSON string row of the table, in list order.
				MessageInfo.MessageTable table = new MessageInfo.MessageTable();
				List<String> rows = new ArrayList<>();
				String json;
				for (MessageRecord attendee : attendees) {
					json = GsonProvider.getGson().toJson(attendee);
					rows.add(json);
				}
				table.setData(rows);
				messageInfo.setTable(table);
				messageInfo.setGroupId(groupNumber);
				messageInfo.setRefId(MessageManager.generateId());
				// When a group-student record exists for the current user, its name and avatar
				// replace the sender name and avatar set earlier.
				GroupStudent student = GroupStudent.queryLatest(getActivity(), groupNumber, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
				if (student != null) {
					messageInfo.setFromUserName(student.getName());
					messageInfo.setFromUserAvatar(student.getAvatar());
				}
			} else {
				showShortToast(R.string.attendance_empty_value);
			}
			if (messageInfo != null) {
				// A successful reply, type 1026 in onMessageReceived, closes this page.
				MessageManager.getInstance(getActivity().getApplicationContext())
						.requestAddMessage(messageInfo, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
			}
		} else if (id == R.id.empty_text) {
			Intent intent;
			// In dual-panel mode this page closes before the add-members screen starts; otherwise
			// the screen starts first and the page closes afterwards.
			if (isDualPanel()) {
				popOrFinish();
				intent = AddMembersEntry.newIntent(getActivity(), groupId, groupNumber, groupName, groupType, null);
				startActivity(intent);
			} else {
				intent = AddMembersEntry.newIntent(getActivity(), groupId, groupNumber, groupName, groupType, null);
				startActivity(intent);
				popOrFinish();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onMessageReceived(TransportResponse response) {
		super.onMessageReceived(response);
		// Replies that arrive after the fragment is detached are ignored.
		if (isAdded()) {
			switch (response.getHeader().getType()) {
				case 2054: // 学生列表
					GroupListResp resp = (GroupListResp) response.getData();
					// A reply without code 1, or one with an empty member list, leaves the current
					// rows as they are.
					if (resp == null || resp.getCode() != 1) {
						return;
					}
					List<GroupMember> students = resp.getRelations();
					if (students == null || students.isEmpty()) {
						return;
					}
					String defaultValue = "";
					if (attendanceMap != null && attendanceMap.containsKey("1")) {
						CategoryInfo categoryInfo = attendanceMap.get("1");
						defaultValue = categoryInfo.getName();
					}
					// With no rows yet, one default record is built per member, the same way as on
					// the cache path.
					if (attendees == null || attendees.isEmpty()) {
						attendees = new ArrayList<>();
						MessageRecord messageRecord;
						int size = students.size();
						for (int i = 0; i < size; i++) {
							messageRecord = new MessageRecord();
							attendees.add(messageRecord);
							messageRecord.setStatus("1"); // 默认在场
							messageRecord.setStatusName(defaultValue);
							GroupMember groupMember = students.get(i);
							messageRecord.setName(groupMember.getName()); // 姓名
							messageRecord.setId(groupMember.getId());
						}
					} else {
						// The merged list follows the server's order. A record with the same id is
						// reused, so its status, status name and remark survive and only the name
						// is refreshed. Members new to the list get the default status, and
						// members not returned are dropped. For example, rows [7, 9] and server
						// [9, 12] give [9 with its status kept, 12 as default].
						MessageRecord messageRecord = null;
						List<MessageRecord> newList = new ArrayList<MessageRecord>();
						for (GroupMember groupMember : students) {
							Long id = groupMember.getId();
							String studentName = groupMember.getName();
							boolean isHas = false;
							for (MessageRecord record : attendees) {
								if (record.getId().equals(id)) {
									messageRecord = record;
									isHas = true;
									break;
								}
							}
							if (isHas) {
								messageRecord.setName(studentName);
							} else {
								messageRecord = new MessageRecord();
								messageRecord.setId(id);
								messageRecord.setName(studentName);
								messageRecord.setStatus("1");
								messageRecord.setStatusName(defaultValue);
							}
							newList.add(messageRecord);
						}
						attendees.clear();
						attendees.addAll(newList);
					}
					refreshAdapter();
					break;
				case 1280: // 考勤选项
					CategoryResponse response1 = (CategoryResponse) response.getData();
					if (response1 == null) {
						return;
					}
					// Only a code-1 reply with a non-empty category list replaces the current
					// categories.
					if (response1.getCode() == 1) {
						ArrayList<CategoryInfo> temp = response1.getCategorys();
						if (temp != null && !temp.isEmpty()) {
							attendanceList = temp;
							rebuildAttendanceMap();

							// Each row whose status is a key takes that category's name; rows
							// whose status is not a key keep their text.
							if (attendanceMap != null && !attendanceMap.isEmpty() && attendees != null && !attendees.isEmpty()) {
								CategoryInfo categoryInfo;
								for (MessageRecord mr : attendees) {
									String state = mr.getStatus();
									if (attendanceMap.containsKey(state)) {
										categoryInfo = attendanceMap.get(state);
										mr.setStatusName(categoryInfo.getName());
									}
								}
								refreshAdapter();
							}
						}
					}
					break;
				case 1026: // 发布消息
					MessageResp resp2 = (MessageResp) response.getData();
					if (resp2 != null && resp2.getCode() == 1) {
						// Only a successful publish closes the page; otherwise the page stays open
						// with its rows.
						popOrFinish();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 刷新列表
	 */
	private void refreshAdapter() {
		// May be called while attendees is still null. Submit is visible exactly when there is a
		// row to send.
		if (attendees != null && !attendees.isEmpty()) {
			submitButton.setVisibility(View.VISIBLE);
		} else {
			submitButton.setVisibility(View.GONE);
		}
		adapter.setItems(attendees);
		adapter.notifyDataSetChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions include header views, so taps on a header are ignored and the row is read
		// through getItemAtPosition.
		if (parent instanceof ListView) {
			int headerCount = ((ListView) parent).getHeaderViewsCount();
			if (position - headerCount < 0) {
				return;
			}
		}
		selectedAttendee = (MessageRecord) parent.getItemAtPosition(position);
		if (selectedAttendee == null) {
			return;
		}
		// Without categories there is nothing to offer, and the tap does nothing.
		if (attendanceMap == null || attendanceMap.isEmpty()) {
			return;
		}
		// Items from the previous dialog are recycled before the new ones are created.
		if (actionPopup != null) {
			actionPopup.recycleItems();
		}
		String selectId = selectedAttendee.getStatus();
		Iterator<Map.Entry<String, CategoryInfo>> ite = attendanceMap.entrySet().iterator();
		String key;
		CategoryInfo categoryInfo;
		ArrayList<OptionsDialog.Item> items = new ArrayList<>();
		while (ite.hasNext()) {
			Map.Entry<String, CategoryInfo> entry = ite.next();
			key = entry.getKey();
			// The attendee's current status is left out of the options, except "5", which is
			// always offered; picking "5" again reopens the remark screen with the current remark.
			if (!StringUtils.equalsNullSafe(selectId, key) || "5".equals(key)) {
				categoryInfo = entry.getValue();
				// A null category aborts the whole dialog, not only this entry.
				if (categoryInfo == null) {
					return;
				}
				String title = categoryInfo.getName();
				// Categories without a name are skipped.
				if (StringUtils.isBlank(title)) {
					continue;
				}
				items.add(OptionsDialog.createItem(actionPopup, 0, title, categoryInfo));
			}
		}
		// If every option was filtered out, no dialog is shown.
		if (!items.isEmpty()) {
			if (actionPopup == null) {
				actionPopup = new OptionsDialog(getActivity());
				actionPopup.setListener(this);
			}
			actionPopup.setTitle(selectedAttendee.getName());
			actionPopup.setItems(items);
			actionPopup.show();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
		// The tag is the CategoryInfo attached to the item in onItemClick.
		CategoryInfo info = (CategoryInfo) item.getTag();
		if (info != null) {
			selectedItem = info;
			String selectId = selectedItem.getType();
			// Status "5" goes through the remark screen first, and the status changes only when
			// that screen returns OK with request code 12289.
			if ("5".equals(selectId)) {
				String value = selectedAttendee.getRemark();
				Intent intent = AttendanceRemark.createIntent(getActivity());
				AttendanceRemark.putTextExtras(intent, selectedItem.getName(), value, getString(R.string.attendance_remark_hint), R.string.attendance_remark_toast,
						getString(R.string.attendance_remark_toast), 3, true, 32);
				startActivityForResult(intent, 12289);
			} else if ("2".equals(selectId)) {
				// Status "2" opens the symptom screen preloaded with the attendee's earlier
				// symptom ids. If one of those symptoms has type "2", its extension is passed as
				// the temperature; otherwise the default_temperature string is used. Symptoms with
				// a null id are skipped, both as ids and as a temperature source.
				ArrayList<CategoryInfo> list = null;
				if (symptomMap != null && symptomMap.containsKey(String.valueOf(selectedAttendee.getId()))) {
					list = symptomMap.get(String.valueOf(selectedAttendee.getId()));
				}
				String temperature = getString(R.string.default_temperature);
				ArrayList<String> ids = null;
				if (list != null && !list.isEmpty()) {
					ids = new ArrayList<String>();
					for (CategoryInfo ci : list) {
						if (ci.getId() != null) {
							ids.add(String.valueOf(ci.getId()));
							if ("2".equals(ci.getType())) {
								temperature = ci.getExtension();
							}
						}
					}
				}
				Intent i = SelectSymptom.createIntent(getActivity(), ids, groupNumber, getString(R.string.symptom_title));
				SelectSymptom.putAttendanceFlag(i);
				SelectSymptom.putData(i, temperature);
				startActivityForResult(i, 12290);
			} else {
				// Any other status is applied at once and clears the remark.
				Long id = selectedAttendee.getId();
				for (MessageRecord messageRecord : attendees) {
					if (messageRecord.getId().equals(id)) {
						messageRecord.setStatus(selectedItem.getType());
						messageRecord.setStatusName(selectedItem.getName());
						messageRecord.setRemark("");
						adapter.setItems(attendees);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	/**
	 * 重建字典表
	 */
	private void rebuildAttendanceMap() {
		// The map is keyed by category type. With duplicate types the later value wins, but the
		// key keeps its first position in the order. A null or empty list leaves the map empty
		// rather than null.
		if (attendanceMap == null) {
			attendanceMap = new LinkedHashMap<String, CategoryInfo>();
		}
		attendanceMap.clear();
		if (attendanceList != null && !attendanceList.isEmpty()) {
			for (CategoryInfo categoryInfo : attendanceList) {
				attendanceMap.put(categoryInfo.getType(), categoryInfo);
			}
		}
	}

	/**
	 * 考勤列表适配器
	 */
	public final class AttendanceAdapter extends BaseListAdapter {

		/**
		 * Kept so bindView can pick text colours.
		 */
		private Resources r;

		/**
		 * 构造列表适配器
		 *
		 * @param context 上下文
		 */
		public AttendanceAdapter(Context context) {
			super(context);
			r = context.getResources();
		}

		@Override
		public View createItemView(ViewHolder holder, ViewGroup parent) {
			// The holder from createHolder receives its two text views here, and bindView fills
			// them in.
			ItemHolder tv = (ItemHolder) holder;
			View item = getInflater().inflate(R.layout.pref_item_a, parent, false);
			tv.keyView = (TextView) item.findViewById(R.id.key);
			tv.valueView = (TextView) item.findViewById(R.id.value);
			return item;
		}

		@Override
		public ViewHolder createHolder() {
			return new ItemHolder();
		}

		@Override
		public void bindView(ViewHolder holder, Object item, int position) {
			ItemHolder vh = (ItemHolder) holder;
			MessageRecord rd = (MessageRecord) item;
			vh.keyView.setText(StringUtils.nullToEmpty(rd.getName()));
			// Status "5" shows the remark instead of the status name. Statuses "1" and "5" use the
			// secondary text colour, and every other status uses the warning colour.
			String value = rd.getStatus();
			String state = StringUtils.nullToEmpty(rd.getStatusName());
			if ("5".equals(value)) {
				state = StringUtils.nullToEmpty(rd.getRemark());
			}
			vh.valueView.setText(state);
			if ("1".equals(value) || "5".equals(value)) {
				vh.valueView.setTextColor(r.getColor(R.color.second_text_color));
			} else {
				vh.valueView.setTextColor(r.getColor(R.color.text_warn));
			}
		}

		/**
		 * keyView shows the attendee name and valueView the status text.
		 */
		public final class ItemHolder implements ViewHolder {
			private TextView keyView;
			private TextView valueView;
		}
	}

}

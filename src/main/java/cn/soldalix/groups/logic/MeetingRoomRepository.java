/*
 * Sends meeting-room requests through the shared MGApp request queue and returns a RequestHandle
 * wrapping each queued GsonRequest. fetchMeetingRooms sends request.toJson() as the body with
 * method code 1 and header type 4352. fetchRoomReserve sends no body, uses method code 0 and
 * header type 4353, and targets a per-room path. Both parse into AddressResp and route results
 * through a ResponseDispatcher built from this object and the caller's listener.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.AddressResp;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.RequestHandle;

public final class MeetingRoomRepository
        extends ContextHolder implements TransportResponse.ResponseListener {

    public MeetingRoomRepository(Context context) {
        super(context);
    }

    public final RequestHandle fetchMeetingRooms(AddressResp.AddressRequest request, TransportResponse.ResponseListener listener) {
        ResponseHeader header = new ResponseHeader();
        header.setType(4352);
        String url = ServerUrls.getServerUrl("/rest/meeting/list/meetingRoom.json");
        GsonRequest r = new GsonRequest(getContext(), 1, url, request.toJson(), header, new ResponseDispatcher(this, listener), AddressResp.class);
        MGApp.getRequestQueue().add(r);
        return new RequestHandle(r);
    }

    public final RequestHandle fetchRoomReserve(String meetingRoomId, TransportResponse.ResponseListener listener) {
        ResponseHeader header = new ResponseHeader();
        header.setType(4353);
        // meetingRoomId fills the %1$s slot, so "7" yields /rest/meeting/listRoomReserve/7.json.
        GsonRequest r = new GsonRequest(getContext(), 0, ServerUrls.formatUrl("/rest/meeting/listRoomReserve/%1$s.json", meetingRoomId), null, header, new ResponseDispatcher(this, listener), AddressResp.class);
        MGApp.getRequestQueue().add(r);
        return new RequestHandle(r);
    }

    @Override
    public final void onResponse(TransportResponse response) {

    }
}

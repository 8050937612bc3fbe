/*
 * Holds one inspection message, with its id, text, send time and acknowledgement state, filled
 * from a JSON object. The constructor zeroes the numeric fields and leaves content null until
 * inflateFromJson or setContent runs.
 */
package com.galdato.data;

import com.galdato.communication.MessageConst;
import com.galdato.util.LogUtil;

import org.json.JSONObject;

public class InspectHistoryData {
	private long msgId;
	private String content;
	private long sendTime;
	private boolean isAcked;
	private long ackTime;
	public InspectHistoryData(){
		msgId = 0;
		sendTime = 0;
		isAcked = false;
		ackTime = 0;
	}
	public void inflateFromJson(JSONObject jsonObject){
		try{
			msgId = jsonObject.getLong(MessageConst.FIELD_MSG_ID);
			content = jsonObject.getString(MessageConst.FIELD_CONTENT);
			sendTime = jsonObject.getLong(MessageConst.FIELD_SEND_TIME);
			// optLong on the next line yields 0 when ack_time is absent, so unacknowledged
			// messages parse without failing.
			isAcked = jsonObject.getInt(MessageConst.FIELD_IS_ACKED) == 1;
			ackTime = jsonObject.optLong(MessageConst.FIELD_ACK_TIME);
		} catch (Exception e){
			LogUtil.serviceLog(this.getClass().getName() + "inflateFromJson: " + e.toString());
		}
	}
	public long getMsgId() {
		return msgId;
	}
	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public long getSendTime() {
		return sendTime;
	}
	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}
	public boolean isAcked() {
		return isAcked;
	}
	public void setAcked(boolean isAcked) {
		this.isAcked = isAcked;
	}
	public long getAckTime() {
		return ackTime;
	}
	public void setAckTime(long ackTime) {
		this.ackTime = ackTime;
	}
	
	
}

/*
 * Holds one inspection message: its id, text and send time. inflateFromJson fills them from JSON,
 * and getters read them back.
 */
package com.galdato.data;

import com.galdato.communication.MessageConst;
import com.galdato.util.LogUtil;

import org.json.JSONObject;

/**
 * An unanswered inspection message. The id is kept as text, the way the answer request sends it.
 */
public class InspectData {
	/**
	 * Before a successful parse, id and content are null and sendTime is 0.
	 */
	private String id;
	private String content;
	private long sendTime;

	/**
	 * Keys are read in order, and the first missing one stops parsing and is logged.
	 */
	public void inflateFromJson(JSONObject jsonObject) {
		try {
			id = jsonObject.getString(MessageConst.FIELD_MSG_ID);
			content = jsonObject.getString(MessageConst.FIELD_CONTENT);
			sendTime = jsonObject.getLong(MessageConst.FIELD_SEND_TIME);
		} catch (Exception e) {
			// Unlike CarDetailInfo, failures here go to serviceLog rather than errLog.
			LogUtil.serviceLog(this.getClass().getName() + "inflateFromJson: " + e.toString());
		}
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public long getSendTime() {
		return sendTime;
	}
}

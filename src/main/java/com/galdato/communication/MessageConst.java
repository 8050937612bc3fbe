/*
 * Holds the shared wire vocabulary for talking to the server: request parameter prefixes, numeric
 * action codes and the JSON keys the data classes read. CarItemData, StatItemData,
 * InspectHistoryData and OverviewData pass these FIELD_ keys to JSONObject getters, so changing a
 * value here changes which key every parser looks up.
 */
package com.galdato.communication;

public class MessageConst {
	/**
	 * Each PARAM_ prefix already ends in '=' so a value can be appended directly, e.g.
	 * PARAM_ACTION followed by 3 gives action=3.
	 */
	public static final String		PARAM_ACTION = "action=";
	public static final String		PARAM_USERNAME = "username=";
	public static final String		PARAM_PASSWORD = "password=";
	public static final String		PARAM_SESSION_ID = "sessionId=";
	public static final String		PARAM_REPLY = "reply=";
	public static final String		PARAM_SUBACTION = "subaction=";
	public static final String		PARAM_VEHICLE = "vehicle=";
	public static final String		PARAM_TYPE = "type=";
	public static final String		PARAM_START_TIME = "start_time=";
	public static final String		PARAM_MSG_ID = "msgId=";
	public static final String		PARAM_END_TIME = "end_time=";
	
	// for alarm
	public static final String		PARAM_RECORD_ID = "record_id=";

	// action
	public static final int			ACTION_LOGIN = 1;
	/**
	 * Action codes are consecutive ints, from 1 for login to 6 for statistic data.
	 */
	public static final int			ACTION_GET_CAR_LIST = 2;
	public static final int			ACTION_GET_CAR_INFO = 3;
	public static final int 		ACTION_GET_INSPECT_INFO = 4;
	public static final int			ACTION_GET_OVERVIEW_DATA = 5;
	public static final int 		ACTION_GET_STATISTIC_DATA = 6;
	
	// general field
	public static final String		FIELD_ERROR_CODE = "errorCode";
	public static final String		FIELD_ERROR_MESSAGE = "errorMessage";
	public static final String		FIELD_SESSION_ID = "sessionId";
	/**
	 * The result-code key is the text success, not a name ending in code.
	 */
	public static final String		FIELD_RESULT_CODE = "success";
	public static final String		FIELD_PARAM = "param";
	public static final String		FIELD_MSG_ID = "msgId";

	// for general location of car
	public static final String		FIELD_STATE = "state";
	public static final String		FIELD_LONGITUDE = "longitude";
	public static final String		FIELD_LATITUDE = "latitude";
	public static final String		FIELD_SPEED = "speed";
	public static final String		FIELD_TIME = "time";

	// response field
	public static final String		FIELD_COUNT = "count";
	/**
	 * Shares the key vehicle with FIELD_CAR below; the parsers in this package read plate numbers
	 * through FIELD_CAR.
	 */
	public static final String		FIELD_PLATE_NUMBER = "vehicle";
	
	// for overview
	public static final String FIELD_VEHICLE_COUNT = "total_num";
	public static final String FIELD_CONNECTED_COUNT = "connect_num";
	public static final String FIELD_NORMAL_COUNT = "normal_num";
	public static final String FIELD_FLAME_OUT_COUNT = "flameout_num";
	public static final String FIELD_OFFLINE_COUNT = "offline_num";
	/**
	 * OverviewData reads every overview key as an int, except mileage and runtime, which it reads
	 * as longs.
	 */
	public static final String FIELD_OUTAGE_NUM = "outage_num";
	public static final String FIELD_NOT_LOCATE_NUM = "not_locate_num";
	public static final String FIELD_OVERSPEED_NUM = "overspeed_num";
	public static final String FIELD_MILEAGE = "mileage";
	public static final String FIELD_RUNTIME = "runtime";
	
	// for alarm
	public static final String		FIELD_RECORD_ID = "record_id";
	public static final String		FIELD_START_TIME = "start_time";
	public static final String		FIELD_DURATION = "duration";
	public static final String		FIELD_MAX_SPEED = "max_speed";
	public static final String		FIELD_AVERAGE_SPEED = "average_speed";
	public static final String		FIELD_LAST_MILEAGE = "lastmileage";
	public static final String		FIELD_LAST_RUNTIME = "lastruntime";

	// for car information
	public static final String		FIELD_DRIVER = "driver";
	public static final String		FIELD_DRIVER_PHONE = "driverphone";
	public static final String		FIELD_NAME = "name";
	public static final String		FIELD_COMPANY = "company";
	public static final String		FIELD_PROPERTY = "property";
	public static final String		FIELD_SPEED_LIMIT = "speed_limit";
	public static final String		FIELD_LOCATION = "location";
	
	// for inspection information
	public static final String		FIELD_CONTENT = "content";
	/**
	 * Same key text as FIELD_TIME, so a location fix time and an inspection send time are both
	 * looked up under time.
	 */
	public static final String		FIELD_SEND_TIME = "time";
	/**
	 * InspectHistoryData counts a message as acknowledged only when this key's int value equals 1.
	 */
	public static final String		FIELD_IS_ACKED = "acked";
	public static final String		FIELD_ACK_TIME = "ack_time";
	
	// for statistic data
	public static final String		FIELD_DIRECTION = "direction";
	public static final String 		FIELD_CAR = "vehicle";
}

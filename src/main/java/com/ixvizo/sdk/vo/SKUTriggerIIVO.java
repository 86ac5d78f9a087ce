/*
 * Describes a set of button triggers for a class/SKU string together with an int version. Each
 * Trigger entry carries its key data plus two lists of single-int wrappers, EnumValue and
 * OperationType. The list getters return the stored references themselves, so changes made through
 * them show up in this object.
 */
package com.ixvizo.sdk.vo;

import java.util.List;

public class SKUTriggerIIVO {
	/**
	 * These constants are the documented values of Trigger.commandType, but Trigger stores a plain
	 * int, so nothing limits it to these two.
	 */
	public static final int TYPE_COMMAND_NORMAL = 0;
	public static final int TYPE_COMMAND_LONG = 1;
	private int version;
	private String classSku;
	/**
	 * Stays null until setTriggerList is called, so callers must check it before iterating.
	 */
	private List<Trigger> triggerList;
	public String getClassSku() {
		return classSku;
	}
	public List<Trigger> getTriggerList() {
		return triggerList;
	}
	public int getVersion() {
		return version;
	}
	public void setClassSku(String classSku) {
		this.classSku = classSku;
	}
	public void setTriggerList(List<Trigger> triggerList) {
		this.triggerList = triggerList;
	}
	public void setVersion(int version) {
		this.version = version;
	}


	/**
	 * One trigger entry. Its list fields start null, and its int fields start at 0, which equals
	 * TYPE_COMMAND_NORMAL for commandType.
	 */
	public static class Trigger {
		private String msgID;// MsgId
		private int phyPosition;// 物理按键位
		private int commandType;// 命令类型CommandType（0：普通命令；1：长按命令）
		private String commandDetail;// 单个按键命令详情
		/**
		 * Each element wraps a single int, and the list is kept as the setter passes it.
		 */
		private List<EnumValue> enumValue;
		private int keyID;// 按键ID
		private String paraType;
		/**
		 * Each element wraps a single int, and the list is kept as the setter passes it.
		 */
		private List<OperationType> operationType;
		public String getCommandDetail() {
			return commandDetail;
		}
		public int getCommandType() {
			return commandType;
		}
		public List<EnumValue> getEnumValue() {
			return enumValue;
		}
		public int getKeyID() {
			return keyID;
		}
		public String getMsgID() {
			return msgID;
		}
		public List<OperationType> getOperationType() {
			return operationType;
		}
		public String getParaType() {
			return paraType;
		}
		public int getPhyPosition() {
			return phyPosition;
		}
		public void setCommandDetail(String commandDetail) {
			this.commandDetail = commandDetail;
		}
		public void setCommandType(int commandType) {
			this.commandType = commandType;
		}
		public void setEnumValue(List<EnumValue> enumValue) {
			this.enumValue = enumValue;
		}
		public void setKeyID(int keyID) {
			this.keyID = keyID;
		}
		public void setMsgID(String msgID) {
			this.msgID = msgID;
		}
		public void setOperationType(List<OperationType> operationType) {
			this.operationType = operationType;
		}
		public void setParaType(String paraType) {
			this.paraType = paraType;
		}
		public void setPhyPosition(int phyPosition) {
			this.phyPosition = phyPosition;
		}


	}



	/**
	 * Wraps one int so it can be stored as a list element of Trigger.enumValue.
	 */
	public static class EnumValue {
		private int value;

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}

	}

	/**
	 * Wraps one int so it can be stored as a list element of Trigger.operationType.
	 */
	public static class OperationType {
		private int value;

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}

	}

}

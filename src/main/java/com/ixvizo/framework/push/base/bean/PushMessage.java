/*
 * Message model with int constants for content type and read status, private fields and getters
 * only. No shown setter or constructor fills the fields, so all except status stay null here;
 * status starts as unread.
 */
package com.ixvizo.framework.push.base.bean;

import java.util.Date;
import java.util.Map;

/**
 * 推送内容对象
 */
public class PushMessage {
    /**
     * 文本
     */
    public static final int TYPE_TEXT = 0;
    /**
     * 图片
     */
    public static final int TYPE_IMG = 1;
    /**
     * 文件
     */
    public static final int TYPE_FILE = 2;
    /**
     * 视频
     */
    public static final int TYPE_VIDEO = 3;
    /**
     * 未读
     */
    public static final int STATUS_UNREAD = 0;
    /**
     * 已读
     */
    public static final int STATUS_READ = 1;


    /**
     * 消息id
     */
    private Long msgId;
    /**
     * 发送方
     */
    private String senderId;
    /**
     * 接收方
     */
    private String receiverId;
    /**
     * 消息类型
     */
    private String type;
    /**
     * 消息文本:文本内容或者图片url或者视频url或者文档url
     */
    private String content;
    /**
     * 消息标题
     */
    private String title;
    /**
     * 文档url
     */
    private String docUrl;
    /**
     * 发送时间
     */
    private Date sendTime;
    /**
     * 扩展内容
     */
    private Map<String, Object> extraParams;
    /**
     * 消息状态  0-未读 1-已读
     */
    private Integer status = STATUS_UNREAD;

    /**
     * status is an Integer, so this compares after unboxing it: 1 gives true and 0 gives false. A
     * null status would throw NullPointerException. The initial value STATUS_UNREAD makes this
     * false until status changes.
     */
    public boolean isReaded(){
        return status == STATUS_READ;
    }


    public String getContent() {
        return content;
    }

    public String getDocUrl() {
        return docUrl;
    }

    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public String getSenderId() {
        return senderId;
    }

    public Integer getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    /**
     * type is a String, unlike the int TYPE_ constants above.
     */
    public String getType() {
        return type;
    }
}

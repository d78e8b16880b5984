package com.evratia.cloud.studio.api.monitor;

/**
 * Delivery channels for notifications, including email, message, webhook and chat apps.
 */
public enum NotificationTypeEnum {
    Notification,
    Email,
    Message,
    Webhook,
    WeChat,
    DingTalk,
    Lark
}

/*
 * Only Ringing makes CallNotifications post a notification.
 */
package com.telbenex.im.core.rtc

enum class CallPhase { Idle, Outgoing, Ringing, Connecting, InCall }

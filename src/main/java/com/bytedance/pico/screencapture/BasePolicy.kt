/*
 * Abstract base whose only state is a session key string.
 */
package com.bytedance.pico.screencapture

abstract class BasePolicy(val sessionKey: String)

/*
 * Stand-in for the Twilio Voice SDK's call error (see Voice).
 */
package com.twilio.voice;

public class CallException extends Exception {
}
